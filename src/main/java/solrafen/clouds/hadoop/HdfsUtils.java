/*
 * Converts between URIs, Hadoop Paths and path strings, unwraps UnexpectedHdfsException, and
 * copies a bounded number of bytes between streams.
 */
package solrafen.clouds.hadoop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

public class HdfsUtils {

	private HdfsUtils() {
	}

	public static Path createPath_old(URI pUri) {

		if (!HdfsConstants.HDFS_SCHEME.equals(pUri.getScheme()) && pUri.getScheme() != null
				&& !pUri.getScheme().isEmpty()) {
			return new Path(pUri.getScheme(), null, pUri.getPath());
		}

		return new Path(pUri.getPath());
	}

	public static Path createPath(URI pUri) {

		if (pUri == null) {
			return null;
		}

		return new Path(pUri.getPath());
	}

	public static String getPath(Path pPath) {

		if (pPath == null) {
			return null;
		}

		return pPath.toUri().getPath();
	}

	/**
	 * Only an UnexpectedHdfsException whose cause is an IOException is unwrapped; any other
	 * exception is returned unchanged.
	 */
	public static IOException unwrapIO(IOException pIo) {
		if (pIo instanceof UnexpectedHdfsException && pIo.getCause() instanceof IOException) {
			return (IOException) pIo.getCause();
		}
		return pIo;
	}

	public static long copyBytes(InputStream pIn, OutputStream pOut, int pBufferSize, long pCount, boolean pClose)
			throws IOException {
		byte buf[] = new byte[pBufferSize];
		int bytesRead = -1;
		// A negative count means copy until end of input.
		long bytesRemaining = pCount >= 0 ? pCount : Long.MAX_VALUE;
		long totalRead = 0;
		try {
			// Each read asks for at most the remaining count, e.g. count 10 with a 4-byte buffer
			// reads 4, 4, then 2.
			while (bytesRemaining > 0 && (bytesRead = pIn.read(buf, 0, (int) (bytesRemaining < buf.length ? bytesRemaining : buf.length))) != -1) {
				totalRead += bytesRead;
				pOut.write(buf, 0, bytesRead);
				bytesRemaining -= bytesRead;
			}
			if (pClose) {
				pOut.close();
				// Nulling after a successful close stops the finally block from closing the
				// streams again; on failure both are closed through IOUtils.closeStream.
				pOut = null;
				pIn.close();
				pIn = null;
			}
			return totalRead;
		} finally {
			if (pClose) {
				IOUtils.closeStream(pOut);
				IOUtils.closeStream(pIn);
			}
		}
	}
}
