/*
 * Holds every ADL and HDFS setting plus a nested transfer config, read from properties at
 * construction and merged from later properties. initFrom fills the fields with fixed defaults.
 * doUpdateFrom reads the same keys with the current values as defaults, so absent keys are kept.
 * doToProperties writes the values back and skips null strings. Permissions are kept as
 * octal-parsed shorts and turned into cached FsPermission objects on demand, and each update
 * clears that cache.
 */
package solrafen.clouds.datalake;

import solrafen.clouds.hadoop.HdfsConstants;
import solrafen.clouds.hadoop.HdfsStorageConfig;
import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.transfer.TransferConfig;

import java.util.Properties;

import org.apache.hadoop.fs.permission.FsPermission;

/**
 * configuration settings
 */
public class AdlServiceConfig extends BaseConfig implements HdfsStorageConfig, AdlConstants
{
	/**
	 * Handled apart from the base settings: clone, toProperties and doUpdatedFrom each deal with
	 * it explicitly.
	 */
	private TransferConfig		mTransferConfig;
	/**
	 * Built lazily from the default shorts and cached until the next update.
	 */
	private FsPermission		mFilePermission;
	private FsPermission		mDirPermission;
	private String				mStorageEndpoint;
	private String				mAccessTokenProviderType;
	private String				mOAuth2ClientId;
	private String				mOAuth2RefreshUrl;
	private String				mOAuth2ClientSecret;
	private String				mOAuth2RefreshToken;
	/**
	 * Permission bits parsed from octal text, so "644" gives 420. They are saved back as octal
	 * text so they round-trip.
	 */
	private short				mDefaultFilePermission;
	private short				mDefaultDirPermission;
	/**
	 * Held as an int although the property is read as a byte-size long. Values above
	 * Integer.MAX_VALUE are rejected.
	 */
	private int					mIOBufferSize;
	private int					mListPageSize;
	private int					mJobsMaxRetryCount;
	private int					mMaxBrowseThreadCount;
	private String				mPartialExtension;
	private boolean 			mMultipartUploadEnabled;
	private boolean 			mSymlinkSupport;

	public AdlServiceConfig(Properties pProps)
	{
		super(pProps);
		// The transfer config reads the same properties object as the base config.
		mTransferConfig = new TransferConfig(pProps);
	}

	@Override
	protected void initFrom(ConfigProps pProps)
	{
		super.initFrom(pProps);
		
		// Strings default to null, so doToProperties later omits any that were never set.
		mStorageEndpoint = pProps.getStringProperty(AZURE_AD_ENDPOINT_PROP, null);
		mAccessTokenProviderType = pProps.getStringProperty(AZURE_AD_TOKEN_PROVIDER_TYPE_KEY_PROP, null);
		mOAuth2ClientId = pProps.getStringProperty(AZURE_AD_CLIENT_ID_KEY_PROP, null);
		mOAuth2RefreshUrl = pProps.getStringProperty(AZURE_AD_REFRESH_URL_KEY_PROP, null);
		mOAuth2ClientSecret = pProps.getStringProperty(AZURE_AD_CLIENT_SECRET_KEY_PROP, null);
		mOAuth2RefreshToken = pProps.getStringProperty(AZURE_AD_REFRESH_TOKEN_KEY_PROP, null);
		
		// Defaults are octal strings, parsed the same way as configured values. A non-octal digit
		// such as 8 makes parseShort throw.
		mDefaultFilePermission = parsePermission(pProps.getStringProperty(HdfsConstants.HADOOP_HDFS_FILE_PERMISSION_PROP,
				HdfsConstants.HADOOP_HDFS_FILE_PERMISSION_DEF));
		mDefaultDirPermission = parsePermission(pProps.getStringProperty(HdfsConstants.HADOOP_HDFS_DIR_PERMISSION_PROP,
				HdfsConstants.HADOOP_HDFS_DIR_PERMISSION_DEF));
		
		long buf = pProps.getByteSizeProperty(HdfsConstants.HADOOP_IO_BUFFER_SIZE_PROP
				, HdfsConstants.HADOOP_IO_BUFFER_SIZE_DEF);
		// The byte-size reader returns a long. A value of 4,294,967,296 exceeds 2,147,483,647 and
		// is rejected here rather than truncated by the cast.
		if (buf > Integer.MAX_VALUE)
		{
			throw new IllegalArgumentException("Need an int value for [" + HdfsConstants.HADOOP_IO_BUFFER_SIZE_PROP
					+ "], not ["+buf+"]"); 
		}
		mIOBufferSize = (int)buf;
		
		// Retry count and browse thread count are read directly by AdlConnector for its retries
		// and browse executor.
		mListPageSize = pProps.getIntProperty(HdfsConstants.LIST_CHUNK_SIZE_PROP, HdfsConstants.LIST_CHUNK_SIZE_DEF);
		mJobsMaxRetryCount = pProps.getIntProperty(HdfsConstants.JOB_MAX_RETRY_COUNT_PROP,
				HdfsConstants.JOB_MAX_RETRY_COUNT_DEF);
		mMaxBrowseThreadCount = pProps.getIntProperty(HdfsConstants.BROWSE_MAX_THREAD_COUNT_PROP,
				HdfsConstants.BROWSE_MAX_THREAD_COUNT_DEF);
		mPartialExtension = pProps.getStringProperty(HdfsConstants.BROWSE_PARTIAL_EXT_PROP,
				HdfsConstants.BROWSE_PARTIAL_EXT_DEF);
		// This flag decides hasMultipartSupport in the storage spec of connectors built on this
		// config.
		mMultipartUploadEnabled = pProps.getBoolProperty(HdfsConstants.MULTIPART_UPLOAD_SUPPORT_PROP,
				HdfsConstants.MULTIPART_UPLOAD_SUPPORT_DEF);
		mSymlinkSupport = pProps.getBoolProperty(HdfsConstants.SYMLINK_SUPPORT_PROP, HdfsConstants.SYMLINK_SUPPORT_DEF);
	}
	
	@Override
	protected void doUpdateFrom(ConfigProps pProps)
	{
		super.doUpdateFrom(pProps);
		
		// Each current value serves as the default, so a key absent from pProps leaves its field
		// unchanged.
		mStorageEndpoint = pProps.getStringProperty(AZURE_AD_ENDPOINT_PROP, getStorageEndpoint());
		mAccessTokenProviderType = pProps.getStringProperty(AZURE_AD_TOKEN_PROVIDER_TYPE_KEY_PROP, getAccessTokenProviderType());
		mOAuth2ClientId = pProps.getStringProperty(AZURE_AD_CLIENT_ID_KEY_PROP, getOAuth2ClientId());
		mOAuth2RefreshUrl = pProps.getStringProperty(AZURE_AD_REFRESH_URL_KEY_PROP, getOAuth2RefreshUrl());
		mOAuth2ClientSecret = pProps.getStringProperty(AZURE_AD_CLIENT_SECRET_KEY_PROP, getOAuth2ClientSecret());
		mOAuth2RefreshToken = pProps.getStringProperty(AZURE_AD_REFRESH_TOKEN_KEY_PROP, getOAuth2RefreshToken());
		
		// The current short is turned back into octal text as the default: 420 becomes "644",
		// which parses back to 420.
		mDefaultFilePermission = parsePermission(pProps.getStringProperty(HdfsConstants.HADOOP_HDFS_FILE_PERMISSION_PROP
				, Integer.toOctalString(getDefaultFilePermission())));
		mDefaultDirPermission = parsePermission(pProps.getStringProperty(HdfsConstants.HADOOP_HDFS_DIR_PERMISSION_PROP
				, Integer.toOctalString(getDefaultDirPermission())));
		// Dropping the cached FsPermission objects makes the getters rebuild them from the new
		// shorts.
		mFilePermission = null;
		mDirPermission = null;

		long buf = pProps.getByteSizeProperty(HdfsConstants.HADOOP_IO_BUFFER_SIZE_PROP, getIOBufferSize());
		if (buf > Integer.MAX_VALUE)
		{
			throw new IllegalArgumentException("Need an int value for [" + HdfsConstants.HADOOP_IO_BUFFER_SIZE_PROP
					+ "], not ["+buf+"]"); 
		}
		mIOBufferSize = (int)buf;
		
		mListPageSize = pProps.getIntProperty(HdfsConstants.LIST_CHUNK_SIZE_PROP, getListPageSize());		
		mJobsMaxRetryCount = pProps.getIntProperty(HdfsConstants.JOB_MAX_RETRY_COUNT_PROP, getJobsMaxRetryCount());
		mMaxBrowseThreadCount = pProps.getIntProperty(HdfsConstants.BROWSE_MAX_THREAD_COUNT_PROP, getMaxBrowseThreadCount());
		mPartialExtension = pProps.getStringProperty(HdfsConstants.BROWSE_PARTIAL_EXT_PROP, getPartialExtension());
		mMultipartUploadEnabled = pProps.getBoolProperty(HdfsConstants.MULTIPART_UPLOAD_SUPPORT_PROP,
				isMultipartUploadEnabled());
		mSymlinkSupport = pProps.getBoolProperty(HdfsConstants.SYMLINK_SUPPORT_PROP, isSymlinkSupport());
	}
	
	@Override
	protected void doToProperties(Properties pProps)
	{
		super.doToProperties(pProps);
		
		// Null strings are skipped, since Properties.setProperty rejects a null value.
		if (null != getStorageEndpoint())
		{
			pProps.setProperty(AZURE_AD_ENDPOINT_PROP, String.valueOf(getStorageEndpoint()));
		}
		if (null != getAccessTokenProviderType())
		{
			pProps.setProperty(AZURE_AD_TOKEN_PROVIDER_TYPE_KEY_PROP, String.valueOf(getAccessTokenProviderType()));
		}
		if (null != getOAuth2ClientId())
		{
			pProps.setProperty(AZURE_AD_CLIENT_ID_KEY_PROP, String.valueOf(getOAuth2ClientId()));
		}
		if (null != getOAuth2RefreshUrl())
		{
			pProps.setProperty(AZURE_AD_REFRESH_URL_KEY_PROP, String.valueOf(getOAuth2RefreshUrl()));
		}
		if (null != getOAuth2ClientSecret())
		{
			pProps.setProperty(AZURE_AD_CLIENT_SECRET_KEY_PROP, String.valueOf(getOAuth2ClientSecret()));
		}
		if (null != getOAuth2RefreshToken())
		{
			pProps.setProperty(AZURE_AD_REFRESH_TOKEN_KEY_PROP, String.valueOf(getOAuth2RefreshToken()));
		}
		
		// Numeric and boolean settings are always written, with permissions as octal text that
		// parsePermission reads back.
		pProps.setProperty(HdfsConstants.HADOOP_HDFS_FILE_PERMISSION_PROP, Integer.toOctalString(getDefaultFilePermission()));
		pProps.setProperty(HdfsConstants.HADOOP_HDFS_DIR_PERMISSION_PROP,  Integer.toOctalString(getDefaultDirPermission()));
		pProps.setProperty(HdfsConstants.HADOOP_IO_BUFFER_SIZE_PROP,  String.valueOf(getIOBufferSize()));
		pProps.setProperty(HdfsConstants.LIST_CHUNK_SIZE_PROP, String.valueOf(getListPageSize()));
		pProps.setProperty(HdfsConstants.JOB_MAX_RETRY_COUNT_PROP, String.valueOf(getJobsMaxRetryCount()));
		pProps.setProperty(HdfsConstants.BROWSE_MAX_THREAD_COUNT_PROP, String.valueOf(getMaxBrowseThreadCount()));
		if(null != getPartialExtension())
		{
			pProps.setProperty(HdfsConstants.BROWSE_PARTIAL_EXT_PROP, String.valueOf(getPartialExtension()));
		}		
		pProps.setProperty(HdfsConstants.MULTIPART_UPLOAD_SUPPORT_PROP, String.valueOf(isMultipartUploadEnabled()));
		pProps.setProperty(HdfsConstants.SYMLINK_SUPPORT_PROP, String.valueOf(isSymlinkSupport()));
	}

	public String getStorageEndpoint()
	{
		return mStorageEndpoint;
	}

	public String getAccessTokenProviderType()
	{
		return mAccessTokenProviderType;
	}

	
	public String getOAuth2ClientId()
	{
		return mOAuth2ClientId;
	}

	
	public String getOAuth2RefreshUrl()
	{
		return mOAuth2RefreshUrl;
	}

	
	public String getOAuth2ClientSecret()
	{
		return mOAuth2ClientSecret;
	}

	
	public String getOAuth2RefreshToken()
	{
		return mOAuth2RefreshToken;
	}

	
	public short getDefaultFilePermission()
	{
		return mDefaultFilePermission;
	}

	
	public short getDefaultDirPermission()
	{
		return mDefaultDirPermission;
	}

	@Override
	public int getIOBufferSize()
	{
		return mIOBufferSize;
	}

	public int getListPageSize()
	{
		return mListPageSize;
	}

	public int getJobsMaxRetryCount()
	{
		return mJobsMaxRetryCount;
	}

	public int getMaxBrowseThreadCount()
	{
		return mMaxBrowseThreadCount;
	}

	@Override
	public String getPartialExtension()
	{
		return mPartialExtension;
	}

	public boolean isMultipartUploadEnabled()
	{
		return mMultipartUploadEnabled;
	}

	@Override
	public boolean isSymlinkSupport()
	{
		return mSymlinkSupport;
	}

	/**
	 * valueOf throws NullPointerException on a null name and IllegalArgumentException on an
	 * unknown one. Both are swallowed, so null covers missing and invalid types alike.
	 */
	public TokenProviderType getTokenProviderType()
	{
		try
		{
			return TokenProviderType.valueOf(getAccessTokenProviderType());
		}
		catch(Throwable tt)
		{
			// ignore
		}
		return null;
	}

	@Override
	public int getReplicationFactor()
	{
		// A fixed 3, taken from the constant rather than from the store.
		return DATA_LAKE_DUMMY_REPLICATION_FACTOR;
	}
	
	public HttpClientConfig getHttpConfig()
	{
		return null;
	}

	@Override
	public TransferConfig getTransferConfig()
	{
		return mTransferConfig;
	}

	private short parsePermission(String pProp)
	{
		// Radix 8, so "755" gives 493. Text beyond the short range, such as "100000" (32768),
		// throws NumberFormatException.
		return Short.parseShort(pProp, 8);
	}

	@Override
	public FsPermission getFilePermission()
	{
		// Built on the first call from the current default short. An object built earlier stays
		// until doUpdateFrom clears it or setFilePermission replaces it.
		if (mFilePermission == null)
		{
			mFilePermission = new FsPermission(mDefaultFilePermission);
		}
		return mFilePermission;
	}

	@Override
	public FsPermission getDirPermission()
	{
		if (mDirPermission == null)
		{
			mDirPermission = new FsPermission(mDefaultDirPermission);
		}
		return mDirPermission;
	}

	@Override
	public AdlServiceConfig clone()
	{
		// Gives the copy a clone of the transfer config, so the two configs do not point to the
		// same TransferConfig object.
		AdlServiceConfig result = (AdlServiceConfig) super.clone();
		result.mTransferConfig = mTransferConfig.clone();
		return result;
	}

	protected void doUpdatedFrom(ConfigProps pProps)
	{
		// Passes the same properties on to the transfer config, so transfer keys are updated
		// alongside the ADL ones.
		mTransferConfig.updateFrom(pProps);
	}

	@Override
	public Properties toProperties()
	{
		Properties result = super.toProperties();
		// Merges the transfer config's properties into the result, so one Properties object
		// carries both sets of settings.
		addAllProperties(mTransferConfig.toProperties(), result);
		return result;
	}

	public void setTransferConfig(TransferConfig pTransferConfig)
	{
		mTransferConfig = pTransferConfig;
	}

	public void setFilePermission(FsPermission pFilePermission)
	{
		mFilePermission = pFilePermission;
	}

	public void setDirPermission(FsPermission pDirPermission)
	{
		mDirPermission = pDirPermission;
	}

	public void setDefaultFilePermission(short pDefaultFilePermission)
	{
		mDefaultFilePermission = pDefaultFilePermission;
	}

	public void setDefaultDirPermission(short pDefaultDirPermission)
	{
		mDefaultDirPermission = pDefaultDirPermission;
	}

	public void setListPageSize(int pListPageSize)
	{
		mListPageSize = pListPageSize;
	}

	public void setJobsMaxRetryCount(int pJobsMaxRetryCount)
	{
		mJobsMaxRetryCount = pJobsMaxRetryCount;
	}

	public void setMaxBrowseThreadCount(int pMaxBrowseThreadCount)
	{
		mMaxBrowseThreadCount = pMaxBrowseThreadCount;
	}

	public void setMultipartUploadEnabled(boolean pMultipartUploadEnabled)
	{
		mMultipartUploadEnabled = pMultipartUploadEnabled;
	}

	@Override
	public void setSymlinkSupport(boolean pSymlinkSupport)
	{
		mSymlinkSupport = pSymlinkSupport;
	}

	public void setStorageEndpoint(String pStorageEndpoint)
	{
		mStorageEndpoint = pStorageEndpoint;
	}

	public void setAccessTokenProviderType(String pAccessTokenProviderType)
	{
		mAccessTokenProviderType = pAccessTokenProviderType;
	}

	public void setOAuth2ClientId(String pOAuth2ClientId)
	{
		mOAuth2ClientId = pOAuth2ClientId;
	}

	public void setOAuth2RefreshUrl(String pOAuth2RefreshUrl)
	{
		mOAuth2RefreshUrl = pOAuth2RefreshUrl;
	}

	public void setOAuth2ClientSecret(String pOAuth2ClientSecret)
	{
		mOAuth2ClientSecret = pOAuth2ClientSecret;
	}

	public void setOAuth2RefreshToken(String pOAuth2RefreshToken)
	{
		mOAuth2RefreshToken = pOAuth2RefreshToken;
	}

}
