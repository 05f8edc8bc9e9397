/*
 * Reports a failed recipient mapping to DraritorException with the fixed ERROR_CODE, a message and
 * an optional cause.
 */
package draritor.notification.mapper;

import draritor.DraritorException;

public class RecipientMappingErrorException extends DraritorException {

	private static final long serialVersionUID = 1L;
	private static final int ERROR_CODE = 1000004;

	public RecipientMappingErrorException(String message, Throwable cause) {
		super(ERROR_CODE, message, cause);
	}
	
	public RecipientMappingErrorException(String message) {
		super(ERROR_CODE, message);
	}

}
