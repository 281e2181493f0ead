/*
 * Runs as the opening job of an upload and returns the UploadTransfer that the following writes
 * use. call first checks that the target is not a directory when start checks are on, and deletes
 * the target if asked. For a multipart upload it then asks the subclass to list the partials, pick
 * one and take it over. A picked partial whose recorded final size differs from this upload's is
 * aborted. When nothing is resumed, a section other than the first fails; otherwise a new transfer
 * is created. Subclasses supply the storage operations, and the getters give them the stored
 * settings.
 */
package solrafen.frameworks.transfer.job;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadTransfer;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

/**
 * First step of an upload: checks the target, then resumes a multipart upload from its partial
 * file or starts a new one. Only the first section of a sectioned upload creates the partial.
 */
public abstract class UploadStarter implements AsJob<UploadTransfer> {

	private final AbstractConnector<?, ?> mConnector;
	private final String mTransferId;
	private final URI mPath;
	private final long mFinalSize;
	/**
	 * Not final: setPartSize can replace it, and getPartSize returns the latest value.
	 */
	private long mPartSize;
	private final boolean mMultipart;
	private final boolean mAllowResume;
	private final boolean mStartChecks;
	private final boolean mDeleteBeforeUpload;
	private final Map<String, Object> mMetaData;
	/**
	 * Replaceable through setTimeStamps, like the part size.
	 */
	private StatTimes mTimeStamps;
	private final Object mAcl;
	private final TransferSection mSection;

	protected UploadStarter(AbstractConnector<?, ?> pConnector, String pTransferId, URI pPath, long pFinalSize,
			int pChunkSize, long pPartSize, boolean pMultipart, boolean pAllowResume, boolean pEnableStartchecks,
			boolean pDeleteBeforeUpload, Map<String, Object> pMetaData, StatTimes pStamps, Object pAcl,
			TransferSection pSection) {
		mConnector = pConnector;
		mTransferId = pTransferId;
		mPath = pPath;
		mFinalSize = pFinalSize;
		mPartSize = pPartSize;
		mMultipart = pMultipart;
		mAllowResume = pAllowResume;
		mStartChecks = pEnableStartchecks;
		mDeleteBeforeUpload = pDeleteBeforeUpload;
		mMetaData = pMetaData;
		mTimeStamps = pStamps;
		mAcl = pAcl;
		mSection = pSection;
	}

	protected abstract PartialFile[] listAllPartial(URI pUri) throws Exception;

	protected abstract boolean directoryExists(URI pUri) throws Exception;

	protected abstract void deleteFile(URI pUri) throws Exception;

	protected abstract UploadTransfer selectPartial(PartialFile[] pPartials) throws Exception;

	protected abstract void abortTransfer(UploadTransfer pPartial) throws Exception;

	protected abstract UploadTransfer createUploadTransfer(URI pUri, Map<String, Object> pMetadata, Object pAcl,
			TransferSection pSection) throws Exception;

	protected abstract UploadTransfer usingSelectedPartial(UploadTransfer pPartial) throws Exception;

	@Override
	public UploadTransfer call() throws Exception {
		// Runs before the delete, so deleteFile is never reached for a target that is a directory.
		if (mStartChecks && directoryExists(mPath)) {
			throw new IOException("Target [" + mPath.getPath() + "] is a directory");
		}
		if (mDeleteBeforeUpload) {
			deleteFile(mPath);
		}
		UploadTransfer result = null;
		if (mMultipart) {
			// The three subclass steps are chained. usingSelectedPartial gets whatever
			// selectPartial returned, and result stays null when nothing is taken over.
			result = usingSelectedPartial(selectPartial(listAllPartial(mPath)));
			// A partial recorded for another size, say 100 bytes when this upload sends 120,
			// cannot be continued. It is aborted and treated as if nothing had been found.
			if (result != null && result.getPartialFile().getFinalSize() != mFinalSize) {
				abortTransfer(result);
				result = null;
			}
			// A later section never creates the transfer itself. Without a matching partial it
			// fails with an IOException instead of starting a second transfer.
			if (result == null && mSection != null && !mSection.isFirst()) {
				throw new IOException("Section [" + mSection + "] of [" + mPath.getPath() + "] waits for the first section");
			}
		}
		// Reached by every single-put upload, and by a multipart upload with nothing to resume
		// whose section is null or the first.
		if (result == null) {
			result = createUploadTransfer(mPath, mMetaData, mAcl, mSection);
		}
		return result;
	}

	/**
	 * True without a section, or when the partial belongs to the same sectioned transfer.
	 */
	protected boolean sectionMatches(PartialFile pPartial) {
		// A section without a unique id matches no partial. The section's id is the receiver of
		// equals, so a partial with a null id simply does not match.
		return mSection == null || (mSection.getTransferUniqueId() != null
				&& mSection.getTransferUniqueId().equals(pPartial.getTransferUniqueId()));
	}

	protected AbstractConnector<?, ?> getConnector() {
		return mConnector;
	}

	protected String getTransferId() {
		return mTransferId;
	}

	protected long getFinalSize() {
		return mFinalSize;
	}

	protected long getPartSize() {
		return mPartSize;
	}

	protected void setPartSize(long pPartSize) {
		mPartSize = pPartSize;
	}

	protected boolean isMultipart() {
		return mMultipart;
	}

	protected boolean isAllowResume() {
		return mAllowResume;
	}

	protected Map<String, Object> getMetaData() {
		return mMetaData;
	}

	protected StatTimes getTimeStamps() {
		return mTimeStamps;
	}

	protected void setTimeStamps(StatTimes pStamps) {
		mTimeStamps = pStamps;
	}

	protected TransferSection getTransferSection() {
		return mSection;
	}
}
