package solrafen.frameworks.config;

import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Typed, read-only view of a property set. Values are trimmed; an absent key gives the default.
 */
public class ConfigProps
{
	private static final Pattern	sByteSizePattern	= Pattern.compile("(\\d+)\\s*([KMGT]?)");

	private final Properties		mProperties;

	/**
	 * A null property set reads as an empty one.
	 */
	public ConfigProps(Properties pProperties)
	{
		mProperties = pProperties == null ? new Properties() : pProperties;
	}

	public Properties getProperties()
	{
		return mProperties;
	}

	/**
	 * The trimmed value, or null when the key is absent.
	 */
	private String getValue(String pKey)
	{
		String value = mProperties.getProperty(pKey);
		return value == null ? null : value.trim();
	}

	public String getStringProperty(String pKey, String pDefault)
	{
		String value = getValue(pKey);
		return value == null ? pDefault : value;
	}

	/**
	 * @throws IllegalArgumentException
	 *             naming the key when the value is not an int
	 */
	public int getIntProperty(String pKey, int pDefault)
	{
		String value = getValue(pKey);
		if (value == null)
			return pDefault;
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("Need an int value for [" + pKey + "], not [" + value + "]", e);
		}
	}

	/**
	 * Accepts "true" or "false" in any case.
	 * 
	 * @throws IllegalArgumentException
	 *             naming the key for any other value
	 */
	public boolean getBoolProperty(String pKey, boolean pDefault)
	{
		String value = getValue(pKey);
		if (value == null)
			return pDefault;
		if ("true".equalsIgnoreCase(value))
			return true;
		if ("false".equalsIgnoreCase(value))
			return false;
		throw new IllegalArgumentException("Need a boolean value for [" + pKey + "], not [" + value + "]");
	}

	/**
	 * A number of bytes with an optional unit K, M, G or T (powers of 1024, any case), e.g. "128K"
	 * is 131072 and "42" is 42.
	 * 
	 * @throws IllegalArgumentException
	 *             naming the key when the value does not parse or does not fit a long
	 */
	public long getByteSizeProperty(String pKey, long pDefault)
	{
		String value = getValue(pKey);
		if (value == null)
			return pDefault;
		Matcher m = sByteSizePattern.matcher(value.toUpperCase(Locale.ROOT));
		if (!m.matches())
			throw new IllegalArgumentException("Need a byte size (e.g. 42, 128K, 64M) for [" + pKey + "], not [" + value + "]");
		int shift;
		switch (m.group(2))
		{
			case "K":
				shift = 10;
				break;
			case "M":
				shift = 20;
				break;
			case "G":
				shift = 30;
				break;
			case "T":
				shift = 40;
				break;
			default:
				shift = 0;
		}
		try
		{
			return Math.multiplyExact(Long.parseLong(m.group(1)), 1L << shift);
		}
		catch (ArithmeticException | NumberFormatException e)
		{
			throw new IllegalArgumentException("Byte size for [" + pKey + "] is too large: [" + value + "]", e);
		}
	}
}
