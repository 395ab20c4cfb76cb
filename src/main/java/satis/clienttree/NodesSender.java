/*
 * Forwards monitoring messages through the topic redirector obtained from ServerHelper, either to
 * a named destination or through its one-argument send. Exceptions from the redirector are caught
 * and printed rather than rethrown.
 */
package satis.clienttree;

import javax.naming.NamingException;

import satis.redirector.TopicRedirectProxy;
import satis.server.ServerHelper;

public class NodesSender{

	
public void sendAsync(MonitoringMessage message, int id) throws NamingException
{
	sendAsyncQueue(message, id);
}	

public void sendAsync(MonitoringMessage message, String dest) throws NamingException 
{
	try {
		TopicRedirectProxy redirector = ServerHelper.getTopicRedirector();
		redirector.SendMessage(message ,dest);
	} catch (Exception e) {
		e.printStackTrace();
	}
	
}

/**
 * Each call fetches the redirector anew from ServerHelper; this class caches nothing.
 */
public void sendAsyncQueue (MonitoringMessage objectM, int id) throws NamingException 
{
	try {
		TopicRedirectProxy redirector = ServerHelper.getTopicRedirector();
		redirector.sendMessage(objectM);
	} catch (Exception e) {
		e.printStackTrace();
	}

	
}	
	
}
