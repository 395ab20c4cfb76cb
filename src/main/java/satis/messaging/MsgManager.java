package satis.messaging;

import java.util.List;

/**
 * This interface provides access to messaging system.
 */

public interface MsgManager {

	/**
	 * Отправляет в опредеделнную очередь сообщение
	 * 
	 * @param queueTopic
	 * @param message
	 */
	public void addMessage(String queueTopic, Message message);

	/**
	 * Statistics getters. getTopicsName returns a single String, not a collection.
	 */
	public int getTopicCount();

	public String getTopicsName();

	public int getAllMessageCount();

	public int getClintCount();

	/**
	 * This count and getAllMessageCount are separate methods with separate values.
	 */
	public int getAllWaitingMessagesCount();

	/**
	 * Создает новую очередь на сервере
	 * 
	 * @param queueTopic
	 */
	public void addDestinition(String queueTopic);

	/** Уничтожает очередь на сервере и все ее листенеры */
	public void removeDestinition(String queueTopic);

	/**
	 * Добавляет листенер в определенную очередь.
	 * 
	 * @param queueTopic
	 *            - Наименование очереди
	 * 
	 * @param userName
	 *            user name
	 * 
	 * @return id листенера
	 */
	public int addConsumer(String queueTopic, String userName)
			throws MessagingException;

	/**
	 * Получить все сообщения для определнного коннекшена
	 * 
	 * @param clientId
	 *            client id
	 * @param timeout
	 * @return list of messages
	 * @throws MessagingException
	 */
	public List<Message> getMessage(int clientId, long timeout)
			throws MessagingException;

	/**
	 * Удаляет листернер с определенным id
	 * 
	 * @param consumerTopicId
	 */
	public void removeConsumer(int consumerTopicId);

	/**
	 * isStarted reports the state that start and stop change.
	 */
	public boolean isStarted();

	public void start();

	public void stop();

	/**
	 * Ответил на пинг запрос, иначе разоираем коннекшен
	 */
	public void doPong(int connectionId);

	/**
	 * Возвращаем сообщение, которое не удалось доставить клиенту (
	 * 
	 * @see satis.messaging.ObjectMessage), на сервер.
	 * 
	 * @param consumerId
	 * @param message
	 */
	public void returnMessage(int consumerId, ObjectMessage message);

	/**
	 * Returns state as text for display; nothing is changed by the call.
	 */
	public String printState();
}
