/*
 * Runs the browse operations of proxy sessions against the shared mini cluster. Each test writes
 * its own files below c_Root through a FileSystem opened as the URI's user, calls operations
 * through session.browse, and checks the outcome on that FileSystem directly. sLinkSession differs
 * only by the symlink query, which adds a capability and changes how du counts. Each test uses its
 * own subdirectory, because the cluster lives across test classes and nothing here deletes the
 * files.
 */
package solrafen.clouds.hadoop;

import static org.junit.Assert.*;

import solrafen.HdfsFixture;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.FileSet;
import solrafen.frameworks.browse.RemoteDu;
import solrafen.frameworks.browse.RemoteLs;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.transfer.proxy.session.BaseProxySession;

import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The browse jobs on HDFS, through TrapServices and BaseProxySession.browse as Trapd joins them.
 */
public class HdfsBrowseSessionTest {

	private static final String c_Root = "/browse-test";
	/**
	 * Only sLinkSession is opened with this query.
	 */
	private static final String c_Symlink = "solrafen.session.support.symlink=true";

	private static URI sBase;
	private static BaseProxySession sSession;
	private static BaseProxySession sLinkSession;
	/** alice's own view, for setup and checks */
	private static FileSystem sFs;

	@BeforeClass
	public static void open() throws Exception {
		sBase = HdfsFixture.uri("alice", "/", null);
		sSession = HdfsFixture.open(sBase);
		sLinkSession = HdfsFixture.open(HdfsFixture.uri("alice", "/", c_Symlink));
		// Opened as the URI's user rather than as the super user HdfsFixture.fs gives, so fixtures
		// are owned like files the session creates.
		sFs = FileSystem.newInstance(HdfsFixture.fs().getUri(), HdfsFixture.fs().getConf(), "alice");
	}

	@AfterClass
	public static void close() throws Exception {
		// Only this class's handles are closed; the shared cluster stays up for later classes.
		sSession.close();
		sLinkSession.close();
		sFs.close();
	}

	private static URI uri(String pPath) {
		// A leading slash keeps the path as given. Anything else goes under c_Root, so "ls"
		// resolves to /browse-test/ls.
		return sBase.resolve(pPath.startsWith("/") ? pPath : c_Root + "/" + pPath);
	}

	private static Path path(String pPath) {
		return new Path(c_Root + "/" + pPath);
	}

	private static void write(String pPath, String pData) throws Exception {
		// Hadoop's create makes missing parent directories, which the nested fixtures in the lsr,
		// du and mv tests rely on.
		try (OutputStream out = sFs.create(path(pPath))) {
			out.write(pData.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static List<String> paths(RemoteLs pLs) {
		List<String> result = new ArrayList<String>();
		for (RemoteFile f : pLs.getRemoteFiles()) {
			result.add(f.getURI().getPath());
		}
		return result;
	}

	private static List<String> expected(String... pPaths) {
		List<String> result = new ArrayList<String>();
		for (String p : pPaths) {
			result.add(c_Root + "/" + p);
		}
		return result;
	}

	/**
	 * Always uses the plain session. The AssertionError from fail is not a BrowseException, so it
	 * propagates.
	 */
	private static void assertCode(BrowseErrCode pCode, BaseProxySession.BrowseRequest<?> pRequest) throws Exception {
		try {
			sSession.browse(pRequest);
			fail("expected " + pCode);
		} catch (BrowseException e) {
			assertEquals(e.toString(), pCode, e.getBrowseErrCode());
		}
	}

	@Test
	public void info() throws Exception {
		assertEquals("as_ls:as_rm:as_du:as_mkdir:as_mv", sSession.browse(s -> s.remoteInfo(uri("/"))));
		// The symlink session adds as_lnk to the same capability list.
		assertEquals("as_ls:as_rm:as_du:as_mkdir:as_mv:as_lnk", sLinkSession.browse(s -> s.remoteInfo(uri("/"))));
	}

	@Test
	public void lsAndStat() throws Exception {
		write("ls/a.txt", "a");
		write("ls/b.log", "bb");
		write("ls/c.txt", "ccc");
		// A directory named like a .txt file shows that the patterns are applied to directories
		// too.
		sFs.mkdirs(path("ls/d.txt"));
		// Expects the entries in name order.
		assertEquals(expected("ls/a.txt", "ls/b.log", "ls/c.txt", "ls/d.txt"),
				paths(sSession.browse(s -> s.remoteLs(uri("ls"), null))));
		assertEquals(expected("ls/a.txt", "ls/c.txt", "ls/d.txt"),
				paths(sSession.browse(s -> s.remoteLs(uri("ls"), new FileSet("*.txt")))));
		assertEquals(expected("ls/b.log", "ls/c.txt", "ls/d.txt"),
				paths(sSession.browse(s -> s.remoteLs(uri("ls"), new FileSet("b*", "[c-d].t?t")))));
		RemoteFile[] entries = sSession.browse(s -> s.remoteLs(uri("ls"), null)).getRemoteFiles();
		// The indices rely on name order: entry 2 is c.txt with 3 bytes, and entry 3 is the
		// directory.
		assertEquals(3, entries[2].getFileInfo().getLength());
		assertTrue(entries[3].getFileInfo().isDirectory());
		RemoteLs file = sSession.browse(s -> s.remoteLs(uri("ls/b.log"), null));
		// Listing a file gives no children, only the target's own info.
		assertNull(file.getRemoteFiles());
		assertEquals(2, file.getTargetFile().getFileInfo().getLength());

		FileStatus st = sFs.getFileStatus(path("ls/c.txt"));
		RemoteLs stat = sSession.browse(s -> s.remoteStat(uri("ls/c.txt"), false));
		assertNull(stat.getRemoteFiles());
		assertEquals(3, stat.getTargetFile().getFileInfo().getLength());
		assertEquals(st.getModificationTime(), stat.getTargetFile().getFileInfo().getLastModified());
		// The permission is compared as the cluster's short bit form.
		assertEquals(st.getPermission().toShort(), stat.getTargetFile().getFileInfo().getPerms());
		assertTrue(sSession.browse(s -> s.remoteStat(uri("ls"), false)).isDirectory());

		assertCode(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, s -> s.remoteLs(uri("ls/none"), null));
		// A missing parent gets a different code than a missing last path element.
		assertCode(BrowseErrCode.NO_PARENT_DIRECTORY, s -> s.remoteLs(uri("none/x"), null));
		assertCode(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, s -> s.remoteStat(uri("ls/none"), false));
		assertCode(BrowseErrCode.NO_PARENT_DIRECTORY, s -> s.remoteStat(uri("none/x"), false));
	}

	@Test
	public void lsrIsDepthFirst() throws Exception {
		write("lsr/a/y/f", "1");
		write("lsr/a/z", "22");
		write("lsr/b", "333");
		RemoteLs lsr = sSession.browse(s -> s.remoteLsBatch(uri("lsr"), null, true, false));
		// Depth first in name order: a, then all of a's subtree, before b.
		assertEquals(expected("lsr/a", "lsr/a/y", "lsr/a/y/f", "lsr/a/z", "lsr/b"), paths(lsr));
	}

	/** size, files, dirs, links */
	private static long[] counts(RemoteDu pDu) {
		return new long[] { pDu.getSize(), pDu.getFileCount(), pDu.getDirCount(), pDu.getLinkCount() };
	}

	@Test
	public void du() throws Exception {
		write("du/f", "123");
		write("du/sub/g", "4567");
		RemoteDu file = sSession.browse(s -> s.remoteDu(uri("du/f"), null)).getDu();
		assertArrayEquals(new long[] { 3, 1, 0, 0 }, counts(file));
		// the content summary counts the directory itself
		RemoteDu summary = sSession.browse(s -> s.remoteDu(uri("du"), null)).getDu();
		// The content summary gives 3 + 4 = 7 bytes and 2 directories, du itself and sub.
		assertArrayEquals(new long[] { 7, 2, 2, 0 }, counts(summary));
		// the recursive listing counts only the entries below it
		RemoteDu listed = sLinkSession.browse(s -> s.remoteDu(uri("du"), null)).getDu();
		// The symlink session counts only sub below du.
		assertArrayEquals(new long[] { 7, 2, 1, 0 }, counts(listed));
		assertCode(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, s -> s.remoteDu(uri("du/none"), null));
	}

	@Test
	public void dfAndMd5() throws Exception {
		String df = sSession.browse(s -> s.remoteDf(uri("/")));
		assertTrue(df, df.matches("cap/used/rem=\\d+/\\d+/\\d+"));
		// Splitting on '=' and '/' gives cap, used, rem and then the three numbers, so index 3 is
		// the capacity.
		assertEquals(HdfsFixture.fs().getStatus().getCapacity(), Long.parseLong(df.split("[=/]")[3]));

		write("md5/f", "checksum me");
		assertEquals(sFs.getFileChecksum(path("md5/f")).toString(),
				sSession.browse(s -> s.remoteMd5sum(uri("md5/f"))));
	}

	@Test
	public void mkdir() throws Exception {
		// true makes p on the way to q.
		assertTrue(sSession.browse(s -> s.remoteMkdir(uri("mk/p/q"), true, null)));
		assertTrue(sFs.getFileStatus(path("mk/p/q")).isDirectory());
		// Works without parents only because mk/p exists from the previous step.
		assertTrue(sSession.browse(s -> s.remoteMkdir(uri("mk/p/r"), false, null)));
		assertTrue(sFs.getFileStatus(path("mk/p/r")).isDirectory());
		assertCode(BrowseErrCode.NO_PARENT_DIRECTORY, s -> s.remoteMkdir(uri("mk/none/x"), false, null));
		// The refused mkdir leaves nothing behind.
		assertFalse(sFs.exists(path("mk/none")));
	}

	@Test
	public void rm() throws Exception {
		write("rm/f", "x");
		write("rm/d/g", "y");
		write("rm/t.partial", "z");
		write("rm/t.parts/1", "part");
		sSession.browse(s -> {
			s.remoteRm(uri("rm/f"), false);
			return null;
		});
		assertFalse(sFs.exists(path("rm/f")));
		assertCode(BrowseErrCode.DIRECTORY_NOT_EMPTY, s -> {
			// A non-recursive remove of a non-empty directory is refused and keeps its content.
			s.remoteRm(uri("rm/d"), false);
			return null;
		});
		assertTrue(sFs.exists(path("rm/d/g")));
		sSession.browse(s -> {
			s.remoteRm(uri("rm/d"), true);
			s.remoteRm(uri("rm/t.partial"), false);
			return null;
		});
		assertFalse(sFs.exists(path("rm/d")));
		assertFalse(sFs.exists(path("rm/t.partial")));
		assertFalse(sFs.exists(path("rm/t.parts")));
		assertCode(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, s -> {
			s.remoteRm(uri("rm/f"), false);
			return null;
		});
	}

	private static void mv(String pDest, String... pSources) throws Exception {
		URI[] sources = new URI[pSources.length];
		for (int i = 0; i < sources.length; i++) {
			sources[i] = uri(pSources[i]);
		}
		sSession.browse(s -> {
			s.remoteMv(sources, uri(pDest));
			return null;
		});
	}

	@Test
	public void mvAndCp() throws Exception {
		write("mv/a", "a");
		write("mv/b", "b");
		write("mv/c", "c");
		write("mv/src/e", "e");
		sFs.mkdirs(path("mv/dir"));
		mv("mv/a2", "mv/a");
		assertFalse(sFs.exists(path("mv/a")));
		assertTrue(sFs.isFile(path("mv/a2")));
		// into a directory, a directory source gives its entries and stays itself
		mv("mv/dir", "mv/src");
		assertTrue(sFs.isFile(path("mv/dir/e")));
		assertEquals(0, sFs.listStatus(path("mv/src")).length);
		mv("mv/dir", "mv/a2", "mv/b");
		assertTrue(sFs.isFile(path("mv/dir/a2")));
		assertTrue(sFs.isFile(path("mv/dir/b")));
		// several sources to a new path: it becomes a directory holding them all
		write("mv/src2/x", "x");
		write("mv/src2/y", "y");
		write("mv/d", "d");
		// Two entries from src2 plus d give the 3 entries checked next.
		mv("mv/new", "mv/src2", "mv/d");
		assertEquals(3, sFs.listStatus(path("mv/new")).length);
		assertTrue(sFs.isFile(path("mv/new/x")));

		try {
			// The destination already exists as a file.
			mv("mv/dir/b", "mv/c");
			fail();
		} catch (BrowseException e) {
			assertEquals(BrowseErrCode.PATH_ALREADY_EXISTS, e.getBrowseErrCode());
		}
		try {
			mv("mv/dir", "mv/c", "mv/none");
			fail();
		} catch (BrowseException e) {
			assertEquals(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, e.getBrowseErrCode());
		}
		assertTrue(sFs.isFile(path("mv/c")));
		// Copy is refused with SESSION_OPERATION_ERROR, and no target is created.
		assertCode(BrowseErrCode.SESSION_OPERATION_ERROR, s -> {
			s.remoteCp(new URI[] { uri("mv/c") }, uri("mv/c2"));
			return null;
		});
		assertFalse(sFs.exists(path("mv/c2")));
	}

	@Test
	public void createAndRead() throws Exception {
		DataBuffer data = new DataBuffer();
		try (OutputStream out = data.openOutputStream()) {
			out.write("0123456789".getBytes(StandardCharsets.UTF_8));
		}
		long time = 1_600_000_000_000L;
		sSession.browse(s -> {
			// The first time becomes the modification time and the second the access time. The
			// missing parents x and y are created.
			s.remoteCreate(uri("cr/x/y/f"), data, new StatTimes(time, time + 1000, 0), null);
			// Without times the file gets the cluster's current time, checked only as later than
			// the fixed one.
			s.remoteCreate(uri("cr/g"), data, null, null);
			return null;
		});
		FileStatus st = sFs.getFileStatus(path("cr/x/y/f"));
		assertEquals(10, st.getLen());
		assertEquals(time, st.getModificationTime());
		assertEquals(time + 1000, st.getAccessTime());
		assertTrue(sFs.getFileStatus(path("cr/g")).getModificationTime() > time);

		// Offset 3 and length 4 of "0123456789" give "3456".
		DataBuffer read = sSession.browse(s -> s.remoteRead(uri("cr/x/y/f"), new DataBuffer(), 3, 4));
		assertEquals("3456", new String(read.openInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
