package solrafen.frameworks.io.buffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Growable in-memory bytes. Writes append; every input stream reads from the first byte. The data
 * is kept in blocks, so growing never copies and the size is not bound to an array's.
 */
public class DataBuffer
{
	private static final int		sMinBlockSize	= 8 * 1024;
	private static final int		sMaxBlockSize	= 8 * 1024 * 1024;

	/**
	 * Every block but the last is full.
	 */
	private final ArrayList<byte[]>	mBlocks			= new ArrayList<byte[]>();
	private long					mLength;

	public DataBuffer()
	{
	}

	/**
	 * Drops the data. Streams opened before read nothing more.
	 */
	public synchronized void clear()
	{
		mBlocks.clear();
		mLength = 0;
	}

	public synchronized long getLength()
	{
		return mLength;
	}

	/**
	 * A stream appending to the data; closing it is not needed.
	 */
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
				if (pOffset < 0 || pLength < 0 || pOffset + pLength > pBytes.length || pOffset + pLength < 0)
					throw new IndexOutOfBoundsException();
				append(pBytes, pOffset, pLength);
			}
		};
	}

	/**
	 * A new stream over the data from its first byte on. It sees what is appended while it is read.
	 */
	public InputStream openInputStream()
	{
		return new InputStream()
		{
			private long mPosition;

			@Override
			public int read()
			{
				byte[] one = new byte[1];
				int n = read(one, 0, 1);
				return n < 0 ? -1 : one[0] & 0xff;
			}

			@Override
			public int read(byte[] pBytes, int pOffset, int pLength)
			{
				if (pOffset < 0 || pLength < 0 || pOffset + pLength > pBytes.length || pOffset + pLength < 0)
					throw new IndexOutOfBoundsException();
				if (pLength == 0)
					return 0;
				int n = copyOut(mPosition, pBytes, pOffset, pLength);
				if (n > 0)
					mPosition += n;
				return n;
			}

			@Override
			public long skip(long pCount)
			{
				if (pCount <= 0)
					return 0;
				long n = Math.max(0, Math.min(pCount, getLength() - mPosition));
				mPosition += n;
				return n;
			}

			@Override
			public int available() throws IOException
			{
				return (int) Math.max(0, Math.min(Integer.MAX_VALUE, getLength() - mPosition));
			}
		};
	}

	private synchronized void append(byte[] pBytes, int pOffset, int pLength)
	{
		while (pLength > 0)
		{
			long filled = filledBefore(mBlocks.size() - 1);
			byte[] last = mBlocks.isEmpty() ? null : mBlocks.get(mBlocks.size() - 1);
			int used = last == null ? 0 : (int) (mLength - filled);
			if (last == null || used == last.length)
			{
				// blocks double up to the maximum, so small data stays small
				int size = last == null ? sMinBlockSize : Math.min(sMaxBlockSize, last.length * 2);
				last = new byte[Math.max(size, sMinBlockSize)];
				mBlocks.add(last);
				used = 0;
			}
			int n = Math.min(pLength, last.length - used);
			System.arraycopy(pBytes, pOffset, last, used, n);
			mLength += n;
			pOffset += n;
			pLength -= n;
		}
	}

	/**
	 * Bytes held by the blocks before the given one.
	 */
	private long filledBefore(int pBlock)
	{
		long result = 0;
		for (int i = 0; i < pBlock; i++)
			result += mBlocks.get(i).length;
		return result;
	}

	/**
	 * Copies from the given position; -1 at the end of the data.
	 */
	private synchronized int copyOut(long pPosition, byte[] pBytes, int pOffset, int pLength)
	{
		if (pPosition >= mLength)
			return -1;
		int copied = 0;
		long blockStart = 0;
		for (int i = 0; i < mBlocks.size() && copied < pLength; i++)
		{
			byte[] block = mBlocks.get(i);
			long blockEnd = Math.min(blockStart + block.length, mLength);
			long from = pPosition + copied;
			if (from < blockEnd)
			{
				int n = (int) Math.min(pLength - copied, blockEnd - from);
				System.arraycopy(block, (int) (from - blockStart), pBytes, pOffset + copied, n);
				copied += n;
			}
			blockStart += block.length;
		}
		return copied;
	}
}
