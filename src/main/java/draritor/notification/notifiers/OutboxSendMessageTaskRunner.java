/*
 * Deserializes the message stored in an outbox entry and hands it to the notifier with the entry's
 * message id and retry count. Once the send attempt is over, it tells the monitor that the entry's
 * task has finished, whether sending succeeded or threw an exception.
 */
package draritor.notification.notifiers;

import draritor.notification.NotificationMessage;
import draritor.notification.model.Outbox;
import draritor.util.Serialization;

import org.apache.log4j.Logger;

/**
 * Task Runner that Responsible to invoke Notifier to send message and notify
 * the monitor when finished.
 * 
 */
class OutboxSendMessageTaskRunner implements Runnable {
	private static final Logger logger = Logger
			.getLogger(OutboxSendMessageTaskRunner.class);

	private final Notifier notifier;
	private final OutboxMonitor monitor;
	private final Outbox outbox;

	OutboxSendMessageTaskRunner(OutboxMonitor monitor, Notifier notifier,
			Outbox outbox) {
		super();
		this.monitor = monitor;
		this.notifier = notifier;
		this.outbox = outbox;
	}

	public void run() {
		if (logger.isDebugEnabled())
			logger.debug("Task starts processing '" + this.outbox);

		try {
			NotificationMessage message = null;
			// If deserialization fails, only a debug log is written, and the notifier still
			// receives a null message.
			try {
				message = (NotificationMessage) Serialization
						.deserializedObject(outbox.getMessage());
			} catch (Exception e) {
				logger.debug(e);
			}
			this.notifier.sendMessage(this.outbox.getMessageId(),
					message, this.outbox.getRetry());
		} catch (Exception e) {
			logger.error(e);
		}
		if (logger.isDebugEnabled())
			logger.debug("Task is Finished '" + this.outbox.getMessageId()
					+ "' of media '" + this.outbox.getMediaName() + "'");
		// This line is also reached after any Exception from the send has been logged, so the
		// monitor hears about failed sends as well.
		this.monitor.notifyTaskFinished(this.outbox);
	}
}
