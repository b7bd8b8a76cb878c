// The README's example: it plays the part of the statistics script that calls the library.
// java -cp "target/classes:$(cat target/classpath.txt)" example/ClusterExample.java SERVER_URL
import com.tibco.terr.ParallelTSSSCluster;

import java.util.Arrays;

public class ClusterExample {
	public static void main(String[] args) throws Exception {
		String cluster = ParallelTSSSCluster.createCluster(3, args[0], null, null);
		// ## --- Each node sums its input bytes and writes the sum back as text --- ##
		String code = "f <- file.path(spserver.webdav.root(), 'artifacts', .artifact)\n"
				+ "x <- as.integer(readBin(f, raw(), file.size(f)))\n"
				+ "writeLines(as.character(sum(x)), f)\n"
				+ "cat('summed', length(x), 'bytes')\n";
		for (int nodeId = 1; nodeId <= 3; nodeId++) {
			byte data[] = new byte[nodeId * 10];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) (i + 1);
			}
			ParallelTSSSCluster.startTask(cluster, nodeId, code, data);
		}
		while (Arrays.asList(ParallelTSSSCluster.getNodesState(cluster)).contains("running")) {
			ParallelTSSSCluster.waitForStateChange(cluster);
		}
		String output[] = ParallelTSSSCluster.readNodesOutput(cluster);
		for (int nodeId = 1; nodeId <= 3; nodeId++) {
			String value = new String(ParallelTSSSCluster.getNodeValue(cluster, nodeId), "UTF-8").trim();
			System.out.println("node " + nodeId + ": value " + value + ", output: " + output[nodeId - 1]);
		}
		ParallelTSSSCluster.nodesQuit(cluster);
	}
}
