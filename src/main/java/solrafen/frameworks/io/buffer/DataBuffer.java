/*
 * Holds bytes in an array that grows on demand, where mLength rather than the array size marks the
 * end of the data; appends and the opening of input streams synchronize on the buffer.
 */
package solrafen.frameworks.io.buffer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Bytes held in memory: output streams append, each input stream reads from the first byte.
 */
public class DataBuffer
{
	private byte[]	mBytes	= new byte[0];
	private int		mLength;

	public synchronized void clear()
	{
		mBytes = new byte[0];
		mLength = 0;
	}

	public synchronized long getLength()
	{
		return mLength;
	}

	public OutputStream openOutputStream()
	{
		return new OutputStream()
		{
			@Override
			public void write(int pByte)
			{
				append(new byte[] { (byte) pByte }, 0, 1);
			}

			@Override
			public void write(byte[] pBytes, int pOffset, int pLength)
			{
				append(pBytes, pOffset, pLength);
			}
		};
	}

	/**
	 * Reads what the buffer holds when it is opened.
	 */
	public synchronized InputStream openInputStream()
	{
		return new ByteArrayInputStream(mBytes, 0, mLength);
	}

	private synchronized void append(byte[] pBytes, int pOffset, int pLength)
	{
		if (pLength > mBytes.length - mLength)
		{
			// Grows to the needed length or to double the capacity capped at Integer.MAX_VALUE -
			// 8, whichever is larger; e.g. capacity 8192 holding 8000 bytes plus 500 more becomes
			// 16384.
			long size = Math.max((long) mLength + pLength, Math.min(2L * mBytes.length, Integer.MAX_VALUE - 8));
			if (size > Integer.MAX_VALUE - 8)
				throw new OutOfMemoryError("Data buffer larger than 2 GB");
			// The 8192 floor stops a small first write on the empty array from allocating only its
			// own size.
			mBytes = Arrays.copyOf(mBytes, (int) Math.max(size, 8192));
		}
		System.arraycopy(pBytes, pOffset, mBytes, mLength, pLength);
		mLength += pLength;
	}
}
