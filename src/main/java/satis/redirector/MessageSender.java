/*
 * Puts a serializable payload, with a priority and sender, onto a named queue through the
 * MsgManager service. The service is fetched from ServerHelper on the first send and kept in the
 * field for later sends.
 */
package satis.redirector;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.naming.NamingException;

import satis.messaging.MsgManager;
import satis.messaging.ObjectMessage;
import satis.server.ServerHelper;

/**
 * Класс <code>MessageSender</code> обеспечивает посылку сообщения 
 * в очередь сообщений.
 */
public class MessageSender {
	
    MsgManager manager =null;
    
	public MessageSender(){
	}
	
	public void setupPubSub(String topicName) throws JMSException, NamingException {
    }
    
    public void sendAsync(Serializable message, String topicName,  int priority, String sender) throws JMSException, NamingException { 
        // If the lookup fails or returns null, the message is dropped without error and the lookup
        // is tried again on the next send.
        if(manager == null){
            try{
                manager = ServerHelper.getMessageManager();
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
        if(manager != null){
            ObjectMessage mes = new ObjectMessage(null,message,sender);
            mes.setPriority(priority);
            manager.addMessage(topicName,mes);
        }
    }
    
    public void stop() throws JMSException {
    }
}
