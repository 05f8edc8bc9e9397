package draritor.notification.notifiers;

import draritor.DraritorException;
import draritor.configuration.ConfigurationManager;
import draritor.configuration.ConfigurationManagerSupport;
import draritor.configuration.RootContextConfiguration;
import draritor.notification.NotificationConfigurationException;
import draritor.notification.NotificationMessage;
import draritor.notification.configuration.MediaConfiguration;
import draritor.notification.manager.NotificationManager;
import draritor.notification.mapper.NotificationMapper;
import draritor.notification.model.Outbox;
import draritor.notification.template.RenderedMessage;
import draritor.notification.template.TemplateRenderer;
import draritor.util.Serialization;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

public abstract class Notifier {
	
	private static final Logger logger = Logger.getLogger(Notifier.class);
	
	/** Notification mapper */
	private final NotificationMapper mapper;
	
	/** Templater renderer */
	protected final TemplateRenderer templateRenderer;
	
	protected String mediaName;
	
	protected int[] retries;
	
	protected OutboxMonitor monitor;
	
	/**
	 * Constructor
	 * @param mapper notification mapper
	 * @param renderer template renderer
	 */
	protected Notifier(NotificationMapper mapper, TemplateRenderer renderer) throws DraritorException{
		
		this.mapper = mapper;
		this.templateRenderer = renderer;
		// Each notifier owns one monitor, started lazily by notifyPending.
		this.monitor = new OutboxMonitor(this);
	}
	
	/**
	 * Sending notification.
	 * @param trxType transaction type
	 * @param recipients recipients
	 * @param context context. Can be <code>null</code>.
	 */
	public void sendNotification(String trxType, Set<Object> recipients, Map<String, Object> context){
		
		// create message
		NotificationMessage message = createMessage(trxType, recipients, context);
		
		// Only a created message gets an id; a null one is dropped in sendMessage.
		if (message != null) {
			message.setMessageId(UUID.randomUUID());
		}

		// send message
		sendMessage(message);
	}
	
	/**
	 * Initialization method of Notifier before running by NotificationManager
	 * @param mediaConfig
	 * @throws NotificationConfigurationException
	 */
	public abstract void init(MediaConfiguration mediaConfig) throws NotificationConfigurationException;
	
	/**
	 * Create a message to be sent by this Notifier.
	 * @param trxType
	 * 			transaction type
	 * @param recipients
	 * 			recipient set
	 * @param context
	 * 			context to be rendered in the message body
	 * @return constructed NotificationMessage
	 */
	protected abstract NotificationMessage createMessage(String trxType, Set<Object> recipients, Map<String, Object> context);
	
	/**
	 * Send message.
	 * @param message Text message which is sent to the listener.
	 * @return Status of the message sending.
	 */
	protected abstract boolean sendMessageInternal(NotificationMessage message);
	
	/**
	 * Helper method to render message body.
	 * @param trxType
	 * 			transaction type
	 * @param context
	 * 			context to be rendered in the message body
	 * @return a RenderedMessage instance
	 */
	protected final RenderedMessage renderMessage(String trxType, Map<String, Object> context){
		
		return this.templateRenderer.render(trxType, getMediaName(), context);
	}
	
	/**
	 * get Notification Mapper
	 * @return notification mapper
	 */
	public NotificationMapper getNotificationMapper(){
		return this.mapper;
	}
	
	/**
	 * Gets the size of retries
	 * @return the size of retries
	 */
	int getRetriesCount() {
		if(retries == null){
			return 0;
		}else{
			return retries.length;
		}
	}
	
	/**
	 * @return the mediaName
	 */
	public String getMediaName() {
		return mediaName;
	}

	/**
	 * @param mediaName the mediaName to set
	 */
	public void setMediaName(String mediaName) {
		this.mediaName = mediaName;
	}
	
	/**
	 * get the retries
	 * @return
	 */
	public int[] getRetries() {
		return retries;
	}

	/**
	 * set the retries
	 * @param retries
	 */
	public void setRetries(int[] retries) {
		this.retries = retries;
	}
	
	/**
	 * Sending message to outbox table.
	 * @param message message to be sent to outbox
	 */
	private void sendToOutbox(NotificationMessage message) {
		// Get Spring Context
		ConfigurationManager config = ConfigurationManagerSupport.getConfigurationManager(30000);
		RootContextConfiguration rootCtx = (RootContextConfiguration) config.getContextConfiguration(".");
		ApplicationContext appCtx = rootCtx.getSpringContext();
		NotificationManager manager = appCtx.getBean("notificationManager", NotificationManager.class);
		
		if(logger.isDebugEnabled()){
			logger.debug("Sending to Outbox");
		}
		// check retries 
		int retryLength = this.getRetriesCount();
		int duration = 0;
		if (retryLength > 0) {
			// The first send is delayed by retries[0] seconds; with no retries it is due right
			// away.
			duration = retries[0];
		}
		
		Outbox outbox = new Outbox();
		outbox.setMessageId(message.getMessageId());
		outbox.setMediaName(this.mediaName);
		outbox.setNextSchedule(countNextSchedule(Calendar.getInstance(), duration));
		outbox.setMessage(Serialization.serializeObject(message));
		// A new outbox entry starts at retry 0; the monitor bumps the count after each attempt.
		outbox.setRetry(0);
		try {
			// An insert failure is only logged, and the caller still wakes the monitor.
			manager.insertOutbox(outbox);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Changes the passed Calendar in place. Duration is in seconds, e.g. 60 moves 10:00:00 to
	 * 10:01:00.
	 */
	Date countNextSchedule(Calendar nextSchedule, int duration) {
		nextSchedule.add(Calendar.SECOND, duration);
		if(logger.isDebugEnabled()){
			logger.debug("Next Schedule: " + nextSchedule.getTime().toString());
		}
		return nextSchedule.getTime();
	}
	
	/**
	 * Used by outbox for sending message from worker thread.
	 * @param message message to be sent
	 * @param retryCount current retry count
	 */
	void sendMessage(UUID messageId, NotificationMessage message, int retryCount) {
		ConfigurationManager config = ConfigurationManagerSupport.getConfigurationManager(30000);
		RootContextConfiguration rootCtx = (RootContextConfiguration) config.getContextConfiguration(".");
		ApplicationContext appCtx = rootCtx.getSpringContext();
		NotificationManager manager = appCtx.getBean("notificationManager", NotificationManager.class);
		
		// On success the outbox row is deleted; a null message counts as a failure.
		if(message != null && sendMessageInternal(message)){
			try {
				manager.deleteOutboxByMessageId(message.getMessageId());
			} catch (Exception e) {
				logger.error(e);
			}
		} else {
			logger.debug("Send Message-> Retry Count: " + retryCount);
			logger.debug("Send Message-> Total Retry Count: " + this.getRetriesCount());
			// While attempts remain the monitor is woken again; after the last one the entry is
			// marked failed.
			if(retryCount < this.getRetriesCount()) {
				monitor.notifyPending();
			} else {
				try {
					manager.updateFailedNotification(messageId);
				} catch (Exception e) {
					logger.error(e);
				}
			}
		}
	}
	
	/**
	 * Send message.
	 * @param message Text message to be sent.
	 */
	private void sendMessage(NotificationMessage message){
		
		if(message == null){
			logger.error("There is no message to send.");
			return;
		}

		// The message is saved before the monitor is woken so the monitor's fetch can find it.
		sendToOutbox(message);
		
		// notify monitor
		monitor.notifyPending();
	}
	
}
