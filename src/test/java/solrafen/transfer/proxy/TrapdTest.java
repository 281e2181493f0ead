package solrafen.transfer.proxy;

import static org.junit.Assert.*;

import solrafen.HdfsFixture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.junit.Test;

/**
 * The start: exit codes, and the output of a few commands on HDFS.
 */
public class TrapdTest {

	private String mOut;
	private String mErr;

	private int run(String pIn, String... pArgs) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		int code = new Trapd(new PrintStream(out, true), new ByteArrayInputStream(pIn.getBytes(StandardCharsets.UTF_8)))
				.run(pArgs, new PrintStream(err, true));
		mOut = out.toString(StandardCharsets.UTF_8);
		mErr = err.toString(StandardCharsets.UTF_8);
		return code;
	}

	@Test
	public void usageAndUnknownScheme() {
		assertEquals(2, run(""));
		assertTrue(mErr, mErr.contains("usage: trapd COMMAND URI [ARGS]"));
		assertEquals(1, run("", "ls", "ftp://x/"));
		assertEquals(mErr, 1, mErr.split("\n").length);
		assertTrue(mErr, mErr.contains("UNKNOWN_PROTOCOL_OR_SESSION_CREATION_FAILURE"));
		assertEquals("", mOut);
	}

	@Test
	public void commandsOnHdfs() throws Exception {
		String dir = HdfsFixture.uri("alice", "/trapd-test/d", null).toString();
		assertEquals(mErr, 0, run("hello world", "create", dir + "/f.txt"));
		assertEquals("", mOut);

		FileStatus st = HdfsFixture.fs().getFileStatus(new Path("/trapd-test/d/f.txt"));
		assertEquals(0, run("", "ls", dir));
		assertEquals("- " + Integer.toOctalString(st.getPermission().toShort()) + " 11 "
				+ Instant.ofEpochMilli(st.getModificationTime()) + " /trapd-test/d/f.txt\n", mOut);
		assertTrue(mOut, mOut.startsWith("- 644 11 "));

		assertEquals(0, run("", "read", dir + "/f.txt", "6", "5"));
		assertEquals("world", mOut);

		assertEquals(0, run("", "du", dir));
		assertEquals("size=11 files=1 dirs=1 links=0\n", mOut);

		assertEquals(1, run("", "rm", dir + "/none"));
		assertEquals("", mOut);
		assertTrue(mErr, mErr.startsWith("NO_SUCH_FILE_OR_DIRECTORY: "));
		assertEquals(mErr, 1, mErr.split("\n").length);
	}
}
