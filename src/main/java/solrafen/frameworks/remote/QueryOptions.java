package solrafen.frameworks.remote;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Options given in the query of a URI.
 */
public class QueryOptions
{
	private QueryOptions()
	{
	}

	/**
	 * The key=value pairs of the query, key and value URL-decoded (UTF-8); a key without '=' gets
	 * "". A repeated key keeps its last value. Null when the URI has no query.
	 */
	public static Properties withURI(URI pUri)
	{
		if (pUri == null || pUri.getRawQuery() == null)
			return null;
		Properties result = new Properties();
		for (String pair : pUri.getRawQuery().split("&"))
		{
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			result.setProperty(decode(key), decode(value));
		}
		return result;
	}

	static String decode(String pText)
	{
		return URLDecoder.decode(pText, StandardCharsets.UTF_8);
	}
}
