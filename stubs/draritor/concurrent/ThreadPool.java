/*
 * Stand-in for the framework core (the real one can't be had): the members the notification
 * module calls, written from its callers.
 */
package draritor.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed number of daemon worker threads.
 */
public class ThreadPool {

	private final ExecutorService executor;

	/** Tasks handed in and not yet finished; a task that hands in another counts it first. */
	private final AtomicInteger unfinished = new AtomicInteger();

	public ThreadPool(int threads) {
		executor = Executors.newFixedThreadPool(threads, runnable -> {
			Thread thread = new Thread(runnable, "draritor-pool");
			thread.setDaemon(true);
			return thread;
		});
	}

	public void execute(Runnable task) {
		unfinished.incrementAndGet();
		executor.execute(() -> {
			try {
				task.run();
			} finally {
				unfinished.decrementAndGet();
			}
		});
	}

	/**
	 * @return true when every task handed in has finished.
	 */
	public boolean isIdle() {
		return unfinished.get() == 0;
	}

	public void shutdown() {
		executor.shutdownNow();
	}
}
