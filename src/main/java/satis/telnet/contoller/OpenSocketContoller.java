package satis.telnet.contoller;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import satis.telnet.SatisSocketStorage;

public class OpenSocketContoller
implements OpenSocketMBean
{
    boolean isRunning = false;
    static SatisSocketStorage storage;
    
    /**
     * Starts the instance JMX operation. 
     */
    public void start (){
        isRunning = true;
    }
    
    /**
     * Stops the instance JMX operation. 
     */
    public void stop(){
        isRunning = false;
    }
    
    /**
     * Checks if the instance is running. 
     * @return "True" if the instance is running, else "false". 
     */
    public boolean getIsRunning(){
        return isRunning;
    }
    
   

    /**
     * Returns a copy of the socket ids in SatisSocketStorage.sockets, empty when none are open;
     * later changes to the storage do not alter it.
     */
    public Vector<Long> getAllOpenSocket()
    {
        Vector<Long> open = new Vector<Long>();
        
        Set<Long> socketKeys = SatisSocketStorage.sockets.keySet();
        
        if(socketKeys != null && socketKeys instanceof Set<?>){
            Iterator<Long> it = socketKeys.iterator();
            while(it.hasNext()){
                open.add(it.next());
            }
            return open;
        }
        
        return open;
    }
    
    public void close(Long id){
        // Closing goes through the static storage, so every instance acts on the same set of
        // sockets.
        SatisSocketStorage.closeSocket(id);
        
    }
    
}
