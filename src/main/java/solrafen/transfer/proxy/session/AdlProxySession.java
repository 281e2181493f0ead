/*
 * Proxy session for the adl storage alias, which builds its remote connector from the URI in the
 * session key. A URI with the ADLS scheme gets a new AdlConnector configured from that URI, and
 * any other URI goes through AdlSessionFactory. A failure in either path is rethrown as
 * InvalidRequestException with SESSION_INIT_FAILURE, the message and the original cause.
 */
package solrafen.transfer.proxy.session;

import solrafen.clouds.datalake.AdlConnector;
import solrafen.clouds.datalake.AdlConstants;
import solrafen.clouds.datalake.AdlSessionFactory;
import solrafen.clouds.datalake.AdlStorageAccess;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;

import java.net.URI;
import java.util.Set;
import java.util.TreeSet;

public class AdlProxySession extends BaseHdfsProxySession {
    private static final String SESSION_NAME = "adl";

    public AdlProxySession (TrapServices pTrapServices, SessionKey pKey, SessionConfig pConfig, String pProperties) throws InvalidRequestException {
        super(pTrapServices, pKey, pConfig, pProperties);
    }

    /**
     * Returns a sorted set that holds the one alias this session accepts.
     */
    public static Set<String> getAcceptedAliases () {
        TreeSet<String> result = new TreeSet<String>();

        result.add(AdlStorageAccess.ALIAS);
        return result;
    }

    protected String getSessionName () {
        return SESSION_NAME;
    }

    @Override
    protected AdlConnector createRemoteSession (SessionKey pKey) throws InvalidRequestException {
        // The scheme test chooses between direct configuration and the factory. toRemoteUri makes
        // the same test, so each kind of URI is treated the same way in both places.
        if (AdlConstants.ADLS_SCHEME.equals(pKey.getURI().getScheme())) {
            try {
                AdlConnector result = new AdlConnector();
                result.configureFromUri(pKey.getURI());

                return result;
            }
            catch (Exception e) {
                throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE, e.getMessage(), e);
            }
        }

        try {
            return AdlSessionFactory.createSession(pKey.getURI());
        }
        catch (Exception e) {
            throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE, e.getMessage(), e);
        }
    }

    /**
     * An access URI works on the path of its storage access, where the container is the first
     * folder; an adl URI stays as it is.
     */
    @Override
    public URI toRemoteUri (URI pUri) {
        return AdlConstants.ADLS_SCHEME.equals(pUri.getScheme()) ? pUri : AdlSessionFactory.toAccessPathUri(pUri);
    }

    @Override
    protected AdlConnector getRemoteSession () {
        return (AdlConnector) super.getRemoteSession();
    }
}
