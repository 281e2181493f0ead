package solrafen.frameworks.transfer.proc;

import solrafen.frameworks.job.ErrorTranslator;

import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * A write to the storage; each try is handed a fresh stream over the data first.
 */
public interface WriteCall<T> extends Callable<T> {

	void setStream(InputStream pStream);

	ErrorTranslator getErrorTranslator();
}
