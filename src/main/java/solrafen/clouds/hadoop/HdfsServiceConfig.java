/*
 * Holds the settings used to reach and write HDFS. initFrom reads each typed setting with a fixed
 * default, doUpdateFrom rereads them and keeps the current value for any absent key, and
 * doToProperties writes them back. Alongside the typed fields, raw keys matching three dfs HA
 * prefixes are collected into mHdfsProperties at construction and on each update, and are written
 * out verbatim. The name node host doubles as the HA nameservice id: isHaConfigured checks, and
 * configureHa copies, the listed name node ids, their RPC addresses and a failover provider into a
 * Hadoop Configuration. File and directory permission bits become cached FsPermission objects that
 * an update discards, and transfer settings live in a separate TransferConfig that clone copies
 * and toProperties merges.
 */
package solrafen.clouds.hadoop;

import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.transfer.TransferConfig;

import java.util.Enumeration;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider;

/**
 * HDFS settings read from "solrafen.hdfs.*" keys, plus raw "dfs.*" HA keys kept as given in
 * mHdfsProperties and written back unchanged.
 */
public class HdfsServiceConfig extends BaseConfig implements HdfsStorageConfig, HdfsConstants {

	/**
	 * Keys starting with any of these prefixes are copied raw into mHdfsProperties; matching is by
	 * prefix, so "dfs.ha.namenodes.cluster1" and "dfs.namenode.rpc-address.cluster1.nn1" both
	 * qualify.
	 */
	private static String[] DFS_CONFIG_KEY_PREFIXES = { "dfs.client.failover.proxy.provider", "dfs.ha.namenodes",
			"dfs.namenode.rpc-address" };

	private TransferConfig mTransferConfig;

	private String mSuperUserName;
	/**
	 * Held as the name string and converted only when getSecurityMethod is called, not when the
	 * value is loaded.
	 */
	private String mSecurityMethod;
	private String mSecurityKeytabFile;
	private String mSecurityPrincipal;
	private String mNamenodeKerberosPrincipalPattern;
	private boolean mUseSubjectCredsOnly;

	private String mNameNodeHost;
	private int mNameNodePort;
	private int mReplicationFactor;

	/**
	 * Permission bits parsed from octal text, e.g. "755" becomes 493; the umask is parsed the same
	 * way.
	 */
	private short mDefaultFilePermission;
	private short mDefaultDirPermission;
	private short mDefaultUmask;

	private long mNameNodeMinBlockSize;
	private int mIOBufferSize;
	private int mListPageSize;
	private int mJobsMaxRetryCount;
	private int mMaxBrowseThreadCount;

	private String mPartialExtension;
	private boolean mMultipartUploadEnabled;
	private boolean mSymlinkSupport;

	/**
	 * Built on demand from the short fields and cleared by doUpdateFrom so the next getter call
	 * reflects new bits.
	 */
	private FsPermission mFilePermission;
	private FsPermission mDirPermission;

	/**
	 * Raw dfs HA entries; each initHdfsProperties call adds or overwrites keys here but never
	 * removes any.
	 */
	private Properties mHdfsProperties;

	/**
	 * Null or empty keys never match; any other key matches when it starts with one of
	 * DFS_CONFIG_KEY_PREFIXES.
	 */
	private static boolean isDfsConfigKey(String pKey) {

		if (pKey == null || pKey.isEmpty()) {
			return false;
		}

		for (String prefix : DFS_CONFIG_KEY_PREFIXES) {
			if (pKey.startsWith(prefix)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Adds a leading zero to the octal digits, e.g. 18 gives "022" and 493 gives "0755".
	 */
	public static String toOctalString(short pValue) {
		return "0" + Integer.toOctalString(pValue);
	}

	public HdfsServiceConfig(Properties pProps) {
		super(pProps);
		mTransferConfig = new TransferConfig(pProps);

		// The map must exist before initHdfsProperties fills it from the same properties passed to
		// the base config.
		mHdfsProperties = new Properties();

		initHdfsProperties(pProps);
	}

	@Override
	protected void initFrom(ConfigProps pProps) {
		super.initFrom(pProps);

		// Each setting is read with its fixed default; doUpdateFrom repeats these reads but falls
		// back to the current values instead.
		mSuperUserName = pProps.getStringProperty(HADOOP_SUPER_USER_NAME_PROP, HADOOP_SUPER_USER_NAME_DEF);
		mSecurityMethod = pProps.getStringProperty(HADOOP_SECURITY_METHOD_PROP, HADOOP_SECURITY_METHOD_DEF);
		mSecurityKeytabFile = pProps.getStringProperty(HADOOP_SECURITY_KEYTAB_FILE_PROP,
				HADOOP_SECURITY_KEYTAB_FILE_DEF);
		mSecurityPrincipal = pProps.getStringProperty(HADOOP_SECURITY_PRINCIPAL_PROP,
				HADOOP_SECURITY_PRINCIPAL_DEF);
		mNamenodeKerberosPrincipalPattern = pProps.getStringProperty(
				HADOOP_SECURITY_PRINCIPAL_PATTERN_PROP, HADOOP_SECURITY_PRINCIPAL_PATTERN_DEF);
		mUseSubjectCredsOnly = pProps.getBoolProperty(HADOOP_SECURITY_KERBEROS_USE_SUBJECT_CREDS_ONLY_PROP,
				HADOOP_SECURITY_KERBEROS_USE_SUBJECT_CREDS_ONLY_DEF);

		mNameNodeHost = pProps.getStringProperty(HADOOP_NAME_NODE_HOST_PROP, HADOOP_NAME_NODE_HOST_DEF);
		mNameNodePort = pProps.getIntProperty(HADOOP_NAME_NODE_PORT_PROP, HADOOP_NAME_NODE_PORT_DEF);

		mReplicationFactor = pProps.getIntProperty(HADOOP_HDFS_REPLICATION_PROP, HADOOP_HDFS_REPLICATION_DEF);

		// Text is parsed as octal, so "0755" and "755" both yield 493, while a digit 8 or 9 raises
		// NumberFormatException.
		mDefaultFilePermission = parsePermission(pProps.getStringProperty(HADOOP_HDFS_FILE_PERMISSION_PROP,
				HADOOP_HDFS_FILE_PERMISSION_DEF));
		mDefaultDirPermission = parsePermission(pProps.getStringProperty(HADOOP_HDFS_DIR_PERMISSION_PROP,
				HADOOP_HDFS_DIR_PERMISSION_DEF));
		mDefaultUmask = Short.parseShort(pProps.getStringProperty(HADOOP_HDFS_PERMISSION_UMASK_MODE_PROP,
				HADOOP_HDFS_PERMISSION_UMASK_MODE_DEF), 8);

		// Default minimum block size: 1MB
		mNameNodeMinBlockSize = pProps.getByteSizeProperty(HADOOP_HDFS_NAME_NODE_MIN_BLOCK_SIZE_PROP,
				HADOOP_HDFS_NAME_NODE_MIN_BLOCK_SIZE_DEF);
		// Default IO buffer size: 128KB
		long buf = pProps.getByteSizeProperty(HADOOP_IO_BUFFER_SIZE_PROP, HADOOP_IO_BUFFER_SIZE_DEF);
		// Sizes above 2147483647, e.g. 3000000000 bytes, are rejected because the buffer length is
		// held as an int.
		if (buf > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Need an int value for [" + HADOOP_IO_BUFFER_SIZE_PROP + "], not [" + buf + "]");
		}
		mIOBufferSize = (int) buf;
		mListPageSize = pProps.getIntProperty(LIST_CHUNK_SIZE_PROP, LIST_CHUNK_SIZE_DEF);
		mJobsMaxRetryCount = pProps.getIntProperty(JOB_MAX_RETRY_COUNT_PROP, JOB_MAX_RETRY_COUNT_DEF);
		mMaxBrowseThreadCount = pProps.getIntProperty(BROWSE_MAX_THREAD_COUNT_PROP, BROWSE_MAX_THREAD_COUNT_DEF);

		mPartialExtension = pProps.getStringProperty(BROWSE_PARTIAL_EXT_PROP, BROWSE_PARTIAL_EXT_DEF);
		mMultipartUploadEnabled = pProps.getBoolProperty(MULTIPART_UPLOAD_SUPPORT_PROP, MULTIPART_UPLOAD_SUPPORT_DEF);
		mSymlinkSupport = pProps.getBoolProperty(SYMLINK_SUPPORT_PROP, SYMLINK_SUPPORT_DEF);
	}

	@Override
	protected void doUpdateFrom(ConfigProps pProps) {
		super.doUpdateFrom(pProps);

		// A key missing from pProps leaves the field at its current value, since the getter result
		// is the fallback.
		mSuperUserName = pProps.getStringProperty(HADOOP_SUPER_USER_NAME_PROP, getSuperUserName());
		mSecurityMethod = pProps.getStringProperty(HADOOP_SECURITY_METHOD_PROP, "" + getSecurityMethod());
		mSecurityKeytabFile = pProps.getStringProperty(HADOOP_SECURITY_KEYTAB_FILE_PROP, getSecurityKeytabFile());
		mSecurityPrincipal = pProps.getStringProperty(HADOOP_SECURITY_PRINCIPAL_PROP, getSecurityPrincipal());
		mNamenodeKerberosPrincipalPattern = pProps.getStringProperty(
				HADOOP_SECURITY_PRINCIPAL_PATTERN_PROP, getNamenodeKerberosPrincipalPattern());
		mUseSubjectCredsOnly = pProps.getBoolProperty(HADOOP_SECURITY_KERBEROS_USE_SUBJECT_CREDS_ONLY_PROP,
				isUseSubjectCredsOnly());

		mNameNodeHost = pProps.getStringProperty(HADOOP_NAME_NODE_HOST_PROP, getNameNodeHost());
		mNameNodePort = pProps.getIntProperty(HADOOP_NAME_NODE_PORT_PROP, getNameNodePort());

		mReplicationFactor = pProps.getIntProperty(HADOOP_HDFS_REPLICATION_PROP, getReplicationFactor());

		// The current bits round-trip through octal text: 493 becomes "755" and parses back to
		// 493.
		mDefaultFilePermission = parsePermission(pProps.getStringProperty(HADOOP_HDFS_FILE_PERMISSION_PROP,
				Integer.toOctalString(getDefaultFilePermission())));
		mDefaultDirPermission = parsePermission(pProps.getStringProperty(HADOOP_HDFS_DIR_PERMISSION_PROP,
				Integer.toOctalString(getDefaultDirPermission())));
		// Clearing the caches makes getFilePermission and getDirPermission rebuild from the new
		// bits on their next call.
		mFilePermission = null;
		mDirPermission = null;
		mDefaultUmask = Short.parseShort(pProps.getStringProperty(HADOOP_HDFS_PERMISSION_UMASK_MODE_PROP,
				Integer.toOctalString(getDefaultUmask())), 8);

		mNameNodeMinBlockSize = pProps.getByteSizeProperty(HADOOP_HDFS_NAME_NODE_MIN_BLOCK_SIZE_PROP,
				getNameNodeMinBlockSize());
		// Same int-range check as initFrom, applied to the new or current buffer size.
		long buf = pProps.getByteSizeProperty(HADOOP_IO_BUFFER_SIZE_PROP, getIOBufferSize());
		if (buf > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Need an int value for [" + HADOOP_IO_BUFFER_SIZE_PROP + "], not [" + buf + "]");
		}
		mIOBufferSize = (int) buf;
		mListPageSize = pProps.getIntProperty(LIST_CHUNK_SIZE_PROP, getListPageSize());
		mJobsMaxRetryCount = pProps.getIntProperty(JOB_MAX_RETRY_COUNT_PROP, getJobsMaxRetryCount());
		mMaxBrowseThreadCount = pProps.getIntProperty(BROWSE_MAX_THREAD_COUNT_PROP, getMaxBrowseThreadCount());

		mPartialExtension = pProps.getStringProperty(BROWSE_PARTIAL_EXT_PROP, getPartialExtension());
		mMultipartUploadEnabled = pProps.getBoolProperty(MULTIPART_UPLOAD_SUPPORT_PROP,
				isMultipartUploadEnabled());
		mSymlinkSupport = pProps.getBoolProperty(SYMLINK_SUPPORT_PROP, isSymlinkSupport());

		// Adds dfs keys from the update on top of the ones already collected.
		initHdfsProperties(pProps.getProperties());
	}

	@Override
	protected void doToProperties(Properties pProps) {
		super.doToProperties(pProps);

		// Nullable strings are written only when set, while numbers and flags are always written.
		if (getSuperUserName() != null) {
			pProps.setProperty(HADOOP_SUPER_USER_NAME_PROP, "" + getSuperUserName());
		}
		if (getSecurityMethod() != null) {
			pProps.setProperty(HADOOP_SECURITY_METHOD_PROP, "" + getSecurityMethod());
		}
		if (getSecurityKeytabFile() != null) {
			pProps.setProperty(HADOOP_SECURITY_KEYTAB_FILE_PROP, "" + getSecurityKeytabFile());
		}
		if (getSecurityPrincipal() != null) {
			pProps.setProperty(HADOOP_SECURITY_PRINCIPAL_PROP, "" + getSecurityPrincipal());
		}
		if (getNamenodeKerberosPrincipalPattern() != null) {
			pProps.setProperty(HADOOP_SECURITY_PRINCIPAL_PATTERN_PROP,
					"" + getNamenodeKerberosPrincipalPattern());
		}
		pProps.setProperty(HADOOP_SECURITY_KERBEROS_USE_SUBJECT_CREDS_ONLY_PROP, "" + isUseSubjectCredsOnly());

		if (getNameNodeHost() != null) {
			pProps.setProperty(HADOOP_NAME_NODE_HOST_PROP, "" + getNameNodeHost());
		}
		pProps.setProperty(HADOOP_NAME_NODE_PORT_PROP, "" + getNameNodePort());
		pProps.setProperty(HADOOP_HDFS_REPLICATION_PROP, "" + getReplicationFactor());
		// Permissions and umask are written as octal digits without a leading zero, e.g. 493 as
		// "755", which parsePermission reads back unchanged.
		pProps.setProperty(HADOOP_HDFS_FILE_PERMISSION_PROP, Integer.toOctalString(getDefaultFilePermission()));
		pProps.setProperty(HADOOP_HDFS_DIR_PERMISSION_PROP, Integer.toOctalString(getDefaultDirPermission()));
		pProps.setProperty(HADOOP_HDFS_PERMISSION_UMASK_MODE_PROP, Integer.toOctalString(getDefaultUmask()));

		pProps.setProperty(HADOOP_HDFS_NAME_NODE_MIN_BLOCK_SIZE_PROP, "" + getNameNodeMinBlockSize());
		pProps.setProperty(HADOOP_IO_BUFFER_SIZE_PROP, "" + getIOBufferSize());
		pProps.setProperty(LIST_CHUNK_SIZE_PROP, "" + getListPageSize());
		pProps.setProperty(JOB_MAX_RETRY_COUNT_PROP, "" + getJobsMaxRetryCount());
		pProps.setProperty(BROWSE_MAX_THREAD_COUNT_PROP, "" + getMaxBrowseThreadCount());

		if (getPartialExtension() != null) {
			pProps.setProperty(BROWSE_PARTIAL_EXT_PROP, "" + getPartialExtension());
		}
		pProps.setProperty(MULTIPART_UPLOAD_SUPPORT_PROP, "" + isMultipartUploadEnabled());
		pProps.setProperty(SYMLINK_SUPPORT_PROP, "" + isSymlinkSupport());

		// The raw HA keys go out last and verbatim, so whatever initHdfsProperties collected
		// round-trips.
		Enumeration<?> en = mHdfsProperties.propertyNames();
		while (en.hasMoreElements()) {
			String k = (String) en.nextElement();
			pProps.setProperty(k, mHdfsProperties.getProperty(k));
		}
	}

	/**
	 * @return the superUser
	 */
	public String getSuperUserName() {
		return mSuperUserName;
	}

	public AuthenticationMethod getSecurityMethod() {
		// Converts the stored name through AuthenticationMethod.valueOf on every call.
		return AuthenticationMethod.valueOf(mSecurityMethod);
	}

	public String getSecurityKeytabFile() {
		return mSecurityKeytabFile;
	}

	public String getSecurityPrincipal() {
		return mSecurityPrincipal;
	}

	public String getNamenodeKerberosPrincipalPattern() {
		return mNamenodeKerberosPrincipalPattern;
	}

	public boolean isUseSubjectCredsOnly() {
		return mUseSubjectCredsOnly;
	}

	/**
	 * @return the nameNodeHost
	 */
	public String getNameNodeHost() {
		return mNameNodeHost;
	}

	/**
	 * @return the nameNodePort
	 */
	public int getNameNodePort() {
		return mNameNodePort;
	}

	public int getReplicationFactor() {
		return mReplicationFactor;
	}

	public short getDefaultFilePermission() {
		return mDefaultFilePermission;
	}

	public short getDefaultDirPermission() {
		return mDefaultDirPermission;
	}

	public short getDefaultUmask() {
		return mDefaultUmask;
	}

	public long getNameNodeMinBlockSize() {
		return mNameNodeMinBlockSize;
	}

	public int getIOBufferSize() {
		return mIOBufferSize;
	}

	public int getListPageSize() {
		return mListPageSize;
	}

	public int getJobsMaxRetryCount() {
		return mJobsMaxRetryCount;
	}

	public int getMaxBrowseThreadCount() {
		return mMaxBrowseThreadCount;
	}

	/**
	 * @return the partialExtension
	 */
	public String getPartialExtension() {
		return mPartialExtension;
	}

	public boolean isMultipartUploadEnabled() {
		return mMultipartUploadEnabled;
	}

	public boolean isSymlinkSupport() {
		return mSymlinkSupport;
	}

	/**
	 * Radix-8 parse shared by the file and directory permission settings.
	 */
	private short parsePermission(String pProp) {
		return Short.parseShort(pProp, 8);
	}

	@Override
	public HdfsServiceConfig clone() {
		// Replacing the transfer config and the raw HA map with copies keeps later changes to the
		// clone's maps from reaching this instance.
		HdfsServiceConfig result = (HdfsServiceConfig) super.clone();
		result.mTransferConfig = mTransferConfig.clone();
		result.mHdfsProperties = (Properties) mHdfsProperties.clone();
		return result;
	}

	protected void doUpdatedFrom(ConfigProps pProps) {
		mTransferConfig.updateFrom(pProps);
	}

	@Override
	public Properties toProperties() {
		Properties result = super.toProperties();
		// Transfer settings are merged into the same result so one Properties carries both
		// configs.
		addAllProperties(mTransferConfig.toProperties(), result);
		return result;
	}

	/**
	 * Built on the first call and then cached until the next update.
	 */
	@Override
	public FsPermission getFilePermission() {
		if (mFilePermission == null) {
			mFilePermission = new FsPermission(mDefaultFilePermission);
		}
		return mFilePermission;
	}

	@Override
	public FsPermission getDirPermission() {
		if (mDirPermission == null) {
			// Same on-demand build as getFilePermission, using the directory bits.
			mDirPermission = new FsPermission(mDefaultDirPermission);
		}
		return mDirPermission;
	}

	public String getUMask() {
		// E.g. a umask of 18 is returned as "022".
		return toOctalString(getDefaultUmask());
	}

	/**
	 * @param pSuperUserName
	 *            the superUserName to set
	 */
	public void setSuperUserName(String pSuperUserName) {
		mSuperUserName = pSuperUserName;
	}

	/**
	 * @param pNameNodeHost
	 *            the nameNodeHost to set
	 */
	public void setNameNodeHost(String pNameNodeHost) {
		mNameNodeHost = pNameNodeHost;
	}

	/**
	 * @param pNameNodePort
	 *            the nameNodePort to set
	 */
	public void setNameNodePort(int pNameNodePort) {
		mNameNodePort = pNameNodePort;
	}

	@Override
	public TransferConfig getTransferConfig() {
		return mTransferConfig;
	}

	public HttpClientConfig getHttpConfig() {
		return null;
	}

	Properties getHdfsProperties() {
		return mHdfsProperties;
	}

	private void initHdfsProperties(Properties pProps) {

		// A null source adds nothing and leaves the collected keys as they are.
		if (pProps == null) {
			return;
		}

		Enumeration<?> en = pProps.propertyNames();
		while (en.hasMoreElements()) {
			String k = (String) en.nextElement();
			// Only keys with a dfs HA prefix are kept here.
			if (isDfsConfigKey(k)) {
				mHdfsProperties.setProperty(k, pProps.getProperty(k));
			}
		}
	}

	private String getDfsHaNameNodesKeyPrefix() {
		// The name node host serves as the nameservice id, e.g. host "cluster1" gives
		// "dfs.ha.namenodes.cluster1".
		return "dfs.ha.namenodes" + "." + getNameNodeHost();
	}

	private String getNameNodeRpcAddressKey(String pId) {
		// E.g. host "cluster1" and id "nn1" give "dfs.namenode.rpc-address.cluster1.nn1".
		return "dfs.namenode.rpc-address" + "." + getNameNodeHost() + "." + pId;
	}

	/**
	 * Returns the raw comma list, or null when no host is set or the list key is absent.
	 */
	private String getNameNodeIds() {
		if (getNameNodeHost() == null) {
			return null;
		}
		return mHdfsProperties.getProperty(getDfsHaNameNodesKeyPrefix());
	}

	private String[] getNNIds() {

		String nameNodeIds = getNameNodeIds();

		if (nameNodeIds == null) {
			return null;
		}

		// E.g. " nn1, nn2 " is trimmed and split into "nn1" and " nn2"; an empty value yields one
		// empty id.
		String[] ids = nameNodeIds.trim().split(",");

		// ids are only trimmed and validated when exactly two name nodes are listed
		if (ids != null && ids.length == 2) {
			ids[0] = getId(ids[0]);
			ids[1] = getId(ids[1]);

			// With two ids, a blank entry makes the whole list null, e.g. ",nn2" splits into ""
			// and "nn2" and is rejected.
			if (!isValid(ids[0]) || !isValid(ids[1])) {
				return null;
			}
		}

		// Lists of any other length come back untrimmed, so "nn1, nn2, nn3" keeps " nn2" and "
		// nn3" with their spaces.
		return ids;
	}

	private String getId(String pId) {
		if (pId == null) {
			return null;
		}

		return pId.trim();
	}

	private boolean isValid(String pId) {
		return pId != null && !pId.isEmpty();
	}

	/**
	 * True only when an id list is found and every listed id has a non-empty RPC address in the
	 * raw map; a missing host or list gives false.
	 */
	public boolean isHaConfigured() {

		String[] nameNodeIds = getNNIds();

		if (nameNodeIds != null) {
			for (String id : nameNodeIds) {
				String key = getNameNodeRpcAddressKey(id);

				if (!isValid(mHdfsProperties.getProperty(key))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public void configureHa(Configuration pHdfsConfiguration) {

		// Without a host nothing is written to the Configuration.
		if (getNameNodeHost() == null) {
			return;
		}

		// This is set before the id checks, so a later IllegalStateException leaves the
		// Configuration partly filled.
		pHdfsConfiguration.set("dfs.nameservices", getNameNodeHost());

		String[] nameNodeIds = getNNIds();
		if (nameNodeIds == null) {
			throw new IllegalStateException("Name node ids configuration is wrong [" + getNameNodeIds() + "]");
		}

		// The id list is copied as originally written, not as the trimmed ids.
		pHdfsConfiguration.set(getDfsHaNameNodesKeyPrefix(), getNameNodeIds());

		for (String id : nameNodeIds) {
			String key = getNameNodeRpcAddressKey(id);
			String rpcAddress = mHdfsProperties.getProperty(key);

			if (!isValid(rpcAddress)) {
				throw new IllegalStateException("No RPC address found for [" + key + "]");
			}

			pHdfsConfiguration.set(key, rpcAddress);
		}

		String failOverKey = "dfs.client.failover.proxy.provider." + getNameNodeHost();
		// A provider given in the raw keys wins; otherwise the ConfiguredFailoverProxyProvider
		// class name is used.
		pHdfsConfiguration.set(failOverKey,
				mHdfsProperties.getProperty(failOverKey, ConfiguredFailoverProxyProvider.class.getName()));
	}

	@Override
	public void setSymlinkSupport(boolean pSupport) {
		mSymlinkSupport = pSupport;
	}

	/**
	 * @param pMethod
	 *            the securityMethod to set
	 */
	public void setSecurityMethod(AuthenticationMethod pMethod) {
		// Null falls back to SIMPLE, and the method is stored by its string form.
		if (pMethod == null) {
			pMethod = AuthenticationMethod.SIMPLE;
		}
		mSecurityMethod = "" + pMethod;
	}

	/**
	 * @param pFilePath
	 *            the securityKeytabFile to set
	 */
	public void setSecurityKeytabFile(String pFilePath) {
		mSecurityKeytabFile = pFilePath;
	}

	/**
	 * @param pPrincipal
	 *            the securityPrincipal to set
	 */
	public void setSecurityPrincipal(String pPrincipal) {
		mSecurityPrincipal = pPrincipal;
	}

	/**
	 * @param pNamenodePattern
	 *            the namenodeKerberosPrincipalPattern to set
	 */
	public void setNamenodeKerberosPrincipalPattern(String pNamenodePattern) {
		mNamenodeKerberosPrincipalPattern = pNamenodePattern;
	}

	/**
	 * @param pValue
	 *            the useSubjectCredsOnly to set
	 */
	public void setUseSubjectCredsOnly(boolean pValue) {
		mUseSubjectCredsOnly = pValue;
	}
}
