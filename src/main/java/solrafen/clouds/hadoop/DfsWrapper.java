package solrafen.clouds.hadoop;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.Callable;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Provides data access methods to a specific {@link DistributedFileSystem}.
 */
public class DfsWrapper {

	/**
	 * Volatile so that a reassignment of either identity is seen by threads that call doAs
	 * afterwards; the file system handle itself is final.
	 */
	protected volatile UserGroupInformation mAdminUser;
	/**
	 * Identity used for all ordinary data access; only getStatus runs as the administrator.
	 */
	protected volatile UserGroupInformation mProxyUser;
	private final DistributedFileSystem mFileSystem;

	/**
	 * Creates a new {@link DfsWrapper} with the specified credentials and
	 * {@link DistributedFileSystem}.
	 * 
	 * @param pFileSystem
	 *            {@link DistributedFileSystem}
	 * @param pAdminUser
	 *            {@link UserGroupInformation} belonging to HDFS Administrator
	 * @param pProxyUser
	 *            {@link UserGroupInformation} for accessing HDFS
	 */
	public DfsWrapper(DistributedFileSystem pFileSystem, UserGroupInformation pAdminUser,
			UserGroupInformation pProxyUser) {
		mAdminUser = pAdminUser;
		mProxyUser = pProxyUser;
		mFileSystem = pFileSystem;
	}

	/**
	 * Gets the DistributedFileSystem.
	 * 
	 * @return {@link DistributedFileSystem}
	 */
	DistributedFileSystem getFileSystem() {
		return mFileSystem;
	}

	/** 
	 * Closes the HDFS filesystem.
	 */
	void close() throws IOException {
		mFileSystem.close();
	}

	/**
	 * Runs pCall under the given identity. IOExceptions pass through unchanged so callers can
	 * still test for FileNotFoundException. Every other failure, including runtime exceptions,
	 * errors and interruption, is rethrown as UnexpectedHdfsException.
	 */
	private <T> T doAs(UserGroupInformation pUser, final Callable<T> pCall) throws IOException {
		PrivilegedExceptionAction<T> pea = new PrivilegedExceptionAction<T>() {
			@Override
			public T run() throws IOException {
				try {
					return pCall.call();
				} catch (IOException e) {
					// Must stay ahead of the Exception clause, or IOExceptions would be wrapped
					// and lose their type.
					throw e;
				} catch (Exception e) {
					throw new UnexpectedHdfsException(e.getMessage(), e);
				}
			}
		};

		try {
			return pUser.doAs(pea);
		} catch (InterruptedException ie) {
			// Interruption is reported as UnexpectedHdfsException, not as an IOException.
			throw new UnexpectedHdfsException(ie.getMessage(), ie);
		} catch (IOException io) {
			// IOExceptions raised by doAs itself or by run() keep their original type here too.
			throw io;
		} catch (Throwable t) {
			throw new UnexpectedHdfsException(t.getMessage(), t);
		}
	}

	<T> T doAsAdmin(Callable<T> pCall) throws IOException {
		return doAs(mAdminUser, pCall);
	}

	<T> T doAsUser(Callable<T> pCall) throws IOException {
		return doAs(mProxyUser, pCall);
	}

	/**
	 * Gets the default block size for the assigned HDFS cluster.
	 * 
	 * @return block size in bytes.
	 */
	long getDefaultBlockSize() {
		// Not wrapped in doAs: it reads the default from the file system handle and makes no call
		// as a user.
		return mFileSystem.getDefaultBlockSize();
	}

	/**
	 * Gets {@link FileStatus} of the specified {@link Path} according to
	 * underlying {@link UserGroupInformation}.
	 * 
	 * @param pPath
	 *            {@link Path} to inspect
	 * @return the {@link FileStatus}
	 * @throws IOException
	 */
	FileStatus getFileStatus(final Path pPath) throws IOException {
		return doAsUser(new Callable<FileStatus>() {
			@Override
			public FileStatus call() throws IOException {
				return mFileSystem.getFileStatus(pPath);
			}
		});
	}

	/**
	 * Lists {@link FileStatus} of the specified {@link Path} according to
	 * underlying {@link UserGroupInformation}.
	 * 
	 * @param pPath
	 *            {@link Path} to inspect
	 * @return the {@link FileStatus}
	 * @throws IOException
	 */
	FileStatus[] listStatus(final Path pPath) throws IOException {
		return doAsUser(new Callable<FileStatus[]>() {
			@Override
			public FileStatus[] call() throws IOException {
				return mFileSystem.listStatus(pPath);
			}
		});
	}

	/**
	 * Creates a directory according to underlying {@link UserGroupInformation}
	 * and {@link FsPermission}.
	 * 
	 * @param pPath
	 *            {@link Path} to create
	 * @return true if created, false otherwise
	 * @throws IOException
	 */
	boolean mkdir(final Path pPath, final FsPermission pPerm) throws IOException {
		return doAsUser(new Callable<Boolean>() {
			@Override
			public Boolean call() throws IOException {
				// Creates only the last path element, unlike mkdirs below.
				return mFileSystem.mkdir(pPath, pPerm);
			}
		}).booleanValue();
	}

	/**
	 * Creates a directory path (like mkdir -p). according to underlying
	 * {@link UserGroupInformation} and specified {@link FsPermission}.
	 * 
	 * @param pPath
	 *            {@link Path} to create
	 * @return true if created, false otherwise
	 * @throws IOException
	 */
	boolean mkdirs(final Path pPath, final FsPermission pPerm) throws IOException {
		return doAsUser(new Callable<Boolean>() {
			@Override
			public Boolean call() throws IOException {
				return mFileSystem.mkdirs(pPath, pPerm);
			}
		}).booleanValue();
	}

	/**
	 * Deletes the specified {@link Path} according to
	 * underlying {@link UserGroupInformation}.
	 * 
	 * @param pPath
	 *            {@link Path} to delete
	 * @param pRecursive
	 * 			  for non-empty delete if true, false otherwise
	 * @throws IOException
	 */
	void delete(final Path pPath, final boolean pRecursive) throws IOException {
		// The boolean from delete is dropped, so this returns normally even when nothing was
		// deleted.
		doAsUser(new Callable<Boolean>() {
			@Override
			public Boolean call() throws IOException {
				return mFileSystem.delete(pPath, pRecursive);
			}
		});
	}

	/**
	 * Gets status information of the specified {@link Path} according to
	 * underlying {@link UserGroupInformation}.
	 * 
	 * @param pPath
	 *            {@link Path} to inspect
	 * @return the {@link FsStatus}
	 * @throws IOException on error
	 */
	FsStatus getStatus(final Path pPath) throws IOException {
		// Runs as the administrator, unlike the other operations; remoteDf depends on this.
		return doAsAdmin(new Callable<FsStatus>() {
			@Override
			public FsStatus call() throws IOException {
				return mFileSystem.getStatus(pPath);
			}
		});
	}

	/**
	 * Gets checksum for the specified {@link Path} file according to
	 * underlying {@link UserGroupInformation}.
	 * 
	 * @param pPath {@link Path} of the file
	 * @return the {@link FileChecksum} if the file
	 * @throws IOException on error
	 */
	FileChecksum getFileChecksum(final Path pPath) throws IOException {
		return doAsUser(new Callable<FileChecksum>() {
			@Override
			public FileChecksum call() throws IOException {
				return mFileSystem.getFileChecksum(pPath);
			}
		});
	}

	/**
	 * Opens the specified {@link Path} for reading according to
	 * underlying {@link UserGroupInformation}.
	 * 
	 * @param pPath
	 *            {@link Path} to create
	 * @return an {@link FSDataInputStream}
	 * @throws IOException
	 */
	FSDataInputStream open(final Path pPath, final int pBufSize) throws IOException {
		return doAsUser(new Callable<FSDataInputStream>() {
			@Override
			public FSDataInputStream call() throws IOException {
				// The stream is opened as the proxy user and is returned open; the caller must
				// close it.
				return mFileSystem.open(pPath, pBufSize);
			}
		});
	}
	
	/**
	 * Creates the specified {@link Path} file according to
	 * underlying {@link UserGroupInformation}.
	 * 
	 * @param pPath
	 *            {@link Path} to create
	 * @param pOverwrite if true will overwrite, false otherwise
	 * @return the {@link FSDataOutputStream}
	 * @throws IOException
	 */
	FSDataOutputStream create(final Path pPath, final boolean pOverwrite) throws IOException {
		return doAsUser(new Callable<FSDataOutputStream>() {
			@Override
			public FSDataOutputStream call() throws IOException {
				return mFileSystem.create(pPath, pOverwrite);
			}
		});
	}

	/**
	 * Appends to the specified {@link Path} file according to
	 * underlying {@link UserGroupInformation}.
	 * 
	 * @param pPath
	 *            {@link Path} to create
	 * @param pBufferSize the buffer size for the operation
	 * @return the {@link FSDataOutputStream}
	 * @throws IOException
	 */
	FSDataOutputStream append(final Path pPath, final int pBufferSize) throws IOException {
		return doAsUser(new Callable<FSDataOutputStream>() {
			@Override
			public FSDataOutputStream call() throws IOException {
				// No progress callback is passed.
				return mFileSystem.append(pPath, pBufferSize, null);
			}
		});
	}

	/**
	 * Sets permission for the specified {@link Path} according to
     * the underlying {@link UserGroupInformation}
	 *
	 * @param pPath {@link Path}
	 * @param pPermission the new permission to set
	 * @throws IOException on error
	 */
	void setPermission(final Path pPath, final FsPermission pPermission) throws IOException {
		// Checked before any HDFS call, so a null permission fails with IllegalArgumentException
		// instead of an IOException.
		if (pPermission == null) {
			throw new IllegalArgumentException("Null permission not allowed");
		}
		
		doAsUser(new Callable<Void>() {
			@Override
			public Void call() throws IOException {
				mFileSystem.setPermission(pPath, pPermission);
				// A Callable<Void> has to return something, and null is the only Void value.
				return null;
			}
		});
	}

	/**
	 * Sets ownership for the specified {@link Path} according to the underlying
	 * {@link UserGroupInformation}.
	 * 
	 * @param pPath
	 *            {@link Path}
	 * @param pUser
	 *            owning user
	 * @param pGroup
	 *            owning group
	 * @throws IOException
	 *             on error
	 */
	void setOwner(final Path pPath, final String pUser, final String pGroup) throws IOException {
		doAsUser(new Callable<Void>() {
			@Override
			public Void call() throws IOException {
				mFileSystem.setOwner(pPath, pUser, pGroup);
				return null;
			}
		});
	}

	/**
	 * Sets modification and access times for the specified {@link Path}
	 * according to the underlying {@link UserGroupInformation}.
	 * 
	 * @param pPath
	 *            {@link Path}
	 * @param pMtime
	 *            modification time
	 * @param pAtime
	 *            access time
	 * @throws IOException
	 *             on error
	 */
	void setTimes(final Path pPath, final long pMtime, final long pAtime) throws IOException {
		doAsUser(new Callable<Void>() {
			@Override
			public Void call() throws IOException {
				mFileSystem.setTimes(pPath, pMtime, pAtime);
				return null;
			}
		});
	}
}
