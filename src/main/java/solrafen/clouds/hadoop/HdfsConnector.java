package solrafen.clouds.hadoop;

import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.ThreadedJobExecutor;
import solrafen.frameworks.net.UserInfo;
import solrafen.frameworks.remote.QueryOptions;
import solrafen.frameworks.remote.RemoteSession;
import solrafen.frameworks.transfer.StorageSpec;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.tx.InvalidRequestException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;
import java.util.ServiceLoader;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the main class that implements the HDFS transfer session. 
 */
public class HdfsConnector extends BaseHdfsConnector implements HdfsConstants,
		RemoteSession.Capabilities {

	static final Logger sLog = LoggerFactory.getLogger(HdfsConnector.class);

	static String c_PERF_PUT_LOG_PREFIX = "perf-put";
	static String c_PERF_GET_LOG_PREFIX = "perf-get";

	private String mUser;

	protected final HdfsStorageSpec mHdfsStorageSpec;

	protected final HdfsServiceConfig mStorageConfig;
	protected DfsWrapper mAsAdminFileSystem;
	

	/**
	 * Determines whether a file is a partial file that is uploaded in chunks.
	 * 
	 * @param pFile
	 *            the file to check
	 * @param pPartialExt
	 *            the partial name extension (usually ".partial")
	 * @return true if the file exists, is a regular file and its name ends
	 *         with the partial extension
	 */
	static boolean isPartialFile(RemoteFile pFile, String pPartialExt) {
		// Directories never count as partial, and a null or empty extension always gives false.
		if (pFile.getFileInfo().exists() && pFile.getFileInfo().isFile() && pPartialExt != null
				&& pPartialExt.length() > 0 && pFile.getBaseName().endsWith(pPartialExt)) {
			return true;
		}
		return false;
	}

	
	/**
	 * describes the storage type with hadoop
	 */
	private final class HdfsStorageSpec implements StorageSpec {
		/**
		 * has no maximum put size
		 */
		@Override
		public long getMaximumPutSize() {
			// Long.MAX_VALUE stands for "no limit" here and in getMaximumFileSize.
			return Long.MAX_VALUE;
		}

		/**
		 * multipart support is configured
		 */
		@Override
		public boolean hasMultipartSupport() {
			return HdfsConnector.this.hasMultipartUploadSupport();
		}

		/**
		 * dynamic part support is not enabled
		 */
		@Override
		public boolean isDynamicPartAllowed() {
			return false;
		}

		/**
		 * minimum block size
		 */
		@Override
		public long getMinimumPartSize() {
			// This inner class reads mStorageConfig and mHdfsConfiguration on every call, so later
			// configuration changes show up without rebuilding the spec.
			return mStorageConfig.getNameNodeMinBlockSize();
		}

		/**
		 * returns the configured upload part size
		 */
		@Override
		public long getMaximumPartSize() {
			return mStorageConfig.getTransferConfig().getUploadPartSize();
		}

		/**
		 * if no value is set, then returns default value
		 */
		@Override
		public int getMaximumPartCount() {
			// This uses the namenode's own per-file block limit and falls back to 1048576 when the
			// key is unset.
			return mHdfsConfiguration.getInt("dfs.namenode.fs-limits.max-blocks-per-file", 1048576);
		}

		/**
		 * no maximum file size
		 */
		@Override
		public long getMaximumFileSize() {
			return Long.MAX_VALUE;
		}
	}

	/**
	 * creates storage spec for hadoop
	 */
	public HdfsConnector() {
		// load default un-configured configuration
		// indirection so that we do not just allow another ...StorageConfig(),
		// but that is created properly
		mStorageConfig = loadStorageConfig();

		// setup storage spec
		mHdfsStorageSpec = new HdfsStorageSpec();
	}

	/**
	 * returns the configuration of the initialized HDFS service
	 * 
	 * @return configuration for this storage
	 */
	protected HdfsServiceConfig loadServiceConfig() {
		// This is called from the constructor through loadStorageConfig. An override runs before
		// subclass fields are initialised, so it must not read them.
		HdfsService service = HdfsService.getService();
		service.initialize();

		return service.getConfig();
	}

	/**
	 * clones the configuration to allow local modification
	 * 
	 * @return service configuration that can be modified locally (this will not
	 *         be shared)
	 */
	protected final HdfsServiceConfig loadStorageConfig() {
		// and clone for me
		HdfsServiceConfig cfg = this.loadServiceConfig();
		// The clone means configureFromUri and addAllProperties change only this connector, never
		// the shared service config.
		return cfg.clone();
	}

	@Override
	public int getJobsMaxRetryCount() {
		return mStorageConfig.getJobsMaxRetryCount();
	}

	@Override
	public RemoteSession.Capabilities getCapabilities() {
		return this;
	}

	/**
	 * Returns the service configuration
	 * 
	 * @return the service configuration
	 */
	@Override
	public HdfsServiceConfig getServiceConfig() {
		return mStorageConfig;
	}

	/**
	 * returns storage configuration
	 * 
	 * @return storage configuration for hadoop
	 */
	@Override
	public StorageSpec getStorageSpec() {
		return mHdfsStorageSpec;
	}

	/**
	 * checks if multipart upload support is enabled
	 * 
	 * @return true if multipart upload is enabled for this managed transfer
	 */
	public boolean hasMultipartUploadSupport() {
		return mStorageConfig.isMultipartUploadEnabled();
	}

	/**
	 * Sets the user that is used to connect to the underlying file system
	 * 
	 * @param pUser
	 *            the name of the user to connect on the side of the file system
	 */
	public void setUser(String pUser) {
		mUser = pUser;
	}

	/**
	 * get the user name
	 * 
	 * @return the name of the user
	 */
	public String getUser() {
		return mUser;
	}

	/**
	 * Adds all properties to the HDFS configuration, they will override any
	 * existing configuration values
	 * 
	 * @param pProperties
	 *            the properties associated with the file system
	 */
	protected void addAllProperties(Properties pProperties) {
		// A null argument is a no-op.
		if (pProperties == null) {
			return;
		}

		mStorageConfig.updateFrom(new ConfigProps(pProperties));
	}

	/**
	 * Applies all additional properties that are present at the given URI. Query properties go
	 * through updateFrom after the host and port, so they are applied last.
	 * 
	 * @param pURI
	 *            the connector's connection URI
	 */
	public void configureFromUri(URI pURI) {
		if (pURI == null) {
			return;
		}

		UserInfo userInfo = new UserInfo(pURI, true);
		sLog.info("user [" + userInfo.getAccessId() + "], host [" + pURI.getHost() + "], port ["
				+ pURI.getPort() + "]");

		if (userInfo.getAccessId() != null) {
			setUser(userInfo.getAccessId());
		}

		// A URI without a host leaves the configured name node host unchanged.
		if (pURI.getHost() != null) {
			mStorageConfig.setNameNodeHost(pURI.getHost());
		}

		// getPort() is -1 when the URI has no port, so the configured or default port is kept.
		if (pURI.getPort() > 0) {
			mStorageConfig.setNameNodePort(pURI.getPort());
		}

		// add properties from URI, simple QUERY extraction
		Properties props = QueryOptions.withURI(pURI);

		if (sLog.isDebugEnabled()) {
			sLog.debug("Loaded properties from URI, props: " + props);
		}

		// always add properties to configuration
		addAllProperties(props);
	}

	/**
	 * Connects to the specified file system.
	 * 
	 * @throws Exception
	 *             if connecting to the HDFS file system fails
	 */
	@Override
	public void connect() throws Exception {
		// Base setup runs first. Everything below writes into mHdfsConfiguration before any file
		// system is created.
		super.connect();

		boolean haConfigured = mStorageConfig.isHaConfigured();
		String portSuffix = "";
		if (!haConfigured) {
			portSuffix = ":" + mStorageConfig.getNameNodePort();
		}

		// in any case configure fs.defaultFS for proper nameservice
		mHdfsConfiguration.set("fs.defaultFS", HDFS_SCHEME + "://" + mStorageConfig.getNameNodeHost()
				+ portSuffix);

		if (haConfigured) {
			sLog.info("configuring connector for HA");
			mStorageConfig.configureHa(mHdfsConfiguration);
		}

		// set permission masks for all created files
		mHdfsConfiguration.set("fs.permissions.umask-mode", mStorageConfig.getUMask());

		// point hadoop to its home and native libraries
		String hadoopHome = "/opt/solrafen/lib/hadoop";
		// The existing library path is kept. When it is null, only the Hadoop native directory is
		// set.
		System.setProperty("hadoop.home.dir", hadoopHome);
		String ldPath = System.getProperty("java.library.path");
		ldPath = (ldPath == null) ? "" : ldPath + File.pathSeparator;
		ldPath += hadoopHome + "/lib/native";
		System.setProperty("java.library.path", ldPath);

		// create UGI for current namenode
		UserGroupInformation superUser = null;

		sLog.info("Security method [" + mStorageConfig.getSecurityMethod() + "]");
		// set the security mode
		final AuthenticationMethod authMethod = mStorageConfig.getSecurityMethod();
		// create superuser the first
		if (authMethod == AuthenticationMethod.KERBEROS) {
			// UGI reads its security mode from this static configuration. It must be set before
			// the isSecurityEnabled check and the keytab login below.
			mHdfsConfiguration.set("hadoop.security.authentication", "KERBEROS");
			UserGroupInformation.setConfiguration(mHdfsConfiguration);
		}

		// Any method other than SIMPLE goes to the Kerberos branch.
		if (mStorageConfig.getSuperUserName() == null
				&& authMethod == AuthenticationMethod.SIMPLE) {
			// use login user for impersonation
			superUser = HdfsService.getService().getLoginUser();

			sLog.warn("No super user name given, using login user [" + superUser + "]");
		}
		// must use proxy user (user name was explicitly specified)
		else if (authMethod == AuthenticationMethod.SIMPLE) {

			// Turn this on only for simple auth
			mHdfsConfiguration.setBoolean("ipc.client.fallback-to-simple-auth-allowed", true);

			try {
				// use remote user for this super-user name
				// this user will be used for impersonation
				superUser = UserGroupInformation.createRemoteUser(mStorageConfig.getSuperUserName());
			} catch (Exception ex) {
				throw new InvalidRequestException(TrapError.INVALID_LOGIN_PASSWORD,
						"Could not create proxy-user for super-user ["
								+ mStorageConfig.getSuperUserName() + "]", ex);
			}
		} else // KERBEROS mode
		{
			if (!UserGroupInformation.isSecurityEnabled()) {
				throw new InvalidRequestException(
						TrapError.UNKNOWN_PROTOCOL_OR_SESSION_CREATION_FAILURE,
						"UserGroupInformation does not have security enabled although KERBEROS is set.");
			}

			// check if defined
			if (StringUtils.isEmpty(mStorageConfig.getSecurityPrincipal())) {
				throw new InvalidRequestException(TrapError.INVALID_LOGIN_PASSWORD,
						"No security principal defined with Kerberos");
			}

			// check if defined
			if (StringUtils.isEmpty(mStorageConfig.getSecurityKeytabFile())) {
				throw new InvalidRequestException(TrapError.INVALID_LOGIN_PASSWORD,
						"No key tab file defined with Kerberos");
			}

			mHdfsConfiguration.set("dfs.namenode.kerberos.principal",
					mStorageConfig.getSecurityPrincipal());
			mHdfsConfiguration.set("dfs.namenode.keytab.file",
					mStorageConfig.getSecurityKeytabFile());
			mHdfsConfiguration.set("dfs.namenode.kerberos.principal.pattern",
					mStorageConfig.getNamenodeKerberosPrincipalPattern());

			if (sLog.isInfoEnabled()) {
				sLog.info("Login user from keytab for principal ["
						+ mStorageConfig.getSecurityPrincipal() + "] with keytab file ["
						+ mStorageConfig.getSecurityKeytabFile() + "]");
			}

			try {
				// This returns a UGI for the principal and does not replace the process-wide login
				// user.
				superUser = UserGroupInformation.loginUserFromKeytabAndReturnUGI(mStorageConfig
						.getSecurityPrincipal(), mStorageConfig.getSecurityKeytabFile());

				if (sLog.isInfoEnabled()) {
					sLog.info("login user [" + superUser + "]");
				}
			} catch (Exception e) {
				throw new InvalidRequestException(TrapError.INVALID_LOGIN_PASSWORD,
						"Could not login user with principal ["
								+ mStorageConfig.getSecurityPrincipal() + "] and keytab file ["
								+ mStorageConfig.getSecurityKeytabFile() + "]", e);
			}
		}

		// use proxy user if user is defined
		if (mUser != null && !mUser.isEmpty()) {
			// new user with impersonation of the user name
			// at this point we should have UGI for super-user
			UserGroupInformation proxyUser = null;

			try {
				if (sLog.isInfoEnabled()) {
					sLog.info("Impersonating user [" + mUser + "] with [" + superUser + "]");
				}

				// The cluster must allow the super user to impersonate mUser, or calls made
				// through the proxy user are refused.
				proxyUser = UserGroupInformation.createProxyUser(mUser, superUser);
			} catch (Exception ex) {
				throw new InvalidRequestException(TrapError.INVALID_LOGIN_PASSWORD,
						"Could not create proxy-user for user [" + mUser + "] with "
								+ "super-user [" + mStorageConfig.getSuperUserName() + "]", ex);
			}

			if (sLog.isDebugEnabled()) {
				sLog.debug("Context class loader [" + Thread.currentThread().getContextClassLoader()
						+ "]");
			}

			if (sLog.isDebugEnabled()) {
				ServiceLoader<FileSystem> serviceLoader = ServiceLoader.load(FileSystem.class);

				sLog.debug("Hadoop file systems ..");
				for (FileSystem fs : serviceLoader) {
					sLog.debug(fs.getScheme() + ":" + fs.getClass());
				}
			}

			// now use proxy user to get the file system
			PrivilegedExceptionAction<FileSystem> action = new PrivilegedExceptionAction<FileSystem>() {
				@Override
				public FileSystem run() throws IOException {
					// create the hadoop file system while impersonating the
					// given user
					try {
						// FileSystem.get runs inside doAs, so the instance it returns (cached per
						// UGI) acts as the proxy user.
						return FileSystem.get(mHdfsConfiguration);
					} catch (IOException e) {
						throw e;
					} catch (Exception e) {
						throw new UnexpectedHdfsException(e.getMessage(), e);
					}
				}
			};

			// now run the FS get with the impersonated user
			FileSystem fs = proxyUser.doAs(action);
			if (!(fs instanceof DistributedFileSystem)) {
				sLog.warn("Default file system is not dfs but [" + fs + "]");
			}

			// now set the global file system variable
			mFileSystem = fs;

			// For a non-DFS default file system mAsAdminFileSystem stays unset, and getDfsWrapper
			// returns whatever it held before.
			if (fs instanceof DistributedFileSystem) {
				// create new dfs wrapper for proxy user then
				mAsAdminFileSystem = new DfsWrapper((DistributedFileSystem) mFileSystem,
						superUser, proxyUser);
			}
		} else {
			// no user name specified, raise error
			throw new InvalidRequestException(TrapError.INVALID_LOGIN_PASSWORD,
					"No user name provided.");
		}

	}

	/**
	 * initializes the service. client code may call this in main method to
	 * statically configure ahead of time
	 */
	public static void initializeService() {
		HdfsService.getService().initialize();
	}

	/**
	 * Returns the DFS admin object that is used to perform replication and
	 * block size tasks
	 * 
	 * @return an object which has admin methods for the file system (on behalf
	 *         of the connected user)
	 */
	@Override
	DfsWrapper getDfsWrapper() {
		return mAsAdminFileSystem;
	}

	/**
	 * we create a custom executor that also has the browse number of threads
	 * 
	 * @return executor to handle browsing
	 */
	protected JobExecutor createBrowseExecutor() {
		// The thread count comes from BROWSE_MAX_THREAD_COUNT_PROP, default 15.
		return new ThreadedJobExecutor(-1, "hdfs-browse-exe", mStorageConfig.getMaxBrowseThreadCount());
	}

	/**
	 * this returns false as block sizes are not fixed
	 */
	@Override
	public boolean hasFixedBlockSize() {
		// Block size is derived per transfer by computeBlockSize instead.
		return false;
	}

	/**
	 * compute the block size as a function of the default block size, and the
	 * minimum blocks size as per the name node. The block size is rounded up
	 * to a multiple of the bytes per checksum (default 512).
	 * 
	 * @param pChunkSize
	 *            chunk size to use (if zero, then the configured upload part
	 *            size will be used)
	 * @return block size that is computed given the current hadoop configuration
	 */
	@Override
	protected long computeBlockSize(long pChunkSize) {

		// Order matters: chunk override, then the minimum, then rounding up. The result is never
		// below the minimum and is always a multiple of bytes-per-checksum.
		long blockSize = mStorageConfig.getTransferConfig().getUploadPartSize();

		// allow specific override
		if (pChunkSize > 0) {
			blockSize = pChunkSize;
		}

		// check if greater than minimum
		if (blockSize < mStorageConfig.getNameNodeMinBlockSize()) {
			blockSize = mStorageConfig.getNameNodeMinBlockSize();
		}
		int bytesPerChecksum = mHdfsConfiguration.getInt("dfs.bytes-per-checksum", 512);
		// make it a multiple of checksum
		if ((blockSize - (blockSize / bytesPerChecksum) * bytesPerChecksum) != 0) {
			// Example with 512: a value of 1,000,000 leaves remainder 64, so it becomes 1,954 ×
			// 512 = 1,000,448. The default minimum of 1,048,576 is already 2,048 × 512 and stays
			// unchanged.
			blockSize = (blockSize / bytesPerChecksum + 1) * bytesPerChecksum;
		}

		return blockSize;
	}

}
