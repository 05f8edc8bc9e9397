/*
 * Stand-in for the framework core (the real one can't be had): the members the notification
 * module calls, written from its callers.
 */
package draritor.configuration;

import draritor.DraritorException;

/**
 * Thrown when a configuration can't be read.
 */
public class ConfigurationException extends DraritorException {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(int errorCode, String message) {
		super(errorCode, message);
	}
}
