/*
 * Plain bean that links a transaction type and a media name to a template name. It has no logic or
 * validation, so every field starts as null until it is set.
 */
package draritor.notification.model;

public class TransactionTypeMedia {
	
	private String transactionType;
	private String mediaName;
	private String templateName;
	
	public String getTransactionType() {
		return transactionType;
	}
	
	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}
	
	public String getMediaName() {
		return mediaName;
	}
	
	public void setMediaName(String mediaName) {
		this.mediaName = mediaName;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
	
}
