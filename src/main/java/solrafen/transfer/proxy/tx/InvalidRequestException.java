package solrafen.transfer.proxy.tx;

import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;

/**
 * A request the proxy refuses: bad credentials, an unknown protocol, a session that cannot start
 * or a transfer that does not fit the storage.
 */
public class InvalidRequestException extends TrapException {

	private static final long serialVersionUID = 1L;

	public InvalidRequestException(TrapError pError, String pMessage) {
		super(pError, pMessage);
	}

	public InvalidRequestException(TrapError pError, String pMessage, Throwable pCause) {
		super(pError, pMessage, pCause);
	}
}
