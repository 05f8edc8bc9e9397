package draritor.notification.configuration;

import draritor.configuration.ContextConfiguration;
import draritor.notification.NotificationService;

/**
 * @class NotificationContextConfiguration
 *
 * @brief Context configuration for notification service.
 */
public final class NotificationContextConfiguration implements ContextConfiguration {

    /**
     * Context key under which this configuration is registered and looked up.
     */
    public static final String CONTEXT = "notification";
	private final NotificationService notificationService;
	private final String templateDirectory;
	
	public NotificationContextConfiguration(NotificationService notificationService, String templateDir) {
		this.notificationService = notificationService;
		this.templateDirectory = templateDir;
	}
	
	/*
	 * Get Notification service object.
	 */
	public NotificationService getNotificationService() {
		return notificationService;
	}
	
	/*
	 * Get directory of template(s) for body of message.
	 */
	public String getTemplateDirectory() {
		return templateDirectory;
	}
	
	/**
	 * Does nothing; the NotificationService is shut down through its own destroy method.
	 */
	@Override
	public void destroy() {
		
	}
	
	@Override
	public String getContext() {
		return CONTEXT;
	}


}
