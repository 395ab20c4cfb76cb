package satis.dbservice;

/**
 * JMX standard MBean interface for DBCleanerService. Getter and setter pairs become attributes,
 * and other methods become operations. Members not declared here are not reachable through
 * management.
 */
public interface DBCleanerServiceMBean {

    String getLastCleanStatesHistoryDate();

    String getTimeToCleanStatesHistoryDate();

    String getLastCleanPollDataDate();

    String getTimeToCleanPollDataDate();

    String getLastCleanEventDataDate();

    String getTimeToCleanEventDataDate();

    String getLastCleanChatMessageDate();

    String getTimeToCleanChatMessageDate();

    boolean isStarted();

    int getTimeToSavePollDataInDay();

    /**
     * @param timeToSavePollDataInDay
     *            The timeToSavePollDataInDay to set.
     */
    void setTimeToSavePollDataInDay(int timeToSavePollDataInDay);

    /**
     * @return Returns the timeToCleanEventData.
     */
    long getTimeToCleanEventData();

    /**
     * @param timeToCleanEventData
     *            The timeToCleanEventData to set.
     */
    void setTimeToCleanEventData(long timeToCleanEventData);

    /**
     * @return Returns the timeToSaveEventDataInDay.
     */
    int getTimeToSaveEventDataInDay();

    /**
     * @param timeToSaveEventDataInDay
     *            The timeToSaveEventDataInDay to set.
     */
    void setTimeToSaveEventDataInDay(int timeToSaveEventDataInDay);

    /**
     * @return Returns the timeToSaveChatMessageInDay.
     */
    int getTimeToSaveChatMessageInDay();

    /**
     * @param timeToSaveChatMessageInDay
     *            The timeToSaveChatMessageInDay to set.
     */
    void setTimeToSaveChatMessageInDay(int timeToSaveChatMessageInDay);

	/**
	 * Exposed as an operation, because it is not a getter or setter.
	 */
	void stopSpectrumTrace(boolean flag);

}
