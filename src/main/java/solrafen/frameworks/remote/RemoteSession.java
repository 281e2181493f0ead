package solrafen.frameworks.remote;

/**
 * A connection to a storage.
 */
public interface RemoteSession
{
	/**
	 * Marker of what a session can do; the connectors implement it.
	 */
	interface Capabilities
	{
	}

	Capabilities getCapabilities();
}
