package solrafen.frameworks.io;

/**
 * Time stamps of a file, in milliseconds since the epoch.
 */
public class StatTimes
{
	private final long	mLastModifiedTime;
	private final long	mAccessTime;

	public StatTimes(long pLastModifiedTime, long pAccessTime, long pCreationTime)
	{
		mLastModifiedTime = pLastModifiedTime;
		mAccessTime = pAccessTime;
	}

	public long getLastModifiedTime()
	{
		return mLastModifiedTime;
	}

	public long getAccessTime()
	{
		return mAccessTime;
	}
}
