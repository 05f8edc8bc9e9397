/*
 * Checks the rules the jobs rest on: how the notification elements of a configuration are read,
 * which email media init rejects or corrects, which sends end with neither a mail nor an outbox
 * row, and when a message is cut to its maximum length. Some notifiers come from the Spring
 * context of a start, others are built here and initialized with media(...) outside any
 * configuration. It shares NotificationJobsTest's start, send and outbox helpers and its GreenMail
 * port.
 */
package example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import draritor.notification.NotificationConfigurationException;
import draritor.notification.NotificationMessage;
import draritor.notification.configuration.MediaConfiguration;
import draritor.notification.configuration.NotificationContextConfiguration;
import draritor.notification.mail.MailMessage;
import draritor.notification.mapper.RecipientMappingErrorException;
import draritor.notification.notifiers.EmailNotifier;
import draritor.notification.template.TemplateRenderer;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.ibatis.session.SqlSession;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The rules and error paths that the jobs rest on.
 */
public class NotificationRulesTest {

	@Rule
	public final GreenMailRule smtp = new GreenMailRule(ServerSetupTest.SMTP);

	@Rule
	public final Timeout timeout = Timeout.seconds(30);

	/**
	 * Properties of a complete email media, pointing at GreenMail's test port 3025.
	 */
	private static final String SMTP = "<n:property name='host'>localhost</n:property><n:property name='port'>3025</n:property>"
			+ "<n:property name='from'>noreply@example.com</n:property>";

	private static final Set<Object> ANN = Collections.<Object>singleton("ann@example.com");

	/**
	 * Reads the arguments as key, value pairs, so ("host", "localhost", "port", "3025") gives two
	 * entries; a repeated key keeps its last value, and an odd count throws
	 * ArrayIndexOutOfBoundsException. No retries are given.
	 */
	private static MediaConfiguration media(String... properties) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < properties.length; i += 2) {
			map.put(properties[i], properties[i + 1]);
		}
		return new MediaConfiguration("email", "EMAIL", map, new int[0]);
	}

	/**
	 * This is the "email" bean of the latest start's Spring context.
	 */
	private static EmailNotifier emailBean() {
		return NotificationExample.root().getSpringContext().getBean("email", EmailNotifier.class);
	}

	@Test
	public void readsMediaRetriesAndTemplateDirOfTheConfiguration() throws Exception {
		NotificationContextConfiguration notification = NotificationJobsTest.start("<n:template dir=''/><n:template dir='other'/>"
				+ "<n:media id='email' name='EMAIL'>" + SMTP + "<n:retry> 30 </n:retry><n:retry>soon</n:retry><n:retry>\n  5\n</n:retry></n:media>"
				+ "<n:media id='email'>" + SMTP + "</n:media><n:media name='EMAIL'>" + SMTP + "</n:media>");

		// Neither the empty dir nor 'other' is expected back, only "templates" followed by the
		// platform's separator.
		assertEquals("templates" + File.separator, notification.getTemplateDirectory());
		// the media without a name did not replace the one before it
		assertEquals("EMAIL", emailBean().getMediaName());
		// The retry texts " 30 ", "soon" and "\n  5\n" are expected to be read as 30, 0 and 5, so
		// blanks are trimmed and a non-number counts as 0.
		assertArrayEquals(new int[] { 30, 0, 5 }, emailBean().getRetries());
	}

	@Test
	public void initRejectsAnIncompleteEmailMediaAndTheServiceLeavesItOut() throws Exception {
		// init needs only the media, so the mapper and the renderer can be null here.
		EmailNotifier email = new EmailNotifier(null, null);
		// These are from without host, host without from, a username without a password, and a
		// password without a username; each must throw NotificationConfigurationException.
		String[][] incomplete = { { "from", "a@example.com" }, { "host", "localhost" },
				{ "host", "localhost", "from", "a@example.com", "username", "ann" },
				{ "host", "localhost", "from", "a@example.com", "password", "secret" } };
		for (String[] properties : incomplete) {
			try {
				email.init(media(properties));
				fail("init took " + String.join(",", properties));
			} catch (NotificationConfigurationException expected) {
			}
		}
		// A port that isn't a number ("smtp") and one above 65535 (70000) must both leave the port
		// at 25.
		email.init(media("host", "localhost", "from", "a@example.com", "port", "smtp"));
		assertEquals(25, email.getPort());
		email.init(media("host", "localhost", "from", "a@example.com", "port", "70000"));
		assertEquals(25, email.getPort());

		// This media has no host, so its init fails; the send must then give no mail and store no
		// outbox row.
		NotificationJobsTest.send(NotificationJobsTest.start("<n:media id='email' name='EMAIL'><n:property name='port'>3025</n:property>"
				+ "<n:property name='from'>noreply@example.com</n:property></n:media>"), "WELCOME", "ann@example.com");
		assertEquals(0, smtp.getReceivedMessages().length);
		assertEquals(Collections.emptyList(), NotificationJobsTest.outbox());
	}

	@Test
	public void sendsHtmlAndNothingForUnmappedRecipientsOrATypeWithoutMedia() throws Exception {
		NotificationContextConfiguration notification = NotificationJobsTest.startExample();
		TemplateRenderer renderer = NotificationExample.root().getSpringContext().getBean(TemplateRenderer.class);
		EmailNotifier html = new EmailNotifier(new AddressMapper(), renderer, "HTML");
		html.init(media("host", "localhost", "port", "3025", "from", "noreply@example.com"));
		// The mapper throws on every call, so this notifier must neither send nor store anything.
		EmailNotifier unmapped = new EmailNotifier(recipients -> {
			throw new RecipientMappingErrorException("no address");
		}, renderer);
		unmapped.init(media("host", "localhost", "port", "3025", "from", "noreply@example.com"));

		html.sendNotification("WELCOME", ANN, null);
		unmapped.sendNotification("WELCOME", ANN, null);
		// GOODBYE is expected to have no media, so the service sends nothing; all three sends pass
		// a null context.
		notification.getNotificationService().sendNotification("GOODBYE", ANN, null);
		NotificationExample.awaitSent();

		MimeMessage[] received = smtp.getReceivedMessages();
		// Exactly one mail arrives, the html notifier's, and its first body part is text/html.
		assertEquals(1, received.length);
		assertTrue(((MimeMultipart) received[0].getContent()).getBodyPart(0).isMimeType("text/html"));
		assertEquals(Collections.emptyList(), NotificationJobsTest.outbox());

		// nor when the template name can't be read from the database
		try (SqlSession session = NotificationExample.root().getMyBatisSession("notificationds")) {
			// This drops the table in this start's database only; the next start runs on a new
			// database.
			session.getConnection().createStatement().execute("DROP TABLE transaction_type_media");
		}
		html.sendNotification("WELCOME", ANN, null);
		NotificationExample.awaitSent();
		// The count stays at 1: without the table the html notifier sends nothing more.
		assertEquals(1, smtp.getReceivedMessages().length);
	}

	@Test
	public void cutsTheMessageAtAPositiveMaximumLengthOnly() {
		NotificationMessage shortMessage = new NotificationMessage() {
			private static final long serialVersionUID = 1L;

			@Override
			public int getMaxMessageLength() {
				// With a positive maximum of 5, setMessage keeps only the first 5 characters:
				// "notification" becomes "notif".
				return 5;
			}
		};
		shortMessage.setMessage("notification");
		MailMessage mail = new MailMessage();
		mail.setMessage("notification");

		assertEquals("notif", shortMessage.getMessage());
		// MailMessage reports the unbounded length, so all 12 characters are kept.
		assertEquals("notification", mail.getMessage());
	}
}
