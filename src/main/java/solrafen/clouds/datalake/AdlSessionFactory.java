/*
 * Builds ADL connectors and access-path URIs from storage URIs. createSession parses the URI into
 * an AdlStorageAccess and configures a new connector from it without connecting, so the caller
 * still has to call connect().
 */
package solrafen.clouds.datalake;

import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.remote.CloudStorageAccessParser;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdlSessionFactory
{
	static final Logger					sLog								= LoggerFactory.getLogger(AdlSessionFactory.class);

	public static AdlConnector createSession(URI pUri) throws Exception
	{
		CloudStorageAccessParser<AdlStorageAccess> parser = new CloudStorageAccessParser<>(AdlStorageAccess.class);
		AdlStorageAccess spec = parser.parse(pUri);
		if (sLog.isDebugEnabled()) sLog.debug("Parsed storage access [" + spec + "]");	
		AdlConnector result = new AdlConnector();
		result.configureFromAccess(spec);
		
		return result;
	}

	/**
	 * The URI with the path of its storage access, the container folded in by takeValuesFrom.
	 */
	public static URI toAccessPathUri(URI pUri)
	{
		// takeValuesFrom fills the access from the URI, and only its path is used to rewrite the
		// URI.
		AdlStorageAccess access = new AdlStorageAccess();
		access.takeValuesFrom(pUri);
		return RemoteFile.replacePath(pUri, access.getPath(), true, true);
	}
}
