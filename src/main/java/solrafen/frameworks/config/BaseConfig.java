package solrafen.frameworks.config;

import java.util.Properties;

/**
 * Base of the configuration objects. A subclass reads its values in initFrom, takes changes in
 * doUpdateFrom, reacts to them in doUpdatedFrom and writes its values in doToProperties; each
 * override calls super first.
 */
public abstract class BaseConfig implements Cloneable
{
	/**
	 * Runs initFrom before any field initializer of a subclass.
	 */
	protected BaseConfig(Properties pProps)
	{
		initFrom(new ConfigProps(pProps));
	}

	protected void initFrom(ConfigProps pProps)
	{
	}

	/**
	 * Applies the given values (absent keys keep the current ones). A null set changes nothing.
	 */
	public void updateFrom(ConfigProps pProps)
	{
		if (pProps == null)
			return;
		doUpdateFrom(pProps);
		doUpdatedFrom(pProps);
	}

	protected void doUpdateFrom(ConfigProps pProps)
	{
	}

	/**
	 * Called after doUpdateFrom, e.g. to pass the values on to nested configs.
	 */
	protected void doUpdatedFrom(ConfigProps pProps)
	{
	}

	public Properties toProperties()
	{
		Properties result = new Properties();
		doToProperties(result);
		return result;
	}

	protected void doToProperties(Properties pProps)
	{
	}

	/**
	 * Copies every string property of pFrom (defaults included) into pTo. A null pFrom copies
	 * nothing.
	 */
	protected static void addAllProperties(Properties pFrom, Properties pTo)
	{
		if (pFrom == null)
			return;
		for (String key : pFrom.stringPropertyNames())
			pTo.setProperty(key, pFrom.getProperty(key));
	}

	/**
	 * Shallow copy; subclasses copy their mutable members.
	 */
	@Override
	public BaseConfig clone()
	{
		try
		{
			return (BaseConfig) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError("Cloneable config not cloneable", e);
		}
	}
}
