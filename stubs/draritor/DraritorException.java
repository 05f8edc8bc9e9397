/*
 * Stand-in for the framework core (the real one can't be had): the members the notification
 * module calls, written from its callers.
 */
package draritor;

/**
 * Checked exception of the framework; it keeps an error code beside the message.
 */
public class DraritorException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public DraritorException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public DraritorException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
