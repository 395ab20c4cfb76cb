/*
 * Checks that the tree bean's test mail and test SMS both reach a GreenMail SMTP server, which
 * MailSenderTest starts before the test and which is stopped after it. The SMS is expected as one
 * mail to the number at the SMS domain.
 */
package satis.clientfe.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.naming.InitialContext;

import org.jboss.TestServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

import satis.clientfe.LogicalTree;
import satis.mail.MailSenderTest;

/**
 * The test mail and SMS of LogicalTree reach the SMTP server of conf/mail.properties.
 */
public class LogicalTreeMailTest {

	static GreenMail smtp;

	@BeforeClass
	public static void start() throws Exception {
		smtp = MailSenderTest.startSmtp();
	}

	@AfterClass
	public static void stop() {
		smtp.stop();
	}

	@Test
	public void testMailAndSmsReachTheSmtpServer() throws Exception {
		TestServer.loginRoot();
		LogicalTree tree = (LogicalTree) new InitialContext().lookup("LogicalTreeBean");
		tree.testSendMail("admin@lt12.test");
		tree.testSendSms("777");
		// Waits up to 5000 ms for two messages before reading them.
		assertTrue(smtp.waitForIncomingEmail(5000, 2));
		assertEquals("Monitoring email test", MailSenderTest.to(smtp, "admin@lt12.test").get(0).getSubject());
		assertEquals(1, MailSenderTest.to(smtp, "777@sms.test").size());
	}
}
