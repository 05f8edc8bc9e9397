package draritor.notification.notifiers;

import draritor.concurrent.ThreadPool;
import draritor.configuration.ConfigurationManager;
import draritor.configuration.ConfigurationManagerSupport;
import draritor.configuration.RootContextConfiguration;
import draritor.notification.manager.NotificationManager;
import draritor.notification.model.Outbox;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * OutboxMonitor is one thread per one Notifier to monitor the pending message in Outbox Table.
 * 
 */
class OutboxMonitor implements Runnable {
	
	private static final Logger logger = Logger.getLogger(OutboxMonitor.class);
	
	/**
	 * Starting batch size; adjusted after every full batch.
	 */
	private static final int DEFAULT_FETCH_SIZE = 10;
	
	/**
	 * Each faster batch grows the fetch size by 20%, e.g. 10 becomes 12.
	 */
	private static final double GROWTH_FACTOR = 0.20;

	/** Notifier */
	private final Notifier notifier;
	
	/** Flag of running running */
	private volatile boolean isRunning;
	
	/** previous fetch size */
	private int previousFetchSize = 1;
	
	/** current fetch size */
	private int fetchSize = DEFAULT_FETCH_SIZE;
	
	/** previous batch duration in millis */
	private long previousBatchDuration = Long.MAX_VALUE;
	
	/** current batch duration in millis */
	private long currentBatchDuration;
	
	/** batch start time */
	private long batchStartTime;
	
	/** batch end time */
	private long batchEndTime;
	
	/** Internal counter for counting unprocessed tasks */
	private AtomicInteger unprocessedTaskCount = new AtomicInteger(0);
	
	/**
	 * Constructor
	 * @param notifier Notifier which this monitor monitors.
	 */
	OutboxMonitor(Notifier notifier){
		this.notifier = notifier;
	}
		
	/**
	 * Gets the media name mapping to this monitor.
	 * @return media name mapping to this monitor
	 */
	String getMediaName(){
		
		return this.notifier.getMediaName();
	}
	
	@Override
	public void run() {
		
		ConfigurationManager configMgr = ConfigurationManagerSupport.getConfigurationManager(30000);
		RootContextConfiguration ctx = (RootContextConfiguration) configMgr.getContextConfiguration(".");
		ApplicationContext springCtx = ctx.getSpringContext();
		NotificationManager manager = springCtx.getBean("notificationManager", NotificationManager.class);
		ThreadPool pool = ctx.getThreadPool();
		while (true) {
			
			// Busy-waits, with no sleep, until every task of the last batch has called
			// notifyTaskFinished.
			if(unprocessedTaskCount.get() != 0){
				// previous batch is not yet processed by worker threads
				continue;
			}
			
			List<Outbox> outboxes = null;
			try {
				logger.debug("Fetch Pending Message");
				outboxes = manager.getPendingMessage(notifier.getMediaName(), this.fetchSize);
			} catch (Exception e) {
				logger.debug("Error retrieving pending message. Service will sleep for 30 seconds.");
				try {
					// A failed fetch backs off 30 seconds before the next try.
					Thread.sleep(30000);
				} catch (Exception e1) {
					// Ignore any errors happen
				}
				continue;
			}
			
			int dataSize = (outboxes == null) ? 0 : outboxes.size();
		
			if (outboxes == null || dataSize == 0){
				/*
				 * There is no pending message for this monitor to process 
				 */
				logger.debug("No pending outbox is scheduled to execute at the moment.");
				long sleepTime = 0;
				try {
					if (!manager.isPendingMessageExist()){
						/*
						 * Terminate condition, when pending message that doesn't exist
						 */
						if(logger.isDebugEnabled()){
							logger.debug("Pending Message does not exist, then break.");
						}
						// The loop ends only when no pending message exists anywhere, and a later
						// notifyPending starts a new run.
						break;
					}
					long nextSchedule = manager.getNextSchedule().getTime();
					long currentTime = Calendar.getInstance().getTimeInMillis();
					sleepTime = nextSchedule - currentTime;
					if(logger.isDebugEnabled()){
						logger.debug("Next Schedule: " + nextSchedule + " ms.");
						logger.debug("Current Time: " + currentTime + " ms.");
						logger.debug("Sleep time for getting next message: " + sleepTime + " ms.");
					}
				} catch (Exception e) {
					/*
					 * Error occurs when get next schedule
					 * The sleep time will be set with the default value
					 */
					logger.error("Error getting next schedule. Sleep duration set to default 30 seconds.");
					sleepTime = 30000;
				}
				/*
				 * check the result, if the result of sleep time <= 0, then, there are some tasks that have
				 * been scheduled before get next schedule. so, send without waiting.
				 */
				if(sleepTime <= 0){
					// A due or past schedule means work is ready now, so the fetch is retried at
					// once.
					continue;
				}else{
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						// Ignore any errors happen
					}
				}
			}else{
				/*
				 * Start executing it
				 */
				if(logger.isDebugEnabled()){
					logger.debug("Fetch Size Before Data Size compare = " + this.fetchSize);
					logger.debug("Data Size = " + dataSize);
				}
				// Set before any task is submitted so a fast task cannot decrement before the
				// count exists.
				this.unprocessedTaskCount.set(dataSize);

				// Batch timing starts here and ends when the last task finishes, in
				// processFetchSizeAdjustment.
				this.batchStartTime = Calendar.getInstance().getTimeInMillis();
				if(logger.isDebugEnabled()){
					logger.debug("Fetch Size after compare = " + this.fetchSize);
					logger.debug("Unprocessed Task Count = " + this.unprocessedTaskCount);
					logger.debug("Fetch Size = " + this.fetchSize);
				}
				
				if(outboxes != null){
					for (Outbox outbox : outboxes) {
						if(logger.isDebugEnabled()){
							logger.debug("Before executing a task for outbox: " + outbox);
						}
						pool.execute(new OutboxSendMessageTaskRunner(this, notifier, outbox));
					}
				}
			}
		} // end while loop
		
		isRunning = false;
		// A message stored after the last check saw the monitor still running; it starts a new run.
		if (manager.isPendingMessageExist()){
			notifyPending();
		}
	}
	
	/**
	 * Notify that the pending message task has been finished.
	 * If there is only one task left, it means this task is the last task for this batch,
	 * then, process fetch size business logic.
	 * @param outbox outbox which has been finished
	 */
	synchronized void notifyTaskFinished(Outbox outbox){
		
		int current = 0;
		try {
			// A failed update is only logged, so the task still counts as finished and run() goes
			// on; the row keeps its schedule and is fetched again.
			processRetryAndNextSchedule(outbox);
		} catch (Exception e) {
			logger.error(e);
		}
		try {
			current = unprocessedTaskCount.decrementAndGet();
			logger.debug("Task Finished. Unprocessed Task Left: " + this.unprocessedTaskCount);
			if (current == 0){
				if(logger.isDebugEnabled()){
					logger.debug("All data has been processed");
				}
				processFetchSizeAdjustment();
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}
	
	/**
	 * Process to count the retry and next schedule.
	 * @param outbox the outbox object
	 * @throws Exception if an error occurs when it is failed to update to database
	 */
	private void processRetryAndNextSchedule(Outbox outbox) throws Exception{
		/*
		 * Check whether the message need to be retry or not
		 */
		Calendar nextSchedule = Calendar.getInstance();
		nextSchedule.setTime(outbox.getNextSchedule());
		// Counts the attempt just made. With retries {60,300} and retry 0 the next delay is 60
		// seconds; past the array end it is 0.
		int retryCount = outbox.getRetry() + 1;
		int duration = 0;
		if (retryCount <= notifier.getRetriesCount()) {
			duration = notifier.retries[retryCount - 1];
		}
		updateOutboxRetryAndNextSchedule(outbox, nextSchedule, retryCount, duration);
	}
	
	private void updateOutboxRetryAndNextSchedule(
			Outbox outbox, Calendar nextSchedule, int retryCount, int duration)
					throws Exception {

		ConfigurationManager configMgr = ConfigurationManagerSupport.getConfigurationManager(30000);
		RootContextConfiguration ctx = (RootContextConfiguration) configMgr.getContextConfiguration(".");
		ApplicationContext appCtx = ctx.getSpringContext();
		NotificationManager manager = appCtx.getBean("notificationManager", NotificationManager.class);
		
		// The new schedule counts from the stored schedule, not from now.
		Date nextScheduleDate = notifier.countNextSchedule(nextSchedule, duration);
		if(logger.isDebugEnabled()){
			logger.debug("Outbox Retry: " + retryCount);
			logger.debug("Retries Count:" + notifier.getRetriesCount());
			logger.debug("Next Schedule: " + nextScheduleDate.toString());
			logger.debug("Duration: " + duration);
		}
		manager.updateOutboxRetryAndNextSchedule(nextScheduleDate, outbox.getMessageId());
	}
	
	/**
	 * Process Fetch Size Adjustment.
	 */
	private void processFetchSizeAdjustment(){
		
		this.batchEndTime = Calendar.getInstance().getTimeInMillis();
		this.currentBatchDuration = this.batchEndTime - this.batchStartTime;
		if(logger.isDebugEnabled()){
			logger.debug("process Fetch Size Adjustment");
			logger.debug("Previous Batch Duration: " + this.previousBatchDuration);
			logger.debug("Current Batch Duration: " + this.currentBatchDuration);
		}
		
		// previousBatchDuration starts at Long.MAX_VALUE, so the first batch always grows the
		// size, e.g. 10 to 12.
		if(this.previousBatchDuration > this.currentBatchDuration){
			// Only growth moves previousFetchSize; each slower batch halves the gap again, e.g.
			// prev 10 and size 12 give 11, then 10.
			this.previousFetchSize = this.fetchSize;
			this.fetchSize = (int) (this.fetchSize * (1 + GROWTH_FACTOR));
			if(logger.isDebugEnabled()){
				logger.debug("Increase Fetch Size");
				logger.debug("Previous Fetch Size becomes: " + this.previousFetchSize);
				logger.debug("Current Fetch Size becomes: " + this.fetchSize);
			}
		}else{
			// Integer division keeps the size from falling below previousFetchSize.
			this.fetchSize = this.previousFetchSize + ((this.fetchSize - this.previousFetchSize) / 2);
			if(logger.isDebugEnabled()){
				logger.debug("Decrease Fetch Size");
				logger.debug("Previous Fetch Size becomes: " + this.previousFetchSize);
				logger.debug("Current Fetch Size becomes: " + this.fetchSize);
			}
		}
	}
	
	/**
	 * Notify pending message exists, then it is required to start processing it.
	 */
	synchronized void notifyPending(){
		// Starts the monitor on the shared pool only when it is not already marked running; it is
		// marked here, so a second call before run() starts does not start it twice.
		if(!this.isRunning){			
			this.isRunning = true;
			ConfigurationManager configMgr = ConfigurationManagerSupport.getConfigurationManager(30000);
			RootContextConfiguration ctx = (RootContextConfiguration) configMgr.getContextConfiguration(".");
			
			ThreadPool threadPool = ctx.getThreadPool();
			threadPool.execute(this);
		}
	}
}
