/*
 * Runs Trapd in process with byte buffers for its input, output and error streams. It checks exit
 * codes and the exact text for usage errors, an unknown scheme, and commands against the
 * HdfsFixture cluster. The bad settings case starts a second JVM on the same class path.
 */
package solrafen.transfer.proxy;

import static org.junit.Assert.*;

import solrafen.HdfsFixture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

	/**
	 * pIn becomes standard input; the captured text is left in mOut and mErr for the checks after
	 * each call.
	 */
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
	public void usageAndUnknownScheme() throws Exception {
		// No arguments exits with 2 and the usage; an unknown scheme exits with 1, one error line
		// and no standard output.
		assertEquals(2, run(""));
		assertTrue(mErr, mErr.contains("usage: trapd COMMAND URI [ARGS]"));
		assertEquals(1, run("", "ls", "ftp://x/"));
		assertEquals(mErr, 1, mErr.split("\n").length);
		assertTrue(mErr, mErr.contains("UNKNOWN_PROTOCOL_OR_SESSION_CREATION_FAILURE"));
		assertEquals("", mOut);
		assertEquals(mErr, 2, run("", "put", "small.bin"));
		assertTrue(mErr, mErr.startsWith("Missing URI\nusage: trapd"));

		// a bad settings file, in a JVM of its own: the settings are read once a process
		File bad = new File("target/bad-hdfs.properties");
		Files.writeString(bad.toPath(), "solrafen.hdfs.replication=x\n");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dhdfs.properties=" + bad, Trapd.class.getName(), "ls",
				"hdfs://alice@localhost:1/").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Standard error is read to its end before waitFor, with standard output discarded, so a
		// full pipe cannot stall the child.
		String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(err, 1, p.waitFor());
		assertEquals("IllegalArgumentException: Need an int value for [solrafen.hdfs.replication], not [x]\n", err);
	}

	@Test
	public void commandsOnHdfs() throws Exception {
		String dir = HdfsFixture.uri("alice", "/trapd-test/d", null).toString();
		assertEquals(mErr, 0, run("hello world", "create", dir + "/f.txt"));
		assertEquals("", mOut);

		FileStatus st = HdfsFixture.fs().getFileStatus(new Path("/trapd-test/d/f.txt"));
		assertEquals(0, run("", "ls", dir));
		// An ls line is type, octal permission, length, ISO-8601 modification time and path; the
		// 11 is the byte count of "hello world".
		assertEquals("- " + Integer.toOctalString(st.getPermission().toShort()) + " 11 "
				+ Instant.ofEpochMilli(st.getModificationTime()) + " /trapd-test/d/f.txt\n", mOut);
		assertTrue(mOut, mOut.startsWith("- 644 11 "));

		// Offset 6 and length 5 pick "world" out of "hello world".
		assertEquals(0, run("", "read", dir + "/f.txt", "6", "5"));
		assertEquals("world", mOut);

		assertEquals(0, run("", "du", dir));
		// dirs=1 counts the listed folder d itself.
		assertEquals("size=11 files=1 dirs=1 links=0\n", mOut);

		File local = new File("target/trapd-test-get.txt");
		Files.writeString(local.toPath(), "kept");
		// A failed get leaves an existing local file as it was.
		assertEquals(1, run("", "get", dir + "/none", local.getPath()));
		assertEquals("kept", Files.readString(local.toPath()));

		assertEquals(1, run("", "rm", dir + "/none"));
		assertEquals("", mOut);
		assertTrue(mErr, mErr.startsWith("NO_SUCH_FILE_OR_DIRECTORY: "));
		assertEquals(mErr, 1, mErr.split("\n").length);
	}
}
