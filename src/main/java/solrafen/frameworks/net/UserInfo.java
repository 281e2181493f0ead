package solrafen.frameworks.net;

import java.net.URI;

/**
 * The user info of a URI, split at the first ':' into access id and secret.
 */
public class UserInfo
{
	private final String mAccessId;

	/**
	 * @param pDecode
	 *            true for the decoded user info, false for the raw (escaped) one
	 */
	public UserInfo(URI pUri, boolean pDecode)
	{
		String info = pUri == null ? null : pDecode ? pUri.getUserInfo() : pUri.getRawUserInfo();
		if (info == null)
		{
			mAccessId = null;
		}
		else
		{
			int colon = info.indexOf(':');
			mAccessId = colon < 0 ? info : info.substring(0, colon);
		}
	}

	/**
	 * Null when the URI has no user info.
	 */
	public String getAccessId()
	{
		return mAccessId;
	}
}
