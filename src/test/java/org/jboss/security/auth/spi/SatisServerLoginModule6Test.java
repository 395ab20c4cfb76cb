/*
 * Checks that a root login stores the client's language on the caller principal. When the client
 * passes no language it defaults to Russian. The root password comes from the first line of
 * conf/pwd.txt under the server home.
 */
package org.jboss.security.auth.spi;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.jboss.Main;
import org.jboss.TestServer;
import org.jboss.security.SecurityAssociation;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.security.principal.SatisPrincipal;
import satis.server.ServerHelper;

public class SatisServerLoginModule6Test {
	private static String rootPassword;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		rootPassword = Files.readAllLines(new File(Main.getServerHome(), "conf/pwd.txt").toPath()).get(0);
	}

	/**
	 * Reads the language that the most recent login set; the cast assumes the login module
	 * installs a SatisPrincipal.
	 */
	private static String language() {
		return ((SatisPrincipal) SecurityAssociation.getCallerPrincipal()).getLanguage();
	}

	@Test
	public void rootLogsInWithTheClientsLanguageOrRussian() throws Exception {
		Main.login("root", rootPassword);
		assertEquals("root", ServerHelper.getCallerName());
		assertEquals("ru", language());
		Main.login("root", rootPassword, "en");
		assertEquals("en", language());
	}
}
