package draritor.notification.configuration;

import java.util.Collections;
import java.util.Map;

/**
 * @class MediaConfiguration
 *
 * @brief Configuration object of media.
 */
public class MediaConfiguration {
	
	private final String id;		//media id
	private final String name;		//media name
	private final Map<String, String> properties;
	/**
	 * One entry per retry element, in document order; a value that is not an integer is stored as
	 * 0.
	 */
	private final int[] retries;		//retry durations
	
	public MediaConfiguration(String id, String name, Map<String, String> properties, int[] retries) {
		this.id = id;
		this.name = name;
		this.properties = properties;
		this.retries = retries;
	}
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}

	public Map<String, String> getProperties() {
		// Read-only view: callers cannot change the map, but changes to the map passed in still
		// show through. A null map makes this call fail, while getPropertyValue returns null
		// instead.
		return Collections.unmodifiableMap(properties);
	}
	
	public int[] getRetries() {
		// The array is returned as is, so changes made by the caller affect this configuration.
		return retries;
	}
	
	/**
	 * Get property by property name.
	 * 
	 * @param propertyName
	 * @return property value, or null if there are no properties.
	 */
	public String getPropertyValue(String propertyName) {
		return properties == null ? null : properties.get(propertyName);
	}
}
