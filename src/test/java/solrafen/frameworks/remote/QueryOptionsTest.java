/*
 * Checks that QueryOptions.withURI turns a URI query into Properties, decoding percent escapes in
 * keys and values as UTF-8, and gives null when there is no query.
 */
package solrafen.frameworks.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URI;
import java.util.Properties;

import org.junit.Test;

public class QueryOptionsTest {

	@Test
	public void decodesKeysAndValues() {
		// Pairs split at their first '=', so e=f=g keeps "f=g" and a bare key gets an empty value.
		Properties p = QueryOptions.withURI(URI.create("hdfs://h/d?a=1&b=x%20y&c%3Dd=%26&flag&e=f=g&u=caf%C3%A9"));
		Properties expected = new Properties();
		expected.setProperty("a", "1");
		expected.setProperty("b", "x y");
		expected.setProperty("c=d", "&");
		expected.setProperty("flag", "");
		expected.setProperty("e", "f=g");
		expected.setProperty("u", "caf\u00e9");
		assertEquals(expected, p);
		assertNull(QueryOptions.withURI(URI.create("hdfs://h/d")));
	}
}
