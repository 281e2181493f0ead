/*
 * Starts a separate mini cluster whose nameservice ns1 has two namenodes. The HA test opens a
 * session whose URI query carries the namenode list and RPC addresses, uploads and lists with the
 * first namenode active, then switches the active namenode and downloads through the same session.
 * The Kerberos test sets realm properties and checks that each missing or broken login setting
 * fails with INVALID_LOGIN_PASSWORD and a given message prefix. It then clears the properties and
 * resets the login state.
 */
package solrafen.clouds.hadoop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import solrafen.frameworks.browse.RemoteLs;
import solrafen.frameworks.io.RemoteFile;
import solrafen.stubs.HdfsClusterStub;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.session.BaseProxySession;
import solrafen.transfer.proxy.session.SessionConfig;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.util.Random;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.MiniDFSNNTopology;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Connects through an HA nameservice and through the Kerberos error paths.
 */
public class HdfsConnectTest {

	private static MiniDFSCluster sCluster;

	@BeforeClass
	public static void startHaCluster() throws Exception {
		// Its own base directory keeps this cluster's storage apart from HdfsFixture's.
		sCluster = new MiniDFSCluster.Builder(HdfsClusterStub.clusterConfig(),
				new File("target/test-hdfs-ha").getAbsoluteFile()).numDataNodes(1)
				.nnTopology(new MiniDFSNNTopology().addNameservice(new MiniDFSNNTopology.NSConf("ns1")
						.addNN(new MiniDFSNNTopology.NNConf("nn1")).addNN(new MiniDFSNNTopology.NNConf("nn2"))))
				.build();
		// Makes namenode 0 active before waitActive.
		sCluster.transitionToActive(0);
		sCluster.waitActive();
		// Opens the root to everyone so the URI's user can create /ha.bin.
		sCluster.getFileSystem(0).setPermission(new Path("/"), new FsPermission((short) 0777));
	}

	@AfterClass
	public static void stopHaCluster() {
		if (sCluster != null) {
			sCluster.shutdown();
		}
	}

	private static BaseProxySession open(URI pUri) throws Exception {
		return new TrapServices().openSession(pUri, new SessionConfig(), null);
	}

	private static int port(int pNameNode) {
		// The cluster picks the ports, so they are read back and put into the query.
		return sCluster.getNameNode(pNameNode).getNameNodeAddress().getPort();
	}

	@Test
	public void haNameserviceListsPutsAndGets() throws Exception {
		// The authority is the nameservice ID, not a host, and the query maps nn1 and nn2 to their
		// addresses.
		URI uri = new URI("hdfs://alice@ns1/?dfs.ha.namenodes.ns1=nn1,nn2&dfs.namenode.rpc-address.ns1.nn1=localhost:"
				+ port(0) + "&dfs.namenode.rpc-address.ns1.nn2=localhost:" + port(1));
		byte[] data = new byte[100_000];
		new Random(6).nextBytes(data);
		// Carries no query; the HA settings come from the session opened with uri.
		URI file = new URI("hdfs://alice@ns1/ha.bin");
		BaseProxySession session = open(uri);
		try {
			session.upload(new TrapTransfer("ha", file, data.length), new ByteArrayInputStream(data));
			RemoteLs ls = session.browse(s -> s.remoteLs(uri, null));
			assertEquals(1, ls.getRemoteFiles().length);
			RemoteFile listed = ls.getRemoteFiles()[0];
			assertEquals("ha.bin", listed.getBaseName());
			assertEquals(data.length, listed.getFileInfo().getLength());
			// Owned by the URI's user, not the super user.
			assertEquals("alice", sCluster.getFileSystem(0).getFileStatus(new Path("/ha.bin")).getOwner());

			// the failover proxy provider finds nn2 once it is the active one
			sCluster.transitionToStandby(0);
			// Namenode 1 is now active, so the download goes through the other node than the
			// upload.
			sCluster.transitionToActive(1);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			session.download(file, out);
			assertArrayEquals(data, out.toByteArray());
		} finally {
			session.close();
		}
	}

	@Test
	public void kerberosErrorPaths() throws Exception {
		// no KDC: a realm is enough to reach the connector's checks
		System.setProperty("java.security.krb5.realm", "EXAMPLE.COM");
		System.setProperty("java.security.krb5.kdc", "localhost");
		try {
			// An empty query leaves the principal out.
			assertLoginFails("", "No security principal");
			// A principal with an empty key-tab path.
			assertLoginFails("&solrafen.hdfs.security.principal=x@EXAMPLE.COM&solrafen.hdfs.security.key-tab.file=",
					"No key tab");
			// Both settings are present, but the key-tab file does not exist, so the login itself
			// fails.
			assertLoginFails("&solrafen.hdfs.security.principal=x@EXAMPLE.COM&solrafen.hdfs.security.key-tab.file="
					+ new File("target/missing.keytab").getAbsolutePath(), "Could not login user");
		} finally {
			System.clearProperty("java.security.krb5.realm");
			System.clearProperty("java.security.krb5.kdc");
			// Kerberos stays on process-wide otherwise: a MiniDFSCluster started later fails to log in
			UserGroupInformation.reset();
		}
	}

	private static void assertLoginFails(String pQuery, String pMessage) throws Exception {
		try {
			// Closed in case the connection succeeds, so a failing case leaves no session open.
			open(new URI("hdfs://alice@localhost:" + port(0) + "/?solrafen.hdfs.security.method=KERBEROS" + pQuery)).close();
			fail("connected with [" + pQuery + "]");
		} catch (InvalidRequestException e) {
			// The query is the assertion message, which names the case that failed.
			assertEquals(pQuery, TrapError.INVALID_LOGIN_PASSWORD, e.getError());
			assertTrue(e.getMessage(), e.getMessage().startsWith(pMessage));
		}
	}
}
