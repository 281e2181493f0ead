/*
 * Adds HDFS file-level settings to StorageConfig; HdfsServiceConfig implements it, with symlink
 * support as the one writable setting.
 */
package solrafen.clouds.hadoop;

import solrafen.frameworks.remote.StorageConfig;

import org.apache.hadoop.fs.permission.FsPermission;

public interface HdfsStorageConfig extends StorageConfig {

	String getPartialExtension();

	boolean isSymlinkSupport();

	int getIOBufferSize();

	FsPermission getDirPermission();

	FsPermission getFilePermission();

	int getReplicationFactor();

	void setSymlinkSupport(boolean pSupport);
}
