/*
 * Sends notifications as email over SMTP with JavaMail. init reads host, port, credentials, the
 * ssl flag, the from address and retries from a media configuration, and it must run before any
 * send. createMessage maps recipients and renders the template into a MailMessage, returning null
 * on any failure. sendMessageInternal builds a MIME message in a new session and reports the
 * outcome as a boolean. The email type given at construction decides whether bodies are sent as
 * plain text or as an HTML multipart.
 */
package draritor.notification.notifiers;

import draritor.DraritorException;
import draritor.notification.NotificationConfigurationException;
import draritor.notification.NotificationMessage;
import draritor.notification.configuration.MediaConfiguration;
import draritor.notification.mail.MailMessage;
import draritor.notification.mapper.NotificationMapper;
import draritor.notification.mapper.RecipientMappingErrorException;
import draritor.notification.template.RenderedMessage;
import draritor.notification.template.TemplateRenderer;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

public class EmailNotifier extends Notifier {
	
	private static final Logger logger = Logger.getLogger(EmailNotifier.class);
	/**
	 * Used when the port property is missing, not a number, or outside 0 to 65535.
	 */
	private static final int DEFAULT_SMTP_PORT = 25;
	
	private static final String IMPORTANCE_HIGH = "High";
	private static final String IMPORTANCE_NORMAL = "Normal";
	
	/**
	 * Definition of email type of this notifier regarding the support of various mime type of email.
	 * Below strings must be in uppercase.
	 */
	private static final String EMAIL_TYPE_HTML = "HTML";
	/**
	 * Only an exact, case-sensitive "HTML" selects HTML in createMessage; any other emailType,
	 * including null or "html", gives plain text.
	 */
	private static final String EMAIL_TYPE_PLAIN = "PLAIN";
	
	public EmailNotifier(NotificationMapper mapper, TemplateRenderer renderer) throws DraritorException {
		this(mapper, renderer, EMAIL_TYPE_PLAIN);
	}
	
	public EmailNotifier(
			NotificationMapper mapper, 
			TemplateRenderer renderer,
			String emailType) throws DraritorException{
		
		super(mapper, renderer);
		this.emailType = emailType;
	}
	
	/** SMTP host address. */
	private String host;
	
	public String getHost() {
		return host;
	}

	/** SMTP port. */
	private int port;
	
	public int getPort() {
		return port;
	}
	/**
	 * An out-of-range port falls back with a warning, e.g. 70000 becomes 25; 0 and 65535 are kept
	 * as given.
	 */
	private void setPort(int port) {
		if(port < 0 || port > 65535){
			logger.warn("Port is set to default as the specified port is out of range.");
			this.port = DEFAULT_SMTP_PORT;
		}else{
			this.port = port;
		}
	}
	
	/** Authentication information. */
	private String username;
	
	public String getUsername() {
		return username;
	}
	
	/**
	 * After init it is never null: a missing value becomes "", and getMailSession relies on that
	 * when it calls isEmpty.
	 */
	private String password;
	
	public String getPassword() {
		return password;
	}
	
	/**
	 * Takes effect only on the authenticated path in getMailSession.
	 */
	private boolean ssl;
	
	public boolean isSsl() {
		return ssl;
	}
	
	/** From name/address. */
	private String from;
	
	public String getFrom() {
		return from;
	}
	
	/** Definition of email type. */
	private final String emailType;
	
	/**
	 * Return a Session for the given SMTP server
	 * @return Mail session
	 */
	private Session getMailSession(){
		
    	// Reads the fields set by init, so init must have run first, because username and password
    	// are dereferenced below.
    	Properties properties = new Properties();
		properties.put("mail.smtp.host", this.host);
		properties.put("mail.smtp.port", this.port);
		properties.put("mail.smtp.user", this.username);
		// With sendpartial true, JavaMail still delivers to valid recipients when some are
		// rejected, but it reports the partial failure as an exception, which sendMessageInternal
		// turns into false.
		properties.put("mail.smtp.sendpartial", "true");

		Session session = null;
		// init rejects one credential without the other, so both empty is the only case that gets
		// no authentication.
		if (this.username.isEmpty() && this.password.isEmpty()){
			properties.put("mail.smtp.auth", "false");
			// A session of its own, so each notifier sends with its own settings.
			session = Session.getInstance(properties);
			
		}else{
			/*
			 * username and password authentication if requested
			 */
			Authenticator authenticator = new Authenticator() {
			    @Override
				protected PasswordAuthentication getPasswordAuthentication() {
			    	// Reads the fields at call time, so it uses the credentials present when the
			    	// server asks.
			    	return new PasswordAuthentication(username, password);
			    }
			};
			
			properties.put("mail.smtp.auth", "true");
			
			/*
			 * enable SSL with this port.
			 */
			if (this.ssl){
				// With fallback false, a failed SSL connection is not retried over a plain socket.
				properties.put("mail.smtp.socketFactory.port", port);
				properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				properties.put("mail.smtp.socketFactory.fallback", "false");
			}
			session = Session.getInstance(properties, authenticator);
		}

		return session;
    }
    
	/**
	 * Helper method to convert a set of email addresses to an InternetAddress array
	 * @param emails set of email addresses
	 * @return array of converted email addresses
	 */
    protected InternetAddress[] convertToInternetAddressArray(Set<String> emails){
    	
    	// The set drops duplicate addresses (InternetAddress equality) and keeps the given order.
    	Set<InternetAddress> recipientSet = new LinkedHashSet<InternetAddress>();
    	for (String email : emails) {
    		try {
    			// Addresses that fail to parse are skipped with no log, so the array may be
    			// shorter than the input set, or empty.
    			recipientSet.add(new InternetAddress(email));
			} catch (AddressException ae) {
				/*
				 * invalid address, decide to skip.
				 */
			}
    	}
    	
    	return recipientSet.toArray(new InternetAddress[recipientSet.size()]);
    }
	
    /**
     * Initialize EmailNotifier with media configuration.
     * @param mediaConfig specific email sender configuration
     */
    @Override
	public void init(MediaConfiguration mediaConfig) throws NotificationConfigurationException{
    	
    	if (mediaConfig == null){
    		throw new NotificationConfigurationException("media configuration is null");
    	}
    	
		// Set before the property checks, so an init that fails later still leaves the media name
		// assigned.
		this.mediaName = mediaConfig.getName();
		
    	Map<String, String> properties = mediaConfig.getProperties();
		if (properties == null){
			throw new NotificationConfigurationException("properties argument cannot be null");
		}
		
		String host = properties.get("host");
		if (host == null || host.isEmpty()){
			throw new NotificationConfigurationException(this.getClass().getName() + " requires host property to be specified.");
		}else{
			this.host = host;
		}
		
		String port = properties.get("port");
		if (port == null || port.isEmpty()){
			this.port = DEFAULT_SMTP_PORT;
		}else{
			// A non-numeric value such as "abc" falls back to 25. A numeric out-of-range value
			// goes through setPort, which also falls back.
			try{
				setPort(Integer.valueOf(port));
			}catch(NumberFormatException nfe){
				/*
				 * use default smtp port
				 */
				this.port = DEFAULT_SMTP_PORT;
			}
		}
		
		String username = properties.get("username");
		String password = properties.get("password");
		// Missing credentials become empty strings, so later checks can use isEmpty alone.
		if (username == null)
			username = "";
		if (password == null)
			password = "";
		// Credentials must come as a pair: a username without a password, or the reverse, is
		// rejected.
		if (username.isEmpty() && !password.isEmpty()){
			throw new NotificationConfigurationException(this.getClass().getName() + " requires 'username' property when 'password' is set.");
		}
		if (!username.isEmpty() && password.isEmpty()){
			throw new NotificationConfigurationException(this.getClass().getName() + " requires 'password' property when 'username' property is set.");
		}else{
			this.username = username;
			this.password = password;
		}
		
		String ssl = properties.get("ssl");
		// Boolean.valueOf is true only for "true" in any case; values like "yes" or "1" leave SSL
		// off.
		this.ssl = (ssl != null && !ssl.isEmpty()) ? Boolean.valueOf(ssl) : false;
		
		String from = properties.get("from");
		if (from == null || from.isEmpty()){
			throw new NotificationConfigurationException(this.getClass().getName() + " requires 'from' property.");
		}else{
			this.from = from;
		}
		
		// Notifier uses this array to set the first schedule and to decide when a failed send
		// stops being retried.
		this.retries = mediaConfig.getRetries();
		
		if(logger.isDebugEnabled()){
			logger.debug("Initialized: Host=" + host);
			// Logs the raw port property, not the effective this.port after defaulting.
			logger.debug("Initialized: Port=" + port);
			logger.debug("Initialized: Username=" + username);
			logger.debug("Initialized: Password=******");
			logger.debug("Initialized: From=" + from);
			logger.debug("Initialized: Retries Length=" + this.retries.length);
			for (int i = 0; i < this.retries.length; i++) {
				logger.debug("Initialized: Retries[" + i + "]= " + this.retries[i]);
			}
		}
    }

    /**
     * Returns null when mapping throws, when it returns null, or when rendering fails.
     * Notifier.sendNotification then assigns no id, and sendMessage logs the missing message and
     * drops it.
     */
    @Override
	protected MailMessage createMessage(String trxType, Set<Object> recipients, Map<String, Object> context) {
		
    	MailMessage message = new MailMessage();
    	
    	Set<String> mappedRecipients;
		try {
			mappedRecipients = getNotificationMapper().mapRecipients(recipients);
		} catch (RecipientMappingErrorException rmee) {
			logger.error(rmee.getMessage(), rmee);
			return null;
		}
		// Only null stops creation here; an empty set still produces a message.
		if (mappedRecipients == null){
			logger.warn("There is no mapped recipients. No message is created.");
			return null; 
		}
		
		message.setRecipients(mappedRecipients);
		
		String mimeType = "text/plain";
		
		// default emailType is considered PLAIN
		if(EMAIL_TYPE_HTML.equals(emailType)){
			mimeType = "text/html";
		}
		
		message.setMimeType(mimeType);
		
		// set from email address
		message.setFrom(this.from);
		
		// render message of specified transaction type to be sent to EmailNotifier
		RenderedMessage renderedMessage = renderMessage(trxType, context);
		// Rendering is keyed by trxType and this notifier's mediaName, which is set in init.
		if (renderedMessage == null){
			logger.warn("The message cannot be rendered. No message is created.");
			return null;
		}
		
		// set subject line of the message
		message.setSubject(renderedMessage.getSubject());
		
		// set message body of the message
		message.setMessage(renderedMessage.getMessage());
		
		return message;
	}

	/**
	 * Called from outbox worker threads through Notifier.sendMessage. The cast expects a
	 * MailMessage from createMessage. Any failure, including a failed cast, is caught below and
	 * returned as false.
	 */
	@Override
	protected boolean sendMessageInternal(NotificationMessage message) {
		
		MailMessage mailMessage = (MailMessage) message;
		
		// A new session on each attempt uses the current field values.
		Session session = getMailSession();
		try{
			Message msg = new MimeMessage(session);
			
			String mimeType = mailMessage.getMimeType();
			
			/*
			 * set from mail address
			 */
			msg.setFrom(new InternetAddress(mailMessage.getFrom()));
			
			/*
			 * create an array of recipient email address from an array of strings
			 */
			msg.addRecipients(Message.RecipientType.TO, convertToInternetAddressArray(mailMessage.getRecipients()));
			
			// Stamped at each attempt, so a retried message carries the time of the retry.
			msg.setSentDate(new Date());
			
			/*
			 * set subject text
			 */
			msg.setSubject(mailMessage.getSubject());
			
			
			/*
			 * set importance if found
			 */
			msg.addHeader("Importance", mailMessage.isImportant() ? IMPORTANCE_HIGH : IMPORTANCE_NORMAL);
			
			// createMessage always sets the MIME type. An HTML body goes into a one-part
			// multipart, while any other type is sent through setText.
			if (mimeType.equals("text/html")){
				MimeMultipart multiPart = new MimeMultipart();
				MimeBodyPart bodyPart = new MimeBodyPart();
				bodyPart.setContent(mailMessage.getMessage(), mimeType);
				multiPart.addBodyPart(bodyPart);
				msg.setContent(multiPart, multiPart.getContentType());
			}else{
				msg.setText(mailMessage.getMessage());	
			}
			
			// Transport.send connects with the session settings, sends to all recipients and
			// closes the connection itself.
			Transport.send(msg);
			
			if(logger.isDebugEnabled()){
				logger.debug("Email message sent.");
			}
			
			return true;
			
		}catch(Throwable t){
			// Catching Throwable turns every failure into false. Notifier.sendMessage then either
			// wakes the monitor for another try or marks the notification failed, depending on the
			// retry count.
			logger.warn(t.getMessage(), t);
			
			return false;
		}
	}

}
