/*
 * Sends HTML mail through JavaMail, using SMTP settings read again from conf/mail.properties under
 * the server home on every send. Each public sendMail call starts its own thread that runs the
 * matching sendMail_0, so the caller returns at once, and any failure is only printed, never
 * reported back.
 */
package satis.mail;

import java.io.FileReader;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import satis.server.ServerHelper;

public class SendMail {

	/**
	 * The list form runs on a thread named "SendMail"; the single-address form below uses an
	 * unnamed thread.
	 */
	public void sendMail(final String text, final String title, final List<String> mails) {

		Thread sendMail = new Thread(new Runnable() {

			@Override
			public void run() {
				sendMail_0(text, title, mails);
			}
		}, "SendMail");
		sendMail.start();
	}

	public void sendMail_0(final String text, final String title, final List<String> mails) {

		try {
			// The settings are reloaded for each message, so edits to the file apply to the next
			// send; if it can't be read, an empty Properties is used.
			Properties props1 = getProperty();

			// Login comes from mail.user and mail.password in the same file.
			Session session = Session.getInstance(props1, new SMTPAuthenticator(
					props1.getProperty("mail.user"), props1.getProperty("mail.password")));

			Message msg = new MimeMessage(session);

			msg.setSubject(title);
			msg.setContent(text, "text/html;charset=UTF-8");

			// The sender address is the satis.mailuser property.
			msg.setFrom(new InternetAddress(props1.getProperty("satis.mailuser")));

			// All addresses go into one message as TO recipients; one malformed address throws
			// before Transport.send, so nobody gets the mail.
			for (String mail : mails) {
				msg.addRecipient(MimeMessage.RecipientType.TO, new InternetAddress(mail));
			}

			Transport.send(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendMail(final String text, final String title, final String mail) {

		Thread sendMail = new Thread(new Runnable() {

			@Override
			public void run() {
				sendMail_0(text, title, mail);
			}
		});
		sendMail.start();
	}

	public void sendMail_0(final String text, final String title, final String mail) {
		try {

			Properties props1 = getProperty();

			Session session = Session.getInstance(props1, new SMTPAuthenticator(
					props1.getProperty("mail.user"), props1.getProperty("mail.password")));

			Message msg = new MimeMessage(session);

			msg.setSubject(title);
			msg.setContent(text, "text/html;charset=UTF-8");

			msg.setFrom(new InternetAddress(props1.getProperty("satis.mailuser")));

			msg.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress(mail));

			Transport.send(msg);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Properties getProperty() {

		Properties props1 = new Properties();
		try {

			String serverHome = ServerHelper.getServerHome();
			// The reader is closed in the finally block even when loading fails.
			FileReader reader = new FileReader(serverHome + "/conf/mail.properties");

			try {
				props1.load(reader);
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return props1;
	}

}
