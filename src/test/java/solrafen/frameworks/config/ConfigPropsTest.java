/*
 * Checks that ConfigProps reads byte sizes with unit suffixes and falls back to the default for a
 * missing key. It also checks that the IllegalArgumentException names the key for any value it
 * cannot read.
 */
package solrafen.frameworks.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

public class ConfigPropsTest {

	private static ConfigProps props(String pKey, String pValue) {
		Properties result = new Properties();
		result.setProperty(pKey, pValue);
		return new ConfigProps(result);
	}

	@Test
	public void byteSizesTakeUnitsInAnyCase() {
		String[] values = { "42", "128K", "1m", "2g", "3T" };
		// Units are powers of 1024 in either case: 128K is 128 × 1024 = 131072 and 2g is 2 << 30.
		long[] expected = { 42, 131072, 1048576, 2L << 30, 3L << 40 };
		for (int i = 0; i < values.length; i++) {
			assertEquals(values[i], expected[i], props("size", values[i]).getByteSizeProperty("size", 7));
		}
		assertEquals(7, props("other", "1K").getByteSizeProperty("size", 7));
	}

	@Test
	public void badValuesNameTheKey() {
		// "K" has no number, "12X" an unknown unit, "-1K" is negative, "1.5M" not whole, and
		// 99999999 × 2^40 exceeds Long.MAX_VALUE.
		for (String bad : new String[] { "K", "12X", "-1K", "1.5M", "99999999T" }) {
			try {
				props("size", bad).getByteSizeProperty("size", 0);
				fail(bad);
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("size"));
			}
		}
		try {
			props("count", "ten").getIntProperty("count", 0);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("count"));
		}
		try {
			props("flag", "yes").getBoolProperty("flag", false);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("flag"));
		}
	}
}
