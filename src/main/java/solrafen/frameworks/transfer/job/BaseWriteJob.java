package solrafen.frameworks.transfer.job;

import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.JobRetryHandler;
import solrafen.frameworks.transfer.proc.WriteCall;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Runs a write call over buffered data with retries; every try gets a fresh stream over the data,
 * and the last failure goes through the call's error translator.
 */
public class BaseWriteJob<T> extends BaseJob<T> {

	public BaseWriteJob(WriteCall<T> pCall, DataBuffer pData, JobRetryHandler pRetryHandler) {
		super(translating(pCall, asCallable(() -> {
			pCall.setStream(pData.openInputStream());
			return pCall.call();
		}, pRetryHandler)), null);
	}

	private static <T> Callable<T> translating(WriteCall<T> pCall, Callable<T> pTries) {
		return () -> {
			try {
				return pTries.call();
			} catch (Exception e) {
				Throwable cause = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
				ErrorTranslator translator = pCall.getErrorTranslator();
				Throwable translated = translator == null ? cause : translator.translate(cause);
				if (translated instanceof Exception) {
					throw (Exception) translated;
				}
				throw new ExecutionException(translated);
			}
		};
	}
}
