/*
 * A checked exception that carries a TrapError code beside its message and optional cause; Trapd
 * prints that code.
 */
package solrafen.transfer.proxy;

public class TrapException extends Exception {

	private static final long serialVersionUID = 1L;

	private final TrapError mError;

	public TrapException(TrapError pError, String pMessage) {
		this(pError, pMessage, null);
	}

	public TrapException(TrapError pError, String pMessage, Throwable pCause) {
		super(pMessage, pCause);
		mError = pError;
	}

	public TrapError getError() {
		return mError;
	}
}
