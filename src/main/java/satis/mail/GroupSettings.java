package satis.mail;

import java.io.Serializable;
import java.util.List;

/**
 * What a group is told of its alarms: by mail and by SMS, for which severities, to which
 * addresses and numbers.
 */
public class GroupSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A mail address of the group; only active ones are sent to.
	 */
	public static class UserMail implements Serializable {
		private static final long serialVersionUID = 1L;
		public String mail;
		public boolean active;
	}

	/**
	 * A phone number of the group; only active ones are sent to.
	 */
	public static class UserSms implements Serializable {
		private static final long serialVersionUID = 1L;
		public String sms;
		public boolean active;
	}

	public String group;
	public boolean sendEmail;
	public boolean sendSms;
	public List<Integer> severitys;
	public List<UserMail> mails;
	public List<UserSms> smses;

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public boolean isSendEmail() {
		return sendEmail;
	}

	public void setSendEmail(boolean sendEmail) {
		this.sendEmail = sendEmail;
	}

	public boolean isSendSms() {
		return sendSms;
	}

	public void setSendSms(boolean sendSms) {
		this.sendSms = sendSms;
	}

	public List<Integer> getSeveritys() {
		return severitys;
	}

	public void setSeverities(List<Integer> severitys) {
		this.severitys = severitys;
	}

	public List<UserMail> getMails() {
		return mails;
	}

	public void setMails(List<UserMail> mails) {
		this.mails = mails;
	}

	public List<UserSms> getSmses() {
		return smses;
	}

	public void setSmses(List<UserSms> smses) {
		this.smses = smses;
	}
}
