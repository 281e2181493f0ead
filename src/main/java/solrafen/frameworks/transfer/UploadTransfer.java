package solrafen.frameworks.transfer;

import solrafen.frameworks.io.StatTimes;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * A multipart upload: its partial file and the parts written so far, by part number.
 */
public class UploadTransfer {

	private final PartialFile mPartialFile;
	private final StatTimes mTimeStamps;
	private final TransferSection mSection;
	private final boolean mAllDone;
	private final TreeMap<Integer, TransferPart> mParts = new TreeMap<Integer, TransferPart>();

	/**
	 * A new upload without parts; it is all done unless it is a section.
	 */
	public UploadTransfer(PartialFile pPartial, Map<String, Object> pMetaData, StatTimes pStamps,
			TransferSection pSection) {
		this(pPartial, pMetaData, pStamps, pSection, null, pSection == null);
	}

	public UploadTransfer(PartialFile pPartial, Map<String, Object> pMetaData, StatTimes pStamps,
			TransferSection pSection, TransferPart[] pParts, boolean pAllDone) {
		mPartialFile = pPartial;
		mTimeStamps = pStamps;
		mSection = pSection;
		mAllDone = pAllDone;
		if (pParts != null) {
			for (TransferPart part : pParts) {
				addPart(part);
			}
		}
	}

	public PartialFile getPartialFile() {
		return mPartialFile;
	}

	public StatTimes getTimeStamps() {
		return mTimeStamps;
	}

	public TransferSection getTransferSection() {
		return mSection;
	}

	/**
	 * True when no other section of the file is pending, so the parts held here are all there is.
	 */
	public boolean isAllDone() {
		return mAllDone;
	}

	/**
	 * Replaces a part of the same index.
	 */
	public synchronized void addPart(TransferPart pPart) {
		mParts.put(pPart.getIndex(), pPart);
	}

	public synchronized TransferPart[] getParts() {
		TransferPart[] result = mParts.values().toArray(new TransferPart[mParts.size()]);
		Arrays.sort(result, TransferPart.BY_INDEX);
		return result;
	}

	public synchronized int getPartCount() {
		return mParts.size();
	}

	/**
	 * Bytes of the run of parts from part 1 without a gap, where each counted part is full or ends
	 * exactly at the final size.
	 */
	public synchronized long getLowestContiguousByte() {
		return contiguousRun()[0];
	}

	/**
	 * The number of the first part after the contiguous run.
	 */
	public synchronized int getLowestPartId() {
		return (int) contiguousRun()[1];
	}

	private long[] contiguousRun() {
		long bytes = 0;
		int next = 1;
		long partSize = mPartialFile.getPartSize();
		long finalSize = mPartialFile.getFinalSize();
		while (mParts.containsKey(next)) {
			long length = mParts.get(next).getLength();
			boolean full = length == partSize;
			if (!full && bytes + length != finalSize) {
				break;
			}
			bytes += length;
			next++;
			if (!full) {
				break;
			}
		}
		return new long[] { bytes, next };
	}

	@Override
	public String toString() {
		return "upload [" + mPartialFile + "], section [" + mSection + "], parts [" + getPartCount() + "], all done ["
				+ mAllDone + "]";
	}
}
