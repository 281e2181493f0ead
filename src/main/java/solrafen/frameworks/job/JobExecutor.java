package solrafen.frameworks.job;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Runs jobs, usually on a pool of threads.
 */
public interface JobExecutor {

	void execute(Runnable pJob);

	<T> Future<T> submit(Callable<T> pJob);

	/**
	 * How many jobs may run at once.
	 */
	int getMaxThreads();

	/**
	 * Accepts no more jobs; the jobs already accepted still run.
	 */
	void shutdown();
}
