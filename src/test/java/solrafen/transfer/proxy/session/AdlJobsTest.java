/*
 * Every session is opened on URIs from the adl helpers, which point at an AdlStoreStub started
 * once for the class with its own folder under target. Files are written into that folder and
 * checked there directly, so results can be compared with the bytes the store holds. Uploads are
 * read back through a new session with download. The tests cover URI forms and credential keys at
 * open, listing and changes through browse, and single, multipart and resumed uploads.
 */
package solrafen.transfer.proxy.session;

import static org.junit.Assert.*;

import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.RemoteDu;
import solrafen.frameworks.browse.RemoteLs;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.stubs.AdlStoreStub;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.TrapTransfer.UploadPolicy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sessions, browse operations, uploads and downloads on Azure Data Lake Store, against the
 * stand-in in the test JVM, through TrapServices as Trapd opens sessions. Each test closes its
 * sessions, so the next one logs in anew.
 */
public class AdlJobsTest {

	private static final int M = 1 << 20;
	/**
	 * One fixed time for all three time stamps of each upload.
	 */
	private static final long MTIME = 1_500_000_000_000L;
	/**
	 * Sets the upload part size to 1M, so a few megabytes make a multipart upload.
	 */
	private static final String PART_1M = "solrafen.transfer.upload.part-size=1M";

	private static AdlStoreStub sStub;
	private static File sData;

	@BeforeClass
	public static void start() throws Exception {
		sData = Files.createTempDirectory(new File("target").toPath(), "adl-jobs").toFile();
		// The stub's port is read back through getPort when URIs are built; the keystore path
		// comes from the adl.stub.keystore system property.
		sStub = new AdlStoreStub(0, sData, "app", "s3cret", new File(System.getProperty("adl.stub.keystore")));
		sStub.start();
	}

	@AfterClass
	public static void stop() {
		sStub.stop();
	}

	/** adl://localhost/PATH with the ClientCredential keys; keys in pQuery come later and win */
	private static URI adl(String pPath, String pQuery) {
		return URI.create("adl://localhost" + pPath + "?solrafen.adl.endpoint=localhost:" + sStub.getPort()
				+ "&dfs.adls.oauth2.access.token.provider.type=ClientCredential&dfs.adls.oauth2.client.id=app"
				+ "&dfs.adls.oauth2.credential=s3cret&dfs.adls.oauth2.refresh.url=" + sStub.getTokenUrl()
				+ (pQuery.isEmpty() ? "" : "&" + pQuery));
	}

	private static URI adl(String pPath) {
		return adl(pPath, "");
	}

	private static BaseProxySession open(URI pUri) throws Exception {
		return new TrapServices().openSession(pUri, new SessionConfig(), null);
	}

	/**
	 * The Hadoop Configuration of the session's file system, where the URI's dfs.adls.oauth2 keys
	 * are checked under their fs.adl.oauth2 names.
	 */
	private static Configuration conf(BaseProxySession pSession) {
		return ((AdlProxySession) pSession).getRemoteSession().getFileSystem().getConf();
	}

	private static File local(String pPath) {
		return new File(sData, pPath);
	}

	private static void write(String pPath, String pData) throws Exception {
		local(pPath).getParentFile().mkdirs();
		Files.writeString(local(pPath).toPath(), pData);
	}

	private static byte[] bytes(int pSize) {
		byte[] result = new byte[pSize];
		// Seeding Random with the size gives the same bytes for the same size on every call, so a
		// resumed upload resends identical data.
		new Random(pSize).nextBytes(result);
		return result;
	}

	/**
	 * Keeps the listing's order, so comparing lists checks order as well.
	 */
	private static List<String> paths(RemoteLs pLs) {
		List<String> result = new ArrayList<String>();
		for (RemoteFile f : pLs.getRemoteFiles()) {
			result.add(f.getURI().getPath());
		}
		return result;
	}

	/**
	 * Passes only on a BrowseException with pCode; success or any other exception fails.
	 */
	private static void assertCode(BaseProxySession pSession, BrowseErrCode pCode,
			BaseProxySession.BrowseRequest<?> pRequest) throws Exception {
		try {
			pSession.browse(pRequest);
			fail("expected " + pCode);
		} catch (BrowseException e) {
			assertEquals(e.toString(), pCode, e.getBrowseErrCode());
		}
	}

	@Test
	public void openFromAdlAndAccessUris() throws Exception {
		write("open/f", "x");
		String access = "azure-datalake:///open?storage_endpoint=localhost:" + sStub.getPort()
				+ "&credentials.type=ClientCredential&credentials.client_id=app&credentials.refresh_url="
				+ sStub.getTokenUrl() + "&credentials.client_secret=s3cret";
		// The same folder is opened through the adl scheme with dfs.adls keys and through
		// azure-datalake with credentials keys; both must list only /open/f.
		for (URI uri : new URI[] { adl("/open"), URI.create(access) }) {
			BaseProxySession session = open(uri);
			try {
				assertEquals(List.of("/open/f"), paths(session.browse(s -> s.remoteLs(uri, null))));
			} finally {
				session.close();
			}
		}
	}

	@Test
	public void containerIsTheFirstFolder() throws Exception {
		// in/outside.txt sits where the URI path alone points, so listing /box/in/f.txt shows the
		// authority box is taken as the first folder.
		write("box/in/f.txt", "x");
		write("in/outside.txt", "x");
		URI uri = URI.create("azure-datalake://box/in?storage_endpoint=localhost:" + sStub.getPort()
				+ "&credentials.type=ClientCredential&credentials.client_id=app&credentials.refresh_url="
				+ sStub.getTokenUrl() + "&credentials.client_secret=s3cret");
		BaseProxySession session = open(uri);
		try {
			URI remote = session.toRemoteUri(uri);
			assertEquals(List.of("/box/in/f.txt"), paths(session.browse(s -> s.remoteLs(remote, null))));
		} finally {
			session.close();
		}
	}

	@Test
	public void refusedAtOpen() throws Exception {
		String access = "azure-datalake:///x?storage_endpoint=localhost:1&credentials.client_id=app"
				+ "&credentials.refresh_url=https://localhost:1/t&credentials.type=";
		String type = "dfs.adls.oauth2.access.token.provider.type=";
		// The cases are a RefreshToken type through the access URI, ClientCredential without
		// client_secret, an unsupported type, and a known type in lower case, so the type name is
		// matched case by case; each must fail with SESSION_INIT_FAILURE.
		String[][] cases = { { access + "RefreshToken&credentials.client_secret=s", "Expecting credential type" },
				{ access + "ClientCredential", "'credential' must not be" },
				{ adl("/", type + "Custom").toString(), "Unsupported token provider type [Custom]" },
				{ adl("/", type + "clientcredential").toString(), "Invalid token provider type [clientcredential]" } };
		for (String[] c : cases) {
			try {
				open(URI.create(c[0])).close();
				fail(c[0]);
			} catch (TrapException e) {
				assertEquals(TrapError.SESSION_INIT_FAILURE, e.getError());
				assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
			}
		}
	}

	/** no login: the token service of RefreshToken has a fixed address */
	@Test
	public void refreshTokenSetsItsKeys() throws Exception {
		BaseProxySession session = open(URI.create("adl://localhost/?solrafen.adl.endpoint=refresh.example:443"
				+ "&dfs.adls.oauth2.access.token.provider.type=RefreshToken&dfs.adls.oauth2.client.id=app"
				+ "&dfs.adls.oauth2.refresh.token=rt"));
		try {
			Configuration conf = conf(session);
			// Each dfs.adls.oauth2 key of the URI appears under the matching fs.adl.oauth2 key.
			assertEquals("RefreshToken", conf.get("fs.adl.oauth2.access.token.provider.type"));
			assertEquals("app", conf.get("fs.adl.oauth2.client.id"));
			assertEquals("rt", conf.get("fs.adl.oauth2.refresh.token"));
		} finally {
			session.close();
		}
	}

	/** a second session to the same store logs in with its own credentials, not the cached file system of the first */
	@Test
	public void sessionsKeepTheirOwnCredentials() throws Exception {
		BaseProxySession first = open(adl("/"));
		BaseProxySession other = open(adl("/", "dfs.adls.oauth2.client.id=other"));
		try {
			assertEquals("other", conf(other).get("fs.adl.oauth2.client.id"));
		} finally {
			other.close();
			first.close();
		}
	}

	@Test
	public void browseReads() throws Exception {
		write("b/a.txt", "a");
		write("b/d/c.txt", "ccc");
		BaseProxySession session = open(adl("/"));
		try {
			// remoteInfo gives the supported operations as one colon-separated string.
			assertEquals("as_ls:as_rm:as_du:as_mkdir:as_mv", session.browse(s -> s.remoteInfo(adl("/b"))));
			// remoteLs lists direct children only; the batch listing called this way also descends
			// into /b/d.
			assertEquals(List.of("/b/a.txt", "/b/d"), paths(session.browse(s -> s.remoteLs(adl("/b"), null))));
			assertEquals(List.of("/b/a.txt", "/b/d", "/b/d/c.txt"),
					paths(session.browse(s -> s.remoteLsBatch(adl("/b"), null, true, false))));
			FileInfo stat = session.browse(s -> s.remoteStat(adl("/b/d/c.txt"), false)).getTargetFile().getFileInfo();
			assertEquals(3, stat.getLength());
			assertEquals(local("b/d/c.txt").lastModified(), stat.getLastModified());
			RemoteDu du = session.browse(s -> s.remoteDu(adl("/b"), null)).getDu();
			// Size 4 is 1 + 3 bytes over two files, and the two folders are /b and /b/d.
			assertArrayEquals(new long[] { 4, 2, 2, 0 },
					new long[] { du.getSize(), du.getFileCount(), du.getDirCount(), du.getLinkCount() });
			assertEquals("", session.browse(s -> s.remoteDf(adl("/"))));
			assertCode(session, BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, s -> s.remoteStat(adl("/b/none"), false));
			try {
				fail("md5 on ADL gave " + session.browse(s -> s.remoteMd5sum(adl("/b/a.txt"))));
			} catch (BrowseException | TrapException e) {
				// AdlFileSystem gives no checksum
			}
		} finally {
			session.close();
		}
	}

	@Test
	public void browseChanges() throws Exception {
		DataBuffer data = new DataBuffer();
		try (OutputStream out = data.openOutputStream()) {
			out.write("0123456789".getBytes());
		}
		BaseProxySession session = open(adl("/"));
		try {
			// With parents set, mkdir makes /c/p and /c/p/q; without, the missing /c/none gives
			// NO_PARENT_DIRECTORY.
			assertTrue(session.browse(s -> s.remoteMkdir(adl("/c/p/q"), true, null)));
			assertTrue(local("c/p/q").isDirectory());
			assertCode(session, BrowseErrCode.NO_PARENT_DIRECTORY, s -> s.remoteMkdir(adl("/c/none/x"), false, null));
			session.browse(s -> {
				s.remoteCreate(adl("/c/p/f"), data, null, null);
				return null;
			});
			assertEquals("0123456789", Files.readString(local("c/p/f").toPath()));
			// Offset 3 and length 4 read "3456" from "0123456789".
			DataBuffer read = session.browse(s -> s.remoteRead(adl("/c/p/f"), new DataBuffer(), 3, 4));
			assertEquals("3456", new String(read.openInputStream().readAllBytes()));

			session.browse(s -> {
				s.remoteMv(new URI[] { adl("/c/p/f") }, adl("/c/g"));
				return null;
			});
			assertTrue(local("c/g").isFile());
			assertFalse(local("c/p/f").exists());
			// /c/p still holds q, so a non-recursive remove is refused.
			assertCode(session, BrowseErrCode.DIRECTORY_NOT_EMPTY, s -> {
				s.remoteRm(adl("/c/p"), false);
				return null;
			});
			session.browse(s -> {
				s.remoteRm(adl("/c/p"), true);
				s.remoteRm(adl("/c/g"), false);
				return null;
			});
			assertArrayEquals(new String[0], local("c").list());
		} finally {
			session.close();
		}
	}

	/**
	 * Each upload gets its own session, closed afterwards, and the id "t" plus the size, so puts
	 * of the same size share an id.
	 */
	private static TrapTransfer put(String pPath, String pQuery, InputStream pData, long pSize) throws Exception {
		URI uri = adl(pPath, pQuery);
		BaseProxySession session = open(uri);
		try {
			TrapTransfer result = new TrapTransfer("t" + pSize, uri, pSize);
			result.setTimeStamps(new StatTimes(MTIME, MTIME, MTIME));
			session.upload(result, pData);
			return result;
		} finally {
			session.close();
		}
	}

	/**
	 * Checks the bytes on disk, that no .partial file or .parts folder is left, and that a
	 * download through a new session gives the same bytes.
	 */
	private static void assertUploaded(String pPath, byte[] pData) throws Exception {
		assertArrayEquals(pData, Files.readAllBytes(local(pPath).toPath()));
		assertFalse(local(pPath + ".partial").exists());
		assertFalse(local(pPath + ".parts").exists());
		BaseProxySession session = open(adl("/"));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			session.download(adl("/" + pPath), out);
			assertArrayEquals(pData, out.toByteArray());
		} finally {
			session.close();
		}
	}

	@Test
	public void putSingleAndMultipartThenGet() throws Exception {
		byte[] small = bytes(3000);
		byte[] big = bytes(2 * M + M / 2);
		// 3000 bytes at the default part size make a single put; 2.5M in 1M parts makes three
		// parts and a multipart upload.
		assertEquals(UploadPolicy.SINGLE_PUT, put("/t/single.bin", "", new ByteArrayInputStream(small), small.length).getUploadPolicy());
		assertEquals(UploadPolicy.MULTIPART, put("/t/multi.bin", PART_1M, new ByteArrayInputStream(big), big.length).getUploadPolicy());
		assertUploaded("t/single.bin", small);
		assertUploaded("t/multi.bin", big);
		try {
			// 500M + 1 bytes in 1M parts needs 501 parts, which must be refused with
			// TRANSFER_ERROR.
			put("/t/huge.bin", PART_1M, InputStream.nullInputStream(), 500L * M + 1);
			fail("501 parts accepted");
		} catch (TrapException e) {
			assertEquals(TrapError.TRANSFER_ERROR, e.getError());
		}
	}

	@Test
	public void resumeSendsOnlyTheRest() throws Exception {
		byte[] data = bytes(3 * M + M / 2);
		try {
			// The stream fails after 2M + 1000 bytes, so parts 1 and 2 are complete and the partly
			// read third part is not kept, as the two entries show.
			put("/r/f.bin", PART_1M, new HdfsTransferJobsTest.CutStream(data, 2 * M + 1000), data.length);
			fail("upload not cut off");
		} catch (TrapException e) {
			assertEquals(TrapError.TRANSFER_ERROR, e.getError());
		}
		assertTrue(local("r/f.bin.partial").isFile());
		assertEquals(2, local("r/f.bin.parts").list().length);
		HdfsTransferJobsTest.CutStream all = new HdfsTransferJobsTest.CutStream(data, Long.MAX_VALUE);
		put("/r/f.bin", PART_1M, all, data.length);
		// CutStream counts only bytes read, so reading 1.5M shows the first 2M already stored were
		// not sent again.
		assertEquals(data.length - 2 * M, all.mRead);
		assertUploaded("r/f.bin", data);
	}
}
