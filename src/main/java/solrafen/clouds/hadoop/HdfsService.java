/*
 * Keeps one lazily created HdfsService, configured from a properties file whose name a system
 * property can override, and caches the Hadoop login user. After shutdown, the next getService
 * call builds a fresh instance.
 */
package solrafen.clouds.hadoop;

import solrafen.clouds.storage.StorageService;

import java.io.IOException;
import java.util.Properties;

import org.apache.hadoop.security.UserGroupInformation;

public class HdfsService extends StorageService implements HdfsConstants
{
	/* ------------
	 * Singleton
	 * ------------
	 */

	private static volatile HdfsService sInstance;

	/**
	 * Both accessors lock the class, so concurrent first calls create only one instance.
	 */
	static synchronized HdfsService getService()
	{
		if (sInstance == null)
			sInstance = new HdfsService();
		return sInstance;
	}

	static synchronized void shutdownService()
	{
		if (sInstance != null)
			sInstance.shutdown();
	}

	/* ------------
	 * Service
	 * ------------
	 */

	private volatile UserGroupInformation mLoginUser;

	private HdfsService()
	{
		// singleton...
	}

	protected String getPropertiesFileName()
	{
		// The system property keyed by the constant names the file; when it is unset, the constant
		// itself is the file name.
		return System.getProperty(HDFS_PROPERTIES_FILENAME, HDFS_PROPERTIES_FILENAME);
	}

	@Override
	protected HdfsServiceConfig createConfig(Properties pProps)
	{
		return new HdfsServiceConfig(pProps);
	}

	@Override
	protected HdfsServiceConfig getConfig()
	{
		return (HdfsServiceConfig) super.getConfig();
	}

	/**
	 * The JVM-wide property is set to false only when the config disables subject-only
	 * credentials; otherwise it is left as it is.
	 */
	protected void doInitializeService()
	{
		// set some props needed by hadoop
		if (!getConfig().isUseSubjectCredsOnly())
			System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
	}

	public void shutdown()
	{
		sInstance = null;
	}

	/**
	 * The login user is fetched from UserGroupInformation once and reused; the lock keeps
	 * concurrent first calls from fetching it twice.
	 */
	synchronized UserGroupInformation getLoginUser() throws IOException
	{
		if (mLoginUser == null)
			mLoginUser = UserGroupInformation.getLoginUser();

		return mLoginUser;
	}

}
