package satis.telnet;

/**
 * Что-то пошло не так, по сети, или в другом месте.
 * 
 * 
 */
public class SatisSocketException extends RuntimeException {

	
	/**
	 * Unchecked, so callers need not declare it. The cause keeps the underlying exception.
	 */
	public SatisSocketException(String message, Throwable cause) {
		super(message, cause);
	}

	public SatisSocketException(String message) {
		super(message);
	}

	
}
