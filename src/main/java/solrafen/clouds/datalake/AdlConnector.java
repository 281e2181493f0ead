/*
 * Connects to Azure Data Lake storage through the Hadoop ADL file system. Each connector works on
 * its own copy of the shared service configuration. configureFromUri or configureFromAccess fill
 * that copy with the endpoint and OAuth2 settings, and connect() then copies them into the Hadoop
 * configuration and opens the file system, so the configuration calls must come before connect().
 * The inner storage spec reads the same copy on every call.
 */
package solrafen.clouds.datalake;

import solrafen.clouds.hadoop.BaseHdfsConnector;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.ThreadedJobExecutor;
import solrafen.frameworks.net.UserInfo;
import solrafen.frameworks.remote.QueryOptions;
import solrafen.frameworks.transfer.StorageSpec;

import java.net.URI;
import java.util.Properties;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.adl.AdlFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdlConnector extends BaseHdfsConnector
{
	/**
	 * Reports upload limits for this store. As an inner class it reads the connector's config on
	 * each call rather than keeping values fixed at construction.
	 */
	private final class AdlStorageSpec implements StorageSpec
	{
		public long getMaximumPutSize() { return Long.MAX_VALUE; }
		
		public boolean hasMultipartSupport() { return hasMultipartUploadSupport(); }
		
		public boolean isDynamicPartAllowed() { return false; }
		
		/**
		 * Each part must be at least 1,048,576 bytes (1 MiB). The upper bound comes from the
		 * transfer config's upload part size.
		 */
		public long getMinimumPartSize() { return AdlConstants.DATA_LAKE_MIN_BLOCK_SIZE; }
		
		public long getMaximumPartSize() { return mStorageConfig.getTransferConfig().getUploadPartSize(); }
		
		public int getMaximumPartCount() { return 500; }
		
		public long getMaximumFileSize() { return Long.MAX_VALUE; }
	}
	
	
	static final Logger sLog = LoggerFactory.getLogger(AdlConnector.class);
	
	protected final AdlStorageSpec														mAdlStorageSpec;
	protected final AdlServiceConfig 													mStorageConfig;
	
	public AdlConnector()
	{
		// Works on a clone of the service's config, so setters called through this connector
		// change only its own copy.
		mStorageConfig = loadStorageConfig();
		mAdlStorageSpec = new AdlStorageSpec();
	}
	
	protected AdlServiceConfig loadServiceConfig()
	{
		AdlService service = AdlService.getService();
		service.initialize();
		return service.getConfig();
	}

	protected final AdlServiceConfig loadStorageConfig()
	{
		AdlServiceConfig cfg = loadServiceConfig();
		return cfg.clone();
	}
	
	protected void addAllProperties(Properties pProperties)
	{
		// Null properties leave the config unchanged. Keys that are present replace their values,
		// and absent keys keep theirs, as doUpdateFrom reads each key with the current value as
		// default.
		if (pProperties == null) return;
		
		mStorageConfig.updateFrom(new ConfigProps(pProperties));
	}
	
	public void configureFromUri(URI pURI)
	{
		if (pURI == null) return;

		UserInfo userInfo = new UserInfo(pURI, true);
		sLog.info("user [" + userInfo.getAccessId() + "], host [" + pURI.getHost() + "], port [" + pURI.getPort() + "]");
		
		// A URI host replaces the endpoint. The query options applied next can still override it
		// through the endpoint property.
		if (pURI.getHost() != null)
		{
			mStorageConfig.setStorageEndpoint(pURI.getHost());
		}

		Properties props = QueryOptions.withURI(pURI);
		// only the keys are logged, the values may hold credentials
		if (sLog.isDebugEnabled()) sLog.debug("Loaded properties from URI, props: " + (props == null ? null : props.stringPropertyNames()));
		addAllProperties(props);
	}
	
	public void configureFromAccess(AdlStorageAccess pAdlAccess)
	{
		// Unlike the URI path, a null access is an error. The refresh token is not taken from the
		// access and stays as loaded from properties.
		if (pAdlAccess == null) throw new IllegalArgumentException("Null or empty storage access not allowed.");
	
		mStorageConfig.setStorageEndpoint(pAdlAccess.getStorageEndpoint());
		AdlStorageAccess.AdlCredentials creds = pAdlAccess.getCredentials();
		mStorageConfig.setAccessTokenProviderType(creds.getType());
		mStorageConfig.setOAuth2RefreshUrl(creds.getRefreshUrl());
		mStorageConfig.setOAuth2ClientId(creds.getClientId());
		mStorageConfig.setOAuth2ClientSecret(creds.getClientSecret());
	}
	
	@Override
	public void connect() throws Exception
	{
		super.connect();

		// Null means the configured string is missing or not an exact enum name. For example,
		// "clientcredential" fails because valueOf is case-sensitive.
		AdlConstants.TokenProviderType tokenType = mStorageConfig.getTokenProviderType();
		if (tokenType == null) 
		{
			throw new IllegalArgumentException("Invalid token provider type [" + 
					mStorageConfig.getAccessTokenProviderType() + "]");
		}
		
		// Custom parses, but nothing below maps it to Hadoop keys, so it is rejected.
		if (tokenType == AdlConstants.TokenProviderType.Custom)
		{
			throw new IllegalArgumentException("Unsupported token provider type [" + 
					mStorageConfig.getAccessTokenProviderType() + "]");
		}
		
		// Client-credential auth passes the refresh URL, client id and secret. Refresh-token auth
		// below passes only the client id and refresh token.
		if (tokenType == AdlConstants.TokenProviderType.ClientCredential)
		{
			mHdfsConfiguration.set(AdlConstants.AZURE_AD_TOKEN_PROVIDER_TYPE_KEY_PROP, "ClientCredential");			
			mHdfsConfiguration.set(AdlConstants.AZURE_AD_REFRESH_URL_KEY_PROP, mStorageConfig.getOAuth2RefreshUrl());
			mHdfsConfiguration.set(AdlConstants.AZURE_AD_CLIENT_ID_KEY_PROP, mStorageConfig.getOAuth2ClientId());
			mHdfsConfiguration.set(AdlConstants.AZURE_AD_CLIENT_SECRET_KEY_PROP, mStorageConfig.getOAuth2ClientSecret());
		}
		
		if (tokenType == AdlConstants.TokenProviderType.RefreshToken)
		{
			mHdfsConfiguration.set(AdlConstants.AZURE_AD_TOKEN_PROVIDER_TYPE_KEY_PROP, "RefreshToken");
			mHdfsConfiguration.set(AdlConstants.AZURE_AD_CLIENT_ID_KEY_PROP, mStorageConfig.getOAuth2ClientId());
			mHdfsConfiguration.set(AdlConstants.AZURE_AD_REFRESH_TOKEN_KEY_PROP, mStorageConfig.getOAuth2RefreshToken());
		}
			
		// The adl scheme is mapped explicitly so FileSystem.newInstance can resolve the default FS built
		// just below.
		mHdfsConfiguration.set("fs.adl.impl", "org.apache.hadoop.fs.adl.AdlFileSystem");
		mHdfsConfiguration.set("fs.AbstractFileSystem.adl.impl", "org.apache.hadoop.fs.adl.Adl");
		mHdfsConfiguration.set("fs.defaultFS", "adl://" + mStorageConfig.getStorageEndpoint());
		
		// newInstance returns a new, uncached FileSystem, so this connector's credentials do not
		// go through Hadoop's shared FileSystem cache.
		mFileSystem = FileSystem.newInstance(mHdfsConfiguration);
		if (sLog.isDebugEnabled()) sLog.debug("Created file system [" + mFileSystem + "]");
		// A non-ADL file system is only logged, and the connector keeps using it.
		if (!(mFileSystem instanceof AdlFileSystem))
		{
			sLog.warn("The created file system is NOT an ADL file system: [" + mFileSystem + "]");
		}
	}
	
	protected JobExecutor createBrowseExecutor()
	{
		return new ThreadedJobExecutor(-1, "adl-browse-exe", mStorageConfig.getMaxBrowseThreadCount());
	}

	public boolean hasMultipartUploadSupport()
	{
		return mStorageConfig.isMultipartUploadEnabled();
	}

	@Override
	public AdlStorageSpec getStorageSpec()
	{
		return mAdlStorageSpec;
	}
	
	@Override
	public AdlServiceConfig getServiceConfig()
	{
		return mStorageConfig;
	}

	@Override
	public int getJobsMaxRetryCount()
	{
		return mStorageConfig.getJobsMaxRetryCount();
	}
	
	@Override
	public boolean hasFixedBlockSize()
	{
		return true;
	}
	
	@Override
	protected long computeBlockSize(long pBlockSize)
	{
		// Every block is 268,435,456 bytes (256 MiB) whatever size is requested, in line with
		// hasFixedBlockSize() returning true.
		return AdlConstants.DATA_LAKE_BLOCK_SIZE;
	}
}
