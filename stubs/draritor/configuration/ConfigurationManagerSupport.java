/*
 * Stand-in for the framework core (the real one can't be had): the members the notification
 * module calls, written from its callers.
 */
package draritor.configuration;

/**
 * Hands the ConfigurationManager that the host set to the code that waits for it.
 */
public final class ConfigurationManagerSupport {

	private static ConfigurationManager manager;

	private ConfigurationManagerSupport() {
	}

	public static synchronized void setConfigurationManager(ConfigurationManager configurationManager) {
		manager = configurationManager;
		ConfigurationManagerSupport.class.notifyAll();
	}

	/**
	 * Waits up to timeoutMillis for the host to have set the manager.
	 *
	 * @return the manager, or null if none was set in time.
	 */
	public static synchronized ConfigurationManager getConfigurationManager(long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		long left = timeoutMillis;
		while (manager == null && left > 0) {
			try {
				ConfigurationManagerSupport.class.wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
			left = end - System.currentTimeMillis();
		}
		return manager;
	}
}
