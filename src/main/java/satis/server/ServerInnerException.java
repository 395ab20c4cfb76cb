/*
 * Checked exception that carries an integer error code: getMessage maps codes 1 and 2 to fixed
 * texts, sends 0 and any larger code to the generic first text, and returns the caller's own text
 * for negative codes, which the string constructor sets to -1.
 */
package satis.server;

public class ServerInnerException extends Exception
{
	int errorCode;
	String message;

	public static final int OBJECTCANTADDTOWHITHPOSTION = 1;
	public static final int OBJECTACCESDENIED = 2;

	/**
	 * Indexes line up with the code constants, and index 0 doubles as the fallback text.
	 */
	private static final String messages[] = { "Server error", "You can't add object to this position", "Access denied" };

	public ServerInnerException(int errorCode)
	{
		super();
		this.errorCode = errorCode;
	}

	/**
	 * Create exceptoin with own message.
	 * (-1 will be error code)
	 * @param message own error message
	 */
	public ServerInnerException(String message)
	{
		super();
		this.message = message;
		this.errorCode = -1;
	}

	public ServerInnerException(int errorCode, Throwable cause)
	{
		super(cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public String getMessage()
	{
		if (errorCode < 0) return message;
		if (errorCode >= messages.length) return messages[0];
		return messages[errorCode];
	}

}
