/*
 * call collects every part job first and then checks that the partial file still exists. When
 * other sections may hold parts, it merges the parts listed from storage into the transfer. It
 * joins only when the gap-free run from part 1 reaches the final size. Subclasses supply the
 * storage calls: existence check, part listing, delete and the join.
 */
package solrafen.frameworks.transfer.job;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferPart;
import solrafen.frameworks.transfer.UploadTransfer;

import java.io.IOException;
import java.net.URI;

/**
 * Last step of a multipart upload: once every part job is done and the parts cover the final
 * size, they are joined into the target. In a sectioned upload the last section to finish joins.
 */
public abstract class UploadFinisher implements AsJob<Void> {

	private final AbstractConnector<?, ?> mConnector;
	private final UploadTransfer mUpload;
	private final BaseWriteJob<TransferPart>[] mJobs;

	protected UploadFinisher(AbstractConnector<?, ?> pConnector, UploadTransfer pUpload,
			BaseWriteJob<TransferPart>[] pJobs) {
		mConnector = pConnector;
		mUpload = pUpload;
		mJobs = pJobs;
	}

	protected abstract void deleteFile(URI pUri) throws Exception;

	protected abstract boolean fileExists(URI pUri) throws Exception;

	protected abstract TransferPart[] listTransferParts(PartialFile pUpload) throws Exception;

	protected abstract void consolidateParts() throws Exception;

	@Override
	public Void call() throws Exception {
		if (mJobs != null) {
			for (BaseWriteJob<TransferPart> job : mJobs) {
				// An exception from any get ends call before the partial file is checked.
				job.get();
			}
		}
		PartialFile partial = mUpload.getPartialFile();
		boolean section = mUpload.getTransferSection() != null;
		if (!fileExists(partial.getPartialPath())) {
			if (section) {
				return null; // another section finished the upload
			}
			// A plain upload has only one finisher, so here the file's absence is an error.
			throw new IOException("Partial file [" + partial.getPartialPath().getPath() + "] is gone");
		}
		if (!mUpload.isAllDone()) {
			// When other sections may have written parts, they exist only in storage; a listed
			// part replaces a held part of the same index.
			TransferPart[] parts = listTransferParts(partial);
			if (parts != null) {
				for (TransferPart part : parts) {
					mUpload.addPart(part);
				}
			}
		}
		// Example: with a part size of 64 and a final size of 150, parts 64, 64 and 22 give 150
		// and are joined; without part 2 the run stops at 64.
		if (mUpload.getLowestContiguousByte() == partial.getFinalSize()) {
			consolidateParts();
		} else if (!section) {
			throw new IOException("Parts of [" + partial.getTargetPath().getPath() + "] cover ["
					+ mUpload.getLowestContiguousByte() + "] of [" + partial.getFinalSize() + "] bytes");
		}
		return null;
	}

	protected AbstractConnector<?, ?> getConnector() {
		return mConnector;
	}

	protected UploadTransfer getUploadTransfer() {
		return mUpload;
	}
}
