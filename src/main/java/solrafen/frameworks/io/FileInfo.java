package solrafen.frameworks.io;

/**
 * What a storage reports about a path.
 */
public interface FileInfo
{
	boolean exists();

	boolean isFile();

	boolean isDirectory();

	/**
	 * Size in bytes; 0 for a directory.
	 */
	long getLength();

	/**
	 * Modification time in milliseconds since the epoch.
	 */
	long getLastModified();

	/**
	 * Permission bits as in a POSIX mode, e.g. 0755.
	 */
	short getPerms();

	/**
	 * An existing file or directory.
	 */
	public static class Default implements FileInfo
	{
		private final boolean	mDirectory;
		private final long		mLastModified;
		private final long		mLength;
		private short			mPerms;
		private StatTimes		mStatTimes;

		/**
		 * A directory.
		 */
		public Default(long pLastModified)
		{
			mDirectory = true;
			mLastModified = pLastModified;
			mLength = 0;
		}

		/**
		 * A regular file.
		 */
		public Default(long pLastModified, long pLength)
		{
			mDirectory = false;
			mLastModified = pLastModified;
			mLength = pLength;
		}

		@Override
		public boolean exists()
		{
			return true;
		}

		@Override
		public boolean isFile()
		{
			return !mDirectory;
		}

		@Override
		public boolean isDirectory()
		{
			return mDirectory;
		}

		@Override
		public long getLength()
		{
			return mLength;
		}

		@Override
		public long getLastModified()
		{
			return mLastModified;
		}

		@Override
		public short getPerms()
		{
			return mPerms;
		}

		public void setPerms(short pPerms)
		{
			mPerms = pPerms;
		}

		public void setStatTimes(StatTimes pStatTimes)
		{
			mStatTimes = pStatTimes;
		}
	}
}
