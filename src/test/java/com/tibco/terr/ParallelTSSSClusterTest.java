package com.tibco.terr;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

/**
 * The jobs of ParallelTSSSCluster against the stand-in server of stubs/.
 */
public class ParallelTSSSClusterTest {
	@ClassRule
	public static TemporaryFolder s_folder = new TemporaryFolder();
	private static StandInServer s_server;
	private static File s_root;
	private static String s_url;

	@BeforeClass
	public static void startServer() throws Exception {
		s_root = s_folder.newFolder("root");
		s_server = new StandInServer(0, s_root, "TERR", null, null);
		s_url = "http://127.0.0.1:" + s_server.getPort() + "/SplusServer";
	}

	@AfterClass
	public static void stopServer() {
		s_server.stop();
	}

	interface Call {
		void run() throws Exception;
	}

	private static void assertThrows(String message, Call call) {
		try {
			call.run();
			fail("no exception, expected: " + message);
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void artifactsArePutAndGotInChunks() throws Exception {
		byte data[] = new byte[5 * 1024 * 1024];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 31 + i / 1000);
		}
		ParallelTSSSCluster.putArtifact(s_url + "/", null, null, "big", data);
		assertArrayEquals(data, ParallelTSSSCluster.getArtifact(s_url, null, null, "big"));

		ParallelTSSSCluster.putArtifact(s_url, null, null, "big", new byte[0]);
		assertEquals(0, ParallelTSSSCluster.getArtifact(s_url, null, null, "big").length);

		ParallelTSSSCluster.deleteArtifact(s_url, null, null, "big");
		assertThrows("response: 404", () -> ParallelTSSSCluster.getArtifact(s_url, null, null, "big"));
	}

	@Test
	public void artifactsNeedTheServersCredentials() throws Exception {
		StandInServer server = new StandInServer(0, s_folder.newFolder(), "TERR", "user", "secret");
		try {
			String url = "http://127.0.0.1:" + server.getPort() + "/SplusServer";
			ParallelTSSSCluster.putArtifact(url, "user", "secret", "a", new byte[] { 1, 2 });
			assertArrayEquals(new byte[] { 1, 2 }, ParallelTSSSCluster.getArtifact(url, "user", "secret", "a"));
			assertThrows("response: 401", () -> ParallelTSSSCluster.putArtifact(url, "user", "wrong", "a", new byte[] { 3 }));
		} finally {
			server.stop();
		}
	}
}
