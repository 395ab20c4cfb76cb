package satis.telnet.contoller;

import java.util.Vector;

public interface OpenSocketMBean {
        
    /**
     * The get prefix makes this a read-only JMX attribute.
     */
    public boolean getIsRunning();

    
    public Vector<Long> getAllOpenSocket();

          
    /**
     * close by socketId
     * @param socketId id of the socket to close
     */
    public void close(Long socketId);

}
