package satis.messaging;

/**
 * Пакет с данными
 */
public interface Message {

	/**
	 * ObjectMessage clamps to this; ping and exception messages report 20.
	 */
	static final int MAX_PRIORITY = 10;

	String getProp();

	void setProp(String str);

	/** Приоритет сообщения - чем выше, тем более приоритетное */
	int getPriority();

	String getSender();

	/** Приоритет сообщения -- больше -- приоритетнее */
	void setPriority(int priority);

}
