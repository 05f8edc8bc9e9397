package draritor.notification;

import java.io.Serializable;
import java.util.Set;
import java.util.UUID;

/**
 * Abstract class that contain notification message. Message can be sent to more than one recipient at a time.
 *
 */

public abstract class NotificationMessage implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Reference value for "no limit" compared against getMaxMessageLength() in setMessage.
	 */
	protected final int UNBOUNDED_MAX_MESSAGE_LENGTH = 0;
	
	private UUID messageId;
	private Set<String> recipients;
	private String message;
	/**
	 *Get recipient of message.
	 */
	public Set<String> getRecipients() {
		return recipients;
	}

	/**
	 * Set recipient for notification message.
	 */
	public void setRecipients(Set<String> recipients) {
		this.recipients = recipients;
	}

	/**
	 * Get message. The message is truncated on set if it exceeds maximum length.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Set message for notification.
	 */
	public void setMessage(String message) {
		int maxMessageLength = getMaxMessageLength();
		final int messageLength = message.length();

		// A maximum of 0 or less means unbounded and the text is kept whole; a positive maximum
		// cuts it, so a max of 160 turns a 200-character text into 160 and leaves a 50-character
		// text unchanged. A null message throws before this check.
		if (maxMessageLength > UNBOUNDED_MAX_MESSAGE_LENGTH) {
			this.message = message.substring(0, Math.min(maxMessageLength, messageLength));
		} else {
			this.message = message;
		}
	}
	
	/*
	 * Get maximum message length
	 */
	public abstract int getMaxMessageLength();
	
	public void setMessageId(UUID messageId) {
		this.messageId = messageId;
	}
	
	public UUID getMessageId() {
		return messageId;
	}

}
