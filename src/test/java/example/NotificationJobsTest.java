/*
 * Runs the notification module end to end through NotificationExample.start, as a user of the
 * example would, with GreenMail receiving on the SMTP port of the example's configuration. Each
 * start makes a new root context and a new in-memory database, so tests don't see each other's
 * outbox rows. send blocks on NotificationExample.awaitSent, which polls until the pool has no
 * unfinished task and no outbox row is pending, so the assertions after it see the final state.
 * outbox then shows what was never delivered, and an empty list means every message went out.
 * NotificationRulesTest reuses start, startExample, send and outbox.
 */
package example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import draritor.configuration.ConfigurationManagerSupport;
import draritor.notification.configuration.NotificationContextConfiguration;
import draritor.notification.notifiers.Notifier;
import draritor.notification.template.RenderedMessage;
import draritor.notification.template.TemplateRenderer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Phaser;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.mail.internet.MimeMessage;

import org.apache.ibatis.session.SqlSession;
import org.h2.api.Trigger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The jobs of the module, run through the example's host as a user runs it, with GreenMail as the
 * SMTP server of the example's configuration (localhost:3025).
 */
public class NotificationJobsTest {

	/**
	 * GreenMailRule starts the server before each test and stops it after, so the received counts
	 * below belong to one test only.
	 */
	@Rule
	public final GreenMailRule smtp = new GreenMailRule(ServerSetupTest.SMTP);

	/** A monitor that never ends its run fails the test rather than hanging it. */
	@Rule
	public final Timeout timeout = Timeout.seconds(30);

	/**
	 * The template model; "Ann" is what the rendered subjects and bodies asserted below contain.
	 */
	private static final Map<String, Object> CONTEXT = Collections.<String, Object>singletonMap("name", "Ann");

	static NotificationContextConfiguration startExample() throws Exception {
		try (InputStream configuration = new FileInputStream("example/notification.xml")) {
			return NotificationExample.start(configuration);
		}
	}

	/** Starts the example's host with a configuration of these notification elements (prefix n). */
	static NotificationContextConfiguration start(String elements) throws Exception {
		// The root declares prefix n bound to NAMESPACE, because start hands on only the child
		// elements whose namespace URI equals NAMESPACE; an element without the prefix would be
		// skipped without an error.
		return NotificationExample.start(new ByteArrayInputStream(("<configuration xmlns:n='" + NotificationExample.NAMESPACE
				+ "'>" + elements + "</configuration>").getBytes(StandardCharsets.UTF_8)));
	}

	static void send(NotificationContextConfiguration notification, String trxType, String... recipients) throws Exception {
		// The HashSet makes duplicate recipients count once.
		notification.getNotificationService().sendNotification(trxType, new HashSet<Object>(Arrays.asList(recipients)), CONTEXT);
		NotificationExample.awaitSent();
	}

	/** The outbox rows left, as "status/retry". */
	static List<String> outbox() throws Exception {
		List<String> rows = new ArrayList<String>();
		// The session comes from the "notificationds" factory of the latest start, so the query
		// reads that start's database; try-with-resources closes the result set and the session.
		try (SqlSession session = NotificationExample.root().getMyBatisSession("notificationds");
				ResultSet result = session.getConnection().createStatement().executeQuery("SELECT status, retry FROM outbox")) {
			while (result.next()) {
				// Both columns are read as ints, giving strings such as "1/3".
				rows.add(result.getInt(1) + "/" + result.getInt(2));
			}
		}
		return rows;
	}

	@Test
	public void configuresTheServiceFromTheExampleXml() throws Exception {
		NotificationContextConfiguration notification = startExample();

		// getConfigurationManager(0) returns at once, since its wait loop needs time left, and
		// start has already set the manager; the same object must be registered under the key
		// "notification".
		assertSame(notification, ConfigurationManagerSupport.getConfigurationManager(0).getContextConfiguration("notification"));
		assertEquals("example/templates", notification.getTemplateDirectory());
		send(notification, "WELCOME", "ann@example.com");
		assertEquals(1, smtp.getReceivedMessages().length);
	}

	@Test
	public void sendsOneRenderedMailToAllRecipientsAndEmptiesTheOutbox() throws Exception {
		// GreenMail stores one copy per recipient, so one mail to two addresses counts as 2
		// received messages, each listing both recipients.
		send(startExample(), "WELCOME", "ann@example.com", "bob@example.com");

		MimeMessage[] received = smtp.getReceivedMessages();
		assertEquals(2, received.length);
		for (MimeMessage mail : received) {
			assertEquals("Welcome, Ann", mail.getSubject());
			// The body is compared with CRLF line ends and trimmed, unlike the raw renderer output
			// compared further down.
			assertEquals("Hello Ann,\r\n\r\nwelcome aboard.", GreenMailUtil.getBody(mail).trim());
			assertEquals(2, mail.getAllRecipients().length);
		}
		assertEquals(Collections.emptyList(), outbox());
	}

	@Test
	public void twoSendsInARowDeliverTwoMails() throws Exception {
		startExample();
		Notifier email = NotificationExample.root().getSpringContext().getBean("email", Notifier.class);
		// the pool's threads wait until both messages are stored and the monitor was woken twice
		Phaser release = new Phaser(1);
		// start makes a pool of 8 threads, so 16 blocking tasks occupy all 8 and queue 8 more;
		// anything the notifier hands to the pool during the two sends queues behind them.
		for (int i = 0; i < 16; i++) {
			NotificationExample.root().getThreadPool().execute(() -> release.awaitAdvance(0));
		}
		email.sendNotification("WELCOME", Collections.<Object>singleton("ann@example.com"), CONTEXT);
		email.sendNotification("WELCOME", Collections.<Object>singleton("bob@example.com"), CONTEXT);
		release.arrive();
		NotificationExample.awaitSent();

		assertEquals(2, smtp.getReceivedMessages().length);
	}

	/** Fails the first update of an outbox row, as a database that is briefly out of reach. */
	public static class FailsOnce implements Trigger {
		/**
		 * Static, so the flag outlives the trigger instances that H2 creates. It is never reset,
		 * so only the first update in the JVM fails.
		 */
		private static final AtomicBoolean failed = new AtomicBoolean();

		@Override
		public void fire(Connection connection, Object[] oldRow, Object[] newRow) throws SQLException {
			if (failed.compareAndSet(false, true)) {
				throw new SQLException("database out of reach");
			}
		}
	}

	@Test
	public void retriesAFailedSendThenMarksItFailed() throws Exception {
		int deadPort;
		// Binding port 0 takes a free port, and closing it again leaves no server expected to
		// listen there.
		try (ServerSocket socket = new ServerSocket(0)) {
			deadPort = socket.getLocalPort();
		}
		// This configuration replaces the example's, so the only media is one that points at the
		// closed port, with two retry entries.
		NotificationContextConfiguration notification = start("<n:media id='email' name='EMAIL'><n:property name='host'>localhost</n:property>"
				+ "<n:property name='port'>" + deadPort + "</n:property><n:property name='from'>noreply@example.com</n:property>"
				+ "<n:retry>0</n:retry><n:retry>1</n:retry></n:media>");
		// storing the count of the first try fails once: that try is made again
		try (SqlSession session = NotificationExample.root().getMyBatisSession("notificationds")) {
			// H2 loads the trigger by its binary class name
			// (example.NotificationJobsTest$FailsOnce), which needs a public static class with a
			// no-argument constructor.
			session.getConnection().createStatement()
					.execute("CREATE TRIGGER fails_once BEFORE UPDATE ON outbox FOR EACH ROW CALL '" + FailsOnce.class.getName() + "'");
		}
		send(notification, "WELCOME", "ann@example.com");

		// status 1 is failed, after the first try and one a retry
		assertEquals(Arrays.asList("1/3"), outbox());
		// Nothing reaches GreenMail, because every attempt went to the closed port.
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	@Test
	public void rendersTheTemplateOfTheLocaleOrTheDefault() throws Exception {
		startExample();
		TemplateRenderer renderer = NotificationExample.root().getSpringContext().getBean(TemplateRenderer.class);

		// The French locale picks a French body while the subject stays the same; the German one
		// falls back to the default English body.
		RenderedMessage french = renderer.render("WELCOME", "EMAIL", CONTEXT, Locale.FRENCH);
		RenderedMessage german = renderer.render("WELCOME", "EMAIL", CONTEXT, Locale.GERMAN);
		assertArrayEquals(new String[] { "Welcome, Ann", "Bonjour Ann,\n\nbienvenue à bord.\n" },
				new String[] { french.getSubject(), french.getMessage() });
		// The renderer's output keeps "\n" line ends and the trailing newline, which only the sent
		// mail's body loses.
		assertEquals("Hello Ann,\n\nwelcome aboard.\n", german.getMessage());
	}
}
