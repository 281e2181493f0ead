package solrafen.frameworks.io.progress;

import solrafen.frameworks.util.clock.Chrono;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the bytes read through a ProgressMonitoredIS and the time since it was made, and can halt
 * the stream.
 */
public class ISProgressWatcher
{
	private static final Logger	sLog				= LoggerFactory.getLogger(ISProgressWatcher.class);

	private final String		mName;
	private final AtomicLong	mBytesTransferred	= new AtomicLong();
	private final Chrono		mChrono				= new Chrono();
	private volatile long		mBytesToTransfer;
	private volatile boolean	mHalted;

	public ISProgressWatcher(long pBytesToTransfer, String pName)
	{
		mBytesToTransfer = pBytesToTransfer;
		mName = pName;
	}

	public void setBytesToTransfer(long pBytesToTransfer)
	{
		mBytesToTransfer = pBytesToTransfer;
	}

	/**
	 * From now on the watched stream reads as ended.
	 */
	public void halt()
	{
		mHalted = true;
	}

	public boolean isHalted()
	{
		return mHalted;
	}

	void bytesRead(long pCount)
	{
		mBytesTransferred.addAndGet(pCount);
	}

	void streamClosed()
	{
		if (sLog.isDebugEnabled())
			sLog.debug(mName + ": " + mBytesTransferred.get() + " of " + mBytesToTransfer + " bytes in "
					+ mChrono.elapsedMillis() + " ms" + (mHalted ? " (halted)" : ""));
	}
}
