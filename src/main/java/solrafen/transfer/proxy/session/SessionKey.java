package solrafen.transfer.proxy.session;

import java.net.URI;

/**
 * Identifies a session by the URI it was opened with.
 */
public class SessionKey {

	private final URI mUri;

	public SessionKey(URI pUri) {
		mUri = pUri;
	}

	public URI getURI() {
		return mUri;
	}
}
