/*
 * Keeps each object's has-data flag in virtual storage in step with idle-timeout queries, sending
 * an OBJECT_CHANGED message through the topic redirector whenever a flag actually flips. A timer
 * runs PollingTask, which uses two query methods to fetch the ids to set to 0 and to 1. Each query
 * method opens its own user transaction and connection around one DeviceIdleControlSQL call.
 * updateObject applies the same check to a single id. start creates the timer and stop cancels it,
 * so polling only happens between those calls.
 */
package satis.treecontrol;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.transaction.UserTransaction;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.MonitoringMessage;
import satis.clienttree.NodesConf;
import satis.clienttree.ObjectMessage;
import satis.redirector.TopicRedirectProxy;
import satis.server.ServerHelper;

public class DeviceIdleControlServiceImpl implements DeviceIdleControlService
{
    /**
     * Multiplied by 1000 in long arithmetic before every query, so the default 1200 is passed as
     * 1200000; the casts keep large values from overflowing int.
     */
    int idleTimeout = 1200;
    
    /**
     * Null until start and again after stop.
     */
    private Timer timer = null;
    
    public void start()
    {
        timer = new Timer("IdleDeviceControl");
        setStarted(true);
        startPoll();
    }
    
    public void stop()
    {
        if (timer != null) timer.cancel();
        timer = null;
        setStarted(false);
    }
    
    
    
    
    private void startPoll() {
        // Fixed-delay schedule: the first poll runs 60000 ms after start, and each later poll runs
        // 360000 ms after the previous one begins.
        timer.schedule(new PollingTask(),60000L,360000L);
    }
    

    
    private class PollingTask extends TimerTask
    {

        @SuppressWarnings("unchecked")
        public void run()
        {
            // Both lists are fetched before storage is touched; either may be null when its
            // transaction, connection or query failed, and a null list only skips its own loop.
            Vector<Long> clean = getObjectForClaer();
            Vector<Long> setNoData = getObjectTimeoted();
            try
            {
                // A missing proxy or redirector throws into the catch below, so no flag changes in
                // that round.
                VirtualStorageProxy  proxy = ServerHelper.getVirtualStorage();
                if (proxy == null)
                    throw new Exception("can't get VirtualStorage");
                TopicRedirectProxy redirector  = ServerHelper.getTopicRedirector();
                if (redirector == null)
                    throw new Exception("can't get TopicRedirector");
                
                if (clean != null)
                for (int i=0;i<clean.size();i++)
                {
                    Long id = clean.get(i);
                    NodesConf node = proxy.getObject(id);
                    // Only objects whose flag is not already 0 are updated, so repeated polls send
                    // no duplicate messages; any non-zero value counts as set.
                    if (node != null)
                    if (node.getHasData()!=0)
                    {
                        proxy.setObjectHasData(id,0);
                        ObjectMessage message  = new ObjectMessage("DeviceIdleController: change idle");
                        message.setMessageType(MonitoringMessage.OBJECT_CHANGED);
                        message.setObjectID(id);
                        redirector.sendMessage(message);
                    }
                }
                if (setNoData != null)
                for (int i=0;i<setNoData.size();i++)
                {
                    Long id = setNoData.get(i);
                    NodesConf node = proxy.getObject(id);
                    if (node != null)
                    if (node.getHasData() == 0)
                    {
                        proxy.setObjectHasData(id,1);
                        ObjectMessage message  = new ObjectMessage("DeviceIdleController: change idle");
                        message.setMessageType(MonitoringMessage.OBJECT_CHANGED);
                        message.setObjectID(id);
                        redirector.sendMessage(message);
                    }
                }
                
            } catch (Exception e)
            {
                // An exception here abandons the rest of both lists, but updates already made and
                // messages already sent stay in place.
                e.printStackTrace();
            }
            // The lists are emptied after use, including when processing failed.
            if (clean != null) clean.clear();
            if (setNoData != null) setNoData.clear();
        }
    }

    /**
     * Re-evaluates one object at once instead of waiting for the next poll; the query result
     * becomes the new flag unless it is negative.
     */
    public void updateObject(Long id)
    {
        UserTransaction tx = null;
        Connection conn = null;
        int hasData = 0;
        TopicRedirectProxy redirector = null;
        VirtualStorageProxy  proxy = null; 
        try
        {
            redirector  = ServerHelper.getTopicRedirector();
            proxy = ServerHelper.getVirtualStorage();
        } catch (Exception e2)
        {
            // If either service lookup throws or returns null, the method returns before any
            // transaction is opened.
            return;
        }
        
        if (redirector == null || proxy == null)
            return;

        try
        {
            tx  = ServerHelper.getUserTransaction();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        
        try
        {
            tx.begin();
        } catch (Exception e1)
        {
           e1.printStackTrace();
        }
        try
        {
            conn = ServerHelper.getConnection();
            if (conn == null) throw new Exception("can't get connection");
        } catch (Exception e)
        {
            e.printStackTrace();
            try { tx.rollback(); } catch (Exception e1) { e1.printStackTrace(); }
            return;
        }
        DeviceIdleControlSQL c = getSQLControl();
        try
        {
            // Stays 0 if the query throws, so in that case the object is treated as having flag 0.
            // Example: a result of 1 while storage holds 0 stores 1 and sends one message.
            hasData = c.isObjectTimeouted(conn,id,(long)1000*(long)idleTimeout);
        } catch(RuntimeException e2)
        {
            e2.printStackTrace();
        }

        // The connection is closed before the transaction is committed.
        try { conn.close();}catch (SQLException e){ e.printStackTrace();  }
        try
        {
            tx.commit();
        } catch (Exception e)
        {
            try
            {
                tx.rollback();
            } catch (Exception e1)
            {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
        
        // A negative result means no decision, so storage and listeners are left untouched.
        if (hasData < 0)
            return;
        NodesConf node = proxy.getObject(id);
        if (node != null)
        if (node.getHasData() != hasData)
        {
             proxy.setObjectHasData(id,hasData);
             ObjectMessage message  = new ObjectMessage("DeviceIdleController: change idle");
             message.setMessageType(MonitoringMessage.OBJECT_CHANGED);
             message.setObjectID(id);
             redirector.sendMessage(message);
        }
    }

    /**
     * Every query method gets the DeviceIdleControlSQL object through this method.
     */
    public DeviceIdleControlSQL getSQLControl()
    {
        return DeviceIdleControlSQL.getInstance();
    }
    
    
    /**
     * Returns the ids whose flag the poll resets to 0. It returns null when no transaction can be
     * obtained or begun, or no connection opened; the transaction is rolled back only in the
     * connection case. If the query throws, the transaction is still committed and null is
     * returned.
     */
    public Vector<Long> getObjectForClaer()
    {
        UserTransaction tx = null;
        Connection conn = null;
        try
        {
            tx  = ServerHelper.getUserTransaction();
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        
        try
        {
            tx.begin();
        } catch (Exception e1)
        {
           e1.printStackTrace();
           return null;
        }
        try
        {
            conn = ServerHelper.getConnection();
            if (conn == null) throw new Exception("can't get connection");
        } catch (Exception e)
        {
            e.printStackTrace();
            try { tx.rollback(); } catch (Exception e1) { e1.printStackTrace(); }
            return null;
        }
        DeviceIdleControlSQL c = getSQLControl();
        Vector<Long> l = null;
        try
        {
            l = c.getClearObject(conn,(long)1000*(long)idleTimeout);
        } catch(RuntimeException e1)
        {
            e1.printStackTrace();
        }

        try { conn.close();}catch (SQLException e){ e.printStackTrace();  }
        try
        {
            // A failed commit is followed by a rollback attempt, but the list read earlier is
            // still returned.
            tx.commit();
        } catch (Exception e)
        {
            try
            {
                tx.rollback();
            } catch (Exception e1)
            {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
        return l;
    }

    /**
     * Same transaction and connection handling as getObjectForClaer, but calls getTimeoutedObject;
     * the ids it returns are the ones the poll raises to 1.
     */
    public Vector<Long> getObjectTimeoted()
    {
        UserTransaction tx = null;
        Connection conn = null;
        try
        {
            tx  = ServerHelper.getUserTransaction();
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        
        try
        {
            tx.begin();
        } catch (Exception e1)
        {
           e1.printStackTrace();
           return null;
        }
        try
        {
            conn = ServerHelper.getConnection();
            if (conn == null) throw new Exception("can't get connection");
        } catch (Exception e)
        {
            e.printStackTrace();
            try { tx.rollback(); } catch (Exception e1) { e1.printStackTrace(); }
            return null;
        }
        DeviceIdleControlSQL c = getSQLControl();
        Vector<Long> l = null;
        try
        {
            l = c.getTimeoutedObject(conn,(long)1000*(long)idleTimeout);
        } catch(RuntimeException e2)
        {
            e2.printStackTrace();
        }
        try { conn.close();}catch (SQLException e){ e.printStackTrace();  }
        try
        {
            tx.commit();
        } catch (Exception e)
        {
            try
            {
                tx.rollback();
            } catch (Exception e1)
            {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
        return l;
    }

    
    /**
     * Returns 0 whatever the state.
     */
    public int getIdleCont()
    {
        return 0;
    }

    /**
     * Reflects only calls to start and stop; nothing here checks whether the timer is still alive.
     */
    public boolean isStarted = false;

    public boolean isStarted()
    {
        return isStarted;
    }

    public void setStarted(boolean isStarted)
    {
        this.isStarted = isStarted;
    }

    public void clearAll()
    {
    }

    public int getIdleTimeout()
    {
        return idleTimeout;
    }

    /**
     * The value is read at each query, so a change applies from the next poll or updateObject call
     * without restarting.
     */
    public void setIdleTimeout(int idleTimeout)
    {
        this.idleTimeout = idleTimeout;
    }
}
