package solrafen.frameworks.job;

/**
 * Decides whether a failed job runs again.
 */
public interface JobRetryHandler {

	/**
	 * @param pThrowable the failure of the last run
	 * @param pExecCount the number of failed runs so far (1 after the first failure)
	 * @return true to run the job again
	 */
	boolean retryRequest(Throwable pThrowable, int pExecCount);
}
