package solrafen.frameworks.job;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A job executor on at most pMaxThreads daemon threads named pName-1, pName-2, ... Idle threads
 * end after a while. Jobs wait in a queue of pQueueSize entries (a negative size is unbounded);
 * a job that finds the queue full is rejected.
 */
public class ThreadedJobExecutor implements JobExecutor {

	private static final long sKeepAliveMillis = 30000L;

	private final ThreadPoolExecutor mExecutor;

	public ThreadedJobExecutor(int pQueueSize, String pName, int pMaxThreads) {
		if (pMaxThreads < 1) {
			throw new IllegalArgumentException("Thread count must be at least 1, got " + pMaxThreads);
		}

		BlockingQueue<Runnable> queue;
		if (pQueueSize < 0) {
			queue = new LinkedBlockingQueue<Runnable>();
		} else if (pQueueSize == 0) {
			// no waiting room: a job runs at once on a free thread or is rejected
			queue = new SynchronousQueue<Runnable>();
		} else {
			queue = new LinkedBlockingQueue<Runnable>(pQueueSize);
		}

		mExecutor = new ThreadPoolExecutor(pMaxThreads, pMaxThreads, sKeepAliveMillis,
				TimeUnit.MILLISECONDS, queue, new NamedDaemonFactory(pName));
		mExecutor.allowCoreThreadTimeOut(true);
	}

	@Override
	public void execute(Runnable pJob) {
		mExecutor.execute(pJob);
	}

	@Override
	public <T> Future<T> submit(Callable<T> pJob) {
		return mExecutor.submit(pJob);
	}

	@Override
	public int getMaxThreads() {
		return mExecutor.getMaximumPoolSize();
	}

	@Override
	public void shutdown() {
		mExecutor.shutdown();
	}

	private static class NamedDaemonFactory implements ThreadFactory {

		private final String mPrefix;
		private final AtomicInteger mCount = new AtomicInteger();

		NamedDaemonFactory(String pName) {
			mPrefix = (pName == null) ? "job-exe" : pName;
		}

		@Override
		public Thread newThread(Runnable pRunnable) {
			Thread t = new Thread(pRunnable, mPrefix + "-" + mCount.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	}
}
