/*
 * Mutable description of one upload: the id, target URI and size are fixed when it is built, and
 * the rest is set afterwards. Trapd.put sets the time stamps and the section.
 * TrapTransferConfigurator.configureUpload sets the chunk size, the resume, start-check and delete
 * flags, the part size and the policy. Until then the policy is null and the sizes are zero.
 */
package solrafen.transfer.proxy.tx;

import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.transfer.TransferSection;

import java.net.URI;

/**
 * One transfer through the proxy: the start sets the target, size, time stamps and section, the
 * configurator the rest.
 */
public class TrapTransfer {

	public enum UploadPolicy {
		SINGLE_PUT, MULTIPART, DYNAMIC
	}

	private final String mId;
	private final URI mUri;
	/**
	 * Byte count of the upload; the configurator derives the part count and the byte range from
	 * it.
	 */
	private final long mSizeToTransfer;
	private StatTimes mTimeStamps;
	/**
	 * Null for a whole-file upload; otherwise it gives the part range this run sends.
	 */
	private TransferSection mSection;
	private UploadPolicy mUploadPolicy;
	private int mChunkSize;
	/**
	 * Set by the configurator, possibly larger than the configured part size so that the parts fit
	 * the storage's maximum part count.
	 */
	private long mPartSize;
	private boolean mAllowResume;
	private boolean mUploadStartChecks;
	private boolean mDeleteBeforeUpload;

	public TrapTransfer(String pId, URI pUri, long pSizeToTransfer) {
		mId = pId;
		mUri = pUri;
		mSizeToTransfer = pSizeToTransfer;
	}

	public String getId() {
		return mId;
	}

	public URI getURI() {
		return mUri;
	}

	public long getSizeToTransfer() {
		return mSizeToTransfer;
	}

	public StatTimes getTimeStamps() {
		return mTimeStamps;
	}

	public void setTimeStamps(StatTimes pStamps) {
		mTimeStamps = pStamps;
	}

	public TransferSection getTransferSection() {
		return mSection;
	}

	public void setTransferSection(TransferSection pSection) {
		mSection = pSection;
	}

	public UploadPolicy getUploadPolicy() {
		return mUploadPolicy;
	}

	public void setUploadPolicy(UploadPolicy pPolicy) {
		mUploadPolicy = pPolicy;
	}

	public int getChunkSize() {
		return mChunkSize;
	}

	public void setChunkSize(int pChunkSize) {
		mChunkSize = pChunkSize;
	}

	public long getPartSize() {
		return mPartSize;
	}

	public void setPartSize(long pPartSize) {
		mPartSize = pPartSize;
	}

	public boolean isAllowResume() {
		return mAllowResume;
	}

	public void setAllowResume(boolean pAllow) {
		mAllowResume = pAllow;
	}

	public boolean isUploadStartChecksEnabled() {
		return mUploadStartChecks;
	}

	public void setUploadStartChecksEnabled(boolean pEnabled) {
		mUploadStartChecks = pEnabled;
	}

	public boolean isDeleteBeforeUploadEnabled() {
		return mDeleteBeforeUpload;
	}

	public void setDeleteBeforeUploadEnabled(boolean pEnabled) {
		mDeleteBeforeUpload = pEnabled;
	}

	@Override
	public String toString() {
		// The configurator appends this to each refusal message, so the message shows the transfer
		// and the settings chosen so far.
		return "transfer [" + mId + "] of [" + mSizeToTransfer + "] bytes to [" + mUri.getPath() + "], policy ["
				+ mUploadPolicy + "], part size [" + mPartSize + "], section [" + mSection + "]";
	}
}
