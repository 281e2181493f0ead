/*
 * Holds six transfer settings. initFrom first resets every field to its default and then hands the
 * same properties to doUpdateFrom, which keeps a field's current value when its key is absent, so
 * a later doUpdateFrom overlays only the keys it is given. doToProperties writes all six values
 * under the same keys, so reading its output again gives the same settings.
 */
package solrafen.frameworks.transfer;

import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;

import java.util.Properties;

/**
 * Transfer settings read from "solrafen.transfer.*" keys.
 */
public class TransferConfig extends BaseConfig {

	public static final String UPLOAD_PART_SIZE_PROP = "solrafen.transfer.upload.part-size";
	/**
	 * 64 * 1024 * 1024 = 67,108,864 bytes.
	 */
	public static final long UPLOAD_PART_SIZE_DEF = 64L * 1024 * 1024;
	public static final String GATHERING_POLICY_PROP = "solrafen.transfer.upload.gathering-policy";
	public static final String CHUNK_SIZE_PROP = "solrafen.transfer.chunk-size";
	/**
	 * 64 * 1024 = 65,536 bytes.
	 */
	public static final int CHUNK_SIZE_DEF = 64 * 1024;
	public static final String ALLOW_RESUME_PROP = "solrafen.transfer.resume";
	public static final String START_CHECKS_PROP = "solrafen.transfer.upload.start-checks";
	public static final String DELETE_BEFORE_UPLOAD_PROP = "solrafen.transfer.upload.delete-before";

	private long mUploadPartSize;
	private GatheringPolicy mGatheringPolicy;
	private int mChunkSize;
	private boolean mAllowResume;
	private boolean mUploadStartChecks;
	private boolean mDeleteBeforeUpload;

	public TransferConfig(Properties pProps) {
		super(pProps);
	}

	@Override
	protected void initFrom(ConfigProps pProps) {
		super.initFrom(pProps);
		// The defaults must be set before doUpdateFrom, because it uses each field's current value
		// as the fallback for a missing key.
		mUploadPartSize = UPLOAD_PART_SIZE_DEF;
		mGatheringPolicy = GatheringPolicy.FIXED_SIZE;
		mChunkSize = CHUNK_SIZE_DEF;
		mAllowResume = true;
		mUploadStartChecks = true;
		mDeleteBeforeUpload = true;
		doUpdateFrom(pProps);
	}

	/**
	 * Keys missing from pProps keep their current value.
	 */
	@Override
	protected void doUpdateFrom(ConfigProps pProps) {
		super.doUpdateFrom(pProps);
		mUploadPartSize = pProps.getByteSizeProperty(UPLOAD_PART_SIZE_PROP, mUploadPartSize);
		// valueOf is case-sensitive and throws IllegalArgumentException for a name that is not a
		// constant; FIXED_SIZE is the only one.
		mGatheringPolicy = GatheringPolicy.valueOf(pProps.getStringProperty(GATHERING_POLICY_PROP, mGatheringPolicy.name()));
		// Read as a long so that the range can be checked before narrowing to int: 3 GiB is
		// 3,221,225,472, above Integer.MAX_VALUE of 2,147,483,647, and is refused, as is 0. When
		// this throws, the part size and policy already hold their new values and the fields after
		// it do not.
		long chunk = pProps.getByteSizeProperty(CHUNK_SIZE_PROP, mChunkSize);
		if (chunk <= 0 || chunk > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Need a positive int value for [" + CHUNK_SIZE_PROP + "], not [" + chunk + "]");
		}
		mChunkSize = (int) chunk;
		mAllowResume = pProps.getBoolProperty(ALLOW_RESUME_PROP, mAllowResume);
		mUploadStartChecks = pProps.getBoolProperty(START_CHECKS_PROP, mUploadStartChecks);
		mDeleteBeforeUpload = pProps.getBoolProperty(DELETE_BEFORE_UPLOAD_PROP, mDeleteBeforeUpload);
	}

	@Override
	protected void doToProperties(Properties pProps) {
		super.doToProperties(pProps);
		// The part size is written as a plain decimal byte count, for example "67108864".
		pProps.setProperty(UPLOAD_PART_SIZE_PROP, "" + mUploadPartSize);
		pProps.setProperty(GATHERING_POLICY_PROP, mGatheringPolicy.name());
		pProps.setProperty(CHUNK_SIZE_PROP, "" + mChunkSize);
		pProps.setProperty(ALLOW_RESUME_PROP, "" + mAllowResume);
		pProps.setProperty(START_CHECKS_PROP, "" + mUploadStartChecks);
		pProps.setProperty(DELETE_BEFORE_UPLOAD_PROP, "" + mDeleteBeforeUpload);
	}

	@Override
	public TransferConfig clone() {
		return (TransferConfig) super.clone();
	}

	public long getUploadPartSize() {
		return mUploadPartSize;
	}

	/**
	 * Unlike the chunk size read from properties, this value is stored without any check.
	 */
	public void setUploadPartSize(long pSize) {
		mUploadPartSize = pSize;
	}

	public GatheringPolicy getGatheringPolicy() {
		return mGatheringPolicy;
	}

	public void setGatheringPolicy(GatheringPolicy pPolicy) {
		mGatheringPolicy = pPolicy;
	}

	public int getChunkSize() {
		return mChunkSize;
	}

	public boolean isAllowResume() {
		return mAllowResume;
	}

	public boolean isUploadStartChecks() {
		return mUploadStartChecks;
	}

	public boolean isDeleteBeforeUpload() {
		return mDeleteBeforeUpload;
	}
}
