package solrafen.clouds.hadoop;

import solrafen.frameworks.browse.RemoteLs;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;

import java.net.URI;
import java.util.ArrayList;

import org.apache.hadoop.fs.FileStatus;

/**
 * Provides mappings between HDFS and FASP file objects.
 */
public class HdfsModelMapper {

	/**
	 * Null input gives null. Directories get no length, only a modification time.
	 */
	static FileInfo.Default toFileInfo(FileStatus pStats) {
		// verify input
		if (pStats == null) {
			return null;
		}

		FileInfo.Default result;

		if (pStats.isDirectory()) {
			result = new FileInfo.Default(pStats.getModificationTime());
		} else {
			result = new FileInfo.Default(pStats.getModificationTime(),
					pStats.getLen());
		}

		// set permissions (convert FsPermission object to octal)
		result.setPerms(pStats.getPermission().toShort());

		result.setStatTimes(new StatTimes(pStats.getModificationTime(),
				pStats.getAccessTime(), 0L));

		// return result
		return result;
	}

	/**
	 * creates a remote file from a Hadoop file status.
	 * 
	 * @param pReferenceUri
	 *            the reference URI (e.g.hdfs://xxx.xx)
	 * @param pFileObject
	 *            an object in the given directory
	 * 
	 * @return a remote file that points to the given object within the
	 *         directory, such as /dir/subdir, or /dir
	 * 
	 * @throws IllegalArgumentException
	 *             if there is a URI conversion issue with the file object that
	 *             is invalid
	 */
	static RemoteFile toRemoteFile(URI pReferenceUri, FileStatus pFileObject)
			throws IllegalArgumentException {

		// Only the path of the status is kept. Scheme and authority come from pReferenceUri.
		return new RemoteFile(replacePath(pReferenceUri, pFileObject.getPath()
				.toUri().getPath()), toFileInfo(pFileObject));
	}

	/**
	 * the URI with a new path
	 * 
	 * @param pReferenceUri
	 *            the existing URI that has the host setting (not null)
	 * @param pPath
	 *            the path to set for the new URI
	 * 
	 * @return the constructed URI
	 * @throws IllegalArgumentException
	 *             if there is a URI conversion issue with the reference URI
	 */
	static URI replacePath(URI pReferenceUri, String pPath)
			throws IllegalArgumentException {
		return RemoteFile.replacePath(pReferenceUri, pPath, true, true);
	}

	/**
	 * Creates a remote list from a file list
	 * 
	 * @param pUri
	 *            the URI
	 * @param pRemoteFile
	 *            the remote directory object (or null) if not needed
	 * @param pFiles
	 *            the file objects
	 * @return the remote list object for the given files
	 * @throws IllegalArgumentException
	 *             if there is a URI conversion issue with the parent folder
	 *             that is invalid URI
	 */
	static RemoteLs toRemoteLs(URI pUri, RemoteFile pRemoteFile,
			FileStatus[] pFiles) throws IllegalArgumentException {
		// A null array yields a listing with no entries array, while an empty array yields an
		// empty list.
		if (pFiles == null) {
			// return remote file only
			return new RemoteLs(pUri, pRemoteFile, (RemoteFile[]) null);
		}

		ArrayList<RemoteFile> res = new ArrayList<RemoteFile>(pFiles.length);

		// Entries keep the input order. One bad URI throws IllegalArgumentException and the whole
		// listing fails.
		for (FileStatus fileObject : pFiles) {
			res.add(toRemoteFile(pUri, fileObject));
		}

		return new RemoteLs(pUri, pRemoteFile, res);
	}
}
