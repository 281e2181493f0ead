/*
 * Picks a session class from the URI scheme and builds it; building a session creates and connects
 * its remote session.
 */
package solrafen.transfer.proxy;

import solrafen.clouds.datalake.AdlConstants;
import solrafen.clouds.hadoop.HdfsConstants;
import solrafen.transfer.proxy.session.AdlProxySession;
import solrafen.transfer.proxy.session.BaseProxySession;
import solrafen.transfer.proxy.session.HdfsProxySession;
import solrafen.transfer.proxy.session.SessionConfig;
import solrafen.transfer.proxy.session.SessionKey;
import solrafen.transfer.proxy.tx.InvalidRequestException;

import java.net.URI;

/**
 * Opens proxy sessions; the URI scheme picks the session type.
 */
public class TrapServices {

	public BaseProxySession openSession(URI pUri, SessionConfig pConfig, String pProperties)
			throws InvalidRequestException {
		String scheme = pUri.getScheme();
		SessionKey key = new SessionKey(pUri);
		if (HdfsConstants.HDFS_SCHEME.equals(scheme)) {
			return new HdfsProxySession(this, key, pConfig, pProperties);
		}
		// HDFS is tested first. ADLS matches either its main scheme or any alias the ADL session
		// accepts.
		if (AdlConstants.ADLS_SCHEME.equals(scheme) || AdlProxySession.getAcceptedAliases().contains(scheme)) {
			return new AdlProxySession(this, key, pConfig, pProperties);
		}
		// Any other scheme is refused with the unknown-protocol code, which Trapd prints as the
		// error code.
		throw new InvalidRequestException(TrapError.UNKNOWN_PROTOCOL_OR_SESSION_CREATION_FAILURE,
				"Unknown protocol [" + scheme + "]");
	}
}
