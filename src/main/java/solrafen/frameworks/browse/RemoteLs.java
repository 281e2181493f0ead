package solrafen.frameworks.browse;

import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.io.RemoteFile;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of a listing: the requested URI, the file it names and, for a directory, its
 * entries. A listing of a single file has no entries array ({@link #getRemoteFiles()} is null).
 */
public class RemoteLs implements HasDu {

	private final URI mURI;
	private final RemoteFile mTargetFile;
	private final RemoteFile[] mRemoteFiles;

	public RemoteLs(URI pUri, RemoteFile pTarget, RemoteFile[] pFiles) {
		mURI = pUri;
		mTargetFile = pTarget;
		mRemoteFiles = pFiles;
	}

	public RemoteLs(URI pUri, RemoteFile pTarget, List<RemoteFile> pFiles) {
		this(pUri, pTarget, (pFiles == null) ? null : pFiles.toArray(new RemoteFile[pFiles.size()]));
	}

	public URI getURI() {
		return mURI;
	}

	public RemoteFile getTargetFile() {
		return mTargetFile;
	}

	/**
	 * @return the entries, or null for the listing of a single file
	 */
	public RemoteFile[] getRemoteFiles() {
		return mRemoteFiles;
	}

	/**
	 * True when the target is a directory; without a target, when the listing has entries.
	 */
	public boolean isDirectory() {
		if (mTargetFile == null) {
			return mRemoteFiles != null;
		}
		FileInfo info = mTargetFile.getFileInfo();
		return info != null && info.isDirectory();
	}

	/**
	 * Keeps only the entries the file set matches. A single-file listing is checked on its target:
	 * when it does not match, the result is a listing with no entries (an empty array).
	 *
	 * @param pFilters the file set, null for no filtering
	 * @return this when there is nothing to filter, else a new listing
	 */
	public RemoteLs filter(FileSet pFilters) {
		if (pFilters == null) {
			return this;
		}

		if (mRemoteFiles == null) {
			if (mTargetFile == null || pFilters.matches(mTargetFile)) {
				return this;
			}
			return new RemoteLs(mURI, mTargetFile, new RemoteFile[0]);
		}

		List<RemoteFile> kept = new ArrayList<RemoteFile>(mRemoteFiles.length);
		for (RemoteFile f : mRemoteFiles) {
			if (pFilters.matches(f)) {
				kept.add(f);
			}
		}
		return new RemoteLs(mURI, mTargetFile, kept);
	}

	/**
	 * For a single file, its size. For a listing, the sum over its entries: the sizes and count of
	 * the files and the count of the directories (links are not known). Entries of subdirectories
	 * count only when the listing holds them, so a recursive listing gives the whole tree.
	 */
	@Override
	public RemoteDu getDu() {
		if (mRemoteFiles == null) {
			FileInfo info = (mTargetFile == null) ? null : mTargetFile.getFileInfo();
			if (info == null || info.isDirectory()) {
				// a directory without its entries: nothing counted
				return RemoteDu.withDirectory(0, 0, 0, 0);
			}
			return RemoteDu.withFile(info.getLength());
		}

		long size = 0;
		long files = 0;
		long dirs = 0;
		for (RemoteFile f : mRemoteFiles) {
			FileInfo info = (f == null) ? null : f.getFileInfo();
			if (info == null) {
				continue;
			}
			if (info.isDirectory()) {
				dirs++;
			} else if (info.isFile()) {
				files++;
				size += info.getLength();
			}
		}
		return RemoteDu.withDirectory(size, files, dirs, 0);
	}
}
