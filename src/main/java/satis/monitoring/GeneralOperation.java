/*
 * Static helpers that connect EJB code to the monitoring database and to cluster services. The
 * access checks get the VirtualStorageProxy through ServerHelper. They ask it whether the calling
 * user, or a named group, may reach a logical node or an object, and throw ServerInnerException
 * when no proxy is available. The controller lookups read the Address and HTTPPort SystemConf rows
 * for a controller id through an EntityManager. The update and alarm helpers forward notices to
 * services and print exceptions rather than propagate them, except updateVirtualLogical.
 */
package satis.monitoring;

import java.util.Vector;

import javax.ejb.SessionContext;
import javax.management.ObjectName;
import javax.persistence.EntityManager;

import org.jboss.logging.Logger;

import satis.clientfe.server.StatusManager;
import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.faultmanagement.ServerFaultAPILocal;
import satis.monitoringdata.SystemConf;
import satis.monitoringdata.SystemConfPK;
import satis.server.ClusterHelper;
import satis.server.ServerHelper;
import satis.server.ServerInnerException;

/**
 * Вспомогательные методы для взаимодействия с базой мониторинга
 * 
 */
public class GeneralOperation {
        
    static Logger log = Logger.getLogger(GeneralOperation.class);
    
    
    /**
     * Returns null when the storage lookup or getGroup throws. The session context only goes to
     * getCallerName, which ignores it.
     */
    public static String getCallerGroup(SessionContext sessionContext) {
        String userName = getCallerName(sessionContext);
        try {
            VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage();
            return virtualStorage.getGroup(userName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Checks whether the current caller may access the logical node with this id. A null proxy is
     * turned into ServerInnerException instead of a NullPointerException.
     */
    public static  boolean chekGroup(Long id,SessionContext sessionContext) throws ServerInnerException{
        VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage();
        if(virtualStorage == null)
            throw new ServerInnerException("server error");
        return virtualStorage.checkAccessToLogicalForUser(getCallerName(sessionContext), id);
    }
    
    /**
     * This variant checks the named group instead of the caller, and sessionContext is not used.
     */
    public static  boolean chekGroup(String groupName,Long id,SessionContext sessionContext) throws ServerInnerException{
        VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage();
        if(virtualStorage == null)
            throw new ServerInnerException("server error");
        return virtualStorage.checkAccessToLogicaForGroup(groupName, id);
    }
    
    
    public static  boolean chekGroupForObject(String groupName,Long objectID,SessionContext sessionContext) throws ServerInnerException{
        VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage();
        if(virtualStorage == null)
            throw new ServerInnerException("server error");
        return virtualStorage.checkAccessToObjectForGroup(groupName, objectID);
    }
    
    /**
     * This is the per-caller form of the object check above. The caller name comes from the
     * security association, not from the context.
     */
    public static  boolean chekGroupForObject(Long objectID,SessionContext sessionContext) throws ServerInnerException{
        VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage();
        if(virtualStorage == null)
            throw new ServerInnerException("server error");
        return virtualStorage.checkAccessToObjectForUser(GeneralOperation.getCallerName(sessionContext), objectID);
    }
    
    /**
     * The context argument is ignored. The name is null when no principal is associated with the
     * current call.
     */
    public static String getCallerName(SessionContext sessionContext) {
        return ServerHelper.getCallerName();
    }

    /**
     * Returns only the Address value. The result is null when find throws or when no row exists
     * for this id.
     */
    public static String findControllerIP(Long id,EntityManager manager) {
        SystemConf confAddr = null;
        try {
            confAddr =  manager.find(SystemConf.class,new SystemConfPK(id,"Address"));
        } catch (RuntimeException e) {
        	e.printStackTrace();
        	return null;
        }
        if(confAddr == null) return null;
            return confAddr.getValue();
    }

    
    /**
     * Returns -1 for every failure: a lookup exception, a missing row, or a value that isn't an
     * integer. For example "80a", or a null value, makes parseInt throw NumberFormatException,
     * while "8080" yields 8080.
     */
    public static int findControllerPort(Long id,EntityManager manager)  {
    	SystemConf confPort = null;
        String port;
        try {
        	confPort =  manager.find(SystemConf.class,new SystemConfPK(id,"HTTPPort"));
        } catch (RuntimeException e) {
            return -1;      		
        }
        if(confPort == null) return -1;
        port = confPort.getValue();
        try{
            return Integer.parseInt(port);
        }catch (NumberFormatException e) {
               e.printStackTrace();
        }
        return -1;
        
    }
    
    /**
     * Builds "address:port", so Address host1 and HTTPPort 8080 give "host1:8080". A missing port
     * row leaves confPort null, and the resulting NullPointerException is a RuntimeException, so
     * the method returns null in that case too.
     */
    public static String findControllerAddr(Long id,EntityManager manager)  {
        SystemConf confAddr = null;
        String addr;
        try {
            confAddr =  manager.find(SystemConf.class,new SystemConfPK(id,"Address"));
        } catch (RuntimeException e) {
             return null;           
        }
        if(confAddr == null) return null;
        addr = confAddr.getValue();
        try{
            SystemConf confPort = manager.find(SystemConf.class,new SystemConfPK(id,"HTTPPort"));
            addr = addr+":"+confPort.getValue();
            return addr;
        } catch (RuntimeException e) {
            return null;
        }
    }
    
  
    /**
     * Uses the EntityManager bound under MonitoringDataManager, and returns null if that lookup
     * fails.
     */
    public static String findControllerAddr(Long id)  {
    	 EntityManager manager = ServerHelper.getPersistanceManager();
         if(manager == null) return null;        
         return findControllerAddr(id,manager);
    }
    
    public  static void updateSeverityChild(Long id){
    	try{
            StatusManager statusManager = (StatusManager)ServerHelper.getBean("StatusManager");
            statusManager.updateChildSeverityForLogical(id);
        }catch (Exception e) {
        e.printStackTrace();
        }
    }
    
    public static void updateVirtualObject(Long id, int type){
        try{
            VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
            proxy.updateVirtualObject(id, type);
        }catch (Exception e) {
            e.printStackTrace();  
        }
    }
    
    /**
     * Unlike the other update helpers, this one lets exceptions reach the caller, including the
     * NullPointerException raised when no proxy is found.
     */
    public static void updateVirtualLogical(Long id){
        VirtualStorageProxy virtual = ServerHelper.getVirtualStorage();
        virtual.updateVirtualLogical(id);
    }
    
    /**
     * Invokes updateObject through ClusterHelper on the named MBean. The signature array must name
     * java.lang.Long so that it matches the single argument.
     */
    public static  void updateObjectHasData(Long id){
        try{
            ObjectName name = new ObjectName("satis.dbservice:service=DeviceIdleControlService");      
            ClusterHelper.invoke(name, "updateObject", 
                                 new Object[] { id},              
                                 new String[] {"java.lang.Long"});
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * A null list returns at once and null entries are skipped. An exception from the bean lookup
     * or from any clearAlarmsForNode call ends the loop, so the later ids in the vector are not
     * cleared.
     */
    public static void sendClearAlarmMessage(Vector<Long> idForClear){
        if(idForClear == null)
            return;
        try{
            ServerFaultAPILocal fault = (ServerFaultAPILocal) ServerHelper.getBean("ServerFaultAPI");            
                for(int i = 0 ; i < idForClear.size(); i++){
                    Long clearid = idForClear.get(i);
                    if(clearid != null){
                        fault.clearAlarmsForNode(clearid);
                    }
                }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
}
