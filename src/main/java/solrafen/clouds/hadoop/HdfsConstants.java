package solrafen.clouds.hadoop;

/**
 * 
 * Constants for the HDFS connector.
 */
public interface HdfsConstants {

	/** properties file name path */
	String HDFS_PROPERTIES_FILENAME = "hdfs.properties";

	String HDFS_SCHEME = "hdfs";

	/**
	 * user name of the super user used for impersonation
	 */
	String HADOOP_SUPER_USER_NAME_PROP = "solrafen.hdfs.superuser.name";
	String HADOOP_SUPER_USER_NAME_DEF = "root";

	/**
	 * simple or kerberos security method is allowed
	 */
	String HADOOP_SECURITY_METHOD_PROP = "solrafen.hdfs.security.method";
	/**
	 * name() gives "SIMPLE", the exact constant name of the enum.
	 */
	String HADOOP_SECURITY_METHOD_DEF = AuthenticationMethod.SIMPLE.name();

	/**
	 * for kerberos access only, the key tab file must exist
	 */
	String HADOOP_SECURITY_KEYTAB_FILE_PROP = "solrafen.hdfs.security.key-tab.file";
	String HADOOP_SECURITY_KEYTAB_FILE_DEF = "/opt/solrafen/etc/trapd/hdfs.keytab";

	/**
	 * principal is required for Kerberos
	 */
	String HADOOP_SECURITY_PRINCIPAL_PROP = "solrafen.hdfs.security.principal";
	/**
	 * A null principal makes a Kerberos connect fail with "No security principal defined".
	 */
	String HADOOP_SECURITY_PRINCIPAL_DEF = null;

	String HADOOP_SECURITY_PRINCIPAL_PATTERN_PROP = "solrafen.hdfs.security.namenode.kerberos.principal.pattern";
	/**
	 * "*" is written to dfs.namenode.kerberos.principal.pattern and matches any namenode
	 * principal.
	 */
	String HADOOP_SECURITY_PRINCIPAL_PATTERN_DEF = "*";

	/**
	 * configure for security credential import in JVM
	 */
	String HADOOP_SECURITY_KERBEROS_USE_SUBJECT_CREDS_ONLY_PROP = "solrafen.hdfs.security.kerberos.useSubjectCredsOnly";
	boolean HADOOP_SECURITY_KERBEROS_USE_SUBJECT_CREDS_ONLY_DEF = false;

	/**
	 * host of the name node
	 */
	String HADOOP_NAME_NODE_HOST_PROP = "solrafen.hdfs.name-node.host";
	String HADOOP_NAME_NODE_HOST_DEF = null;

	/**
	 * port number of the name node
	 */
	String HADOOP_NAME_NODE_PORT_PROP = "solrafen.hdfs.name-node.port";
	/**
	 * This port is used only when HA is off. With HA, fs.defaultFS carries no port.
	 */
	int HADOOP_NAME_NODE_PORT_DEF = 8020;

	/**
	 * replication may be set per configuration XML
	 */
	String HADOOP_HDFS_REPLICATION_PROP = "solrafen.hdfs.replication";
	int HADOOP_HDFS_REPLICATION_DEF = 3;

	/**
	 * file permission may be set per configuration XML
	 */
	String HADOOP_HDFS_FILE_PERMISSION_PROP = "solrafen.hdfs.file.permission";
	/**
	 * Under the default umask 022 this gives 0644, and 0777 for directories gives 0755.
	 */
	String HADOOP_HDFS_FILE_PERMISSION_DEF = "0666"; // octal

	/**
	 * directory permission may be set per configuration XML
	 */
	String HADOOP_HDFS_DIR_PERMISSION_PROP = "solrafen.hdfs.dir.permission";
	String HADOOP_HDFS_DIR_PERMISSION_DEF = "0777"; // octal

	/**
	 * UMask for all created files and folders
	 */
	String HADOOP_HDFS_PERMISSION_UMASK_MODE_PROP = "solrafen.hdfs.permissions.umask-mode";
	/**
	 * parseInt with radix 8 turns "022" into 18, which is stored in
	 * HADOOP_HDFS_PERMISSION_UMASK_MODE_DEF0.
	 */
	String HADOOP_HDFS_PERMISSION_UMASK_MODE_DEF = "022"; // octal same as 18
															// decimal
	/**
	 * default numeric..
	 */
	int HADOOP_HDFS_PERMISSION_UMASK_MODE_DEF0 = Integer.parseInt(
			HADOOP_HDFS_PERMISSION_UMASK_MODE_DEF, 8);

	/**
	 * minimum block size of the name node
	 */
	String HADOOP_HDFS_NAME_NODE_MIN_BLOCK_SIZE_PROP = "solrafen.hdfs.namenode.fs-limits.min-block-size";
	/**
	 * 1,048,576 bytes is a multiple of the default 512-byte checksum, so computeBlockSize does not
	 * round it.
	 */
	int HADOOP_HDFS_NAME_NODE_MIN_BLOCK_SIZE_DEF = 1024 * 1024; // 1 MB

	/**
	 * IO buffer size, 128KB by default
	 */
	String HADOOP_IO_BUFFER_SIZE_PROP = "solrafen.hdfs.io.buffer-size";
	long HADOOP_IO_BUFFER_SIZE_DEF = 128 * 1024;

	/**
	 * number of entries fetched per listing call
	 */
	String LIST_CHUNK_SIZE_PROP = "solrafen.hdfs.list.chunk-size";
	int LIST_CHUNK_SIZE_DEF = 10000;

	/**
	 * retry job count
	 */
	String JOB_MAX_RETRY_COUNT_PROP = "solrafen.hdfs.job.max-retry-count";
	int JOB_MAX_RETRY_COUNT_DEF = 15;

	/**
	 * maximum threads for browse tasks
	 */
	String BROWSE_MAX_THREAD_COUNT_PROP = "solrafen.hdfs.browse.max-thread";
	int BROWSE_MAX_THREAD_COUNT_DEF = 15;

	/**
	 * get extension for partial files during upload
	 */
	String BROWSE_PARTIAL_EXT_PROP = "solrafen.hdfs.browse.partial.ext";
	String BROWSE_PARTIAL_EXT_DEF = ".partial";

	/**
	 * multi-part upload may be enabled, the default is true
	 */
	String MULTIPART_UPLOAD_SUPPORT_PROP = "solrafen.hdfs.support.multipart-upload";
	boolean MULTIPART_UPLOAD_SUPPORT_DEF = true;

	/**
	 * Available authentication methods
	 */
	enum AuthenticationMethod {
		/**
		 * connect treats every value other than SIMPLE as Kerberos.
		 */
		SIMPLE, KERBEROS
	}
	
	/**
	 * do we support symlink?
	 */
	String SYMLINK_SUPPORT_PROP = "solrafen.session.support.symlink";
	boolean SYMLINK_SUPPORT_DEF = false;


}
