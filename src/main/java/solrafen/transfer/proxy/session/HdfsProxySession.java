/*
 * Proxy session for plain HDFS. It builds a new HdfsConnector for each session, configured from
 * the URI in the session key.
 */
package solrafen.transfer.proxy.session;

import solrafen.clouds.hadoop.HdfsConnector;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;

public class HdfsProxySession extends BaseHdfsProxySession {
    private static final String SESSION_NAME = "hdfs";

    static {
        // Runs once, when the class is initialized. It sets the context class loader of the thread
        // doing that work to this class's loader, and the setting stays on that thread afterwards,
        // so lookups through the context loader there see this class's libraries.
        Thread.currentThread().setContextClassLoader(HdfsProxySession.class.getClassLoader());
    }

    public HdfsProxySession (TrapServices pTrapServices, SessionKey pKey, SessionConfig pConfig, String pProperties) throws InvalidRequestException {
        super(pTrapServices, pKey, pConfig, pProperties);
    }

    protected String getSessionName () {
        return SESSION_NAME;
    }

    @Override
    protected HdfsConnector createRemoteSession (SessionKey pKey) throws InvalidRequestException {
        // The connector is configured from the key's URI before it is returned.
        HdfsConnector result = new HdfsConnector();
        result.configureFromUri(pKey.getURI());

        return result;
    }

    @Override
    protected HdfsConnector getRemoteSession () {
        return (HdfsConnector) super.getRemoteSession();
    }
}
