/*
 * Schedules four daily cleanup tasks (poll, event, chat and states) and exposes their settings and
 * results as a standard MBean through DBCleanerServiceMBean. The DBVersion system property is read
 * once, when the class loads, and decides whether start builds the MySQL or the Oracle task
 * classes. Retention days can come from the field defaults, from setters called before start, or
 * from system properties read inside start. Each task reads its retention through a getter and
 * writes back its last finish time and duration. The String getters format those values for
 * display. Periods are read only in start, and stop cancels the timers that start created.
 */
package satis.dbservice;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import org.jboss.logging.Logger;

import satis.spectrum.sm.DBMediatorAbstract;

public class DBCleanerService implements DBCleanerServiceMBean {
    Logger log = Logger.getLogger(DBCleanerService.class);
    /**
     * Codes for DBVersion; the switch in start compares against these two constants.
     */
    private static final int ORACLE = 1;
    private static final int MySQL = 0;
    public static int DBVersion;

    static {
        // Runs once per class load, so later changes to the property have no effect. Only the
        // exact string "Oracle" gives 1. A missing value, "MySQL", or anything else (for example
        // lowercase "oracle", since equals is case-sensitive) leaves 0.
        String sDBVersion = System.getProperty("DBVersion");
        DBVersion = MySQL;
        if ("MySQL".equals(sDBVersion))
            DBVersion = MySQL;
        if ("Oracle".equals(sDBVersion))
            DBVersion = ORACLE;

    }

    @Override
	public int getTimeToSavePollDataInDay() {
        return timeToSavePollDataInDay;
    }

    /**
     * @param timeToSavePollDataInDay
     *            The timeToSavePollDataInDay to set.
     */
    @Override
	public void setTimeToSavePollDataInDay(int timeToSavePollDataInDay) {
        this.timeToSavePollDataInDay = timeToSavePollDataInDay;
    }

    /**
     * Set to true at the end of start and to false at the end of stop; nothing else changes it.
     */
    private boolean isStarted = false;
    /**
     * Epoch milliseconds when the matching task last finished a successful run. It stays 0 until
     * then, and a failed run leaves it unchanged.
     */
    private long lastCleanPollData = 0;
    private long lastCleanEventData = 0;
    private long lastCleanChatMessage = 0;
    private long lastCleanStatesHistory = 0;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. These are passed to the timers only inside
     * start, so a setter call afterwards changes the schedule only after the next stop and start.
     */
    private long periodOfCleanPollData = 24 * 60 * 60 * 1000;
    private long periodOfCleanEventData = 24 * 60 * 60 * 1000;
    private long periodOfCleanChatMessage = 24 * 60 * 60 * 1000;
    private long periodOfCleanStatesHistory = 24 * 60 * 60 * 1000;
    /**
     * Duration in milliseconds of the last successful run, computed by the task as its finish time
     * minus its start time.
     */
    private long timeToCleanPollData = 0;
    private long timeToCleanEventData = 0;
    private long timeToCleanChatMessage = 0;
    private long timeToCleanStatesHistory = 0;
    /**
     * Retention in days, default 30. A task deletes or drops data older than now minus this many
     * days.
     */
    private int timeToSavePollDataInDay = 30;
    private int timeToSaveEventDataInDay = 30;
    private int timeToSaveChatMessageInDay = 30;
    private int timeToSaveStatesHistoryInDay = 30;

    private int dbType = DB_MYSQL;
    public static final int DB_MYSQL = 0;
    public static final int DB_ORACLE = 1;

    /**
     * One Timer per category, so each category runs on its own thread. With java.util.Timer, an
     * exception thrown out of run ends only that timer's schedule. These are null before start and
     * after stop.
     */
    private Timer pollTimer = null;
    private Timer eventTimer = null;
    private Timer chatTimer = null;
    private Timer statesTimer = null;

    /**
     * Reads the retention overrides, picks the task family by DBVersion, and schedules each task
     * on its own timer. Overrides must be in place before this call, because the periods are used
     * only here.
     */
    public void start() {
        log.info("***************************************");
        log.info(DBVersion);
        log.info("***************************************");
        pollTimer = new Timer("PollTimer");
        // The current time is captured once, so all four first-run times are offsets from the same
        // instant.
        Calendar c = Calendar.getInstance();

        String sPollDataInDay = System
                .getProperty("satis.TimeToSavePollDataInDay");
        // A missing or empty property keeps the current value, which is the default or one set
        // through the MBean. A non-numeric value such as "30d" makes parseInt throw, and the value
        // resets to 30.
        if ((sPollDataInDay != null) && (sPollDataInDay.length() > 0)) {
            try {
                timeToSavePollDataInDay = Integer.parseInt(sPollDataInDay);
            } catch (NumberFormatException e) {
                timeToSavePollDataInDay = 30;

            }
        }
        String sEventDataInDay = System
                .getProperty("satis.TimeToSaveEventDataInDay");
        if ((sEventDataInDay != null) && (sEventDataInDay.length() > 0)) {
            try {
                timeToSaveEventDataInDay = Integer.parseInt(sEventDataInDay);
            } catch (NumberFormatException e) {
                timeToSaveEventDataInDay = 30;

            }
        }
        String sChatDataInDay = System
                .getProperty("satis.TimeToSaveChatMessageInDay");
        if ((sChatDataInDay != null) && (sChatDataInDay.length() > 0)) {
            try {
                timeToSaveChatMessageInDay = Integer.parseInt(sChatDataInDay);
            } catch (NumberFormatException e) {
                timeToSaveChatMessageInDay = 30;

            }
        }
        String sStatesDataInDay = System
                .getProperty("satis.TimeToSaveStatesHistoryInDay");
        if ((sStatesDataInDay != null) && (sStatesDataInDay.length() > 0)) {
            try {
                timeToSaveStatesHistoryInDay = Integer
                        .parseInt(sStatesDataInDay);
            } catch (NumberFormatException e) {
                timeToSaveStatesHistoryInDay = 30;

            }
        }
        // The first poll run is 60,000 ms after the captured instant.
        long starttime = c.getTime().getTime() + (1000 * 60);
        CleanerTask pollCleaner = null;
        CleanerTask eventCleaner = null;
        CleanerTask chatCleaner = null;
        CleanerTask statesCleaner = null;
        // The two cases must use the same values as the static block sets; otherwise the default
        // branch is taken.
        switch (DBVersion) {

        case MySQL:
            pollCleaner = new MySQLPollCleanerTask(this);
            eventCleaner = new MySQLEventCleanerTask(this);
            chatCleaner = new MySQLChatCleanerTask(this);
            statesCleaner = new MySQLStateHistoryCleanerTask(this);
            break;
        case ORACLE:
            pollCleaner = new OraclePollCleanerTask(this);
            eventCleaner = new OracleEventCleanerTask(this);
            chatCleaner = new OracleChatCleanerTask(this);
            statesCleaner = new OracleStateHistoryCleanerTask(this);
            break;
        // DBVersion is public and not final, so other code could set a value outside 0 and 1. Any
        // such value also gets the MySQL tasks.
        default:
            pollCleaner = new MySQLPollCleanerTask(this);
            eventCleaner = new MySQLEventCleanerTask(this);
            chatCleaner = new MySQLChatCleanerTask(this);
            statesCleaner = new MySQLStateHistoryCleanerTask(this);
            break;
        }
        // With fixed-rate scheduling, each run is aimed at the first time plus a whole number of
        // periods. If runs fall behind, Timer runs the missed ones back to back.
        pollTimer.scheduleAtFixedRate(pollCleaner, new Date(starttime),
                periodOfCleanPollData);
        eventTimer = new Timer("EventTimer");
        // Start offsets of 2, 3 and 4 minutes stagger the categories. For a start at 12:00:00,
        // poll first runs at 12:01, event at 12:02, chat at 12:03 and states at 12:04, then each
        // repeats 24 hours later.
        starttime = c.getTime().getTime() + (1000 * 60 * 2);
        eventTimer.scheduleAtFixedRate(eventCleaner, new Date(starttime),
                periodOfCleanEventData);
        chatTimer = new Timer("ChatTimer");
        starttime = c.getTime().getTime() + (1000 * 60 * 3);
        chatTimer.scheduleAtFixedRate(chatCleaner, new Date(starttime),
                periodOfCleanChatMessage);
        statesTimer = new Timer("StatesTimer");
        starttime = c.getTime().getTime() + (1000 * 60 * 4);
        statesTimer.scheduleAtFixedRate(statesCleaner, new Date(starttime),
                periodOfCleanStatesHistory);
        isStarted = true;
    }

    /**
     * Each timer is cancelled in its own try, so a failure on one does not skip the rest. If stop
     * runs before start, each null timer throws a NullPointerException, which is caught and
     * printed, and isStarted still ends false. Timer.cancel does not interrupt a task that is
     * already running.
     */
    public void stop() {

        try {
            pollTimer.cancel();
            pollTimer = null;
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        try {
            eventTimer.cancel();
            eventTimer = null;
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        try {
            chatTimer.cancel();
            chatTimer = null;
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            statesTimer.cancel();
            statesTimer = null;
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        isStarted = false;
    }

    @Override
	public String getLastCleanStatesHistoryDate() {
        // A new formatter is built on each call, so calls share no formatter state. Before the
        // first successful run the value is 0, which formats as the epoch in the JVM's default
        // zone, for example "1970.01.01 01:00:00" at UTC+1.
        SimpleDateFormat simp = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        return (simp.format(new java.util.Date(getLastCleanStatesHistory())));
    }

    @Override
	public String getTimeToCleanStatesHistoryDate() {
        // Shows the last run's duration as a number plus " ms", for example 1532 becomes "1532
        // ms"; it reads "0 ms" before any successful run.
        return (Long.toString(getTimeToCleanStatesHistory()) + " ms");
    }

    @Override
	public String getLastCleanPollDataDate() {
        SimpleDateFormat simp = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        return (simp.format(new java.util.Date(getLastCleanPollData())));
    }

    @Override
	public String getTimeToCleanPollDataDate() {
        return (Long.toString(getTimeToCleanPollData()) + " ms");
    }

    @Override
	public String getLastCleanEventDataDate() {
        SimpleDateFormat simp = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        return (simp.format(new java.util.Date(getLastCleanEventData())));
    }

    @Override
	public String getTimeToCleanEventDataDate() {
        return (Long.toString(getTimeToCleanEventData()) + " ms");
    }

    @Override
	public String getLastCleanChatMessageDate() {
        SimpleDateFormat simp = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        return (simp.format(new java.util.Date(getLastCleanChatMessage())));
    }

    @Override
	public String getTimeToCleanChatMessageDate() {
        return (Long.toString(getTimeToCleanChatMessage()) + " ms");
    }

    /**
     * @return Returns the dbType.
     */
    public int getDbType() {
        return dbType;
    }

    /**
     * @param dbType
     *            The dbType to set.
     */
    public void setDbType(int dbType) {
        this.dbType = dbType;
    }

    @Override
	public boolean isStarted() {
        return isStarted;
    }

    /**
     * @return Returns the lastCleanPollData.
     */
    public long getLastCleanPollData() {
        return lastCleanPollData;
    }

    /**
     * @param lastCleanPollData
     *            The lastCleanPollData to set.
     */
    public void setLastCleanPollData(long lastCleanPollData) {
        this.lastCleanPollData = lastCleanPollData;
    }

    /**
     * @return Returns the lastCleanChatMessage.
     */
    public long getLastCleanChatMessage() {
        return lastCleanChatMessage;
    }

    /**
     * @param lastCleanChatMessage
     *            The lastCleanChatMessage to set.
     */
    public void setLastCleanChatMessage(long lastCleanChatMessage) {
        this.lastCleanChatMessage = lastCleanChatMessage;
    }

    /**
     * @return Returns the lastCleanEventData.
     */
    public long getLastCleanEventData() {
        return lastCleanEventData;
    }

    /**
     * @param lastCleanEventData
     *            The lastCleanEventData to set.
     */
    public void setLastCleanEventData(long lastCleanEventData) {
        this.lastCleanEventData = lastCleanEventData;
    }

    /**
     * @return Returns the periodOfCleanChatMessage.
     */
    public long getPeriodOfCleanChatMessage() {
        return periodOfCleanChatMessage;
    }

    /**
     * @param periodOfCleanChatMessage
     *            The periodOfCleanChatMessage to set.
     */
    public void setPeriodOfCleanChatMessage(long periodOfCleanChatMessage) {
        // Changes only the stored period; a timer that is already running keeps the period it was
        // scheduled with.
        this.periodOfCleanChatMessage = periodOfCleanChatMessage;
    }

    /**
     * @return Returns the periodOfCleanPollData.
     */
    public long getPeriodOfCleanPollData() {
        return periodOfCleanPollData;
    }

    /**
     * @param periodOfCleanPollData
     *            The periodOfCleanPollData to set.
     */
    public void setPeriodOfCleanPollData(long periodOfCleanPollData) {
        // Like the other period setters, this takes effect only when start schedules the timers
        // again.
        this.periodOfCleanPollData = periodOfCleanPollData;
    }

    /**
     * @return Returns the periodOfCleanEventData.
     */
    public long getPeriodOfCleanEventData() {
        return periodOfCleanEventData;
    }

    /**
     * @param periodOfCleanEventData
     *            The periodOfCleanEventData to set.
     */
    public void setPeriodOfCleanEventData(long periodOfCleanEventData) {
        this.periodOfCleanEventData = periodOfCleanEventData;
    }

    /**
     * @return Returns the timeToCleanChatMessage.
     */
    public long getTimeToCleanChatMessage() {
        return timeToCleanChatMessage;
    }

    /**
     * @param timeToCleanChatMessage
     *            The timeToCleanChatMessage to set.
     */
    public void setTimeToCleanChatMessage(long timeToCleanChatMessage) {
        this.timeToCleanChatMessage = timeToCleanChatMessage;
    }

    /**
     * @return Returns the timeToCleanPollData.
     */
    public long getTimeToCleanPollData() {
        return timeToCleanPollData;
    }

    /**
     * @param timeToCleanPollData
     *            The timeToCleanPollData to set.
     */
    public void setTimeToCleanPollData(long timeToCleanPollData) {
        this.timeToCleanPollData = timeToCleanPollData;
    }

    /**
     * @return Returns the timeToCleanEventData.
     */
    @Override
	public long getTimeToCleanEventData() {
        return timeToCleanEventData;
    }

    /**
     * @param timeToCleanEventData
     *            The timeToCleanEventData to set.
     */
    @Override
	public void setTimeToCleanEventData(long timeToCleanEventData) {
        this.timeToCleanEventData = timeToCleanEventData;
    }

    @Override
	public int getTimeToSaveEventDataInDay() {
        return timeToSaveEventDataInDay;
    }

    /**
     * @param timeToSaveEventDataInDay
     *            The timeToSaveEventDataInDay to set.
     */
    @Override
	public void setTimeToSaveEventDataInDay(int timeToSaveEventDataInDay) {
        this.timeToSaveEventDataInDay = timeToSaveEventDataInDay;
    }

    @Override
	public int getTimeToSaveChatMessageInDay() {
        return timeToSaveChatMessageInDay;
    }

    /**
     * @param timeToSaveChatMessageInDay
     *            The timeToSaveChatMessageInDay to set.
     */
    @Override
	public void setTimeToSaveChatMessageInDay(int timeToSaveChatMessageInDay) {
        this.timeToSaveChatMessageInDay = timeToSaveChatMessageInDay;
    }

    /**
     * @return Returns the lastCleanStatesHistory.
     */
    public long getLastCleanStatesHistory() {
        return lastCleanStatesHistory;
    }

    /**
     * @param lastCleanStatesHistory
     *            The lastCleanStatesHistory to set.
     */
    public void setLastCleanStatesHistory(long lastCleanStatesHistory) {
        this.lastCleanStatesHistory = lastCleanStatesHistory;
    }

    /**
     * @return Returns the periodOfCleanStatesHistory.
     */
    public long getPeriodOfCleanStatesHistory() {
        return periodOfCleanStatesHistory;
    }

    /**
     * @param periodOfCleanStatesHistory
     *            The periodOfCleanStatesHistory to set.
     */
    public void setPeriodOfCleanStatesHistory(long periodOfCleanStatesHistory) {
        this.periodOfCleanStatesHistory = periodOfCleanStatesHistory;
    }

    /**
     * @return Returns the timeToCleanStatesHistory.
     */
    public long getTimeToCleanStatesHistory() {
        return timeToCleanStatesHistory;
    }

    /**
     * @param timeToCleanStatesHistory
     *            The timeToCleanStatesHistory to set.
     */
    public void setTimeToCleanStatesHistory(long timeToCleanStatesHistory) {
        this.timeToCleanStatesHistory = timeToCleanStatesHistory;
    }

    /**
     * @return Returns the timeToSaveStatesHistoryInDay.
     */
    public int getTimeToSaveStatesHistoryInDay() {
        return timeToSaveStatesHistoryInDay;
    }

    /**
     * @param timeToSaveStatesHistoryInDay
     *            The timeToSaveStatesHistoryInDay to set.
     */
    public void setTimeToSaveStatesHistoryInDay(
            int timeToSaveStatesHistoryInDay) {
        this.timeToSaveStatesHistoryInDay = timeToSaveStatesHistoryInDay;
    }

	/* (non-Javadoc)
	 * @see satis.dbservice.DBCleanerServiceMBean#stopSpectrumTrace(boolean)
	 */
	@Override
	public void stopSpectrumTrace(boolean flag) {

		// Copies the flag into the static DBMediatorAbstract.printProxyTrace, so the setting is
		// shared by every user of that class rather than held per service instance.
		DBMediatorAbstract.printProxyTrace = flag;
	}
}
