package example;

import draritor.concurrent.ThreadPool;
import draritor.configuration.ConfigurationManager;
import draritor.configuration.ConfigurationManagerSupport;
import draritor.configuration.RootContextConfiguration;
import draritor.notification.configuration.NotificationContextConfiguration;
import draritor.notification.configuration.xml.NotificationNamespaceHandler;
import draritor.notification.dao.NotificationDaoMapper;
import draritor.notification.manager.NotificationManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.h2.jdbcx.JdbcDataSource;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The example host. It does the framework's part and no more: the root context (Spring beans of
 * example/beans.xml, a thread pool, an H2 database of the module's schema and example/data.sql),
 * then the notification namespace of the configuration. Then it sends one notification. Paths are
 * relative to the project root, where it runs.
 */
public final class NotificationExample {

	/** The namespace of the notification elements in the configuration. */
	public static final String NAMESPACE = "urn:draritor:notification";

	/**
	 * Numbers each start's in-memory database (notification1, notification2, ...), so a later
	 * start in the same JVM never sees an earlier one's rows.
	 */
	private static int databases;

	private NotificationExample() {
	}

	/**
	 * Builds and registers the root context, then hands each element of the notification
	 * namespace of the configuration to the handler and registers what it builds.
	 */
	public static NotificationContextConfiguration start(InputStream configuration) throws Exception {
		ConfigurationManager manager = new ConfigurationManager();
		manager.register(new RootContextConfiguration(new FileSystemXmlApplicationContext("example/beans.xml"),
				new ThreadPool(8), Collections.singletonMap("notificationds", sessionFactory())));
		// Set before any element is parsed, so a handler that looks up the root context through
		// ConfigurationManagerSupport gets it without waiting.
		ConfigurationManagerSupport.setConfigurationManager(manager);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness getNamespaceURI gives null and no element below would match
		// NAMESPACE.
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(configuration).getDocumentElement();
		NotificationNamespaceHandler handler = new NotificationNamespaceHandler(NAMESPACE);
		// Only direct children of the root are handed over; text, comments and elements of other
		// namespaces are skipped.
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && NAMESPACE.equals(node.getNamespaceURI())) {
				handler.parse((Element) node);
			}
		}
		NotificationContextConfiguration notification = (NotificationContextConfiguration) handler.buildContextConfiguration();
		// Registered under the notification configuration's own context key, beside the root under
		// ".".
		manager.register(notification);
		return notification;
	}

	/** A new in-memory database each start. */
	private static SqlSessionFactory sessionFactory() throws Exception {
		JdbcDataSource dataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes;
		// otherwise closing the script connection below would drop it.
		dataSource.setURL("jdbc:h2:mem:notification" + (++databases) + ";DB_CLOSE_DELAY=-1");
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
			// The schema runs first because data.sql fills its tables.
			statement.execute("RUNSCRIPT FROM 'classpath:/draritor/notification/schema.sql'");
			statement.execute("RUNSCRIPT FROM 'example/data.sql'");
		}
		Configuration configuration = new Configuration(new Environment("example", new JdbcTransactionFactory(), dataSource));
		configuration.addMapper(NotificationDaoMapper.class);
		return new SqlSessionFactoryBuilder().build(configuration);
	}

	public static RootContextConfiguration root() {
		// A timeout of 0 means no waiting, so this works only after start has set the manager.
		return (RootContextConfiguration) ConfigurationManagerSupport.getConfigurationManager(0).getContextConfiguration(".");
	}

	/** Waits until the pool has finished every task and no outbox row is pending. */
	public static void awaitSent() throws InterruptedException {
		NotificationManager manager = root().getSpringContext().getBean("notificationManager", NotificationManager.class);
		// Has no time limit: a message that stays pending keeps it looping. A row marked failed
		// does not count as pending, so it lets the wait end.
		while (!root().getThreadPool().isIdle() || manager.isPendingMessageExist()) {
			Thread.sleep(100);
		}
	}

	/**
	 * Sends a notification: TRX_TYPE ADDRESS[,ADDRESS...] [KEY=VALUE...], then tells what is left
	 * in the outbox.
	 */
	public static void main(String[] args) throws Exception {
		// Exit codes: 2 for bad usage, 1 when any outbox row is left, 0 when all were sent.
		if (args.length < 2) {
			System.err.println("usage: TRX_TYPE ADDRESS[,ADDRESS...] [KEY=VALUE...]");
			System.exit(2);
		}
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.WARN);

		NotificationContextConfiguration notification;
		try (InputStream configuration = new FileInputStream("example/notification.xml")) {
			notification = start(configuration);
		}
		// Duplicate addresses collapse and the order is kept; a trailing comma adds no empty
		// address.
		Set<Object> recipients = new LinkedHashSet<Object>(Arrays.asList(args[1].split(",")));
		Map<String, Object> context = new HashMap<String, Object>();
		for (String entry : Arrays.copyOfRange(args, 2, args.length)) {
			// A limit of 2 lets a value hold "=": "note=a=b" puts "a=b" under "note"; a bare
			// "note" maps to "".
			String[] keyValue = entry.split("=", 2);
			context.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
		}
		notification.getNotificationService().sendNotification(args[0], recipients, context);
		awaitSent();

		int failed = 0;
		try (SqlSession session = root().getMyBatisSession("notificationds");
				ResultSet rows = session.getConnection().createStatement()
						.executeQuery("SELECT message_id, media_name, retry FROM outbox")) {
			// Every row left counts as failed, whatever its status.
			while (rows.next()) {
				failed++;
				System.out.println("Failed after " + rows.getInt("retry") + " tries, left in the outbox: message "
						+ rows.getString("message_id") + " of media " + rows.getString("media_name"));
			}
		}
		if (failed == 0) {
			System.out.println("All sent: the outbox is empty.");
		}
		System.exit(failed == 0 ? 0 : 1);
	}
}
