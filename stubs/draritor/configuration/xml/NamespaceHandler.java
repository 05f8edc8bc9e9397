/*
 * Stand-in for the framework core (the real one can't be had): the members the notification
 * module calls, written from its callers.
 */
package draritor.configuration.xml;

import draritor.configuration.ConfigurationException;
import draritor.configuration.ConfigurationManager;
import draritor.configuration.ConfigurationManagerSupport;
import draritor.configuration.ContextConfiguration;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Takes the elements of one XML namespace of the configuration; the host hands each element to
 * parse, then calls buildContextConfiguration and registers what it gives.
 */
public abstract class NamespaceHandler {

	protected final Logger logger = Logger.getLogger(getClass());

	private final String namespaceURI;

	public NamespaceHandler(String namespaceURI) {
		this.namespaceURI = namespaceURI;
	}

	public String getNamespaceURI() {
		return namespaceURI;
	}

	public abstract void parse(Element element) throws ConfigurationException;

	protected abstract ContextConfiguration buildContextConfigurationInternal();

	public ContextConfiguration buildContextConfiguration() {
		return buildContextConfigurationInternal();
	}

	/**
	 * @return the configuration registered under that key, or null if there is none or no
	 *         manager was set within timeoutMillis.
	 */
	protected ContextConfiguration getContextConfiguration(String context, long timeoutMillis) {
		ConfigurationManager manager = ConfigurationManagerSupport.getConfigurationManager(timeoutMillis);
		return manager == null ? null : manager.getContextConfiguration(context);
	}
}
