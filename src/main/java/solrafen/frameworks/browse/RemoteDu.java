package solrafen.frameworks.browse;

/**
 * Disk usage of a file or a directory tree: total size in bytes and the number of files,
 * directories and links counted.
 */
public class RemoteDu implements HasDu {

	private final long mSize;
	private final long mFileCount;
	private final long mDirCount;
	private final long mLinkCount;

	private RemoteDu(long pSize, long pFiles, long pDirs, long pLinks) {
		mSize = pSize;
		mFileCount = pFiles;
		mDirCount = pDirs;
		mLinkCount = pLinks;
	}

	/**
	 * The usage of a single file: its size, one file.
	 */
	public static RemoteDu withFile(long pSize) {
		return new RemoteDu(pSize, 1, 0, 0);
	}

	public static RemoteDu withDirectory(long pSize, long pFiles, long pDirs, long pLinks) {
		return new RemoteDu(pSize, pFiles, pDirs, pLinks);
	}

	public long getSize() {
		return mSize;
	}

	public long getFileCount() {
		return mFileCount;
	}

	public long getDirCount() {
		return mDirCount;
	}

	public long getLinkCount() {
		return mLinkCount;
	}

	@Override
	public RemoteDu getDu() {
		return this;
	}
}
