/*
 * Sends text messages as email through JavaMail, using the same conf/mail.properties settings as
 * SendMail. Each phone number, with the sms.address.suffix system property appended when that is
 * set, becomes a recipient address. The public sendSms overloads print the request to standard
 * output, then run the matching sendSms_0 on a new thread, so errors are only printed.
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

public class SendSms {

	public void sendSms(final String text, final String title, final List<String> phones) {

		// The whole message text and the recipients are printed before sending.
		System.out.println("Send sms to " + phones + ", title: " + title + ", text: " + text);
		Thread sendMail = new Thread(new Runnable() {

			@Override
			public void run() {
				sendSms_0(text, title, phones);
			}
		}, "SendSms");
		sendMail.start();
	}

	public void sendSms_0(final String text, final String title, final List<String> phones) {
		try {

			Properties props1 = getProperty();

			Session session = Session.getInstance(props1, new SMTPAuthenticator(
					props1.getProperty("mail.user"), props1.getProperty("mail.password")));

			Message msg = new MimeMessage(session);

			msg.setSubject(title);
			msg.setContent(text, "text/html;charset=UTF-8");

			msg.setFrom(new InternetAddress(props1.getProperty("satis.mailuser")));

			// The suffix is read on each send and joined to the number with no separator; when the
			// property is unset, the number itself must already be a valid address.
			String addrSuf = System.getProperty("sms.address.suffix");
			for (String phone : phones) {
				String phone0 = phone;
				if (addrSuf != null) {
					phone0 = phone + addrSuf;
				}

				// All numbers share one message; a number that doesn't form a valid address aborts
				// the send for every recipient.
				msg.addRecipient(MimeMessage.RecipientType.TO, new InternetAddress(phone0));
			}

			Transport.send(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendSms(final String text, final String title, final String phone) {
		// The single-number form also prints the suffix that will be used.
		System.out.println("Send sms to " + phone + ", title: " + title + ", text: " + text
				+ ", suffix: " + System.getProperty("sms.address.suffix"));
		Thread sendMail = new Thread(new Runnable() {

			@Override
			public void run() {
				sendSms_0(text, title, phone);
			}
		});
		sendMail.start();
	}

	public void sendSms_0(final String text, final String title, final String phone) {
		try {

			Properties props1 = getProperty();

			Session session = Session.getInstance(props1, new SMTPAuthenticator(
					props1.getProperty("mail.user"), props1.getProperty("mail.password")));

			Message msg = new MimeMessage(session);

			msg.setSubject(title);
			msg.setContent(text, "text/html;charset=UTF-8");

			msg.setFrom(new InternetAddress(props1.getProperty("satis.mailuser")));

			String addrSuf = System.getProperty("sms.address.suffix");
			String phone0 = phone;
			// Same rule as the list form: the number plus the suffix, or the bare number when no
			// suffix is set.
			if (addrSuf != null) {
				phone0 = phone + addrSuf;
			}

			msg.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress(phone0));

			Transport.send(msg);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Properties getProperty() {

		Properties props1 = new Properties();
		try {

			String serverHome = ServerHelper.getServerHome();
			// Settings come from the same conf/mail.properties file that SendMail reads, so SMS
			// and mail share one login and sender.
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
