/*
 * Builds HdfsServiceConfig and AdlServiceConfig from property texts and checks four things.
 * toProperties keeps every input and gives the same output when fed back. updateFrom on a clone
 * changes only the named keys and leaves the original alone. updateFrom changes the permissions
 * the getters return. The HA check accepts a full nameservice ID list and refuses broken ones.
 */
package solrafen.clouds.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import solrafen.clouds.datalake.AdlServiceConfig;
import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;

import java.io.StringReader;
import java.net.URI;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DFSUtilClient;
import org.apache.hadoop.hdfs.HAUtilClient;
import org.junit.Test;

/**
 * HdfsServiceConfig and AdlServiceConfig, each given values that are not its defaults.
 */
public class HdfsServiceConfigTest {

	/**
	 * RPC addresses for nn1 and nn2 of ns1, shared by the good HA text and the broken ID lists.
	 */
	private static final String sRpc = "dfs.namenode.rpc-address.ns1.nn1=localhost:8020\n"
			+ "dfs.namenode.rpc-address.ns1.nn2=localhost:8021\n";

	private static final String sHdfs = """
			solrafen.hdfs.superuser.name=hdfs
			solrafen.hdfs.security.method=KERBEROS
			solrafen.hdfs.security.principal=trapd@REALM
			solrafen.hdfs.name-node.host=ns1
			solrafen.hdfs.name-node.port=9000
			solrafen.hdfs.replication=1
			solrafen.hdfs.file.permission=640
			solrafen.hdfs.permissions.umask-mode=27
			solrafen.hdfs.namenode.fs-limits.min-block-size=2097152
			solrafen.hdfs.io.buffer-size=65536
			solrafen.hdfs.support.multipart-upload=false
			solrafen.transfer.upload.part-size=8388608
			solrafen.transfer.resume=false
			dfs.ha.namenodes.ns1=nn1,nn2
			""" + sRpc;

	private static final String sAdl = """
			solrafen.adl.endpoint=store.example
			dfs.adls.oauth2.access.token.provider.type=ClientCredential
			dfs.adls.oauth2.client.id=app
			dfs.adls.oauth2.refresh.url=https://login/token
			dfs.adls.oauth2.credential=s3cret
			solrafen.hdfs.dir.permission=750
			solrafen.hdfs.io.buffer-size=65536
			solrafen.session.support.symlink=true
			solrafen.transfer.chunk-size=4096
			""";

	private static Properties props(String pText) throws Exception {
		Properties result = new Properties();
		result.load(new StringReader(pText));
		return result;
	}

	private static void eachConfig(Fixture pFixture) throws Exception {
		// Each config gets a change set whose keys are all present in its values.
		pFixture.check(HdfsServiceConfig::new, props(sHdfs),
				props("solrafen.hdfs.replication=2\nsolrafen.transfer.resume=true\n"
						+ "dfs.namenode.rpc-address.ns1.nn2=localhost:8022\n"));
		pFixture.check(AdlServiceConfig::new, props(sAdl),
				props("dfs.adls.oauth2.client.id=other\nsolrafen.transfer.chunk-size=8192\n"));
	}

	private interface Fixture {
		void check(Function<Properties, BaseConfig> pNew, Properties pValues, Properties pChange) throws Exception;
	}

	@Test
	public void toPropertiesGivesConfigWithSameValues() throws Exception {
		eachConfig((pNew, pValues, pChange) -> {
			Properties out = pNew.apply(pValues).toProperties();
			// Uses containsAll, so the output may also hold keys that were not given.
			assertTrue(out.toString(), out.entrySet().containsAll(pValues.entrySet()));
			// Feeding the output back in must give the same properties again.
			assertEquals(out, pNew.apply(out).toProperties());
		});
	}

	@Test
	public void updateOfCloneKeepsOtherKeysAndLeavesOriginal() throws Exception {
		eachConfig((pNew, pValues, pChange) -> {
			BaseConfig original = pNew.apply(pValues);
			Properties before = original.toProperties();
			BaseConfig copy = original.clone();
			copy.updateFrom(new ConfigProps(pChange));
			// Expected is the earlier output with the changes laid over it.
			Properties expected = (Properties) before.clone();
			expected.putAll(pChange);
			assertEquals(expected, copy.toProperties());
			// The original must be unchanged after the copy is updated.
			assertEquals(before, original.toProperties());
		});
	}

	@Test
	public void updateChangesThePermissionsInUse() throws Exception {
		for (BaseConfig config : new BaseConfig[] { new HdfsServiceConfig(props(sHdfs)), new AdlServiceConfig(props(sAdl)) }) {
			HdfsStorageConfig storage = (HdfsStorageConfig) config;
			// Read once before the update, so the check covers values that were read before the
			// change.
			storage.getFilePermission();
			storage.getDirPermission();
			config.updateFrom(new ConfigProps(props("solrafen.hdfs.file.permission=600\nsolrafen.hdfs.dir.permission=700\n")));
			// Octal 600 and 700, as in the update text.
			assertEquals(new FsPermission((short) 0600), storage.getFilePermission());
			assertEquals(new FsPermission((short) 0700), storage.getDirPermission());
		}
	}

	@Test
	public void haOnGoodAndBrokenIdLists() throws Exception {
		HdfsServiceConfig good = new HdfsServiceConfig(props(sHdfs));
		assertTrue(good.isHaConfigured());
		Configuration conf = new Configuration(false);
		good.configureHa(conf);
		// configureHa must leave ns1 set up for client failover, with both namenode IDs mapped to
		// addresses.
		assertTrue(HAUtilClient.isClientFailoverConfigured(conf, URI.create("hdfs://ns1")));
		assertEquals(Set.of("nn1", "nn2"), DFSUtilClient.getHaNnRpcAddresses(conf).get("ns1").keySet());
		// Empty list, blank entry, an ID without an RPC address, and an empty entry between
		// commas. Each must fail isHaConfigured and make configureHa throw IllegalStateException.
		for (String ids : new String[] { "", ", nn2", "nn1,nn3", "nn1,,nn2" }) {
			HdfsServiceConfig bad = new HdfsServiceConfig(
					props("solrafen.hdfs.name-node.host=ns1\ndfs.ha.namenodes.ns1=" + ids + "\n" + sRpc));
			assertFalse(ids, bad.isHaConfigured());
			try {
				bad.configureHa(new Configuration(false));
				fail(ids);
			} catch (IllegalStateException e) {
				// refused
			}
		}
		// RPC addresses without the dfs.ha.namenodes key do not count as HA.
		assertFalse(new HdfsServiceConfig(props("solrafen.hdfs.name-node.host=ns1\n" + sRpc)).isHaConfigured());
	}
}
