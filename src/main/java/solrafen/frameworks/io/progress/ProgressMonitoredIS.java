/*
 * Wraps an input stream, counts each byte read on an ISProgressWatcher and lets another thread end
 * the reading by halting the watcher; close runs once and tells the watcher.
 */
package solrafen.frameworks.io.progress;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reports what is read to its watcher. Once the watcher is halted the stream reads as ended.
 */
public class ProgressMonitoredIS extends FilterInputStream
{
	private final ISProgressWatcher	mWatcher;
	private volatile boolean		mClosed;

	public ProgressMonitoredIS(InputStream pIn, ISProgressWatcher pWatcher)
	{
		super(pIn);
		if (pWatcher == null)
			throw new IllegalArgumentException("Null watcher not allowed.");
		mWatcher = pWatcher;
	}

	public ISProgressWatcher getWatcher()
	{
		return mWatcher;
	}

	public boolean isHalted()
	{
		return mWatcher.isHalted();
	}

	public boolean isClosed()
	{
		return mClosed;
	}

	@Override
	public int read() throws IOException
	{
		// Checked before every read, so a halt from another thread ends the stream at the next
		// call without closing the wrapped stream.
		if (isHalted())
			return -1;
		int b = in.read();
		if (b >= 0)
			mWatcher.bytesRead(1);
		return b;
	}

	@Override
	public int read(byte[] pBytes, int pOffset, int pLength) throws IOException
	{
		if (isHalted())
			return -1;
		int n = in.read(pBytes, pOffset, pLength);
		if (n > 0)
			mWatcher.bytesRead(n);
		return n;
	}

	/**
	 * Closes the stream and tells the watcher, once.
	 */
	@Override
	public void close() throws IOException
	{
		if (mClosed)
			return;
		// Set before the wrapped close, so a repeated call returns at once even when that close
		// threw.
		mClosed = true;
		try
		{
			super.close();
		}
		finally
		{
			// In finally, so the watcher hears of the close even when the wrapped close fails.
			mWatcher.streamClosed();
		}
	}
}
