/*
 * Declares an upload that takes a file's bytes and name and returns an int.
 */
package satis.clientfe;

public interface ImageUploader {
	
	public int uploadFile(byte[] file,String fileName);

}
