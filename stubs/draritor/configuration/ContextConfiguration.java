/*
 * Stand-in for the framework core (the real one can't be had): the members the notification
 * module calls, written from its callers.
 */
package draritor.configuration;

/**
 * The configuration of one context, registered in the ConfigurationManager under getContext().
 */
public interface ContextConfiguration {

	String getContext();

	void destroy();
}
