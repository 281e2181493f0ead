package solrafen.frameworks.job;

/**
 * Turns a failure of a job into the error its caller should see.
 */
public interface ErrorTranslator {

	Throwable translate(Throwable pThrowable);
}
