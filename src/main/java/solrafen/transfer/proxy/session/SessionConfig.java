package solrafen.transfer.proxy.session;

/**
 * Settings of a proxy session.
 */
public class SessionConfig {

	public static final int TRANSFER_THREAD_COUNT_DEF = 4;

	public int getTransferThreadCount() {
		return TRANSFER_THREAD_COUNT_DEF;
	}
}
