package draritor.notification.mail;

import draritor.notification.NotificationMessage;

/**
 * Email message; it is stored serialized in the outbox until EmailNotifier sends it.
 */
public class MailMessage extends NotificationMessage {

	/**
	 * Stored rows are serialized with this value; changing it stops them from being read back.
	 */
	private static final long serialVersionUID = 1L;

	private String from;
	private String subject;
	private String mimeType;
	private boolean important;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public boolean isImportant() {
		return important;
	}

	/**
	 * An email body has no length limit.
	 */
	@Override
	public int getMaxMessageLength() {
		// So setMessage keeps the whole text; NotificationRulesTest checks that "notification" is
		// not cut.
		return UNBOUNDED_MAX_MESSAGE_LENGTH;
	}
}
