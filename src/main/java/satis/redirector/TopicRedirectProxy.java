/*
 * Interface that ServerHelper.getTopicRedirector returns as a cluster service proxy.
 */
package satis.redirector;

public interface TopicRedirectProxy {
	void sendMessage(Object ev) ;
	void SendMessage(Object ev,String topic);
	int getCountRedirectedMessage();
	boolean isStarted();	
	long getRedirectTime();
}
