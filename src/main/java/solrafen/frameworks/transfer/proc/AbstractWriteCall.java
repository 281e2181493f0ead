package solrafen.frameworks.transfer.proc;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.job.ErrorTranslator;

import java.io.InputStream;

/**
 * What the file and part write calls share: the connector, the translator, the size and the
 * stream of the current try.
 */
public abstract class AbstractWriteCall<R, E extends Exception> {

	private final AbstractConnector<R, E> mConnector;
	private final ErrorTranslator mTranslator;
	private final long mSize;
	private volatile InputStream mStream;

	protected AbstractWriteCall(AbstractConnector<R, E> pConnector, ErrorTranslator pTranslator, long pSize) {
		mConnector = pConnector;
		mTranslator = pTranslator;
		mSize = pSize;
	}

	protected AbstractConnector<R, E> getConnector() {
		return mConnector;
	}

	public ErrorTranslator getErrorTranslator() {
		return mTranslator;
	}

	protected long getSize() {
		return mSize;
	}

	protected InputStream getStream() {
		return mStream;
	}

	public void setStream(InputStream pStream) {
		mStream = pStream;
	}
}
