/*
 * Static access point for server resources: the caller's name, JNDI contexts, the MonitoringDS
 * connection, the MonitoringDataManager entity manager, the server home folder, and transactions.
 * It also hands out proxies to cluster services, which ClusterHelper resolves by MBean name. The
 * methods here that catch a failure log or print it and return null rather than throw, so callers
 * must check for null. The cluster flag is read once, from the satis.cluster system property, when
 * the class loads.
 */
package satis.server;

import java.net.URL;
import java.security.Principal;
import java.sql.Connection;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.sql.DataSource;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.jboss.logging.Logger;
import org.jboss.mx.util.MBeanServerLocator;
import org.jboss.security.SecurityAssociation;
import org.jboss.tm.TransactionManagerLocator;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.mail.MailSender;
import satis.messaging.MsgManager;
import satis.redirector.TopicRedirectProxy;
import satis.server.softupdater.ControllerUpdaterServiceMBean;
import satis.treecontrol.ChildSeverityMangerService;

/**
 * Содержит вспомогательные статические методы, которые могут понадобится во
 * многих классах сервера в разных ситуациях.
 *
 */
public class ServerHelper{
	
	private static Logger log = Logger.getLogger(ServerHelper.class);

    private static String serverURL = null;

    /**
     * Package-visible and set only by the static initializer below. Only the exact string "true"
     * turns it on, so "TRUE" or "yes" leave it false.
     */
    static boolean isCluster = false;
    
    static{
        String pr = System.getProperty("satis.cluster","false");
        if(pr!=null && pr.equals("true"))
            isCluster = true;
    }
    
    /**
     * Имя текущего пользователя, (вызвавшего метод)
     * @return пользователь.
     */
    public static String getCallerName() {
    	// Null when no principal is associated with the current call.
    	Principal p = SecurityAssociation.getCallerPrincipal();
    	if(p==null)
            return null;
        return p.getName();
    }
    
    
    /**
     * Delegates to ClusterHelper, unlike getLocalContext, which builds a plain InitialContext.
     * getBean resolves its names through this context.
     */
    public  static Context getContext(){
        return ClusterHelper.getContext();
    }

    /**
     * локальный контекст с настройками по умолчанию 
     * @return контекст
     */
    public static Context getLocalContext(){
        try {
            return new InitialContext();
        } catch (NamingException e) {
            log.error(e);
        }
        return null;
    }
    
    /**
     * Выполнить связывание java:/MonitoringDS и получить коннекшн
     * 
     * @return соединение
     */
    public static Connection getConnection(){
        // Each call returns a new connection from the DataSource bound at java:/MonitoringDS. The
        // caller owns that connection and must close it. The result is null if either the context
        // or the lookup fails.
        Context ctx = getLocalContext();
        if(ctx == null) return null;
        try { 
            DataSource src = (DataSource) ctx.lookup("java:/MonitoringDS");  
            return src.getConnection(); 
        } catch (Exception e) {
        	e.printStackTrace();
        	return null; 
		}    	
    }
    
    /**
     * Выполнить связывание MonitoringDataManager для работы с хранилищем
     * конфигурации
     * 
     * @return менеджер сущностей
     */
    public static EntityManager getPersistanceManager(){
        Context ctx = getLocalContext();
        if(ctx == null) return null;
        try { 
             return (EntityManager) ctx.lookup("MonitoringDataManager");  
        } catch (NamingException e) {
            log.error(e);
        }
        return null;
    }    
    
    /**
     * Получить локацию домашней папки сервера
     * 
     * @return локация сервера
     */
    public static String getServerHome() {
        // The path is cached after the first success. A failed lookup leaves serverURL null, so
        // the next call tries the MBean again.
        if(serverURL != null) 
            return serverURL; // кешируем результат
        
        try{
            MBeanServer rmi = MBeanServerLocator.locateJBoss();        

            ObjectName name = new ObjectName("jboss.system:type=ServerConfig");      
            URL f = (java.net.URL) rmi.getAttribute(name, "ServerHomeLocation");
      
            // getFile keeps only the path part of the URL, so a file URL ending in /srv/home
            // yields /srv/home, and the callers add folder names to it.
            serverURL = f.getFile();        
        }catch (Exception e) {
            e.printStackTrace();
        }
        return serverURL;
    }

    /**
     * Получить текущую транзакцию
     * 
     * @return транзакция, если она есть и NUll - в проитивном случае
     */
    public static Transaction getTransaction(){
        // Returns null when the thread has no transaction, or when the manager reports a
        // SystemException, which is logged.
        TransactionManagerLocator locator = TransactionManagerLocator.getInstance();
        TransactionManager manager = locator.locate();
        try {
            return manager.getTransaction();
        } catch (SystemException e) {
            log.error(e);
        }
        return null;
    }

    /**
     * Получить экземпляр UserTransaction, если он есть
     * 
     * @return userTransaction
     */
    public static UserTransaction getUserTransaction(){
        Context ctx = getLocalContext();
        if(ctx == null) return null;
       
        try {
            return (UserTransaction) ctx.lookup("UserTransaction");
        } catch (NamingException e) {
            log.error(e);
        }
        return null;
    }

    /**
     * Получить экземпляр VirtualStorage
     * 
     * @return virtualStar proxy
     */
    public static VirtualStorageProxy getVirtualStorage(){
    	// Each service getter passes an MBean name and an interface to ClusterHelper.getService,
    	// which returns a proxy typed to that interface. The name must match the one the service
    	// is registered under.
    	return ClusterHelper.getService(
        		"satis.tree:service=VirtualStorege", VirtualStorageProxy.class);        
    }

    /**
     * Получить интерфейс к службе, которая отсылает почту
     * 
     * @return mailSender proxy
     */
    public static MailSender getMailService(){
        return ClusterHelper.getService(
        		"satis.messaging:service=MailSender", MailSender.class);
    }
    
    /**
     * получить прокси к сервису диспечеризации
     * 
     * @return proxy
     */
    public static TopicRedirectProxy getTopicRedirector(){
        return ClusterHelper.getService(
        		"satis.topic:service=TopicRedirector", TopicRedirectProxy.class);
    }
    
    /**
     * Получить интерфейс к службе управления очередью сообщений
     * 
     * @return proxy
     */
     public static MsgManager getMessageManager(){    	 
    	 return ClusterHelper.getService(
    			 "satis.messaging:service=MsgManager", MsgManager.class);
     }
     
     public static ChildSeverityMangerService getChildSeverityManger(){
    	 return ClusterHelper.getService(
    			 "satis.tree:service=ChildSeverityMangerService", ChildSeverityMangerService.class);
     }
     
     public static ControllerUpdaterServiceMBean getControllerUpdaterService(){
    	 return ClusterHelper.getService(
    			 "satis:service=ControllerUpdaterService", ControllerUpdaterServiceMBean.class);

     }
     
     
     /**
      * Looks the name up in the ClusterHelper context. A NamingException is printed and gives
      * null, and the caller casts the result, as GeneralOperation does for StatusManager and
      * ServerFaultAPI.
      */
     public static Object getBean(String name){
    	 Context ctx = getContext();
    	 if(ctx == null) return null;
    	 try{
    		 return ctx.lookup(name);    		 
    	 }catch (NamingException e) {
			e.printStackTrace();
		}
    	 return null;
     }
}
