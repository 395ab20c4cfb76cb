package satis.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Gives the SMTP server the account of mail.properties (mail.user, mail.password).
 */
public class SMTPAuthenticator extends Authenticator {

	private String user;
	private String password;

	public SMTPAuthenticator(String user, String password) {
		this.user = user;
		this.password = password;
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}
}
