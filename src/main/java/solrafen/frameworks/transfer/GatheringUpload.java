package solrafen.frameworks.transfer;

/**
 * How an upload strategy cuts the data: the policy and part size, the byte range this transfer
 * writes (the end excluded), and the resume point (the first byte to send and the 0-based index of
 * its part).
 */
public class GatheringUpload {

	private final GatheringPolicy mPolicy;
	private final long mPartSize;
	private final long mRangeStart;
	private final long mRangeEnd;
	private long mResumeOffset;
	private int mResumeIndex;

	public GatheringUpload(GatheringPolicy pPolicy, long pPartSize, long pRangeStart, long pRangeEnd) {
		mPolicy = pPolicy;
		mPartSize = pPartSize;
		mRangeStart = pRangeStart;
		mRangeEnd = pRangeEnd;
		setResumePoint(pRangeStart, (int) (pRangeStart / pPartSize));
	}

	public long getPartSize() {
		return mPartSize;
	}

	public long getRangeStart() {
		return mRangeStart;
	}

	public long getRangeEnd() {
		return mRangeEnd;
	}

	public long getResumeOffset() {
		return mResumeOffset;
	}

	public int getResumeIndex() {
		return mResumeIndex;
	}

	public void setResumePoint(long pOffset, int pIndex) {
		mResumeOffset = pOffset;
		mResumeIndex = pIndex;
	}

	@Override
	public String toString() {
		return "GatheringUpload [" + mPolicy + ", part-size " + mPartSize + ", range " + mRangeStart + "-" + mRangeEnd
				+ ", resume at " + mResumeOffset + " (part index " + mResumeIndex + ")]";
	}
}
