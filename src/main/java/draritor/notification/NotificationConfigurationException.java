package draritor.notification;

import draritor.DraritorException;

/**
 * @class NotificationConfigurationException
 *
 * @brief Exception when error occurs on notification context configuration process.
 */
public class NotificationConfigurationException extends DraritorException {

	/**
	 * Only the error code differs from other framework exceptions; both constructors pass the same
	 * code so callers can tell this failure apart.
	 */
	private static final long serialVersionUID = 1L;
	private static final int ERROR_CODE = 1000003;

	public NotificationConfigurationException(String message) {
		super(ERROR_CODE, message);
	}
	
	public NotificationConfigurationException(String message, Throwable t) {
		super(ERROR_CODE, message, t);
	}
}
