/*
 * Adds the upload transfer a part belongs to and the part's index to the connector, translator,
 * size and per-try stream kept by AbstractWriteCall; subclasses write that one part.
 */
package solrafen.frameworks.transfer.proc;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.UploadTransfer;

/**
 * Writes one part of a multipart upload; the part index is 0-based.
 */
public abstract class UploadPartCall<R, E extends Exception> extends AbstractWriteCall<R, E> {

	private final UploadTransfer mUpload;
	private final int mPartIndex;

	protected UploadPartCall(AbstractConnector<R, E> pConnector, ErrorTranslator pTranslator, UploadTransfer pUpload,
			int pPartIndex, long pSize) {
		super(pConnector, pTranslator, pSize);
		mUpload = pUpload;
		mPartIndex = pPartIndex;
	}

	protected UploadTransfer getUpload() {
		return mUpload;
	}

	protected int getPartIndex() {
		return mPartIndex;
	}
}
