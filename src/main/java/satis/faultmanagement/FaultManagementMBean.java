package satis.faultmanagement;

/**
 * Интерфейс МБина
 *
 */
public interface FaultManagementMBean {
    /**
     * Метод проверки мастер/слейв
     * 
     * @return  true - мастер ноды, false - слейв ноды
     */
    boolean getMaster();

    /**
     * Метод загрузки состояний всем узлам сети из всех типов
     *
     * @return результат загрузки в виде строки
     */
    String loadAllStates();

    /**
     * Метод загрузки состояний всем узлам сети из заданного типа
     *
     * @param type тип
     * @return результат загрузки в виде строки
     */
    String loadStates(int type);

    /**
     * Метод создания события из МБина
     *
     * @param nodeID     идентификатор узла
     * @param nodeStatus статус узла
     * @param clear      режим очистки
     * @param message    сообщение
     */
    void makeEvent(Long nodeID, int nodeStatus, boolean clear, String message);

    /**
     * Метод создания события из МБина
     *
     * @param nodeID     идентификатор узла
     * @param nodeStatus статус узла
     * @param sender     "отправитель"
     * @param message    сообщение
     */
    void newEvent(Long nodeID, int nodeStatus, String sender, String message);

    /**
     * Метод создания события из МБина
     *
     * @param nodeID     идентификатор узла
     * @param nodeStatus статус узла
     * @param time       время появления
     * @param sender     "отправитель"
     * @param fromIP     IP отправителя
     * @param message    сообщение
     */
    void addEvent(Long nodeID, int nodeStatus, Long time, String sender,
                  String fromIP, String message);

}
