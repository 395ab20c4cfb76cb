/*
 * IOException subtype for socket failures; its constructors are package-private, so only
 * satis.socket code creates it.
 */
package satis.socket;

import java.io.IOException;

/**
 * 
 * Exception just like SocketException
 *
 */
public class ServerSocketException extends IOException {

	private static final long serialVersionUID = 1L;

	ServerSocketException() {
		super();
	}

	ServerSocketException(String s) {
		super(s);
	}

	ServerSocketException(String s, Throwable cause) {
		super(s, cause);
	}

	ServerSocketException(Throwable cause) {
		super(cause);
	}
}
