/*
 * Adds the target URI of a single-put write to the connector, translator, size and per-try stream
 * kept by AbstractWriteCall; subclasses perform the put itself.
 */
package solrafen.frameworks.transfer.proc;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.job.ErrorTranslator;

import java.net.URI;

/**
 * Writes a whole file in one put.
 */
public abstract class UploadFileCall<R, E extends Exception> extends AbstractWriteCall<R, E> {

	private final URI mUri;

	protected UploadFileCall(AbstractConnector<R, E> pConnector, ErrorTranslator pTranslator, URI pUri, long pSize) {
		super(pConnector, pTranslator, pSize);
		mUri = pUri;
	}

	protected URI getUri() {
		return mUri;
	}
}
