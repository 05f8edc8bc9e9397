/*
 * Keeps notifiers keyed by media name and routes each notification to the media channels stored
 * for its transaction type. init fills the map by looking up a Spring bean for each media
 * configuration id and initialising it with that configuration; sendNotification asks
 * NotificationManager for the channel names, resolves each against the map and hands one send task
 * per resolved notifier to the root context thread pool. init must run before sendNotification for
 * any channel to resolve, and destroy clears the map and sets it to null.
 */
package draritor.notification;

import draritor.DraritorException;
import draritor.concurrent.ThreadPool;
import draritor.configuration.ConfigurationManager;
import draritor.configuration.ConfigurationManagerSupport;
import draritor.configuration.RootContextConfiguration;
import draritor.notification.configuration.MediaConfiguration;
import draritor.notification.manager.NotificationManager;
import draritor.notification.notifiers.Notifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * @class NotificationService
 *
 * @brief Notification service is sending notification to configured medias.
 * 
 */

public final class NotificationService {
	private static final Logger logger = Logger.getLogger(NotificationService.class);

	private Map<String, Notifier> media;
	private NotificationManager manager;
	
	public NotificationService() {
		this.manager = new NotificationManager();
		this.media = new HashMap<String, Notifier>();
	}

	/*
	 * Init notification service and get notifiers from spring context
	 */
	public void init(Map<String, MediaConfiguration> configurations, ApplicationContext context) {
		// With either argument null the map stays empty, so every channel later logs as
		// unavailable.
		if (configurations == null || context == null) {
			return;
		}

		for (Map.Entry<String, MediaConfiguration> entry : configurations.entrySet()) {
			final MediaConfiguration mediaConfig = entry.getValue();
			final String mediaId = mediaConfig.getId();

			// An id with no matching bean is skipped without a warning.
			if (context.containsBean(mediaId)) {
				try {
					final Notifier notifier = context.getBean(mediaId, Notifier.class);
					notifier.init(mediaConfig);

					// Keyed by the name the notifier reports, not by the configuration id; two
					// notifiers that report the same name leave only the last one stored.
					media.put(notifier.getMediaName(), notifier);
				} catch (Throwable t) {
					// Any failure in the lookup or in notifier.init drops only that medium; the
					// other configurations are still processed.
					logger.warn(
							"Media Id '" + mediaId + "' will not be available in Notification Service due to configuration failure.",
							t);
					continue;
				}
			}
		}
	}

	/**
	 * Send notification to configured medias using thread pool. Throws an exception only when media channels are not available.
	 * 
	 * @param trxType
	 * @param recipients
	 * @param context
	 */
	public void sendNotification(final String trxType, final Set<Object> recipients, final Map<String, Object> context)
			throws DraritorException {
		final ConfigurationManager configMgr = ConfigurationManagerSupport.getConfigurationManager(30000L);
		
		final RootContextConfiguration ctx = (RootContextConfiguration) configMgr.getContextConfiguration(".");
		final ThreadPool tPool = ctx.getThreadPool();
		
		final List<String> mediaChannels;
		try {
			mediaChannels = getMediaChannels(trxType);
		} catch (Exception e) {
			// The cause is discarded, so callers see only this code and message for any failure in
			// the channel lookup.
			throw new DraritorException(10101010, "Media Channels are not available.");
		}
		
		for (String mediaName : mediaChannels) {
			final Notifier notifier = media.get(mediaName);

			if (notifier == null) {
				logger.warn("Media '" + mediaName + "' is not available. Notification will not be sent through this media.");
				continue;
			}

			// Each task captures the same recipients and context objects, so all media share one
			// instance of each.
			tPool.execute(new Runnable() {
				@Override
				public void run() {
					notifier.sendNotification(trxType, recipients, context);
				}
			});
		}
	}
	
	/*
	 * Get media channel for specific transaction type.
	 */
	private List<String> getMediaChannels(String trxType) throws Exception {
		try {
			return manager.getMediaByTransactionType(trxType);
		} catch (Exception e) {
			// Rethrows unchanged; the caller in sendNotification turns it into the fixed
			// DraritorException.
			throw e;
		}
	}
	
	/**
	 * Destroy Notification service.
	 */
	public void destroy() {
		// The null check lets destroy be called more than once.
		if (media != null) {
			media.clear();
			media = null;
		}
	}

}
