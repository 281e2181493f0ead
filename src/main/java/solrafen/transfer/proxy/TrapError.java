package solrafen.transfer.proxy;

/**
 * Error codes the proxy reports to its callers.
 */
public enum TrapError {
	INVALID_LOGIN_PASSWORD, UNKNOWN_PROTOCOL_OR_SESSION_CREATION_FAILURE, SESSION_INIT_FAILURE, TRANSFER_ERROR
}
