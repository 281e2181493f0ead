package solrafen.stubs;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.MiniDFSNNTopology;
import org.apache.hadoop.service.launcher.IrqHandler;

/**
 * Stand-in HDFS for trying trapd: NOT a real cluster, only Hadoop's own MiniDFSCluster (from
 * hadoop-minicluster) with one data node, run in this JVM until it is stopped. Its data is kept in
 * target/hdfs-stub/PORT and formatted anew on every start. "root" (the super user when started as
 * root) may impersonate any user, permissions are on and "/" is world-writable.
 * <p>
 * Usage: HdfsClusterStub [PORT] [--ha] (default port 8020). With --ha it starts nameservice "ns1"
 * with name nodes nn1 (PORT, made active) and nn2 (PORT+1, standby). It prints the URI to use.
 */
public class HdfsClusterStub
{
	public static final String	NAMESERVICE	= "ns1";
	public static final String	BASE_DIR	= "target/hdfs-stub";

	/**
	 * The settings the stub runs with; tests may build their MiniDFSCluster from the same.
	 */
	public static Configuration clusterConfig()
	{
		Configuration conf = new Configuration();
		conf.set("hadoop.proxyuser.root.hosts", "*");
		conf.set("hadoop.proxyuser.root.groups", "*");
		conf.setBoolean("dfs.permissions.enabled", true);
		conf.setInt("dfs.replication", 1);
		// keeps Hadoop's scratch files out of /tmp/hadoop-<user>
		conf.set("hadoop.tmp.dir", new File(BASE_DIR, "tmp").getAbsolutePath());
		return conf;
	}

	public static void main(String[] pArgs) throws Exception
	{
		int port = 8020;
		boolean ha = false;
		for (String arg : pArgs) {
			if ("--ha".equals(arg)) {
				ha = true;
			} else {
				port = Integer.parseInt(arg);
			}
		}

		long start = System.currentTimeMillis();
		// one folder per port: a second stub on a busy port would format the running one's data
		File dataDir = new File(BASE_DIR, String.valueOf(port));
		MiniDFSCluster.Builder builder = new MiniDFSCluster.Builder(clusterConfig(), dataDir.getAbsoluteFile())
				.numDataNodes(1);
		if (ha) {
			builder.nnTopology(new MiniDFSNNTopology().addNameservice(new MiniDFSNNTopology.NSConf(NAMESERVICE)
					.addNN(new MiniDFSNNTopology.NNConf("nn1").setIpcPort(port))
					.addNN(new MiniDFSNNTopology.NNConf("nn2").setIpcPort(port + 1))));
		} else {
			builder.nameNodePort(port);
		}
		MiniDFSCluster cluster = builder.build();
		// stop on Ctrl-C / kill before the JVM shuts down: a data node stopped from a JVM shutdown hook
		// fails, Hadoop refuses to remove its own hooks then
		for (String signal : new String[] { IrqHandler.CONTROL_C, IrqHandler.SIGTERM }) {
			new IrqHandler(signal, pData -> {
				cluster.shutdown();
				System.exit(0);
			}).bind();
		}
		if (ha) {
			cluster.transitionToActive(0);
		}
		cluster.waitActive();
		cluster.getFileSystem(0).setPermission(new Path("/"), new FsPermission((short) 0777));

		String uri = ha
				? "hdfs://alice@" + NAMESERVICE + "/?dfs.ha.namenodes." + NAMESERVICE + "=nn1,nn2"
						+ "&dfs.namenode.rpc-address." + NAMESERVICE + ".nn1=localhost:" + port
						+ "&dfs.namenode.rpc-address." + NAMESERVICE + ".nn2=localhost:" + (port + 1)
				: "hdfs://alice@localhost:" + port + "/";
		System.out.println();
		System.out.println("HDFS stand-in (MiniDFSCluster) up in " + (System.currentTimeMillis() - start) + " ms, data in "
				+ dataDir);
		System.out.println("connect as any user via root, e.g. " + uri);
		System.out.println("stop with Ctrl-C or kill");
		Thread.currentThread().join();
	}
}
