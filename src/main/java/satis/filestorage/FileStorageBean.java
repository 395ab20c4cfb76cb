/*
 * A stateless remote bean that lets callers list, create, delete and rename files inside a storage
 * root chosen by the caller's group. Incoming paths carry the "server:" prefix; getLocalFile
 * strips it, resolves the rest against the root, and rejects any result whose canonical path
 * leaves that root. Listings go the other way through convertLocalToServer, so clients only ever
 * see prefixed, root-relative paths. The root is looked up again on each call from the caller's
 * name through the virtual storage proxy, so the bean holds no per-caller state.
 */
package satis.filestorage;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jboss.logging.Logger;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.server.ServerHelper;

@Stateless( name ="FileStorageBean" ) 
@SecurityDomain("satis")
@RemoteBindings({
	@RemoteBinding( jndiBinding = "FileStorageRemote" ),
	@RemoteBinding( jndiBinding = "FileStorage", invokerName = "SatisInvokerConnector" )
})
@Remote( FileStorageRemote.class )
@TransactionManagement(TransactionManagementType.BEAN)
public class FileStorageBean implements FileStorageRemote {
	private static final Logger log = Logger.getLogger(FileStorageBean.class);
	// The group "root" maps to the base directory itself; any other group maps to
	// base/groups/<group>, creating missing directories on the way, e.g. property "/data" and
	// group "sales" give /data/groups/sales.
	public static File getRoot ( String group ) {
		if ( group == null ) throw new RuntimeException ("Group is null"); 
		String file = System.getProperty("filestorage");
		// An unset or empty "filestorage" property falls back to a fixed directory, which is
		// created if absent.
		if ( file == null || file.length() < 1 ) {
			file="/home/admin/documents/";
			File f=new File(file);
			if (!f.exists()) f.mkdir();
		}
		File f=new File( file );
		if ( !group.equals( "root" ) ) {
			f = new File( f, "groups" );
			if (!f.exists()) f.mkdir();
			f = new File ( f, group );
			if (!f.exists()) f.mkdir();
		}
		return f;
	}
	public static File getRoot () {
		VirtualStorageProxy virtual = ServerHelper.getVirtualStorage ();
		String name = ServerHelper.getCallerName ();
		String group = virtual.getGroup( name );
		return getRoot ( group );
	}
	// Strips the root's absolute path, forces a leading slash and adds the prefix, e.g. root
	// /data/groups/sales and child /data/groups/sales/a/b.txt give "server:/a/b.txt".
	private String convertLocalToServer ( String path ) {
		path = path.replace( getRoot().getAbsolutePath (), "" );
		if ( !path.startsWith ( "/" ) ) path = new StringBuilder ( "/" ).append ( path ).toString();
		path = new StringBuilder ( FileDescr.prefix ).append ( path ).toString();
		return path;
	}
	// Reverses the prefixing and drops the leading slash so the result resolves relative to the
	// root, e.g. "server:/a/b.txt" becomes "a/b.txt".
	private String convertServerToLocal ( String path ) {
		path=path.replaceAll( FileDescr.prefix , "" );
		if ( path.startsWith ( "/" ) )
			return path.substring( 1 );
		return path;
	}
	// Every public operation resolves its paths here, so the root check below covers all of them.
	private File getLocalFile( String serverURL ) {
		String path = convertServerToLocal( serverURL );
		File root = FileStorageBean.getRoot();
		File f = new File( root, path );
		if ( !isInsideRoot( root, f ) )
			throw new RuntimeException ( new StringBuilder ( "Path is outside of storage: " ).append ( serverURL ).toString() );
		return f;
	}
	// Canonical paths resolve ".." and symbolic links before comparing; the appended separator
	// keeps a sibling like /data/sales2 from matching root /data/sales, and an IOException counts
	// as outside.
	private static boolean isInsideRoot ( File root, File f ) {
		try {
			String base = root.getCanonicalPath();
			String target = f.getCanonicalPath();
			if ( target.equals( base ) ) return true;
			if ( !base.endsWith( File.separator ) ) base = new StringBuilder ( base ).append ( File.separator ).toString();
			return target.startsWith( base );
		} catch ( java.io.IOException e ) {
			return false;
		}
	}
	public FileDescr[] listFiles ( String path ) {
		log.info(new StringBuilder ("list for :").append ( path ).toString());
		File f = getLocalFile( path );
		log.info(new StringBuilder ("local file:").append (f.getAbsolutePath()).toString());
		File[] list = f.listFiles();
		// File.listFiles returns null for a non-directory or on an I/O error, which becomes an
		// empty listing here.
		if ( list == null ) list = new File[0];
		FileDescr[] ret=new FileDescr[list.length];
		for ( int i=0; i < list.length; i++) {
			File child  = list[ i ];
			// Reuses the parameter variable to hold each child's converted path.
			path = child.getAbsolutePath();
			path = convertLocalToServer( path );
			ret[i] = new FileDescr ();
			ret[i].path = path;
			ret[i].isDir = child.isDirectory();
			ret[i].length = child.length();
			ret[i].time = child.lastModified();
		}
		return ret;
	}
	// Same mapping as listFiles(String), limited to the children the filter accepts.
	public FileDescr[] listFiles( FileFilter filter, String path ) {
		File f = getLocalFile( path );
		File[] list = f.listFiles( filter );
		if ( list == null ) list = new File[0];
		FileDescr[] ret=new FileDescr[list.length];
		for ( int i=0; i < list.length; i++) {
			File child  = list[ i ];
			path = child.getAbsolutePath();
			path = convertLocalToServer( path );
			ret[i] = new FileDescr ();
			ret[i].path = path;
			ret[i].isDir = child.isDirectory();
			ret[i].length = child.length();
			ret[i].time = child.lastModified();
		}
		return ret;
	}
	public FileDescr[] listFiles( FilenameFilter filter, String path ) {
		File f = getLocalFile( path );
		File[] list = f.listFiles( filter );
		if ( list == null ) list = new File[0];
		FileDescr[] ret=new FileDescr[list.length];
		for ( int i=0; i < list.length; i++) {
			File child  = list[ i ];
			path = child.getAbsolutePath();
			path = convertLocalToServer( path );
			ret[i] = new FileDescr ();
			ret[i].path = path;
			ret[i].isDir = child.isDirectory();
			ret[i].length = child.length();
			ret[i].time = child.lastModified();
		}
		return ret;
	}

	// Returns false if the parent is missing or the directory already exists; mkdirs below also
	// creates missing parents.
	public boolean mkdir ( String path ) {
		File f = getLocalFile( path );
		return f.mkdir();
	}
	public boolean mkdirs ( String path ) {
		File f = getLocalFile( path );
		return f.mkdirs();
	}
	public boolean delete ( String path ) {
		File f = getLocalFile( path );
		return f.delete();
	}
	// Both source and destination are checked against the root before renaming, and the result is
	// that of File.renameTo.
	public boolean rename ( String source, String dest) {
		File sf = getLocalFile( source );
		File df = getLocalFile( dest );
		return sf.renameTo( df );
	}

}
