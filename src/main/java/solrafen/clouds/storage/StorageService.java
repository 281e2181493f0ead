package solrafen.clouds.storage;

import solrafen.frameworks.config.BaseConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide state of a storage type: its configuration, read once from a properties file.
 */
public abstract class StorageService
{
	private static final Logger	sLog	= LoggerFactory.getLogger(StorageService.class);

	private volatile BaseConfig	mConfig;
	private boolean				mInitialized;

	/**
	 * The properties file: a file path, else a class-path resource.
	 */
	protected abstract String getPropertiesFileName();

	protected abstract BaseConfig createConfig(Properties pProps);

	/**
	 * Called by initialize() once the config is made.
	 */
	protected abstract void doInitializeService();

	/**
	 * Null until initialize() has run.
	 */
	protected BaseConfig getConfig()
	{
		return mConfig;
	}

	/**
	 * On the first call only: loads the properties file (no file means no properties, so every
	 * default applies), makes the config and initializes the service. A call that fails leaves the
	 * service to be initialized by the next one.
	 * 
	 * @throws IllegalStateException
	 *             when the properties file exists but cannot be read
	 */
	public synchronized void initialize()
	{
		if (mInitialized)
			return;
		Properties props = loadProperties(getPropertiesFileName());
		mConfig = createConfig(props);
		doInitializeService();
		mInitialized = true;
	}

	private Properties loadProperties(String pName)
	{
		Properties result = new Properties();
		if (pName == null || pName.isEmpty())
			return result;
		try
		{
			File file = new File(pName);
			if (file.isFile())
			{
				sLog.info("Loading properties from file [" + file.getAbsolutePath() + "]");
				try (InputStream in = new FileInputStream(file))
				{
					result.load(in);
				}
				return result;
			}
			String resource = pName.startsWith("/") ? pName.substring(1) : pName;
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null || loader.getResource(resource) == null)
				loader = getClass().getClassLoader();
			try (InputStream in = loader == null ? null : loader.getResourceAsStream(resource))
			{
				if (in == null)
				{
					sLog.info("No properties [" + pName + "] found, using defaults");
					return result;
				}
				sLog.info("Loading properties from class-path resource [" + resource + "]");
				result.load(in);
			}
			return result;
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Cannot load properties [" + pName + "]: " + e.getMessage(), e);
		}
	}
}
