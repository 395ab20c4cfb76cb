package satis.server;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import satis.monitoringdata.ConfHistory;
import satis.monitoringdata.ConfHistoryPK;

/**
 * <code>ConfigurationLogger</code> класс для регистрации изменения в переменной
* конфигурации.
 */
public class ConfigurationLogger 
{
    /**
     * текст запроса добавления записи в таблицу истории конфигурации.
     */
    private static final String logSQL =
        "insert into confhistory(objectID,name,type,time,value," +
        "whochange) values(?,?,?,?,?,?)";
    
    /**
     * Instances come only from the getInstance factories.
     */
    private ConfigurationLogger(){
    }
    
    private Connection conn = null;
    private EntityManager mgr = null;
    /**
     * Метод возвращает экземпляр класса, через который будут регистрироваться
     * события.
     * @param conn Connection Соединение с базой данных
     * @return экземпляр класса <code>ConfigurationLogger</code>.
     */
    public static ConfigurationLogger getInstance(Connection conn) {
    	// The connection is closed after the first write, so such an instance serves a single
    	// logChange call.
    	ConfigurationLogger logger = new ConfigurationLogger();
    	logger.conn = conn;
    	return logger;
    }
    
    /**
     * An instance built this way writes through the EntityManager, in its transaction.
     */
    public static ConfigurationLogger getInstance(EntityManager mgr){
        ConfigurationLogger logger = new ConfigurationLogger();
        logger.mgr = mgr;
        return logger;
    }
    
    /**
     * метод выполняет вставку строки в таблицу confhistory
     * @param name String имя переменной
     * @param type Тип переменной (int)
     * @param time момент времени изменения
     * @param value String значение переменной
     * @param whoChange - инициатор изменения
     * @throws ConfigurationLoggerException при ошибке вставки строки.
     */
    private void executeUpdate(Long objectID,String name, int type, long time, String value, String whoChange) throws ConfigurationLoggerException {
        
        CallableStatement pstmt = null;
        try {                 
            if(mgr!=null){
                ConfHistory history = new ConfHistory();
                history.setPk(new ConfHistoryPK());
                history.setObjectID(objectID);
                history.setName(name);
                history.setType(type);
                history.setTime(time);
                history.setValue(value);
                history.setWhochange(whoChange!=null ? whoChange : " ");
                mgr.persist(history);
            }
            if(conn!=null){            
                Connection wrappedConn = WrappedConnection.getInstance(conn);
                pstmt = WrappedConnection.prepareCall(
                        wrappedConn,logSQL);
                // A null objectID fails here with NullPointerException, which is not converted to
                // ConfigurationLoggerException.
                pstmt.setLong(1, objectID.longValue());          
                pstmt.setString(2, name);  
                pstmt.setInt(3, type);
                pstmt.setLong(4, time);
                pstmt.setString(5, value);
                // A null initiator is stored as a single space, so this column never receives SQL
                // NULL.
                if(whoChange!=null){
                    pstmt.setString(6, whoChange);}
                else{
                    pstmt.setString(6, " ");
                }            
                pstmt.executeUpdate();
            }
        } catch (SQLException ex) {
            // Only the message text is kept. The SQLException cause is not attached.
            throw new ConfigurationLoggerException(ex.getMessage());
        } finally{
            // Close failures are ignored so they cannot replace an exception already in flight.
            if(pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                }    
            }                
            if(conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }
    }
    
    /**
     * метод для получения события изменения переменной конфигуратора
     * @param name String идентификатор переменной конфигуратора
     * @param type Тип переменной конфигуратора
     * @param value String значение переменной конфигуратора
     * @throws ConfigurationLoggerException    
     */
    public void logChange(Long objectID, String name, int type, String value) throws ConfigurationLoggerException {
        logChange(objectID, name, type, value, System.currentTimeMillis());
    }
    
    /**
     * метод для получения события изменения переменной конфигуратора
     * @param name String идентификатор переменной конфигуратора
     * @param type Тип переменной конфигуратора
     * @param value String значение переменной конфигуратора
     * @param time - время
     * @throws ConfigurationLoggerException    
     */
    public void logChange(Long objectID,String name, int type, String value, long time) throws ConfigurationLoggerException{
        executeUpdate(objectID,name, type, time, value ,ServerHelper.getCallerName());
    }
    
    
    /**
     * метод для получения события изменения переменной конфигуратора
     * @param name String идентификатор переменной конфигуратора
     * @param type Тип переменной конфигуратора
     * @param value String значение переменной конфигуратора
     * @throws ConfigurationLoggerException    
     */
    public void logChange(Long objectID,String name, int type, String value, String caller) throws ConfigurationLoggerException{
        // The time is stamped here in milliseconds since the epoch.
        executeUpdate(objectID,name, type, System.currentTimeMillis(), value ,caller);
    }
    
    
    /**
     * метод для получения события изменения переменной конфигуратора
     * @param name String идентификатор переменной конфигуратора
     * @param type Тип переменной конфигуратора
     * @param value String значение переменной конфигуратора
     * @param time - время
     * @throws ConfigurationLoggerException    
     */
    public void logChange(Long objectID,String name, int type, String value, long time, String caller) throws ConfigurationLoggerException{
        executeUpdate(objectID,name, type, time, value ,caller);
    }
}
