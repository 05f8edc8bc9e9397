/*
 * Stand-in for the framework core (the real one can't be had): the members the notification
 * module calls, written from its callers.
 */
package draritor.configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the context configurations that the host registered, by their context key.
 */
public class ConfigurationManager {

	private final Map<String, ContextConfiguration> configurations = new ConcurrentHashMap<String, ContextConfiguration>();

	public void register(ContextConfiguration configuration) {
		configurations.put(configuration.getContext(), configuration);
	}

	/**
	 * @return the configuration registered under that key, or null if none is.
	 */
	public ContextConfiguration getContextConfiguration(String context) {
		return configurations.get(context);
	}
}
