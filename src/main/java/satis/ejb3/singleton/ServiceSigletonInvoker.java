/*
 * Declares a remote call by service, method, arguments and signature.
 */
package satis.ejb3.singleton;

public interface ServiceSigletonInvoker {
	Object invoke(String name, String method, Object[] args, String[] sigs) throws Throwable;
	String test();
}
