/*
 * Remote interface of the file storage bean; each path argument is a "server:"-prefixed string
 * resolved against the caller's group root.
 */
package satis.filestorage;

import java.io.FileFilter;
import java.io.FilenameFilter;

public interface FileStorageRemote {
	public boolean mkdir ( String path );
	public boolean delete ( String path );
	public boolean mkdirs ( String path );
	
	public FileDescr[] listFiles ( String path );
	public FileDescr[] listFiles( FileFilter filter, String path );
	public FileDescr[] listFiles( FilenameFilter filter, String path );

	public boolean rename( String source, String dest );

}
