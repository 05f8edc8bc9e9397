/*
 * Stand-in for the framework core (the real one can't be had): the members the notification
 * module calls, written from its callers.
 */
package draritor.configuration;

import draritor.concurrent.ThreadPool;

import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.context.ApplicationContext;

/**
 * The root context ".": the Spring context, the thread pool and the MyBatis session factories
 * that the host made, by id.
 */
public class RootContextConfiguration implements ContextConfiguration {

	public static final String CONTEXT = ".";

	private final ApplicationContext springContext;
	private final ThreadPool threadPool;
	private final Map<String, SqlSessionFactory> sessionFactories;

	public RootContextConfiguration(ApplicationContext springContext, ThreadPool threadPool,
			Map<String, SqlSessionFactory> sessionFactories) {
		this.springContext = springContext;
		this.threadPool = threadPool;
		this.sessionFactories = sessionFactories;
	}

	public ApplicationContext getSpringContext() {
		return springContext;
	}

	public ThreadPool getThreadPool() {
		return threadPool;
	}

	/**
	 * Opens a new session of the factory registered under that id; the caller closes it.
	 */
	public SqlSession getMyBatisSession(String id) {
		SqlSessionFactory factory = sessionFactories.get(id);
		if (factory == null) {
			throw new IllegalStateException("No SqlSessionFactory is registered under '" + id + "'.");
		}
		return factory.openSession();
	}

	@Override
	public String getContext() {
		return CONTEXT;
	}

	@Override
	public void destroy() {
		threadPool.shutdown();
	}
}
