package solrafen.frameworks.job;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A future task that runs its callable again while its retry handler asks for it.
 */
public class BaseJob<V> extends FutureTask<V> {

	public BaseJob(Callable<V> pCall, JobRetryHandler pHandler) {
		super(asCallable(pCall, pHandler));
	}

	/**
	 * Wraps pCall so that each failure is offered to the handler with the count of failures so
	 * far (1, 2, ...), and the call runs again while the handler agrees. The last failure is
	 * thrown as it is when it is an {@link Exception}, else wrapped in an
	 * {@link ExecutionException}. A null handler means no retry.
	 */
	public static <V> Callable<V> asCallable(final Callable<V> pCall, final JobRetryHandler pHandler) {
		if (pCall == null) {
			throw new IllegalArgumentException("Null callable not allowed.");
		}

		return new Callable<V>() {

			@Override
			public V call() throws Exception {
				int execCount = 0;
				while (true) {
					try {
						return pCall.call();
					} catch (Throwable t) {
						execCount++;
						if (pHandler != null && pHandler.retryRequest(t, execCount)) {
							continue;
						}
						if (t instanceof Exception) {
							throw (Exception) t;
						}
						throw new ExecutionException(t);
					}
				}
			}
		};
	}
}
