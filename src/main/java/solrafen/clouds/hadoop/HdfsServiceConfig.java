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
	 * Matched by prefix, so host-suffixed keys such as "dfs.ha.namenodes.ns1" are kept too.
	 */
	private static String[] DFS_CONFIG_KEY_PREFIXES = { "dfs.client.failover.proxy.provider", "dfs.ha.namenodes",
			"dfs.namenode.rpc-address" };

	private TransferConfig mTransferConfig;

	private String mSuperUserName;
	private String mSecurityMethod;
	private String mSecurityKeytabFile;
	private String mSecurityPrincipal;
	private String mNamenodeKerberosPrincipalPattern;
	private boolean mUseSubjectCredsOnly;

	private String mNameNodeHost;
	private int mNameNodePort;
	private int mReplicationFactor;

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

	private FsPermission mFilePermission;
	private FsPermission mDirPermission;

	private Properties mHdfsProperties;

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
	 * Adds a leading zero to mark octal, e.g. 18 gives "022".
	 */
	public static String toOctalString(short pValue) {
		return "0" + Integer.toOctalString(pValue);
	}

	public HdfsServiceConfig(Properties pProps) {
		super(pProps);
		mTransferConfig = new TransferConfig(pProps);

		// initHdfsProperties writes into this map, so it must exist before that call.
		mHdfsProperties = new Properties();

		initHdfsProperties(pProps);
	}

	@Override
	protected void initFrom(ConfigProps pProps) {
		super.initFrom(pProps);

		mSuperUserName = pProps.getStringProperty("solrafen.hdfs.superuser.name", "root");
		mSecurityMethod = pProps.getStringProperty("solrafen.hdfs.security.method", HADOOP_SECURITY_METHOD_DEF);
		mSecurityKeytabFile = pProps.getStringProperty("solrafen.hdfs.security.key-tab.file",
				"/opt/solrafen/etc/trapd/hdfs.keytab");
		mSecurityPrincipal = pProps.getStringProperty("solrafen.hdfs.security.principal",
				HADOOP_SECURITY_PRINCIPAL_DEF);
		mNamenodeKerberosPrincipalPattern = pProps.getStringProperty(
				"solrafen.hdfs.security.namenode.kerberos.principal.pattern", "*");
		mUseSubjectCredsOnly = pProps.getBoolProperty("solrafen.hdfs.security.kerberos.useSubjectCredsOnly", false);

		mNameNodeHost = pProps.getStringProperty("solrafen.hdfs.name-node.host", HADOOP_NAME_NODE_HOST_DEF);
		mNameNodePort = pProps.getIntProperty("solrafen.hdfs.name-node.port", 8020);

		mReplicationFactor = pProps.getIntProperty("solrafen.hdfs.replication", 3);

		// Parsed in base 8, so "0666" becomes 438; a non-octal digit throws NumberFormatException.
		mDefaultFilePermission = parsePermission(pProps.getStringProperty("solrafen.hdfs.file.permission", "0666"));
		mDefaultDirPermission = parsePermission(pProps.getStringProperty("solrafen.hdfs.dir.permission", "0777"));
		mDefaultUmask = Short.parseShort(pProps.getStringProperty("solrafen.hdfs.permissions.umask-mode", "022"), 8);

		// Default minimum block size: 1MB
		mNameNodeMinBlockSize = pProps.getByteSizeProperty("solrafen.hdfs.namenode.fs-limits.min-block-size", 1024 * 1024);
		// Default IO buffer size: 128KB
		long buf = pProps.getByteSizeProperty("solrafen.hdfs.io.buffer-size", 128 * 1024);
		// The byte-size value is a long; larger values are rejected here rather than cut down by
		// the int cast.
		if (buf > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Need an int value for [solrafen.hdfs.io.buffer-size], not [" + buf + "]");
		}
		mIOBufferSize = (int) buf;
		mListPageSize = pProps.getIntProperty("solrafen.hdfs.list.chunk-size", 10000);
		mJobsMaxRetryCount = pProps.getIntProperty("solrafen.hdfs.job.max-retry-count", 15);
		mMaxBrowseThreadCount = pProps.getIntProperty("solrafen.hdfs.browse.max-thread", 15);

		mPartialExtension = pProps.getStringProperty("solrafen.hdfs.browse.partial.ext", ".partial");
		mMultipartUploadEnabled = pProps.getBoolProperty("solrafen.hdfs.support.multipart-upload", true);
		mSymlinkSupport = pProps.getBoolProperty("solrafen.session.support.symlink", false);
	}

	/**
	 * Each key falls back to the current value, so keys missing from pProps keep what is already
	 * set.
	 */
	@Override
	protected void doUpdateFrom(ConfigProps pProps) {
		super.doUpdateFrom(pProps);

		mSuperUserName = pProps.getStringProperty("solrafen.hdfs.superuser.name", getSuperUserName());
		// The stored method must be a constant name, because getSecurityMethod parses it back with
		// valueOf.
		mSecurityMethod = pProps.getStringProperty("solrafen.hdfs.security.method", "" + getSecurityMethod());
		mSecurityKeytabFile = pProps.getStringProperty("solrafen.hdfs.security.key-tab.file", getSecurityKeytabFile());
		mSecurityPrincipal = pProps.getStringProperty("solrafen.hdfs.security.principal", getSecurityPrincipal());
		mNamenodeKerberosPrincipalPattern = pProps.getStringProperty(
				"solrafen.hdfs.security.namenode.kerberos.principal.pattern", getNamenodeKerberosPrincipalPattern());
		mUseSubjectCredsOnly = pProps.getBoolProperty("solrafen.hdfs.security.kerberos.useSubjectCredsOnly",
				isUseSubjectCredsOnly());

		mNameNodeHost = pProps.getStringProperty("solrafen.hdfs.name-node.host", getNameNodeHost());
		mNameNodePort = pProps.getIntProperty("solrafen.hdfs.name-node.port", getNameNodePort());

		mReplicationFactor = pProps.getIntProperty("solrafen.hdfs.replication", getReplicationFactor());

		// The fallback is octal text without a leading zero, e.g. 438 gives "666", which
		// parsePermission reads back as 438.
		mDefaultFilePermission = parsePermission(pProps.getStringProperty("solrafen.hdfs.file.permission",
				Integer.toOctalString(getDefaultFilePermission())));
		mDefaultDirPermission = parsePermission(pProps.getStringProperty("solrafen.hdfs.dir.permission",
				Integer.toOctalString(getDefaultDirPermission())));
		mFilePermission = null;
		mDirPermission = null;
		mDefaultUmask = Short.parseShort(pProps.getStringProperty("solrafen.hdfs.permissions.umask-mode",
				Integer.toOctalString(getDefaultUmask())), 8);

		mNameNodeMinBlockSize = pProps.getByteSizeProperty("solrafen.hdfs.namenode.fs-limits.min-block-size",
				getNameNodeMinBlockSize());
		long buf = pProps.getByteSizeProperty("solrafen.hdfs.io.buffer-size", getIOBufferSize());
		if (buf > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Need an int value for [solrafen.hdfs.io.buffer-size], not [" + buf + "]");
		}
		mIOBufferSize = (int) buf;
		mListPageSize = pProps.getIntProperty("solrafen.hdfs.list.chunk-size", getListPageSize());
		mJobsMaxRetryCount = pProps.getIntProperty("solrafen.hdfs.job.max-retry-count", getJobsMaxRetryCount());
		mMaxBrowseThreadCount = pProps.getIntProperty("solrafen.hdfs.browse.max-thread", getMaxBrowseThreadCount());

		mPartialExtension = pProps.getStringProperty("solrafen.hdfs.browse.partial.ext", getPartialExtension());
		mMultipartUploadEnabled = pProps.getBoolProperty("solrafen.hdfs.support.multipart-upload",
				isMultipartUploadEnabled());
		mSymlinkSupport = pProps.getBoolProperty("solrafen.session.support.symlink", isSymlinkSupport());

		// Merges the dfs keys. Same-named keys are overwritten, but entries absent from pProps are
		// never removed.
		initHdfsProperties(pProps.getProperties());
	}

	@Override
	protected void doToProperties(Properties pProps) {
		super.doToProperties(pProps);

		// Null strings are left out, while numbers and flags are always written.
		if (getSuperUserName() != null) {
			pProps.setProperty("solrafen.hdfs.superuser.name", "" + getSuperUserName());
		}
		if (getSecurityMethod() != null) {
			pProps.setProperty("solrafen.hdfs.security.method", "" + getSecurityMethod());
		}
		if (getSecurityKeytabFile() != null) {
			pProps.setProperty("solrafen.hdfs.security.key-tab.file", "" + getSecurityKeytabFile());
		}
		if (getSecurityPrincipal() != null) {
			pProps.setProperty("solrafen.hdfs.security.principal", "" + getSecurityPrincipal());
		}
		if (getNamenodeKerberosPrincipalPattern() != null) {
			pProps.setProperty("solrafen.hdfs.security.namenode.kerberos.principal.pattern",
					"" + getNamenodeKerberosPrincipalPattern());
		}
		pProps.setProperty("solrafen.hdfs.security.kerberos.useSubjectCredsOnly", "" + isUseSubjectCredsOnly());

		if (getNameNodeHost() != null) {
			pProps.setProperty("solrafen.hdfs.name-node.host", "" + getNameNodeHost());
		}
		pProps.setProperty("solrafen.hdfs.name-node.port", "" + getNameNodePort());
		pProps.setProperty("solrafen.hdfs.replication", "" + getReplicationFactor());
		// Modes are written as octal text, so initFrom and doUpdateFrom can parse them back in
		// base 8.
		pProps.setProperty("solrafen.hdfs.file.permission", Integer.toOctalString(getDefaultFilePermission()));
		pProps.setProperty("solrafen.hdfs.dir.permission", Integer.toOctalString(getDefaultDirPermission()));
		pProps.setProperty("solrafen.hdfs.permissions.umask-mode", Integer.toOctalString(getDefaultUmask()));

		pProps.setProperty("solrafen.hdfs.namenode.fs-limits.min-block-size", "" + getNameNodeMinBlockSize());
		pProps.setProperty("solrafen.hdfs.io.buffer-size", "" + getIOBufferSize());
		pProps.setProperty("solrafen.hdfs.list.chunk-size", "" + getListPageSize());
		pProps.setProperty("solrafen.hdfs.job.max-retry-count", "" + getJobsMaxRetryCount());
		pProps.setProperty("solrafen.hdfs.browse.max-thread", "" + getMaxBrowseThreadCount());

		if (getPartialExtension() != null) {
			pProps.setProperty("solrafen.hdfs.browse.partial.ext", "" + getPartialExtension());
		}
		pProps.setProperty("solrafen.hdfs.support.multipart-upload", "" + isMultipartUploadEnabled());
		pProps.setProperty("solrafen.session.support.symlink", "" + isSymlinkSupport());

		// The dfs keys are copied last and unchanged.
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

	/**
	 * valueOf fails if the stored text does not name a constant.
	 */
	public AuthenticationMethod getSecurityMethod() {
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
	 * Octal input with an optional leading zero. Values above 077777 (32767) do not fit a short
	 * and throw NumberFormatException.
	 */
	private short parsePermission(String pProp) {
		return Short.parseShort(pProp, 8);
	}

	/**
	 * The transfer config and dfs map are copied so that updating the clone leaves this instance
	 * untouched. Any cached FsPermission objects are shared.
	 */
	@Override
	public HdfsServiceConfig clone() {
		HdfsServiceConfig result = (HdfsServiceConfig) super.clone();
		result.mTransferConfig = mTransferConfig.clone();
		result.mHdfsProperties = (Properties) mHdfsProperties.clone();
		return result;
	}

	/**
	 * Forwards the same properties to the nested transfer config.
	 */
	protected void doUpdatedFrom(ConfigProps pProps) {
		mTransferConfig.updateFrom(pProps);
	}

	/**
	 * Transfer settings are merged into the same flat property set.
	 */
	@Override
	public Properties toProperties() {
		Properties result = super.toProperties();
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
			mDirPermission = new FsPermission(mDefaultDirPermission);
		}
		return mDirPermission;
	}

	/**
	 * Octal with a leading zero, e.g. "022".
	 */
	public String getUMask() {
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

	/**
	 * Always null for this config.
	 */
	public HttpClientConfig getHttpConfig() {
		return null;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	Properties getHdfsProperties() {
		return mHdfsProperties;
	}

	/**
	 * Only keys with a dfs prefix are taken; a null set is ignored.
	 */
	private void initHdfsProperties(Properties pProps) {

		if (pProps == null) {
			return;
		}

		Enumeration<?> en = pProps.propertyNames();
		while (en.hasMoreElements()) {
			String k = (String) en.nextElement();
			if (isDfsConfigKey(k)) {
				mHdfsProperties.setProperty(k, pProps.getProperty(k));
			}
		}
	}

	/**
	 * The name-node host doubles as the nameservice id, e.g. "ns1" gives "dfs.ha.namenodes.ns1".
	 */
	private String getDfsHaNameNodesKeyPrefix() {
		return "dfs.ha.namenodes" + "." + getNameNodeHost();
	}

	/**
	 * E.g. host "ns1" and id "nn1" give "dfs.namenode.rpc-address.ns1.nn1".
	 */
	private String getNameNodeRpcAddressKey(String pId) {
		return "dfs.namenode.rpc-address" + "." + getNameNodeHost() + "." + pId;
	}

	private String getNameNodeIds() {
		if (getNameNodeHost() == null) {
			return null;
		}
		return mHdfsProperties.getProperty(getDfsHaNameNodesKeyPrefix());
	}

	/**
	 * Returns null when the host or the id list is absent. split drops trailing empty strings, so
	 * "nn1," yields one id. With any count other than two, ids keep their surrounding spaces.
	 */
	private String[] getNNIds() {

		String pNameNodeIds = getNameNodeIds();

		if (pNameNodeIds == null) {
			return null;
		}

		String[] ids = pNameNodeIds.trim().split(",");

		// ids are only trimmed and validated when exactly two name nodes are listed
		if (ids != null && ids.length == 2) {
			ids[0] = getId(ids[0]);
			ids[1] = getId(ids[1]);

			if (!isValid(ids[0]) || !isValid(ids[1])) {
				return null;
			}
		}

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
	 * True only when the id list resolves and every id has a non-empty RPC address. A single id
	 * also passes.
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

	/**
	 * Does nothing without a host. The nameservice is set before the checks, so a thrown
	 * IllegalStateException leaves pHdfsConfiguration partly filled.
	 */
	public void configureHa(Configuration pHdfsConfiguration) {

		if (getNameNodeHost() == null) {
			return;
		}

		pHdfsConfiguration.set("dfs.nameservices", getNameNodeHost());

		String[] nameNodeIds = getNNIds();
		if (nameNodeIds == null) {
			throw new IllegalStateException("Name node ids configuration is wrong [" + getNameNodeIds() + "]");
		}

		// The id list is passed on as the original text, not as the trimmed ids.
		pHdfsConfiguration.set(getDfsHaNameNodesKeyPrefix(), getNameNodeIds());

		for (String id : nameNodeIds) {
			String key = getNameNodeRpcAddressKey(id);
			String rpcAddress = mHdfsProperties.getProperty(key);

			if (!isValid(rpcAddress)) {
				throw new IllegalStateException("No RPC address found for [" + key + "]");
			}

			pHdfsConfiguration.set(key, rpcAddress);
		}

		// A provider given in the dfs keys wins; otherwise ConfiguredFailoverProxyProvider is
		// used.
		String failOverKey = "dfs.client.failover.proxy.provider." + getNameNodeHost();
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
		// Null falls back to SIMPLE. The method is stored as text that getSecurityMethod parses
		// back.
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
