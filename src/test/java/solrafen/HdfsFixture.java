package solrafen;

import solrafen.stubs.HdfsClusterStub;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.session.BaseProxySession;
import solrafen.transfer.proxy.session.SessionConfig;

import java.io.File;
import java.net.URI;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.MiniDFSCluster;

/**
 * One MiniDFSCluster for every test class of the run, started on first use.
 */
public final class HdfsFixture {

	private static MiniDFSCluster sCluster;

	private HdfsFixture() {
	}

	public static synchronized MiniDFSCluster cluster() throws Exception {
		if (sCluster == null) {
			File base = new File("target/test-hdfs").getAbsoluteFile();
			sCluster = new MiniDFSCluster.Builder(HdfsClusterStub.clusterConfig(), base).numDataNodes(1).build();
			sCluster.waitActive();
			sCluster.getFileSystem().setPermission(new Path("/"), new FsPermission((short) 0777));
		}
		return sCluster;
	}

	/**
	 * The file system as the super user.
	 */
	public static FileSystem fs() throws Exception {
		return cluster().getFileSystem();
	}

	/**
	 * hdfs://USER@localhost:PORT/PATH[?QUERY]; a null user leaves the user info out.
	 */
	public static URI uri(String pUser, String pPath, String pQuery) throws Exception {
		return new URI("hdfs", pUser, "localhost", cluster().getNameNodePort(), pPath, pQuery, null);
	}

	/**
	 * Opens a session the way Trapd does.
	 */
	public static BaseProxySession open(URI pUri) throws Exception {
		return new TrapServices().openSession(pUri, new SessionConfig(), null);
	}
}
