/*
 * Starts the shared test server once, then checks the image servlet over HTTP. A file written
 * under the image folder comes back byte for byte with status 200, while a relative path that
 * climbs out of the folder gets 404.
 */
package satis.svg.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

public class SatisImageServletTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * The img value is appended to the query without encoding. Nothing is sent until the caller
	 * asks for the response code or the stream.
	 */
	private static HttpURLConnection get(String img) throws Exception {
		return (HttpURLConnection) new URL(TestServer.HTTP + "/image?img=" + img).openConnection();
	}

	@Test
	public void servesAnImageOfTheImageFolder() throws Exception {
		File file = new File("/home/admin/appserv/images/a/b.png");
		// Creates the missing folders so the write below cannot fail on an absent parent. Folders
		// that already exist are fine.
		file.getParentFile().mkdirs();
		byte[] image = new byte[2500];
		// Each value is i*7 cut to a byte, so the content varies over the length: i=40 gives 280,
		// stored as 24.
		for (int i = 0; i < image.length; i++)
			image[i] = (byte) (i * 7);
		Files.write(file.toPath(), image);
		HttpURLConnection c = get("a/b.png");
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			assertArrayEquals(image, in.readAllBytes());
		}
	}

	@Test
	public void refusesAPathOutsideTheFolder() throws Exception {
		assertEquals(404, get("../x").getResponseCode());
	}
}
