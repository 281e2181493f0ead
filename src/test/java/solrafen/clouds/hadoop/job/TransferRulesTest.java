/*
 * Checks the rules that the upload and retry code relies on. It covers which parts of a partial
 * upload count as done, and how TrapTransferConfigurator chooses single put or multipart and a
 * part size from a StorageSpec. It also covers how BaseJob.asCallable counts retries, how
 * HdfsRetryHandler waits on safe mode, and which parts HdfsUploadStarter drops. The spec, transfer
 * and configure helpers build a fresh TrapTransfer and GatheringUpload for each case. Only the
 * last test connects to HDFS through HdfsFixture, where it creates and deletes part files.
 */
package solrafen.clouds.hadoop.job;

import static org.junit.Assert.*;

import solrafen.HdfsFixture;
import solrafen.clouds.hadoop.HdfsConnector;
import solrafen.clouds.hadoop.model.HdfsTransferPart;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.StorageSpec;
import solrafen.frameworks.transfer.TransferConfig;
import solrafen.frameworks.transfer.TransferPart;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadTransfer;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.TrapTransfer.UploadPolicy;
import solrafen.transfer.proxy.tx.TrapTransferConfigurator;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.server.namenode.SafeModeException;
import org.apache.hadoop.ipc.RemoteException;
import org.junit.Test;

/**
 * The rules the transfer jobs rest on.
 */
public class TransferRulesTest {

	private static final int M = 1 << 20;
	private static final long MAX = Long.MAX_VALUE;
	/**
	 * Multipart is allowed, with no put or file limit, parts of 10 to 1000 bytes and at most 100
	 * parts.
	 */
	private static final StorageSpec ANY = spec(true, MAX, 1000, 100, MAX);

	/**
	 * Dynamic parts are always off and the minimum part size is always 10, which the part size
	 * raise in testConfiguratorChoices depends on.
	 */
	private static StorageSpec spec(boolean pMultipart, long pMaxPut, long pMaxPart, int pMaxCount, long pMaxFile) {
		return new StorageSpec() {
			public long getMaximumPutSize() {
				return pMaxPut;
			}

			public boolean hasMultipartSupport() {
				return pMultipart;
			}

			public boolean isDynamicPartAllowed() {
				return false;
			}

			public long getMinimumPartSize() {
				return 10;
			}

			public long getMaximumPartSize() {
				return pMaxPart;
			}

			public int getMaximumPartCount() {
				return pMaxCount;
			}

			public long getMaximumFileSize() {
				return pMaxFile;
			}
		};
	}

	private static TrapTransfer transfer(long pSize, TransferSection pSection) {
		TrapTransfer result = new TrapTransfer("t", URI.create("hdfs://h/f"), pSize);
		result.setTransferSection(pSection);
		return result;
	}

	/**
	 * Each call builds a new TransferConfig with only the part size set, so no setting carries
	 * over between cases; the configurator writes its choice into pTransfer.
	 */
	private static GatheringUpload configure(long pPartSize, StorageSpec pSpec, TrapTransfer pTransfer)
			throws InvalidRequestException {
		TransferConfig config = new TransferConfig(null);
		config.setUploadPartSize(pPartSize);
		return TrapTransferConfigurator.configureUpload(config, pSpec, pTransfer);
	}

	private static void assertChoice(UploadPolicy pPolicy, long pPartSize, TrapTransfer pTransfer) {
		assertEquals(pPolicy, pTransfer.getUploadPolicy());
		assertEquals(pPartSize, pTransfer.getPartSize());
	}

	private static void assertResumeAt(long pOffset, int pIndex, GatheringUpload pGathering) {
		assertEquals(pOffset, pGathering.getResumeOffset());
		assertEquals(pIndex, pGathering.getResumeIndex());
	}

	@Test
	public void testLowestContiguousByteAndPartId() {
		PartialFile partial = new PartialFile(URI.create("/f"), 2500, 1000, URI.create("/f.partial"),
				URI.create("/f.parts"), "t");
		// Each row gives the lengths of parts 1 to 3 of a 2500-byte file with 1000-byte parts, and
		// 0 leaves a part out. The first gap decides both results: in {1000, 0, 1000} only 1000
		// bytes count and part 2 is next, though part 3 exists. In {1000, 400} part 2 is short
		// without reaching 2500. In {1000, 1000, 500} the short part ends the file, so all 2500
		// count and part 4 is next.
		long[][] cases = { {}, { 1000, 0, 1000 }, { 1000, 400 }, { 1000, 1000, 500 } };
		long[][] expected = { { 0, 1 }, { 1000, 2 }, { 1000, 2 }, { 2500, 4 } }; // none, gap, short, final
		for (int i = 0; i < cases.length; i++) {
			UploadTransfer upload = new UploadTransfer(partial, null, null, null);
			for (int p = 0; p < cases[i].length; p++) {
				if (cases[i][p] > 0) {
					upload.addPart(new TransferPart(p + 1, cases[i][p], "p" + (p + 1)));
				}
			}
			assertEquals("case " + i, expected[i][0], upload.getLowestContiguousByte());
			assertEquals("case " + i, expected[i][1], upload.getLowestPartId());
		}
	}

	@Test
	public void testConfiguratorChoices() throws Exception {
		TrapTransfer t = transfer(100, null);
		configure(100, ANY, t);
		assertChoice(UploadPolicy.SINGLE_PUT, 100, t);
		GatheringUpload g = configure(100, ANY, t = transfer(101, null));
		assertChoice(UploadPolicy.MULTIPART, 100, t);
		assertEquals(101, g.getRangeEnd());
		configure(5, ANY, t = transfer(50, null)); // raised to the minimum
		assertChoice(UploadPolicy.MULTIPART, 10, t);
		// 50000 bytes in parts of 100 would take 500 parts against a limit of 100, so the part
		// size becomes 50000 / 100 = 500.
		configure(100, ANY, t = transfer(50_000, null)); // raised to keep 100 parts
		assertChoice(UploadPolicy.MULTIPART, 500, t);
		// Without multipart support a 5000-byte transfer is still a single put, and the requested
		// part size is kept.
		configure(100, spec(false, MAX, 1000, 100, MAX), t = transfer(5000, null));
		assertChoice(UploadPolicy.SINGLE_PUT, 100, t);
		// A section forces multipart even though all 50 bytes would fit one part.
		configure(100, ANY, t = transfer(50, new TransferSection("u", 1, 1)));
		assertChoice(UploadPolicy.MULTIPART, 100, t);

		// Parts 2 to 3 of 100 bytes cover bytes 100 to 300 of the 450-byte file; before any
		// configureResume the resume point is the section start, index 1, the part id minus one.
		g = configure(100, ANY, t = transfer(450, new TransferSection("u", 2, 3)));
		assertEquals(100, g.getRangeStart());
		assertEquals(300, g.getRangeEnd());
		assertResumeAt(100, 1, g);
		// Resuming at the start changes nothing, offset 200 with part 3 moves to index 2, and 400
		// with part 5 lies past the section end, so the point stops at 300, index 3.
		TrapTransferConfigurator.configureResume(g, ANY, 100, 2, t);
		assertResumeAt(100, 1, g);
		TrapTransferConfigurator.configureResume(g, ANY, 200, 3, t);
		assertResumeAt(200, 2, g);
		TrapTransferConfigurator.configureResume(g, ANY, 400, 5, t);
		assertResumeAt(300, 3, g);
	}

	@Test
	public void testConfiguratorRefusals() throws Exception {
		// Each case breaks one limit: 1001 bytes over a 1000-byte file maximum; 501 bytes over a
		// 500-byte put with no multipart; 1000 bytes in 3 parts needing parts of 334 against a
		// 100-byte maximum; a section without multipart.
		assertRefused(spec(true, MAX, 1000, 100, 1000), transfer(1001, null)); // file size
		assertRefused(spec(false, 500, 1000, 100, MAX), transfer(501, null)); // put size
		assertRefused(spec(true, MAX, 100, 3, MAX), transfer(1000, null)); // part count
		assertRefused(spec(false, MAX, 1000, 100, MAX), transfer(50, new TransferSection("u", 1, 1)));
	}

	/**
	 * Passes only on InvalidRequestException with TRANSFER_ERROR; an accepted transfer fails the
	 * test and is named in the message.
	 */
	private static void assertRefused(StorageSpec pSpec, TrapTransfer pTransfer) {
		try {
			configure(100, pSpec, pTransfer);
			fail("accepted " + pTransfer);
		} catch (InvalidRequestException e) {
			assertEquals(TrapError.TRANSFER_ERROR, e.getError());
		}
	}

	@Test
	public void testAsCallableRetryCounting() throws Exception {
		List<Integer> counts = new ArrayList<Integer>();
		int[] calls = { 0 };
		// The job fails on calls 1 and 2 and succeeds on call 3; the handler gets the retry number
		// starting at 1, and List.add returns true, so every failure is retried.
		Callable<String> twice = BaseJob.asCallable(() -> {
			if (++calls[0] < 3) {
				throw new IOException("try " + calls[0]);
			}
			return "done";
		}, (t, n) -> counts.add(n));
		assertEquals("done", twice.call());
		assertEquals(List.of(1, 2), counts);

		IOException error = new IOException();
		counts.clear();
		try {
			BaseJob.asCallable(() -> {
				throw error;
			}, (t, n) -> counts.add(n) && n < 2).call();
			fail();
		} catch (IOException e) {
			assertSame(error, e);
		}
		assertEquals(List.of(1, 2), counts);

		// An Error thrown by the job, with no handler, arrives wrapped in an ExecutionException.
		try {
			BaseJob.asCallable(() -> {
				throw new AssertionError("x");
			}, null).call();
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof AssertionError);
		}
	}

	/**
	 * Both waits run at once: "in 2 seconds" keeps the 5 s default, "in 3600 seconds" is still
	 * waiting after it (then interrupted, which gives up the retry).
	 */
	@Test
	public void testSafeModeDelayOnlyRaisesTheDefault() throws Exception {
		HdfsRetryHandler handler = new HdfsRetryHandler(new HdfsConnector());
		boolean[] retried = new boolean[2];
		Thread shorter = new Thread(() -> retried[0] = handler.retryRequest(safeMode(2), 1));
		Thread longer = new Thread(() -> retried[1] = handler.retryRequest(safeMode(3600), 1));
		long start = System.currentTimeMillis();
		shorter.start();
		longer.start();
		shorter.join();
		assertTrue(System.currentTimeMillis() - start >= 5000);
		longer.join(500);
		assertTrue(longer.isAlive());
		longer.interrupt();
		longer.join();
		assertTrue(retried[0] && !retried[1]);
	}

	/**
	 * The handler's behaviour depends on the seconds given in this message text, under the
	 * SafeModeException class name.
	 */
	private static RemoteException safeMode(int pSeconds) {
		return new RemoteException(SafeModeException.class.getName(),
				"Name node is in safe mode.\nSafe mode will be turned off automatically in " + pSeconds + " seconds.");
	}

	@Test
	public void testVerifyBlockSizesDiscardsMismatchedParts() throws Exception {
		HdfsConnector connector = new HdfsConnector();
		connector.configureFromUri(HdfsFixture.uri("alice", "/", null));
		connector.connect();
		try {
			Path folder = new Path("/transfer-test/rules/x.bin.parts");
			HdfsTransferPart p1 = part(connector, folder, 1, M, M);
			HdfsTransferPart p2 = part(connector, folder, 2, 100, M);
			// In the first check the final size is M + 100, so p2's 100 bytes end the file and
			// both parts stay, returned in index order though passed as p2, p1.
			HdfsUploadStarter starter = new HdfsUploadStarter(connector, "t", folder.toUri(), 3 * M, 0, M, true, true,
					true, null, null, null, null, true);
			// a short part that does not end the file is discarded, one that does is kept
			assertArrayEquals(new TransferPart[] { p1, p2 }, starter.verifyBlockSizes(partial(folder, M + 100),
					new HdfsTransferPart[] { p2, p1 }));
			// With a final size of 3M, p2 stops 2M short of the end, so it is dropped and its file
			// deleted.
			assertArrayEquals(new TransferPart[] { p1 }, starter.verifyBlockSizes(partial(folder, 3 * M),
					new HdfsTransferPart[] { p2, p1 }));
			assertFalse(connector.getFileSystem().exists(new Path(folder, p2.getPartName())));
			// one part of another block size discards all
			HdfsTransferPart p3 = part(connector, folder, 3, 100, 2 * M);
			assertEquals(0, starter.verifyBlockSizes(partial(folder, 3 * M), new HdfsTransferPart[] { p1, p3 }).length);
			assertEquals(0, connector.getFileSystem().listStatus(folder).length);
		} finally {
			connector.disconnect();
		}
	}

	private static PartialFile partial(Path pFolder, long pFinalSize) {
		return new PartialFile(URI.create("/x.bin"), pFinalSize, M, URI.create("/x.bin.partial"), pFolder.toUri(), "t");
	}

	/**
	 * Writes a zero-filled part of pLength bytes under the name transfer "t" gives part pIndex,
	 * with replication 1, and builds the part from its real file status so the starter sees the
	 * block size HDFS recorded.
	 */
	private static HdfsTransferPart part(HdfsConnector pConnector, Path pFolder, int pIndex, int pLength,
			long pBlockSize) throws IOException {
		Path path = new Path(pFolder, HdfsTransferPart.toTransferPartName("t", pIndex));
		try (FSDataOutputStream out = pConnector.getFileSystem().create(path, true, 4096, (short) 1, pBlockSize)) {
			out.write(new byte[pLength]);
		}
		return HdfsTransferPart.withStatus(pConnector.getFileSystem().getFileStatus(path));
	}
}
