/*
 * Contract for mailing an Event to a named group, keeping groups up to date and reporting counts
 * and status.
 */
package satis.mail;

import satis.clientfe.Event;

public interface MailSender {
	public void sendEmail(String group, Event event);
	public void updateGroup(String groupID);
	public void removeGroup(String groupID);

	public int getCount();
	public int getActiveCount();
	public String report();
	
}
