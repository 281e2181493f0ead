package solrafen.frameworks.transfer;

/**
 * The parts of one file that one transfer of a sectioned upload writes: part numbers from 1,
 * first and last included. All sections of a file share the transfer unique id.
 */
public class TransferSection {

	private final String mTransferUniqueId;
	private final int mFirstPart;
	private final int mLastPart;

	public TransferSection(String pTransferUniqueId, int pFirstPart, int pLastPart) {
		if (pFirstPart < 1 || pLastPart < pFirstPart) {
			throw new IllegalArgumentException("Invalid section parts [" + pFirstPart + "-" + pLastPart + "]");
		}
		mTransferUniqueId = pTransferUniqueId;
		mFirstPart = pFirstPart;
		mLastPart = pLastPart;
	}

	public String getTransferUniqueId() {
		return mTransferUniqueId;
	}

	public int getFirstPart() {
		return mFirstPart;
	}

	public int getLastPart() {
		return mLastPart;
	}

	public boolean isFirst() {
		return mFirstPart == 1;
	}

	public boolean contains(int pPartNumber) {
		return pPartNumber >= mFirstPart && pPartNumber <= mLastPart;
	}

	@Override
	public String toString() {
		return mTransferUniqueId + ":" + mFirstPart + "-" + mLastPart;
	}
}
