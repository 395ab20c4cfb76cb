/*
 * Serializable description of one stored file or directory, whose path is a "server:"-prefixed
 * string relative to the caller's storage root.
 */
package satis.filestorage;

import java.io.Serializable;

public class FileDescr implements Serializable {
	public static final String ptotocol = "server"; // next is ':'
	public static final String prefix = ptotocol+":";
	public String path;
	public boolean isDir=false;
	public long time=0,length;
}
