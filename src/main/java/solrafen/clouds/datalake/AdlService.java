/*
 * Holds one lazily created ADL storage service whose config is built as an AdlServiceConfig. The
 * properties file name can be overridden by a system property named adl.properties.
 */
package solrafen.clouds.datalake;

import solrafen.clouds.storage.StorageService;

import java.util.Properties;

public class AdlService extends StorageService implements AdlConstants {
	private static volatile AdlService sInstance;

	static synchronized AdlService getService() {
		if (sInstance == null)
			sInstance = new AdlService();
		return sInstance;
	}

	static synchronized void shutdownService() {
		if (sInstance != null)
			sInstance.shutdown();
	}

	private AdlService() {
	}

	protected String getPropertiesFileName() {
		return System.getProperty(ADLS_PROPERTIES_FILENAME, ADLS_PROPERTIES_FILENAME);
	}

	@Override
	protected AdlServiceConfig createConfig(Properties pProps) {
		return new AdlServiceConfig(pProps);
	}

	@Override
	protected AdlServiceConfig getConfig() {
		return (AdlServiceConfig) super.getConfig();
	}

	protected void doInitializeService() {
	}

	/**
	 * Clearing the instance makes the next getService() call build a fresh service.
	 */
	public void shutdown() {
		sInstance = null;
	}
}
