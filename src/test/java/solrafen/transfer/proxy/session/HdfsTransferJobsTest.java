/*
 * Runs uploads and downloads through HdfsFixture sessions opened as alice, then inspects the
 * target, the .partial file and the .parts folder directly through fs(). CutStream makes an upload
 * fail at a chosen byte and counts what a later try reads. That count is how the resume tests
 * prove only missing parts were sent. setUpClass prepares a folder anyone may write and a
 * subfolder owned by bob for the permission check in testRetries. The last two tests drive retries
 * through the session's connector.
 */
package solrafen.transfer.proxy.session;

import static org.junit.Assert.*;
import static solrafen.HdfsFixture.fs;
import static solrafen.HdfsFixture.uri;

import solrafen.HdfsFixture;
import solrafen.clouds.hadoop.HdfsConnector;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.JobRetryHandler;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.job.BaseReadJob;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.TrapTransfer.UploadPolicy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.ipc.RemoteException;
import org.apache.hadoop.ipc.StandbyException;
import org.apache.hadoop.security.AccessControlException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Uploads (single put, multipart, resume, sections), downloads and retries on the shared
 * MiniDFSCluster, through TrapServices as Trapd opens sessions.
 */
public class HdfsTransferJobsTest {

	private static final String DIR = "/transfer-test";
	private static final int M = 1 << 20;
	private static final String PART_1M = "solrafen.transfer.upload.part-size=1M";
	private static final long MTIME = 1_500_000_000_000L;

	/**
	 * Counts the bytes read (skipped bytes are not read) and fails once the limit is reached.
	 */
	static class CutStream extends FilterInputStream {
		/**
		 * Bytes still allowed before reads start to fail.
		 */
		long mLeft;
		/**
		 * Bytes returned by read(byte[], int, int); FilterInputStream.skip goes straight to the
		 * wrapped stream, so skipped bytes are not counted.
		 */
		long mRead;

		CutStream(byte[] pData, long pLimit) {
			super(new ByteArrayInputStream(pData));
			mLeft = pLimit;
		}

		@Override
		public int read(byte[] pBuf, int pOff, int pLen) throws IOException {
			if (mLeft <= 0) {
				throw new IOException("cut off");
			}
			// Each read is capped at the bytes left, so the limit is hit exactly; the -1 at end of
			// data is neither subtracted nor counted.
			int n = super.read(pBuf, pOff, (int) Math.min(pLen, mLeft));
			mLeft -= Math.max(n, 0);
			mRead += Math.max(n, 0);
			return n;
		}
	}

	@BeforeClass
	public static void setUpClass() throws Exception {
		// 0777 lets alice create under DIR; bob's folder at 0755 belongs to bob, so alice cannot
		// write there, which testRetries depends on.
		fs().mkdirs(new Path(DIR));
		fs().setPermission(new Path(DIR), new FsPermission((short) 0777));
		Path bob = new Path(DIR, "bob");
		fs().mkdirs(bob);
		fs().setOwner(bob, "bob", "bob");
		fs().setPermission(bob, new FsPermission((short) 0755));
	}

	private static byte[] bytes(int pSize) {
		byte[] result = new byte[pSize];
		new Random(pSize).nextBytes(result);
		return result;
	}

	/**
	 * One session per upload, with fixed time stamps and the given section, closed even when the
	 * upload fails.
	 */
	private static TrapTransfer put(String pPath, String pQuery, String pId, InputStream pData, long pSize,
			TransferSection pSection) throws Exception {
		URI uri = uri("alice", pPath, pQuery);
		BaseProxySession session = HdfsFixture.open(uri);
		try {
			TrapTransfer result = new TrapTransfer(pId, uri, pSize);
			result.setTimeStamps(new StatTimes(MTIME, MTIME, MTIME));
			result.setTransferSection(pSection);
			session.upload(result, pData);
			return result;
		} finally {
			session.close();
		}
	}

	private static void putFails(String pPath, String pQuery, byte[] pData, long pCut) throws Exception {
		try {
			put(pPath, pQuery, "cut", new CutStream(pData, pCut), pData.length, null);
			fail("upload not cut off");
		} catch (TrapException e) {
			assertEquals(TrapError.TRANSFER_ERROR, e.getError());
		}
	}

	private static void assertUploaded(String pPath, byte[] pData) throws Exception {
		try (InputStream in = fs().open(new Path(pPath))) {
			assertArrayEquals(pData, in.readAllBytes());
		}
		// The upload's time stamps must be applied to the final file.
		assertEquals(MTIME, fs().getFileStatus(new Path(pPath)).getModificationTime());
		assertFalse(fs().exists(new Path(pPath + ".partial")));
		assertFalse(fs().exists(new Path(pPath + ".parts")));
	}

	@Test
	public void testOpenSession() throws Exception {
		try {
			HdfsFixture.open(uri(null, DIR, null));
			fail("no user accepted");
		} catch (TrapException e) {
			assertEquals(TrapError.INVALID_LOGIN_PASSWORD, e.getError());
		}
		URI dir = uri("alice", DIR + "/mine", null);
		BaseProxySession session = HdfsFixture.open(dir);
		try {
			session.browse(s -> s.remoteMkdir(dir, true, null));
		} finally {
			session.close();
		}
		assertEquals("alice", fs().getFileStatus(new Path(dir.getPath())).getOwner());
	}

	@Test
	public void testSinglePutReplacesTarget() throws Exception {
		String path = DIR + "/single.bin";
		// The old file is longer than the new data, so an exact match shows the target was
		// replaced rather than written over in place.
		try (FSDataOutputStream out = fs().create(new Path(path))) {
			out.write(bytes(5000));
		}
		byte[] data = bytes(3000);
		TrapTransfer t = put(path, null, "p1", new ByteArrayInputStream(data), data.length, null);
		assertEquals(UploadPolicy.SINGLE_PUT, t.getUploadPolicy());
		assertUploaded(path, data);
	}

	@Test
	public void testMultipartFollowsPartSize() throws Exception {
		String path = DIR + "/multi.bin";
		byte[] data = bytes(5 * M + 123);
		TrapTransfer t = put(path, "solrafen.transfer.upload.part-size=2M", "m1", new ByteArrayInputStream(data),
				data.length, null);
		assertEquals(UploadPolicy.MULTIPART, t.getUploadPolicy());
		assertUploaded(path, data);
		// 5M + 123 bytes in 2M parts make three parts, and the joined file keeps 2M as its block
		// size.
		assertEquals(2 * M, fs().getFileStatus(new Path(path)).getBlockSize());
	}

	@Test
	public void testResumeSendsOnlyMissingParts() throws Exception {
		String path = DIR + "/resume.bin";
		byte[] data = bytes(3 * M + M / 2);
		// Cut at 2M + 1000, parts 1 and 2 are complete; the 1000 bytes of part 3 are not kept, and
		// the parts carry the failed transfer's id "cut".
		putFails(path, PART_1M, data, 2 * M + 1000);
		assertTrue(fs().exists(new Path(path + ".partial")));
		List<String> parts = new ArrayList<String>();
		for (FileStatus st : fs().listStatus(new Path(path + ".parts"))) {
			parts.add(st.getPath().getName() + ":" + st.getLen());
		}
		assertEquals(List.of("cut_000001:" + M, "cut_000002:" + M), parts);

		CutStream all = new CutStream(data, Long.MAX_VALUE);
		put(path, PART_1M, "r2", all, data.length, null);
		// The resume runs under another id, r2, yet reads only 3.5M − 2M = 1.5M, so the two kept
		// parts are reused.
		assertEquals(data.length - 2 * M, all.mRead);
		assertUploaded(path, data);
	}

	@Test
	public void testResumeKeepsThePartialsPartSize() throws Exception {
		String path = DIR + "/resized.bin";
		byte[] data = bytes(5 * M + M / 2);
		// The first try keeps one full 2M part; the retry asks for 1M parts, but reading 5.5M − 2M
		// = 3.5M shows it continued from that 2M part.
		putFails(path, "solrafen.transfer.upload.part-size=2M", data, 2 * M + 1000);
		CutStream all = new CutStream(data, Long.MAX_VALUE);
		put(path, PART_1M, "r2", all, data.length, null);
		assertEquals(data.length - 2 * M, all.mRead);
		assertUploaded(path, data);
	}

	@Test
	public void testFailureWithoutResumeLeavesNothing() throws Exception {
		String path = DIR + "/noresume.bin";
		putFails(path, PART_1M + "&solrafen.transfer.resume=false", bytes(3 * M + M / 2), 2 * M + 1000);
		assertFalse(fs().exists(new Path(path + ".partial")));
		assertFalse(fs().exists(new Path(path + ".parts")));
	}

	@Test
	public void testJoinOntoAKeptTargetFailsAndKeepsTheData() throws Exception {
		String path = DIR + "/kept.bin";
		// A 10-byte target exists first; with delete-before=false it stays in place while the
		// parts are sent, and the join onto it must fail.
		put(path, null, "k0", new ByteArrayInputStream(bytes(10)), 10, null);
		byte[] data = bytes(2 * M + 1);
		try {
			put(path, PART_1M + "&solrafen.transfer.upload.delete-before=false", "k1", new ByteArrayInputStream(data),
					data.length, null);
			fail("join onto an existing file reported as done");
		} catch (TrapException e) {
			assertEquals(TrapError.TRANSFER_ERROR, e.getError());
		}
		// All 2M + 1 bytes remain in the parts folder, so nothing sent is lost.
		assertEquals(data.length, fs().getContentSummary(new Path(path + ".parts")).getLength());
	}

	@Test
	public void testLastSectionJoins() throws Exception {
		String path = DIR + "/sections.bin";
		// 3M + M/3 bytes in 1M parts make four parts; sections 1 to 2 store parts without the
		// target, and sections 3 to 4 of the same upload u1 complete and join it.
		byte[] data = bytes(3 * M + M / 3);
		put(path, PART_1M, "s1", new ByteArrayInputStream(data), data.length, new TransferSection("u1", 1, 2));
		assertFalse(fs().exists(new Path(path)));
		assertTrue(fs().exists(new Path(path + ".partial")));
		put(path, PART_1M, "s2", new ByteArrayInputStream(data), data.length, new TransferSection("u1", 3, 4));
		assertUploaded(path, data);
		String one = DIR + "/one-part.bin";
		// A 1000-byte transfer read from a longer stream, as the only section of u2, gives just
		// the first 1000 bytes.
		put(one, PART_1M, "s3", new ByteArrayInputStream(data), 1000, new TransferSection("u2", 1, 1));
		assertUploaded(one, Arrays.copyOf(data, 1000));
	}

	/**
	 * The session's download is one BaseReadJob under the connector's retry handler. A short try
	 * is made honestly: the remote file is shorter than asked on the first try and grows before the
	 * retry (the handler passed is the connector's own, after appending the rest).
	 */
	@Test
	public void testGetRetriesShortReadForTheRestOnly() throws Exception {
		Path path = new Path(DIR, "grow.bin");
		byte[] data = bytes(300_000);
		try (FSDataOutputStream out = fs().create(path)) {
			out.write(data, 0, 200_000);
		}
		URI uri = uri("alice", path.toString(), null);
		BaseProxySession session = HdfsFixture.open(uri);
		try {
			HdfsConnector connector = ((HdfsProxySession) session).getRemoteSession();
			List<Throwable> failures = new ArrayList<Throwable>();
			// Records each failure, appends the missing 100000 bytes, then leaves the retry
			// decision to the connector's own handler.
			JobRetryHandler growing = (t, n) -> {
				failures.add(t);
				try (FSDataOutputStream out = fs().append(path)) {
					out.write(data, 200_000, 100_000);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				return connector.getJobRetryHandler().retryRequest(t, n);
			};
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			BaseJob.asCallable(new BaseReadJob(connector, uri, 0, data.length, out), growing).call();
			// An exact match with exactly one failure shows the retry wrote only the remaining
			// 100000 bytes, none of the first 200000 again.
			assertArrayEquals(data, out.toByteArray());
			assertEquals(1, failures.size());
			assertTrue(failures.get(0) instanceof BaseReadJob.IncompleteRead);

			out.reset();
			session.download(uri, out);
			assertArrayEquals(data, out.toByteArray());
		} finally {
			session.close();
		}
	}

	@Test
	public void testRetries() throws Exception {
		BaseProxySession session = HdfsFixture.open(uri("alice", DIR, "solrafen.hdfs.job.max-retry-count=2"));
		try {
			HdfsConnector connector = ((HdfsProxySession) session).getRemoteSession();
			// With max-retry-count=2 a standby error runs 1 + 2 = 3 times, while an
			// AccessControlException runs once.
			assertEquals(3, tries(connector, new RemoteException(StandbyException.class.getName(), "standby")));
			assertEquals(1, tries(connector, new AccessControlException("denied")));

			TrapTransfer t = new TrapTransfer("d1", uri("alice", DIR + "/bob/x.bin", null), 10);
			// The write into bob's folder is denied; fail throws an AssertionError, which the
			// catch below does not take.
			session.upload(t, new ByteArrayInputStream(new byte[10]));
			fail("put into bob's folder accepted");
		} catch (TrapException e) {
			assertEquals(TrapError.INVALID_LOGIN_PASSWORD, e.getError());
			assertTrue(e.getCause() instanceof AccessControlException);
		} finally {
			session.close();
		}
	}

	/**
	 * Runs a job that always throws pError and returns how often it ran; the same exception object
	 * must reach the caller.
	 */
	private static int tries(HdfsConnector pConnector, IOException pError) {
		int[] count = { 0 };
		try {
			pConnector.executeWithRetry(() -> {
				count[0]++;
				throw pError;
			});
			fail("no error");
		} catch (IOException e) {
			assertSame(pError, e);
		}
		return count[0];
	}
}
