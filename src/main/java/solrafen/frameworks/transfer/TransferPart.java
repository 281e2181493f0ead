/*
 * A value record of one uploaded part. equals and hashCode use index, length and name only, so the
 * same part listed at two different times compares equal whatever its modification time. BY_INDEX
 * orders parts by ascending index, and inSection tests the index against a section's inclusive
 * bounds.
 */
package solrafen.frameworks.transfer;

import java.util.Comparator;
import java.util.Objects;

/**
 * One uploaded part of a multipart upload; the index is the part number from 1.
 */
public class TransferPart {

	/**
	 * Sorts parts by ascending part number.
	 */
	public static final Comparator<TransferPart> BY_INDEX = Comparator.comparingInt(TransferPart::getIndex);

	private final int mIndex;
	private final long mLength;
	private final String mPartName;
	/**
	 * Zero until set; it shows only in toString and is left out of equals and hashCode.
	 */
	private long mLastModified;

	public TransferPart(int pIndex, long pLength, String pName) {
		mIndex = pIndex;
		mLength = pLength;
		mPartName = pName;
	}

	public int getIndex() {
		return mIndex;
	}

	public long getLength() {
		return mLength;
	}

	public String getPartName() {
		return mPartName;
	}

	public void setLastModified(long pLastModified) {
		mLastModified = pLastModified;
	}

	/**
	 * Both ends of the section count: a section 3-5 contains parts 3, 4 and 5.
	 */
	public boolean inSection(TransferSection pSection) {
		return pSection.contains(mIndex);
	}

	@Override
	public boolean equals(Object pObj) {
		if (this == pObj) {
			return true;
		}
		if (!(pObj instanceof TransferPart)) {
			return false;
		}
		TransferPart other = (TransferPart) pObj;
		return mIndex == other.mIndex && mLength == other.mLength && Objects.equals(mPartName, other.mPartName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mIndex, mLength, mPartName);
	}

	@Override
	public String toString() {
		return "part [" + mIndex + "], length [" + mLength + "], name [" + mPartName + "], modified [" + mLastModified + "]";
	}
}
