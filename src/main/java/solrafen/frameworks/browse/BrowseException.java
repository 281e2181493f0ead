/*
 * A checked exception that pairs a BrowseErrCode with its message and optional cause; toString
 * places the code in brackets between the class name and the message.
 */
package solrafen.frameworks.browse;

/**
 * Failure of a browse operation, carrying its {@link BrowseErrCode}.
 */
public class BrowseException extends Exception {

	private static final long serialVersionUID = 1L;

	private final BrowseErrCode mBrowseErrCode;

	public BrowseException(BrowseErrCode pCode, String pMessage) {
		super(pMessage);
		mBrowseErrCode = pCode;
	}

	public BrowseException(BrowseErrCode pCode, String pMessage, Throwable pCause) {
		super(pMessage, pCause);
		mBrowseErrCode = pCode;
	}

	public BrowseErrCode getBrowseErrCode() {
		return mBrowseErrCode;
	}

	@Override
	public String toString() {
		String s = getClass().getName();
		// The code may be null, and then only the class name and message are shown.
		if (mBrowseErrCode != null) {
			s += " [" + mBrowseErrCode + "]";
		}
		String msg = getLocalizedMessage();
		return (msg != null) ? (s + ": " + msg) : s;
	}
}
