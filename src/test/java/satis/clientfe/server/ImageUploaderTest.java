/*
 * Checks the uploader's return codes. It returns 1 when the file is written into the images folder
 * and -1 when the name climbs out of it with '..'. It returns 0 when the folder is missing, which
 * the last call arranges by renaming the folder away.
 */
package satis.clientfe.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.naming.InitialContext;

import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.clientfe.ImageUploader;

/**
 * ImageUploaderBean on its fixed folder /home/admin/appserv/images (made by .ci/run).
 */
public class ImageUploaderTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		TestServer.loginRoot();
	}

	@Test
	public void uploadIntoTheImagesFolder() throws Exception {
		ImageUploader uploader = (ImageUploader) new InitialContext().lookup("ImageUploaderBean");
		File images = new File("/home/admin/appserv/images");
		images.mkdirs();
		File file = new File(images, "i10.png");
		assertEquals(1, uploader.uploadFile(new byte[] { 1, 2 }, "i10.png"));
		assertEquals(2, Files.readAllBytes(file.toPath()).length);
		file.delete();
		assertEquals(-1, uploader.uploadFile(new byte[] { 1 }, "../i10.png"));
		assertFalse(new File(images.getParentFile(), "i10.png").exists());

		// The finally block renames the folder back so later tests and runs still find it.
		File moved = new File("/home/admin/appserv/images.i10");
		assertTrue(images.renameTo(moved));
		try {
			assertEquals(0, uploader.uploadFile(new byte[] { 1 }, "i10.png"));
		} finally {
			moved.renameTo(images);
		}
	}
}
