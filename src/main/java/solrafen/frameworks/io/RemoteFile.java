package solrafen.frameworks.io;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A path on a storage with what the storage reported about it.
 */
public class RemoteFile
{
	/**
	 * The URI with another path and the same scheme, host and port. The user info and the query
	 * are kept only when asked for; the fragment is dropped. A URI without a host keeps its
	 * authority as it is ("scheme:///path" stays in that form).
	 * 
	 * @throws IllegalArgumentException
	 *             when the result is not a valid URI
	 */
	public static URI replacePath(URI pUri, String pPath, boolean pKeepUserInfo, boolean pKeepQuery)
	{
		try
		{
			URI base;
			if (pUri.getHost() != null)
			{
				base = new URI(pUri.getScheme(), pKeepUserInfo ? pUri.getUserInfo() : null, pUri.getHost(),
						pUri.getPort(), pPath, null, null);
			}
			else
			{
				// no server-based authority: keep a registry-based one, or the "//" of an empty one
				String authority = pUri.getAuthority();
				if (authority != null && !pKeepUserInfo && authority.indexOf('@') >= 0)
					authority = authority.substring(authority.lastIndexOf('@') + 1);
				if (authority == null && pUri.getRawSchemeSpecificPart() != null
						&& pUri.getRawSchemeSpecificPart().startsWith("//"))
					authority = "";
				base = new URI(pUri.getScheme(), authority, pPath, null, null);
			}
			// the raw query is spliced in, so escaped delimiters such as %26 stay escaped
			if (pKeepQuery && pUri.getRawQuery() != null)
				return new URI(base.toString() + "?" + pUri.getRawQuery());
			return base;
		}
		catch (URISyntaxException e)
		{
			throw new IllegalArgumentException("Cannot set path [" + pPath + "] on [" + pUri + "]: " + e.getMessage(), e);
		}
	}

	private final URI		mURI;
	private final FileInfo	mFileInfo;

	public RemoteFile(URI pURI, FileInfo pFileInfo)
	{
		mURI = pURI;
		mFileInfo = pFileInfo;
	}

	public URI getURI()
	{
		return mURI;
	}

	public FileInfo getFileInfo()
	{
		return mFileInfo;
	}

	/**
	 * The last non-empty segment of the path, e.g. "b" for "/a/b/"; "" for "/" or no path.
	 */
	public String getBaseName()
	{
		String path = mURI == null ? null : mURI.getPath();
		if (path == null)
			return "";
		int end = path.length();
		while (end > 0 && path.charAt(end - 1) == '/')
			end--;
		return path.substring(path.lastIndexOf('/', end - 1) + 1, end);
	}
}
