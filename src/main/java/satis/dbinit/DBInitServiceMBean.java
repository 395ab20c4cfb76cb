/*
 * Management view exposing only whether DBInitService is currently started.
 */
package satis.dbinit;

public interface DBInitServiceMBean {
	public boolean isStarted();

}
