/*
 * Collects notification settings from XML elements passed one at a time to parse: media elements
 * become MediaConfiguration entries and the first template element fixes the template directory.
 * buildContextConfigurationInternal then reads the Spring context from the root configuration,
 * fetches the NotificationService bean, initialises it with the collected media and wraps it with
 * the template directory. All parse calls must come before the build, because the media map is
 * only read there. When the root context, Spring context or service is missing, the result holds a
 * null service.
 */
package draritor.notification.configuration.xml;

import draritor.configuration.ConfigurationException;
import draritor.configuration.ContextConfiguration;
import draritor.configuration.RootContextConfiguration;
import draritor.configuration.xml.NamespaceHandler;
import draritor.notification.NotificationService;
import draritor.notification.configuration.MediaConfiguration;
import draritor.notification.configuration.NotificationContextConfiguration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * @class NotificationNamespaceHandler
 *
 * @brief Parse configuration in xml document to initialize notification service.
 * 
 */
public class NotificationNamespaceHandler extends NamespaceHandler {

    private static final String TAG_MEDIA = "media";
    private static final String TAG_PROPERTY = "property";
    private static final String TAG_TEMPLATE = "template";
    private static final String TAG_RETRY = "retry";

	/**
	 * Uses the platform separator, e.g. "templates/" on Unix.
	 */
	private static final String DEFAULT_TEMPLATE_DIR = "templates" + File.separator;

    private static final String ATTRIBUTE_DIR = "dir";
	private static final String ATTRIBUTE_ID = "id";
	private static final String ATTRIBUTE_NAME = "name";

	/**
	 * Keyed by the id as written, while the stored configuration holds it trimmed, so "mail" and "
	 * mail" become two entries.
	 */
	private final Map<String, MediaConfiguration> mediaMap = new HashMap<String, MediaConfiguration>();
	private String templateDir = DEFAULT_TEMPLATE_DIR;
	/**
	 * Each processRetries call replaces this field with a new array, so it holds the retries of
	 * the last media parsed.
	 */
	private int[] retries;
    /**
     * Only the first template element is applied; later ones are ignored.
     */
    private boolean isTemplateDirSet = false;
	
	public NotificationNamespaceHandler(String namespaceURI) {
		super(namespaceURI);
	}

	@Override
	public void parse(Element element) throws ConfigurationException {
		String elementName = element.getLocalName();

		// Elements with any other local name are ignored.
		if (TAG_MEDIA.equals(elementName)) {
			processMedia(element);
		} else if (TAG_TEMPLATE.equals(elementName)) {
			processTemplate(element);
		}
	}

	private void processMedia(Element element) {
		final String id = element.getAttribute(ATTRIBUTE_ID);
		final String name = element.getAttribute(ATTRIBUTE_NAME);

		// DOM getAttribute returns an empty string for a missing attribute, so the isEmpty check
		// covers that case.
		if (id == null || id.isEmpty()) {
			logger.warn("Media configuration requires 'id' attribute to be specified. Media configuration is ignored.");
			return;
		}

		if (name == null  || name.isEmpty()) {
			logger.warn("Media configuration requires 'name' attribute to be specified. Media configuration is ignored.");
			return;
		}
		
		// Matches descendants at any depth in the media element's namespace, in document order.
		NodeList propertyNodes = element.getElementsByTagNameNS(element.getNamespaceURI(), TAG_PROPERTY);
        NodeList retryNodes = element.getElementsByTagNameNS(element.getNamespaceURI(), TAG_RETRY);

        final int[] retries = this.processRetries(retryNodes);
		final Map<String, String> propertiesMap = this.processProperties(propertyNodes);
		// A later media element with the same raw id replaces the earlier one.
		mediaMap.put(id, new MediaConfiguration(id.trim(), name.trim(), propertiesMap, retries));
	}
	
	private Map<String, String> processProperties(NodeList nodes) {
		final Map<String, String> propsMap = new HashMap<String, String>();
		
		for (int i = 0; i < nodes.getLength(); ++i) {
			final Element propertyElement = (Element)nodes.item(i);
			final String propertyName = propertyElement.getAttribute(ATTRIBUTE_NAME);
			// Text content joins the text of all descendant nodes.
			final String propertyValue = propertyElement.getTextContent();

			if (propertyName == null  || propertyName.isEmpty()) {
				logger.warn("Property configuration requires 'name' attribute to be specified. Property is ignored.");
				continue;
			}
			
			// Names and values are trimmed; a repeated name keeps its last value.
			propsMap.put(propertyName.trim(), propertyValue.trim());
		}
		
		return propsMap;
	}
    
    private void processTemplate(Element element) {
        if (isTemplateDirSet) {
            return;
        }
        
        String dir = element.getAttribute(ATTRIBUTE_DIR);
        
        // An empty or missing dir falls back to the default and still counts as set.
        if (dir.isEmpty()) {
            templateDir = DEFAULT_TEMPLATE_DIR;
        } else {
            templateDir = dir;
        }
        
        isTemplateDirSet = true;
    }

    private int[] processRetries(NodeList nodes) {
        int retriesCount = nodes.getLength();
        // One slot per retry element in document order; with no retry elements the array is empty.
        retries = new int[retriesCount];
        Element retryElement;
        int retryDuration;
        
        for (int i = 0; i < retriesCount; ++i) {
            retryElement = (Element) nodes.item(i);
            retryDuration = 0;

            try {
                logger.debug("Retry Element content: " + retryElement.getTextContent());
                // Trimmed like the property values, so " 30" is 30.
                retryDuration = Integer.valueOf(retryElement.getTextContent().trim());
            } catch (NumberFormatException e) {
                logger.debug(e.getMessage(), e);
                // Non-numeric or out-of-range text such as "abc" becomes 0, so later entries keep
                // their positions.
                retryDuration = 0;
            }
            
            retries[i] = retryDuration;
        }
        logger.debug("After populating, Retries Length: " + retries.length);

        return retries;
    }
	
	@Override
	protected ContextConfiguration buildContextConfigurationInternal() {
		// On each of the early returns below, the media map is never passed to the service.
		final ContextConfiguration ctx = getContextConfiguration(".", 30000L);
		
		if (ctx == null) {
			logger.error("Root Context Configuration is not available.");
			return new NotificationContextConfiguration(null, templateDir);
		}

		final ApplicationContext springCtx = ((RootContextConfiguration) ctx).getSpringContext();
		
		if (springCtx == null) {
			logger.error("Spring context is not available.");
			return new NotificationContextConfiguration(null, templateDir);
		}
		
		final NotificationService notificationService = springCtx.getBean(NotificationService.class);
		
		if (notificationService == null) {
			logger.error("Notification service is not available.");
			return new NotificationContextConfiguration(null, templateDir);
		}
		
		// Only the map values are used there; each notifier is looked up by the trimmed id inside
		// its configuration.
		notificationService.init(mediaMap, springCtx);
		
		return new NotificationContextConfiguration(notificationService, templateDir);
	}
}
