package solrafen.frameworks.transfer.job;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.job.AsJob;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

/**
 * Reads a range of a remote file into a stream. A try asks only for the bytes still missing, so a
 * retried read never writes a byte twice.
 */
public class BaseReadJob implements AsJob<Long> {

	/**
	 * A try that delivered fewer bytes than asked.
	 */
	public static class IncompleteRead extends IOException {

		private static final long serialVersionUID = 1L;

		public IncompleteRead(String pMessage) {
			super(pMessage);
		}
	}

	private final AbstractConnector<?, ?> mConnector;
	private final URI mUri;
	private final long mOffset;
	private final long mLength;
	private final OutputStream mOut;
	private long mWritten;

	public BaseReadJob(AbstractConnector<?, ?> pConnector, URI pUri, long pOffset, long pLength, OutputStream pOut) {
		mConnector = pConnector;
		mUri = pUri;
		mOffset = pOffset;
		mLength = pLength;
		mOut = pOut;
	}

	/**
	 * Returns the bytes read; the caller's stream is flushed, never closed.
	 */
	@Override
	public Long call() throws Exception {
		long missing = mLength - mWritten;
		OutputStream counting = new OutputStream() {
			@Override
			public void write(int pByte) throws IOException {
				mOut.write(pByte);
				mWritten++;
			}

			@Override
			public void write(byte[] pBytes, int pOff, int pLen) throws IOException {
				mOut.write(pBytes, pOff, pLen);
				mWritten += pLen;
			}

			@Override
			public void close() throws IOException {
				mOut.flush();
			}
		};
		mConnector.download(mUri, mOffset + mLength - missing, missing, counting);
		counting.close();
		if (mWritten < mLength) {
			throw new IncompleteRead("Read [" + (missing - (mLength - mWritten)) + "] of [" + missing + "] bytes at offset ["
					+ (mOffset + mLength - missing) + "] of [" + mUri.getPath() + "]");
		}
		return mWritten;
	}
}
