/*
 * Holds one queued notification: its message id, media name, serialized message bytes, next send
 * time, status and retry count. Notifier fills it when it queues a message. OutboxMonitor reads
 * the schedule and the retry count to work out the next attempt.
 */
package draritor.notification.model;

import java.util.Date;
import java.util.UUID;

/**
 * Class represents outbox object
 * 
 */
public class Outbox {
	
	private UUID messageId;
	private String mediaName;
	private Date nextSchedule;
	/**
	 * Bytes from Serialization.serializeObject on the NotificationMessage in
	 * Notifier.sendToOutbox.
	 */
	private byte[] message;
	private int status;
	private int retry;

	public Outbox() {
	}
	
	/**
	 * Returns String representation of the Outbox.
	 */
	@Override
	public String toString() {
		// Leaves out the message bytes, so logging an outbox never prints the serialized payload.
		StringBuilder sb = new StringBuilder();
		sb.append("[MessageId=").append(this.messageId).append(";")
		.append("Media Name: ").append(this.mediaName).append(";")
		.append("Next Schedule: ").append(this.nextSchedule).append(";")
		.append("Status: ").append(this.status).append(";")
		.append("Retry: ").append(this.retry).append(";")
		.append("]");
		return sb.toString();
	}
	
	public UUID getMessageId() {
		return messageId;
	}
	
	public void setMessageId(UUID messageId) {
		this.messageId = messageId;
	}
	
	public String getMediaName() {
		return mediaName;
	}
	
	public void setMediaName(String mediaName) {
		this.mediaName = mediaName;
	}
	
	public Date getNextSchedule() {
		return nextSchedule;
	}
	
	public void setNextSchedule(Date nextSchedule) {
		this.nextSchedule = nextSchedule;
	}
	
	public byte[] getMessage() {
		return message;
	}
	
	public void setMessage(byte[] message) {
		this.message = message;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}

	public int getRetry() {
		return retry;
	}

	public void setRetry(int retry) {
		this.retry = retry;
	}
	
	/**
	 * Changes only this object, not any stored row, and is not synchronized.
	 */
	public void incrementRetryCount() {
		this.retry++;
	}

}
