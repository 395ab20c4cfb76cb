/*
 * Writes uploaded bytes to a file of the given name in a fixed images directory on the server and
 * reports the result as an int. It returns 0 when the directory is missing and 1 when the file
 * exists after writing. It returns -1 when the path leaves the directory, writing fails, or the
 * file is absent afterwards.
 */
package satis.clientfe.server;

import java.io.File;
import java.io.FileOutputStream;

import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;
import org.jboss.ejb3.annotation.SecurityDomain;

import satis.clientfe.ImageUploader;

@Stateless(name = "ImageUploader")
@SecurityDomain("satis")
@Remote(satis.clientfe.ImageUploader.class)
@RemoteBindings({
@RemoteBinding(jndiBinding = "ImageUploaderBeanRemote"),
@RemoteBinding(jndiBinding = "ImageUploaderBean", invokerName = "SatisInvokerConnector")
})
public class ImageUploaderBean implements ImageUploader {
	@Override
	public int uploadFile(byte[] data, String name) {
		File imagesDir=new File("/home/admin/appserv/images");
		
		if(!imagesDir.exists()){
			return 0;
		}
		File file = new File("/home/admin/appserv/images/"+name);
		try {
			// the target must stay inside the images directory
			if (!file.getCanonicalPath().startsWith(imagesDir.getCanonicalPath() + File.separator)) {
				return -1;
			}
			// An existing file with the same name is overwritten; the finally block closes the
			// stream even when the write throws.
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(data);
				fos.flush();
			} finally {
				fos.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		if(file.exists()){
			return 1;
		}
		return -1;
	}
}
