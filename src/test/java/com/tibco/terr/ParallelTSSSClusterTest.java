package com.tibco.terr;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;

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
	/**
	 * As a class rule, the folder exists before startServer runs and is removed after the last
	 * test, so s_root and the folders made for extra servers go with it.
	 */
	@ClassRule
	public static TemporaryFolder s_folder = new TemporaryFolder();
	private static StandInServer s_server;
	private static File s_root;
	private static String s_url;

	/**
	 * A task that reverses its input bytes.
	 */
	private static final String REVERSE = "f <- file.path(spserver.webdav.root(), 'artifacts', .artifact)\n"
			+ "x <- readBin(f, raw(), file.size(f))\n"
			+ "writeBin(rev(x), f)\n"
			+ "cat('reversed', length(x), 'bytes\\n')\n";

	@BeforeClass
	public static void startServer() throws Exception {
		s_root = s_folder.newFolder("root");
		// Port 0 lets the system choose a free port, and a null user name turns off the credential
		// check, which is why most calls below pass null, null.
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

	/**
	 * A call that returns normally reaches fail(), whose AssertionError is an Error rather than an
	 * Exception, so it passes through the catch and fails the test.
	 */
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
		// 5 MiB of varying bytes, so a chunk that is lost, repeated or written at the wrong offset
		// changes what is read back; for example i = 1000 gives 31000 + 1 = 31001, stored as the
		// byte 25.
		byte data[] = new byte[5 * 1024 * 1024];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 31 + i / 1000);
		}
		ParallelTSSSCluster.putArtifact(s_url + "/", null, null, "big", data);
		assertArrayEquals(data, ParallelTSSSCluster.getArtifact(s_url, null, null, "big"));

		// An empty put must replace the 5 MiB artifact rather than append to it, so reading it
		// back gives zero bytes.
		ParallelTSSSCluster.putArtifact(s_url, null, null, "big", new byte[0]);
		assertEquals(0, ParallelTSSSCluster.getArtifact(s_url, null, null, "big").length);

		ParallelTSSSCluster.deleteArtifact(s_url, null, null, "big");
		assertThrows("response: 404", () -> ParallelTSSSCluster.getArtifact(s_url, null, null, "big"));
	}

	@Test
	public void artifactsAndEvalNeedTheServersCredentials() throws Exception {
		// A second server in its own folder, so its artifacts and jobs stay apart from those of
		// s_server.
		StandInServer server = new StandInServer(0, s_folder.newFolder(), "TERR", "user", "secret");
		try {
			String url = "http://127.0.0.1:" + server.getPort() + "/SplusServer";
			ParallelTSSSCluster.putArtifact(url, "user", "secret", "a", new byte[] { 1, 2 });
			assertArrayEquals(new byte[] { 1, 2 }, ParallelTSSSCluster.getArtifact(url, "user", "secret", "a"));
			assertThrows("response: 401", () -> ParallelTSSSCluster.putArtifact(url, "user", "wrong", "a", new byte[] { 3 }));
			// The same credentials must also be sent with the job calls, because this server
			// answers 401 to any request without them.
			assertArrayEquals(new byte[] { 2, 1 }, ParallelTSSSCluster.evalTSSSTERR(url, "user", "secret", "e", REVERSE, new byte[] { 1, 2 }));
		} finally {
			server.stop();
		}
	}

	/**
	 * The deadline is checked only before each wait, so the loop can end up to one
	 * waitForStateChange later than timeoutMs.
	 */
	private static void waitUntilReady(String cluster, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (Arrays.asList(ParallelTSSSCluster.getNodesState(cluster)).contains("running")) {
			assertTrue("nodes still running", System.currentTimeMillis() < end);
			ParallelTSSSCluster.waitForStateChange(cluster);
		}
	}

	@Test
	public void clusterRunsTasksOnItsNodes() throws Exception {
		String cluster = ParallelTSSSCluster.createCluster(2, s_url, null, null);
		ParallelTSSSCluster.startTask(cluster, 1, REVERSE, new byte[] { 1, 2, 3 });
		ParallelTSSSCluster.startTask(cluster, 2, REVERSE, new byte[] { 4, 5 });
		// The states are read straight after startTask, before either R process has had time to
		// finish.
		assertArrayEquals(new String[] { "running", "running" }, ParallelTSSSCluster.getNodesState(cluster));
		waitUntilReady(cluster, 30000);
		assertArrayEquals(new byte[] { 3, 2, 1 }, ParallelTSSSCluster.getNodeValue(cluster, 1));
		assertArrayEquals(new byte[] { 5, 4 }, ParallelTSSSCluster.getNodeValue(cluster, 2));
		assertArrayEquals(new String[] { "reversed 3 bytes\n", "reversed 2 bytes\n" }, ParallelTSSSCluster.readNodesOutput(cluster));
		// A second read gives empty strings, so each output is handed out only once.
		assertArrayEquals(new String[] { "", "" }, ParallelTSSSCluster.readNodesOutput(cluster));
		ParallelTSSSCluster.nodesQuit(cluster);
		assertEquals(0, ParallelTSSSCluster.getNodesState(cluster).length);
	}

	@Test
	public void waitForStateChangeReturnsOnceANodeIsReady() throws Exception {
		String cluster = ParallelTSSSCluster.createCluster(1, s_url, null, null);
		ParallelTSSSCluster.startTask(cluster, 1, "cat('x')", new byte[0]);
		// Polls the state without calling waitForStateChange, so the node's change to ready is
		// still unreported when the timing below starts.
		while (ParallelTSSSCluster.getNodesState(cluster)[0].equals("running")) {
			Thread.sleep(50);
		}
		long start = System.currentTimeMillis();
		ParallelTSSSCluster.waitForStateChange(cluster);
		// The first call reports the change left pending above and returns within 1 s.
		assertTrue(System.currentTimeMillis() - start < 1000);
		// Nothing became ready since the last call: it waits its 5 s.
		ParallelTSSSCluster.waitForStateChange(cluster);
		// Measured from start, so the 4500 ms bound leaves some margin below the 5 s wait.
		assertTrue(System.currentTimeMillis() - start >= 4500);
		ParallelTSSSCluster.nodesQuit(cluster);
	}

	@Test
	public void createClusterRefusesBadArgumentsAndServers() throws Exception {
		assertThrows("can't make cluster with 0 nodes", () -> ParallelTSSSCluster.createCluster(0, s_url, null, null));
		assertThrows("TSSS URL is not specified", () -> ParallelTSSSCluster.createCluster(1, "", null, null));
		int port;
		// Binds a free port and closes it straight away, so no server is listening at that address
		// when createCluster tries to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String nowhere = "http://127.0.0.1:" + port + "/SplusServer";
		assertThrows("unable to connect to TSSS server: " + nowhere, () -> ParallelTSSSCluster.createCluster(1, nowhere, null, null));
		StandInServer server = new StandInServer(0, s_folder.newFolder(), "OTHER", "user", "secret");
		try {
			String url = "http://127.0.0.1:" + server.getPort() + "/SplusServer";
			assertThrows("TSSS server has wrong engine type: OTHER", () -> ParallelTSSSCluster.createCluster(1, url, "user", "secret"));
			// With the right credentials the error names the engine type, and with wrong ones it
			// is a connection error, so the credentials are rejected before the engine type can be
			// read.
			assertThrows("unable to connect to TSSS server: " + url, () -> ParallelTSSSCluster.createCluster(1, url, "user", "wrong"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void interruptStopsABusyNodesTask() throws Exception {
		String cluster = ParallelTSSSCluster.createCluster(1, s_url, null, null);
		// Sleeping for 60 s keeps the node busy for far longer than this test waits.
		ParallelTSSSCluster.startTask(cluster, 1, "Sys.sleep(60)", new byte[] { 1 });
		File artifacts = new File(s_root, "artifacts");
		String[] names;
		// Waits until the task's input artifact, whose name starts with "TSSScluster-", appears in
		// the root; names holds it so that its removal can be checked after the interrupt.
		while ((names = artifacts.list((dir, name) -> name.startsWith("TSSScluster-"))).length == 0) {
			Thread.sleep(50);
		}
		Thread.sleep(1000);
		try {
			// A node that is still running its task refuses a new one with IllegalStateException.
			ParallelTSSSCluster.startTask(cluster, 1, REVERSE, new byte[] { 2 });
			fail("a busy node took a task");
		} catch (IllegalStateException expected) {
		}
		ParallelTSSSCluster.nodesInterrupt(cluster);
		waitUntilReady(cluster, 10000);
		// After the interrupt, the task's artifact has been removed from the server.
		assertFalse(new File(artifacts, names[0]).exists());
		ParallelTSSSCluster.nodesQuit(cluster);
	}

	@Test
	public void nodeTakesTheNextTaskAfterAnError() throws Exception {
		String cluster = ParallelTSSSCluster.createCluster(1, s_url, null, null);
		// The R call stop() makes the job end with an error, and the node must still accept the
		// next task.
		ParallelTSSSCluster.startTask(cluster, 1, "stop('bad input')", new byte[] { 1 });
		waitUntilReady(cluster, 30000);
		ParallelTSSSCluster.startTask(cluster, 1, REVERSE, new byte[] { 1, 2 });
		waitUntilReady(cluster, 30000);
		assertArrayEquals(new byte[] { 2, 1 }, ParallelTSSSCluster.getNodeValue(cluster, 1));
		// Its result can't be read back: the node has no value, not its input.
		ParallelTSSSCluster.startTask(cluster, 1, "file.remove(file.path(spserver.webdav.root(), 'artifacts', .artifact))", new byte[] { 1 });
		waitUntilReady(cluster, 30000);
		assertNull(ParallelTSSSCluster.getNodeValue(cluster, 1));
		ParallelTSSSCluster.nodesQuit(cluster);
		try {
			// After nodesQuit the cluster refuses new tasks with IllegalStateException.
			ParallelTSSSCluster.startTask(cluster, 1, REVERSE, new byte[] { 1 });
			fail("a task started on a cluster that quit");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void evalTSSSTERRRunsOneJob() throws Exception {
		assertArrayEquals(new byte[] { 3, 2, 1 }, ParallelTSSSCluster.evalTSSSTERR(s_url, null, null, "eval", REVERSE, new byte[] { 1, 2, 3 }));
		// The message R raised is passed on after "error in TSSS/TERR: ".
		assertThrows("error in TSSS/TERR: bad input", () -> ParallelTSSSCluster.evalTSSSTERR(s_url, null, null, "eval", "stop('bad input')", new byte[0]));
		// The artifact "eval" is removed even though the job failed.
		assertFalse(new File(s_root, "artifacts/eval").exists());
	}

	@Test
	public void mainAndMainOldRunAgainstTheServer() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush sends each println to the buffer at once, so the text is complete when it is
		// checked below.
		System.setOut(new PrintStream(printed, true));
		// main and mainOld in this test find the server through this property; the finally block
		// clears it and restores System.out, so later tests are not affected.
		System.setProperty("tsss.url", s_url);
		try {
			ParallelTSSSCluster.main(new String[0]);
			ParallelTSSSCluster.mainOld(new String[0]);
		} finally {
			System.setOut(out);
			System.clearProperty("tsss.url");
		}
		String text = printed.toString();
		assertTrue(text, text.startsWith("running\n") && text.contains("status=Done\n") && text.contains("len= 5242880"));
		// With limit -1, split keeps trailing empty pieces, so the count of pieces minus one is
		// the exact number of occurrences; exactly two are required over both runs.
		assertEquals(text, 2, text.split("put data==get data", -1).length - 1);
		assertFalse(text, text.contains("[error]"));
	}
}
