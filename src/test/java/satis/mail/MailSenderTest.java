/*
 * Checks alarm mail and SMS delivery against a GreenMail SMTP server started on the host and port
 * from the server's conf/mail.properties. Group x12mail has two mail addresses, one of them
 * inactive, and an SMS number for severities 2 and 3. Group x12mailonly has one mail address, SMS
 * sending off and severity 3. The first test queues alarms on a fresh MailSenderImpl and sends its
 * per-group batch by hand. The second uses the server's mail service to watch groups being loaded
 * and dropped.
 */
package satis.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.jboss.Main;
import org.jboss.TestServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import satis.clientfe.Event;
import satis.server.ServerHelper;

/**
 * Alarm mail and SMS of the groups (satis.messaging:service=MailSender), received by GreenMail
 * on the SMTP port of conf/mail.properties. Group x12mail sends mail and SMS for severity 3, group
 * x12mailonly mail only.
 */
public class MailSenderTest {

	static GreenMail smtp;

	/** GreenMail on the SMTP host and port of the server's conf/mail.properties. */
	public static GreenMail startSmtp() throws Exception {
		TestServer.start();
		Properties mail = new Properties();
		try (FileReader r = new FileReader(new File(Main.getServerHome(), "conf/mail.properties"))) {
			mail.load(r);
		}
		// GreenMail listens on exactly the SMTP host and port the server sends to, so the server's
		// mail arrives here.
		GreenMail server = new GreenMail(new ServerSetup(Integer.parseInt(mail.getProperty("mail.smtp.port")),
				mail.getProperty("mail.smtp.host"), ServerSetup.PROTOCOL_SMTP));
		server.start();
		System.setProperty("sms.address.suffix", "@sms.test");
		return server;
	}

	/** The messages received so far for the address. */
	public static List<MimeMessage> to(GreenMail server, String address) throws Exception {
		List<MimeMessage> found = new ArrayList<MimeMessage>();
		// Matching works on the text of the TO list, so any address containing the given one also
		// matches.
		for (MimeMessage m : server.getReceivedMessages())
			if (Arrays.toString(m.getRecipients(Message.RecipientType.TO)).contains(address))
				found.add(m);
		return found;
	}

	@BeforeClass
	public static void start() throws Exception {
		smtp = startSmtp();
		TestServer.exec("insert ignore into grouptable(groupName,isSendMail,isSendSms,severitys) values ('x12mail',1,1,'2;3'),('x12mailonly',1,0,'3')",
				"insert ignore into groupemails(groupName,email,active) values ('x12mail','ops@x12mail.test',1),('x12mail','off@x12mail.test',0),('x12mailonly','ops@x12mailonly.test',1)",
				"insert ignore into groupsms(groupName,sms,active) values ('x12mail','12345',1),('x12mailonly','54321',1)");
	}

	@AfterClass
	public static void stop() {
		smtp.stop();
	}

	static Event alarm(long node, int severity) {
		// The id is 12100 plus the node, so each node's alarm has its own id. The severity comes
		// from the argument.
		Event e = new Event(12100 + node, node, -1, severity, 3, "C", "test", System.currentTimeMillis(), "Down", 2, true);
		// The logical name C<node>, e.g. C12020, is what the mail table and the SMS text show.
		e.setLogicalName("C" + node);
		return e;
	}

	@Test
	public void alarmsOfAGroupGoOutAsMailAndSms() throws Exception {
		MailSenderImpl mailer = new MailSenderImpl();
		Event down = alarm(12020, 3);
		// Group x12mail gets a severity-3 and a severity-1 alarm, and x12mailonly gets the
		// severity-3 one.
		mailer.sendEmail_0("x12mail", down);
		mailer.sendEmail_0("x12mail", alarm(12021, 1));
		mailer.sendEmail_0("x12mailonly", down);
		// The mailer keeps one SenderThread per group in its sender map, keyed by group name.
		MailSenderImpl.SenderThread ml = mailer.sender.get("x12mail"), mo = mailer.sender.get("x12mailonly");
		mailer.updateGroup(null);
		// The batch the thread sends 30 s after its first event: only the severity-3 alarm was queued.
		List<Event> batch = new ArrayList<Event>();
		// Both queues are copied under the events lock, so the batch is read as one consistent
		// pair.
		synchronized (ml.events) {
			batch.addAll(ml.events);
			batch.addAll(ml.toSend);
		}
		assertEquals(Arrays.asList(down), batch);
		// Sending the batch by hand skips the 30 s wait, and both groups' threads send the same
		// batch.
		ml.sendMessages(batch);
		mo.sendMessages(batch);

		// Three messages are expected: x12mail's mail and SMS, and x12mailonly's mail.
		assertTrue(smtp.waitForIncomingEmail(5000, 3));
		MimeMessage mail = to(smtp, "ops@x12mail.test").get(0);
		assertEquals("Monitoring alarms", mail.getSubject());
		assertFalse(Arrays.toString(mail.getAllRecipients()).contains("off@x12mail.test"));
		String table = GreenMailUtil.getBody(mail);
		assertTrue(table, table.contains("C12020") && table.contains("Down"));
		// The SMS text names the node, the state and 'active'.
		assertTrue(GreenMailUtil.getBody(to(smtp, "12345@sms.test").get(0)).contains("C12020 Down active"));
		assertEquals(1, to(smtp, "ops@x12mailonly.test").size());
		// The pause gives a stray SMS for x12mailonly time to arrive before its count is checked
		// as 0.
		Thread.sleep(500);
		assertEquals(0, to(smtp, "54321@sms.test").size());
	}

	@Test
	public void groupsAreLoadedOnTheirFirstAlarmAndDroppedOnUpdate() throws Exception {
		MailSender mailer = ServerHelper.getMailService();
		// getCount is the number of groups the service holds, and it rises when a group's first
		// alarm is handled.
		int before = mailer.getCount();
		mailer.sendEmail("root", alarm(12022, 3));
		mailer.sendEmail("x12mail", alarm(12022, 3));
		// Waits up to 50 × 100 ms = 5 s for the count to change, then 200 ms more so that a second
		// increase would also show.
		for (int i = 0; i < 50 && mailer.getCount() == before; i++)
			Thread.sleep(100);
		Thread.sleep(200);
		// The sends for root and x12mail together grow the count by exactly one.
		assertEquals(before + 1, mailer.getCount());
		// updateGroup drops the named group, which brings the count back.
		mailer.updateGroup("x12mail");
		assertEquals(before, mailer.getCount());

		mailer.sendEmail("x12mailonly", alarm(12022, 3));
		for (int i = 0; i < 50 && mailer.getCount() == before; i++)
			Thread.sleep(100);
		// removeGroup drops x12mailonly the same way.
		mailer.removeGroup("x12mailonly");
		assertEquals(before, mailer.getCount());
	}
}
