package satis.messaging;

import java.io.Serializable;

/**
 * Представляет собой условие на сообщение. Сообщение прогоняется через метод
 * isMessageAllow, если true -- то пакет разрешен, если false -- пакет лишний.
 * Допустим: слушатель принимает пакеты изменения записи с id < 10. Тогда
 * метод isMessageAllow(ObjectMessage obj) вернет true, только если id записи в obj < 10
 */
public abstract class MessageSelector implements Serializable{
	/**
	 * Return true to accept pack, false to drop it.
	 */
	public abstract boolean isMessageAllow(ObjectMessage pack);

	/**
	 * Subclasses must define equality, so two selectors can be compared by value.
	 */
	@Override
	public abstract boolean equals(Object o);
}
