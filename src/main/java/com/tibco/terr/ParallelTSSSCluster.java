/*
 * Runs code snippets with binary input on a remote TERR server in parallel, one task per node, and
 * drives each task through the NodeState steps. Static entry points take the cluster id returned
 * by createCluster, look the instance up in a shared map and act on its 1-based nodes; nodesQuit
 * ends a cluster. One daemon Monitor thread per cluster makes the server calls for every task:
 * upload the input as an artifact, submit a job that gets the artifact name as .artifact, poll its
 * status, delete the job, download the artifact's content, delete the artifact and return the node
 * to READY. Caller threads and the monitor share node fields under m_nodeLock, and callers wait
 * with waitForStateChange, then read getNodeValue and readNodesOutput. Static helpers move
 * artifacts over HTTP in 2 MiB chunks checked by SHA-1, and evalTSSSTERR runs one synchronous
 * upload, run and download cycle without a cluster.
 */
package com.tibco.terr;

import com.insightful.splusserver.api.factory.ClientFactory;
import com.insightful.splusserver.api.interfaces.AdministrationClient;
import com.insightful.splusserver.api.interfaces.ExpressionClient;
import com.insightful.splusserver.domain.Argument;
import com.insightful.splusserver.domain.SplusDataRequest;
import com.insightful.splusserver.domain.SplusDataResult;
import com.insightful.splusserver.domain.SplusStatus;
import com.insightful.splusserver.domain.configuration.ConfigurationInfo;
import com.insightful.splusserver.domain.configuration.EngineType;
import com.insightful.splusserver.domain.job.ImmediateJobStartup;
import com.insightful.splusserver.domain.job.SynchronousJobStartup;
import com.insightful.splusserver.exception.api.ServerCreationException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;

/**
* Cluster auf einem TSSS-Server, um TERR-Jobs parallel auf mehreren Knoten auszuführen.
*/
public class ParallelTSSSCluster {
	
    /**
     * Adds a NullAppender only when the root logger has no appenders, so an existing log4j
     * configuration is left untouched.
     */
    private static void initLoggerAppenders() {
        if( !Logger.getRootLogger().getAllAppenders().hasMoreElements() ) {
        	Logger.getRootLogger().addAppender(new NullAppender());
        }
    }

	static {
		// Runs once when the class loads, before any cluster or server client exists.
		initLoggerAppenders();
	}
    
    /**
     * Eine Möglichkeit der Eindeutigkeit eines Cluster-Namens (Id)
     */
    private static int m_clusterCounter = 0;
    /**
     * Holds each cluster from the moment createCluster has checked its server until nodesQuit
     * removes it.
     */
    private static Map<String, ParallelTSSSCluster> m_idToCluster = new HashMap<String, ParallelTSSSCluster> ();
    /**
     * Set once to the current time on the first createCluster and then kept, so ids take the form
     * "<millis>:<counter>", for example "T:1" and then "T:2" for the next cluster.
     */
    private static long m_uniqueLong = 0;

    /**
     * Unknown ids raise IllegalStateException here, while getNodesState and nodesQuit quietly
     * accept them.
     */
    private static ParallelTSSSCluster getCluster(String cluster) {
    	ParallelTSSSCluster tsssCluster = m_idToCluster.get(cluster);
    	if (tsssCluster == null) {
    		throw new IllegalStateException("cluster "+cluster+"not found");
    	}
		return tsssCluster;
    }
   
    /**
     * Erstellt einen eindeutigen Cluster
	 * 
     * @param nnodes	Anzahl der Nodes 
     * @param tsssServerURL URL of Tibco Spotfire Statistical Sercer (TSSS) Server (like http://localhost:8080/SplusServer/)
     * @param userName nullable userid of TSSS
     * @param password nullable Password of TSSS
	 * @return erzeugter ClusterId
	 * @throws Exception
	 */
	public static String createCluster(int nnodes, String tsssServerURL, String userName, String password) throws Exception {
		// Zero or negative node counts are rejected before anything is created.
		if (nnodes < 1) {
			throw new Exception("can't make cluster with "+nnodes+" nodes");
		}
		if (isEmpty(tsssServerURL)) {
			throw new Exception("TSSS URL is not specified");
		}
		// ## --- Create Cluster Id --- ##
		if (m_uniqueLong < 1) { m_uniqueLong = System.currentTimeMillis(); }
		m_clusterCounter++;
		String clusterID = Long.toString(m_uniqueLong)+":"+m_clusterCounter;	
		// The constructor already starts the monitor thread, so a failed server check below has to
		// shut that thread down before rethrowing, or it would stay waiting with no way to reach
		// it.
		ParallelTSSSCluster cluster = new ParallelTSSSCluster(clusterID,nnodes,tsssServerURL, userName, password);
		try {
			cluster.checkValidTSSS();
		} catch (Exception e) {
			cluster.m_monitor.shutdown();
			throw e;
		}
		// The id is registered only after the server passed the engine check, so static calls
		// never see a half-made cluster.
		m_idToCluster.put(clusterID, cluster);
		return clusterID;
	}

	/**
	 * Creates and caches the administration client as a side effect and rejects any server whose
	 * engine type is not TERR; connection failures arrive as the Exception from
	 * getAdministrationClient.
	 */
	public void checkValidTSSS() throws Exception {
		ConfigurationInfo cInfo = getAdministrationClient().getConfigurationInfo();
		if (cInfo.getEngineType() != EngineType.TERR) {
			throw new Exception("TSSS server has wrong engine type: "+cInfo.getEngineType());
		}
	}

	/**
	 * Status eines Knoten
	 */
	public static enum NodeState {
		READY,
		TASK_READY_TO_PUT_INPUT,
		TASK_READY_TO_SUBMIT_JOB,
		TASK_WAITING_TO_FINISH_JOB,
		TASK_READY_TO_DELETE_JOB,
		TASK_READY_TO_GET_OUTPUT,
		TASK_READY_TO_DELETE_ARTIFACT,
		TASK_DONE
	}
	
	/**
	 * Guards every node field, the m_activeNodes membership and the ready counters, and serves as
	 * the wait/notify object for waitForNodesReady.
	 */
	private Object m_nodeLock = new Object();
	/**
	 * Incremented each time any node enters READY; m_nodeReadyLast keeps the value seen by the
	 * last waitForNodesReady, so a difference means a node finished since then.
	 */
	private int m_nodeReadyCount = 0;
	private int m_nodeReadyLast = 0;
	
	/**
	 * Warten, bis Node im Ready-Status ist
	 */
	public void waitForNodesReady() {
		// Returns at once if a node became ready since the previous call and consumes that event;
		// otherwise waits up to 5 seconds. Example: two nodes finish between calls, the count goes
		// 0 to 2, this call sets last to 2 and returns, and the next call waits. setState wakes
		// the wait on every change, not only READY, so callers must recheck getNodesState.
		synchronized (m_nodeLock) {
			if (m_nodeReadyCount != m_nodeReadyLast) {
				m_nodeReadyLast = m_nodeReadyCount;
			} else { 
				// ## --- Warte 5 Sekunden auf node-state change --- ##
				try {
					m_nodeLock.wait(5000); 
				} catch(InterruptedException ignore){}
			}
		}
	}

	/**
	 * Task auf TSSS procedieren
	 */
	class TSSSNode {
		public String m_code;
		public byte[] m_data;
		public String m_jobId;
		public String m_artifactPath;
		public String m_error;
		public String m_output;
		public NodeState m_state = NodeState.READY;
		/**
		 * Set by interrupt() and cleared by the monitor when it handles it; it takes priority over
		 * every other step.
		 */
		public boolean m_interrupt = false;
		
		public NodeState getState() {
			synchronized(m_nodeLock) {
				return m_state;
			}
		}

		/**
		 * notifyAll runs on every change, so waitForNodesReady callers wake for any step, while
		 * only READY moves the ready counter.
		 */
		protected void setState( NodeState newState ) {
			synchronized(m_nodeLock) {
				m_state = newState;
				if( newState == NodeState.READY ) {
					m_nodeReadyCount++;
				}
				m_nodeLock.notifyAll();
			}
		}

		/**
		 * Resets every per-task field, joins the active list and moves to TASK_READY_TO_PUT_INPUT
		 * in one locked block, so the monitor never sees a node with stale fields; the kick
		 * happens after the lock is released.
		 */
		public void addTask(String code, byte[] data) {
			synchronized(m_nodeLock) {
				if( m_state != NodeState.READY ) {
					throw new IllegalStateException( "can't add task to node in state " + m_state );
				}
				m_code = code;
				m_data = data;
				m_jobId = null;
				m_artifactPath = null;
				m_error = null;
				m_output = null;
				m_interrupt = false;
				m_activeNodes.add(this);
				setState( NodeState.TASK_READY_TO_PUT_INPUT );
			}
			kickMonitor();
		}

		/**
		 * READY nodes are left unflagged, since the monitor has nothing to clean up for them; the
		 * kick makes the monitor handle the flag without waiting for its next timeout.
		 */
		public void interrupt() {
			synchronized(m_nodeLock) {
				if( m_state != NodeState.READY ) {
					m_interrupt = true;
				}
			}
			kickMonitor();
		}
	}

	// ## --- Nodes mit Active Tasks sind in "m_activeNodes". --- ##
	private Vector<TSSSNode> m_activeNodes = new Vector<TSSSNode>();	
	/**
	 * Also part of the monitor thread's name.
	 */
	private String m_id;
	private int m_nnodes;
	private String m_URL;
	private String m_userName;
	private String m_password;
	/**
	 * Fixed at construction; getNode maps the 1-based node ids used by callers onto this array.
	 */
	private TSSSNode m_nodes[];
	private Monitor m_monitor = null;

	/**
	 * Builds every node in READY and starts the monitor at once, so tasks can be added as soon as
	 * the constructor returns.
	 */
	ParallelTSSSCluster( String id, int nnodes, String url, String userName, String password ) {
		m_id =id;
		m_nnodes = nnodes;
		m_URL = url;
		m_userName = userName;
		m_password = password;

		// ## --- Erstelle TSSS-Knoten --- ##
		m_nodes = new TSSSNode[ m_nnodes ];
		for( int i = 0; i < m_nnodes; i++ ) {
			m_nodes[i] = new TSSSNode();
		}

		m_monitor = new Monitor();
		startDaemonThread(m_monitor, "monitor" );
	}

	/**
	 * Valid ids run from 1 to m_nnodes; with three nodes, id 3 reads index 2, and 0 or 4 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private TSSSNode getNode( int nodeId ) {
		return m_nodes[ nodeId - 1 ];
	}

	/**
	 * Kriegt Knoten-States
	 * @param cluster
	 * @return "ready" or "running"
	 */
	public static String []getNodesState(String cluster) {
		// Any state other than READY counts as "running", including TASK_DONE; an unknown cluster
		// yields an empty array instead of an exception.
		String ret[];
		ParallelTSSSCluster tsssCluster = m_idToCluster.get(cluster);
		if (tsssCluster == null) {
			return new String [0];
		}
		ret = new String[tsssCluster.m_nnodes];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (tsssCluster.getNode(i+1).getState() == NodeState.READY)?("ready"):("running");
		}
		return ret;
	}
	
	/**
	 * Starten Sie einen TERR-Job auf einem node mit einem gegebenen Code und Daten.
	 * @param cluster
	 * @param nodeId
	 * @param code
	 * @param data
	 * @throws Exception 
	 */
	public static void startTask(String cluster, int nodeId, String code, byte[] data) throws Exception {
		// This early check gives a message naming the cluster and node, and addTask repeats the
		// check under the lock.
		ParallelTSSSCluster tsssCluster = getCluster(cluster);
		TSSSNode node = tsssCluster.getNode(nodeId);
		if (node.getState() != NodeState.READY)  {
			// ## --- Ist nicht bereit --- ##
			throw new IllegalStateException("cluster "+cluster+", node "+nodeId+" not ready");
		}
		node.addTask(code, data);
	}

	private boolean hasUserNameAndPassword() {
		return !isEmpty(m_userName) && !isEmpty(m_password);
	}

	/**
	 * Interrupts run before shutdown because the monitor exits only when shutdown is set and no
	 * node is active, so jobs and artifacts of interrupted tasks are cleaned up first. The id is
	 * removed at once, so later static calls fail even while that cleanup still runs.
	 */
	public static void nodesQuit(String cluster) {
		ParallelTSSSCluster tsssCluster = m_idToCluster.get(cluster);
		if (tsssCluster == null) {//not found
			return;
		}
		nodesInterrupt(cluster);
		tsssCluster.m_monitor.shutdown();
		m_idToCluster.remove(cluster);
	}
	
	/**
	 * Warten, bis Node im Ready-Status ist
	 * @param cluster
	 */
	public static void waitForStateChange(String cluster) {
		// Unknown cluster ids raise IllegalStateException through getCluster.
		getCluster(cluster).waitForNodesReady();
	}
	
	/**
	 * Output-Daten von Node ablesen
	 * @param cluster
	 * @param nodeId
	 * @return
	 */
	public static byte [] getNodeValue(String cluster, int nodeId) {
		// This holds the input before the task and the downloaded output after Done. It is null
		// after an interrupt, a missing job or a failed transfer or submission.
		return getCluster(cluster).getNode(nodeId).m_data;
	}

	/**
	* Output-strings von Cluster-nodes ablesen (from "cat(xxx)")
	 * @param cluster
	 * @return
	 */
	public static String []readNodesOutput(String cluster) {
		// Each node's text is handed out once and then replaced by "", and a null output becomes
		// "", so repeated calls return only text collected since the last call.
		ParallelTSSSCluster tsssCluster = getCluster(cluster);
		String ret [] = new String[tsssCluster.m_nodes.length];
		for (int i = 0; i < ret.length; i++) {
			TSSSNode node = tsssCluster.m_nodes[i];
			synchronized (tsssCluster.m_nodeLock) {
				ret[i] =(node.m_output == null)?(""):node.m_output;
				node.m_output = "";
			}
		}
		return ret;
	}

	/**
	 * Unterbricht die Ausführung von Tasks 
	 * @param cluster
	 */
	public static void nodesInterrupt(String cluster) {
		// Flags every node; READY nodes ignore the flag inside interrupt().
		ParallelTSSSCluster tsssCluster = getCluster(cluster);
		for (TSSSNode node : tsssCluster.m_nodes) {
			node.interrupt();
		}
	}
	
	/**
	 * Created on first use and reused by checkValidTSSS and the monitor thread; a failed creation
	 * leaves the field null, so the next call tries again.
	 */
	AdministrationClient m_adminClient = null;
	ExpressionClient m_exprClient = null;

	/**
	 * Credentials are passed only when both user name and password are non-empty; a
	 * ServerCreationException becomes a plain Exception naming the URL.
	 */
	protected AdministrationClient getAdministrationClient()
	throws Exception {
		if (m_adminClient == null) {
			try {
				if (hasUserNameAndPassword()) {
					m_adminClient = ClientFactory.getAdministrationClient( m_URL, m_userName, m_password );				
				} else {
					m_adminClient = ClientFactory.getAdministrationClient( m_URL );
				}
			} catch (ServerCreationException sce) {
				throw new Exception("unable to connect to TSSS server: "+m_URL);
			}
		}
		return m_adminClient;
	}

	/**
	 * Same creation rule as getAdministrationClient, but for the client that submits jobs.
	 */
	protected ExpressionClient getExpressionClient()
	throws Exception {
		if (m_exprClient == null) {
			try {
				if (hasUserNameAndPassword()) {
					m_exprClient = ClientFactory.getExpressionClient( m_URL, m_userName, m_password );				
				} else {
					m_exprClient = ClientFactory.getExpressionClient( m_URL );
				}
			} catch (ServerCreationException sce) {
				throw new Exception("unable to connect to TSSS server: "+m_URL);
			}
		}
		return m_exprClient;
	}

	/**
	 * Daemon threads let the JVM exit without nodesQuit; a monitor here gets a name like
	 * "ParallelTSSSCluster-monitor-T:1".
	 */
	protected void startDaemonThread(Runnable r, String name) {
		Thread thread = new Thread(r, getClass().getSimpleName() + "-" + name + "-" + m_id);
		thread.setDaemon(true);
		thread.start();
	}

	private void kickMonitor() {
		m_monitor.kick();
	}

	/**
	 * One instance per cluster runs on its own thread and makes every server call for its nodes,
	 * so node steps never run concurrently with each other.
	 */
	protected class Monitor implements Runnable {
		
		// ## --- Flag zum Beenden des Monitors --- ##
		private Object m_shutdownLock = new Object();
		private boolean m_shutdown = false;

		public void shutdown() {
			synchronized(m_shutdownLock) {
				m_shutdown = true;
			}
			kick();
		}

		private boolean getShutdown() {
			synchronized(m_shutdownLock) {
				return m_shutdown;
			}
		}

		// ## --- Kick the monitor - wirkt wie ein Signal --- ##
		private Object m_kickLock = new Object();
		/**
		 * Counts kicks the same way as the ready counter, so a kick that comes while the monitor
		 * is busy is not lost: the next waitForKick sees the difference and returns at once.
		 */
		private int m_kickChangeCount = 0;
		private int m_kickChangeCountLast = 0;

		/**
		 * A timeout of zero or less waits without limit; an interrupt or early wakeup only ends
		 * the wait early, which the run loop tolerates because it scans the nodes again.
		 */
		private void waitForKick(int timeoutMs) {
			synchronized(m_kickLock) {
				if( m_kickChangeCount != m_kickChangeCountLast ) {
					// ## --- state has changed since last check --- ##
					m_kickChangeCountLast = m_kickChangeCount;
				} else { 
					try {
						if( timeoutMs <= 0 ) {
							m_kickLock.wait(); 
						} else {
							m_kickLock.wait(timeoutMs);
						}
					} catch(InterruptedException ignore){}
				}			
			}
		}

		public void kick() {
			synchronized(m_kickLock) {
				m_kickChangeCount++;
				m_kickLock.notifyAll();
			}
		}

		public void run() {
			// Reused on every pass; it collects the nodes whose jobs are on the server and only
			// matters when no other node needs a step.
			Vector<TSSSNode> submittedNodes = new Vector<TSSSNode>();
			List<SplusDataResult> jobs = null;
			// Polling delay, doubled on each pass where no job finished: 1, 2, 4 and so on up to
			// 1024, then capped at 2000 ms; it returns to 1 as soon as a node step runs.
			int pollDelayMs = 1;
			while (true) {

				// ## --- Nodes holen --- ##
				TSSSNode node = null;
				// An interrupted node wins at once and drops the polling list; otherwise the first
				// node not waiting on a job is chosen, and waiting nodes are polled only when no
				// such node exists.
				synchronized(m_nodeLock) { // Sperre auf "Active nodes"
					submittedNodes.clear();
					for (TSSSNode n : m_activeNodes) { 
						// ## --- Unterbrochene Knoten zuerst bearbeiten --- ##
						if (n.m_interrupt) {
							submittedNodes.clear();
							node = n; break;
						}
						if (n.getState() == NodeState.TASK_WAITING_TO_FINISH_JOB) {
							submittedNodes.add(n);
						} else if (node == null) { 
							node = n;
						}
					}
				}

				// Shutdown is honoured only here, when no node is active, so active tasks always
				// finish or are cleaned up first.
				if ((node == null) && submittedNodes.isEmpty()) {
					// ## --- Keine aktiven Knoten: bei Shutdown beenden --- ##
					if (getShutdown()) break;
					// ## --- Sonst höchstens 1 Minute auf ein Signal warten --- ##
					waitForKick(60000);
					continue;
				}
				// Only submitted jobs remain: sleep for the backoff delay, unless kicked, then ask
				// the server for all their statuses in one call.
				if (node == null) {
					// ## --- Nichts zu tun, nur gesendete Jobs abfragen --- ##
					waitForKick(pollDelayMs);
					// ## --- Status aller gesendeten Jobs abfragen --- ## 
					String [] submittedJobIds = new String[submittedNodes.size()];
					for (int i = 0; i < submittedJobIds.length; i++) {
						submittedJobIds[i] = submittedNodes.get(i).m_jobId;
					}
					try {
						// Any failure of the status query is treated as no answer for this pass.
						jobs = getAdministrationClient().getJobs( submittedJobIds ).getJobs();
					} catch (Throwable ignore) {
						jobs = null;
					}
					// ## --- Kein Job fertig: Verzögerung verdoppeln --- ##
					boolean idle = true;
					for (TSSSNode n : submittedNodes) {
						SplusDataResult r = null;
						if (jobs != null)
							for (SplusDataResult job : jobs) {
								// Matches on job id, since the server's list need not follow the
								// order of the requested ids.
								if (n.m_jobId.equals(job.getJobId()) ) {
									r = job;
									break;
								}
							}
						// A failed status query leaves jobs null: the node keeps waiting for the
						// next poll.
						if (jobs == null) continue;
						// The server no longer knows the job, so the node skips job deletion and
						// goes straight to artifact cleanup with an error.
						if (r == null) {
							// ## --- job vermisst --- ##
							synchronized(m_nodeLock) {
								n.m_error = "job disappeared";
								n.m_output = "";
								n.m_data=null;
							}
							idle = false;
							n.setState( NodeState.TASK_READY_TO_DELETE_ARTIFACT );
							continue;
						}
						SplusStatus status = r.getStatus();
						// Terminal statuses first fetch error and text output; if that fetch fails
						// both stay "". Any other status, such as a running job, leaves the node
						// untouched and the pass counted as idle.
						switch( status ) {
							case Failed:
							case Interrupted:
							case DoneWithError:
							case Done:
								n.m_error = "";
								n.m_output = "";
								try {
									SplusDataResult results = getAdministrationClient().getJobDetails(n.m_jobId);
									synchronized(m_nodeLock) {
										n.m_error = results.getError();
										n.m_output = results.getTextOutput();
									}
								} catch (Throwable err) {

								}
								idle = false;
								break;
						}
						// Done keeps the job until the TASK_READY_TO_DELETE_JOB step and then
						// downloads output, while the failure statuses delete the job right away
						// and skip the download.
						switch( status ) {
							case Done:
								n.setState( NodeState.TASK_READY_TO_DELETE_JOB );
								break;
							case Failed:
							case Interrupted:
							case DoneWithError:
								try {
									getAdministrationClient().deleteJob(n.m_jobId);
								} catch (Throwable err) {}
								n.setState( NodeState.TASK_READY_TO_DELETE_ARTIFACT );
								break;
						}
					}
					// Only passes in which no job ended lengthen the delay, so polling stays fast
					// while results keep arriving.
					if (idle) {
						pollDelayMs *= 2;
						if (pollDelayMs > 2000) {
							pollDelayMs = 2000;
						}
					}
					continue;
				}
				// A node step means work is flowing, so the next polling pass starts at 1 ms
				// again.
				pollDelayMs = 1;
				NodeState state;
				boolean interrupt;
				// The flag is read and cleared together with the state under the lock, so an
				// interrupt that comes later is kept for the next pass.
				synchronized(m_nodeLock) {
					interrupt = node.m_interrupt;
					node.m_interrupt = false;
					state = node.m_state;
				}
				if( interrupt ) {
					// Cleanup depends on how far the task got: nothing exists before upload, a
					// running job is only asked to stop, and later steps delete the job and/or
					// artifact before the reset in TASK_DONE.
					switch( state ) {
						case READY: {
							throw new IllegalStateException( "monitor got ready node" );
						}
						// No artifact or job exists yet, so the node returns to READY with the
						// "<<interrupt>>" error.
						case TASK_READY_TO_PUT_INPUT: {
							synchronized(m_nodeLock) {
								node.m_error = "<<interrupt>>";
								node.m_data = null;
								m_activeNodes.remove(node);
							}
							node.setState(NodeState.READY);
						} break;
						// The node stays in TASK_WAITING_TO_FINISH_JOB; polling then sees the
						// Interrupted status and deletes the job and artifact through the normal
						// path.
						case TASK_WAITING_TO_FINISH_JOB: {
							// ## --- Job unterbrechen, der Status wird beim Abfragen erkannt --- ##
							try {
								getAdministrationClient().interrupt(node.m_jobId);
							} catch (Exception ignore) {}
						} break;
						// Falls through after deleting the job, so the artifact is deleted and the
						// node reset as well.
						case TASK_READY_TO_DELETE_JOB: {
							try {
								getAdministrationClient().deleteJob(node.m_jobId);
							} catch (Throwable err) {}
						} // fall through
						// An artifact may exist from the upload, so these states delete it before
						// the reset.
						case TASK_READY_TO_SUBMIT_JOB:
						case TASK_READY_TO_GET_OUTPUT:
						case TASK_READY_TO_DELETE_ARTIFACT: {
							// ## --- Artefakt löschen --- ##
							try {
								deleteArtifact(m_URL, m_userName, m_password,node.m_artifactPath);
							} catch (Throwable err) {}
						} // fall through
						case TASK_DONE: {
							// ## --- Node zurücksetzen --- ##
							synchronized(m_nodeLock) {
								node.m_error = "<<interrupt>>";
								node.m_data = null;
								m_activeNodes.remove(node);
							}
							node.setState(NodeState.READY);
						} break;
					}
					continue;
				}
				// ## --- nächsten Schritt für den Knoten ausführen --- ##
				
				switch( state ) {
					case READY: {
						// ## --- <<<node cannot be in this state>>> --- ##
						throw new IllegalStateException( "monitor got ready node" );
					}
					// A random UUID keeps artifact names apart across nodes and clusters on the
					// same server.
					case TASK_READY_TO_PUT_INPUT: {
						node.m_artifactPath = "TSSScluster-"+UUID.randomUUID().toString();
						try {
							putArtifact( m_URL, m_userName, m_password, node.m_artifactPath, node.m_data );
						} catch (Exception err) {
							node.m_error = String.valueOf(err);
							node.m_data = null;
							// A failed upload still goes through artifact deletion, since part of
							// it may have reached the server.
							node.setState( NodeState.TASK_READY_TO_DELETE_ARTIFACT );
							break;
						}
						node.setState( NodeState.TASK_READY_TO_SUBMIT_JOB );
					} break;
					case TASK_READY_TO_SUBMIT_JOB: {
						try {
							// The job gets the artifact name as the .artifact argument; only its
							// id is kept here, and the node then waits in
							// TASK_WAITING_TO_FINISH_JOB for the polling path.
							SplusDataResult jobResults = getExpressionClient().eval( node.m_code, 
									ImmediateJobStartup.getInstance( true ), 
									new SplusDataRequest( new Argument[] { new Argument( ".artifact", new String[] { node.m_artifactPath } ) } ) );
							node.m_jobId = jobResults.getJobId();
						} catch (Exception err) {
							node.m_error = String.valueOf(err);
							node.m_data = null;
							node.setState( NodeState.TASK_READY_TO_DELETE_ARTIFACT );
							break;
						}
						node.setState( NodeState.TASK_WAITING_TO_FINISH_JOB );
					} break;
					// Selection never picks a node in this state, so reaching it means the node
					// lists are inconsistent.
					case TASK_WAITING_TO_FINISH_JOB: {
						// ## --- <<<node in service>>> --- ##
						throw new IllegalStateException( "monitor got submitted node" );
					}
					// Downloads the artifact as it stands after the job; on failure the error
					// replaces the data, and deletion follows either way.
					case TASK_READY_TO_GET_OUTPUT: {
						try {
							node.m_data = getArtifact( m_URL, m_userName, m_password, node.m_artifactPath );
						} catch (Throwable err) {
							node.m_error = String.valueOf(err);
							node.m_data = null;
						}
						node.setState( NodeState.TASK_READY_TO_DELETE_ARTIFACT );
					} break;
					// Errors deleting the job are ignored so the output download still runs.
					case TASK_READY_TO_DELETE_JOB: {
						try {
							getAdministrationClient().deleteJob(node.m_jobId);
						} catch (Throwable err) {}
						node.setState(NodeState.TASK_READY_TO_GET_OUTPUT);
					} break;
					case TASK_READY_TO_DELETE_ARTIFACT: {
						try {
							deleteArtifact(m_URL, m_userName, m_password,node.m_artifactPath);
						} catch (Throwable err) {}
						node.setState(NodeState.TASK_DONE);
					} break;
					// Leaving the active list before setting READY means the node is free once the
					// counter rises and waiters wake.
					case TASK_DONE: {
						synchronized(m_nodeLock) {
							m_activeNodes.remove(node);
						}
						node.setState(NodeState.READY);
					} break;
				}
			}
		} 
	}

	
	/*
	 * Chunk-Größe für PUT/GET von Artefakten
	 */
	public static final int MAX_BYTES_PER_CHUNK = 2 * 1024 * 1024;
	
	/**
	 * Treats null and "" alike; used for the URL check and the credential checks.
	 */
	public static boolean isEmpty( String str ) {
		return (str == null || str.length() < 1);
	}
	
	public static URL getArtifactUri( String serverUrl, String artifactUri, boolean delete ) 
	throws Exception 
	{
		String urlStr =
			serverUrl + 
			"/fsapi/v8/utils/resources/rn" +
			"?rn=" + URLEncoder.encode("artifact://" + artifactUri, "UTF-8") +
			(delete ? "&force=true" : "");

		return new URL( urlStr );
	}
	
	/**
	 * Sends Basic authentication only when both values are non-empty; user "u" and password "p"
	 * give "Basic dTpw".
	 */
	public static void addAuthorization( HttpURLConnection con, String userName, String password ) 
	throws Exception 
	{
		if( !isEmpty( userName ) && !isEmpty( password ) ) {
			String msg = DatatypeConverter.printBase64Binary( (userName + ":" + password).getBytes("UTF-8") );
			con.setRequestProperty ("Authorization", "Basic " + msg );
		}
	}
	
	public static void putArtifact( String serverUrl, String userName, String password, String name, byte data[] )
	throws Exception 
	{
		// Uploads in chunks of at most MAX_BYTES_PER_CHUNK: 5 MiB goes out as 2, 2 and 1 MiB, the
		// first request overwriting and later ones appending. The first flag forces one request
		// even for empty data, which then creates an empty artifact; null data throws
		// NullPointerException.
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		URL url = getArtifactUri( serverUrl, name, false );

		// ## --- mindestens ein Request, auch bei leeren Daten --- ##
		for( int offset = 0, first = 1; first != 0 || offset < data.length; first=0 ) {
			int numBytes = data.length - offset;
			if( numBytes > MAX_BYTES_PER_CHUNK ) {
				numBytes = MAX_BYTES_PER_CHUNK;
			}
			
			sha1.reset();
			sha1.update(data, offset, numBytes );
			// Each request carries the Base64 SHA-1 of its own chunk only, not of the whole
			// artifact.
			String hash = DatatypeConverter.printBase64Binary(sha1.digest());
			
			// ## --- set up http connection --- ##
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("PUT");
			con.setDoOutput(true);
			con.setDoInput(true);
			// Connect and read timeouts of one minute each per chunk request.
			con.setConnectTimeout(1 * 60 * 1000); 
			con.setReadTimeout(1 * 60 * 1000); 
			con.setRequestProperty("x-tibco-file-append", (first != 0 ? "false" : "true") );
			con.setRequestProperty("x-tibco-message-hash", hash);
			con.setRequestProperty("x-tibco-data-charset", "UTF-8");
			con.setRequestProperty("x-tibco-file-chunk-size", Integer.toString(MAX_BYTES_PER_CHUNK));
			addAuthorization( con, userName, password );

			// ## --- emit payload --- ##
			DataOutputStream streamOut = new DataOutputStream(con.getOutputStream());
			streamOut.write(data, offset, numBytes);
			streamOut.flush();
			streamOut.close();
			// The offset moves on before the response is checked; a non-200 answer throws and
			// stops the upload midway.
			offset += numBytes;

			// ## --- get response --- ##
			con.connect();
			if (con.getResponseCode() != 200) {
				throw new Exception( "artifact PUT failed: " +
						"server: " + serverUrl + " " +
						"artifact path: " + name + " " +
						"response: " + con.getResponseCode() + ":" + con.getResponseMessage() );				
			}
		
		}
		
	}

	public static byte[] getArtifact( String serverUrl, String userName, String password, String name )
	throws Exception 	
	{
		// Issues GETs with a growing offset header, checks each response against its hash header
		// and stops at the first response with no data. If the server sends at most 2 MiB per
		// response, a 5 MiB artifact takes offsets 0, 2097152, 4194304 and then 5242880, which
		// returns nothing.
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		URL url = getArtifactUri( serverUrl, name, false );
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Read buffer only; it is unrelated to the chunk size the server is asked for.
		byte data [] = new byte[4000];
		int numBytes, offset = 0;
		int numRead;

		// ## --- Chunks holen, bis der Server keine Daten mehr liefert --- ##
		while( true ) {
			// ## --- set up http connection --- ##
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setDoOutput(false);
			con.setDoInput(true);
			con.setConnectTimeout(1 * 60 * 1000); 
			con.setReadTimeout(1 * 60 * 1000); 
			con.setRequestProperty("x-tibco-file-response-type","chunkedstream");
			con.setRequestProperty("x-tibco-data-charset", "UTF-8");
			con.setRequestProperty("x-tibco-file-chunk-size", Integer.toString(MAX_BYTES_PER_CHUNK));
			con.setRequestProperty("x-tibco-file-offset", Integer.toString(offset));
			addAuthorization( con, userName, password );

			// ## --- get response --- ##
			con.connect();
			if (con.getResponseCode() != 200) {
				throw new Exception( "artifact GET failed: " +
						"server: " + serverUrl + " " +
						"artifact path: " + name + " " +
						"response: " + con.getResponseCode() + ":" + con.getResponseMessage() );
			}
			// The hash covers only this response's bytes, so the digest is reset for each request.
			String hashFromHeader = con.getHeaderField("x-tibco-message-hash");
			sha1.reset();
			
			BufferedInputStream dataStream = new BufferedInputStream( con.getInputStream() );
			numBytes = 0;
			while( (numRead = dataStream.read(data)) > 0 ) {
				output.write(data, 0, numRead);
				sha1.update(data, 0, numRead);
				offset += numRead;
				numBytes += numRead;
			}

			// The empty response that ends the loop has no hash to compare.
			if( numBytes == 0 ) {	// no more data
				return output.toByteArray();
			} else {
				String hashFromData = DatatypeConverter.printBase64Binary( sha1.digest() );
				// A mismatch throws and discards everything collected so far.
				if( !hashFromData.equals( hashFromHeader ) ) {
					throw new Exception( "artifact GET failed: " +
							"server: " + serverUrl + " " +
							"artifact path: " + name + " " +
							"data hash doesn't match" );
				}
			}
		}
	}
	
	/**
	 * Uses the force=true form of the artifact URL; anything but 200 throws, and the monitor
	 * ignores such failures.
	 */
	public static void deleteArtifact( String serverUrl, String userName, String password, String name ) 
	throws Exception 
	{
		URL url = getArtifactUri( serverUrl, name, true );
		
		// ## --- set up http connection --- ##
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod("DELETE");
		con.setDoOutput(false);
		con.setDoInput(true);
		con.setConnectTimeout(1 * 60 * 1000); 
		con.setReadTimeout(1 * 60 * 1000); 
		addAuthorization( con, userName, password );

		// ## --- get response --- ##
		con.connect();
		if (con.getResponseCode() != 200) {
			throw new Exception( "artifact DELETE failed: " +
					"server: " + serverUrl + " " +
					"artifact path: " + name + " " +
					"response: " + con.getResponseCode() + ":" + con.getResponseMessage() );
		}		
	}
	
	/**
	 * Synchronous one-shot run: upload, evaluate and wait, delete the job, download only if the
	 * status is Done, delete the artifact, and only then throw for other statuses, so job and
	 * artifact are removed before the error is reported.
	 */
	public static byte[] evalTSSSTERR(
			String TSSServerURL,
			String userName,
			String password,
			String ArtifactId,
			String TERRCommand,
			byte[] binfile 
	) 
	throws Exception {

		// ## --- Upload an artifact --- ##
		putArtifact(TSSServerURL, userName, password, ArtifactId, binfile );

		// ## --- Job starten --- ##
		boolean login = !isEmpty(userName) && !isEmpty(password);
		// Same rule as hasUserNameAndPassword: credentials only when both are non-empty.
		ExpressionClient client = login ? ClientFactory.getExpressionClient(TSSServerURL, userName, password) : ClientFactory.getExpressionClient(TSSServerURL);
		SplusDataResult result = client.eval( TERRCommand, new SynchronousJobStartup(), 
				new SplusDataRequest( new Argument[] { new Argument( ".artifact", new String[] { ArtifactId } ) } ) );

		// ## --- debug information print --- ##
		System.out.println( 
				"id=" + result.getJobId() + "\n" +
				"status=" + result.getStatus() + "\n" +
				"error=" + result.getError() + "\n" +
				"output=" );
		// Job id, status, error and text output go to standard output.
		System.out.println( result.getTextOutput() );

		// ## --- Job löschen --- ##
		(login ? ClientFactory.getAdministrationClient(TSSServerURL, userName, password) : ClientFactory.getAdministrationClient(TSSServerURL)).deleteJob( result.getJobId() );

		// ## --- setup return value --- ##  
		byte []ret = null;

		// ## --- Job erfolgreich - dann Daten holen --- ##
		if( result.getStatus() == SplusStatus.Done ) {
			ret = getArtifact( TSSServerURL, userName, password, ArtifactId );
		}
		// ## --- ArtifactId delete --- ##
		deleteArtifact( TSSServerURL, userName, password, ArtifactId );
		
		// An empty server error message is reported as "unknown error".
		if(result.getStatus() != SplusStatus.Done)  {
			throw new Exception("error in TSSS/TERR: " + (isEmpty(result.getError())?("unknown error"):result.getError()));
		}
		return ret;
	}

    /**
     * Prints one line and does nothing else.
     */
    public static void main(String[] args)
    		throws Exception 
    {
    	System.out.println( "running" );
    }

	/**
	 * Manual round-trip test against the server named by the tsss.url system property, without
	 * credentials. It uploads 5 MiB so that appended chunks are exercised, compares the download,
	 * runs a script that reads the artifact through .artifact, then repeats upload and download
	 * with a zero-length artifact.
	 */
	public static void mainOld(String[] args)
    		throws Exception 
    {
		String url = System.getProperty("tsss.url", "http://tsss-host.example:8966/SplusServer"); // server

		String artifactPath = UUID.randomUUID().toString();
		
		System.out.println( "artifact path=" + artifactPath );
		byte data [] = new byte[5 * 1024 * 1024];

		// ## --- create test data --- ## 
		for( int i = 0; i < data.length; i++ ) {
			// The cast wraps the index, so values cycle through all 256 byte values: index 256
			// becomes 0 again.
			data[i] = (byte) i;
		}

		// ## --- upload data to server --- ## 
		putArtifact( url, null, null, artifactPath, data );
		System.out.println( "put artifact done" );
		
		// ## --- download data from server --- ##
		byte outputData[] = getArtifact( url, null, null, artifactPath );
		System.out.println( "get artifact done:" +
				(Arrays.equals(data, outputData) ? 
					"put data==get data" :
					"put data != get data [error]") );
		
		// ## --- test with TSSS job --- ##
		String script =
			"{"+
			"dat<-readBin(file.path(spserver.webdav.root(), 'artifacts', .artifact, fsep='/'),raw(),1e9);"+
			"cat('len=',length(dat),'\\ndat[1:10]=');"+
			"print(dat[1:10]);"+
			"cat('dat[end]=');"+
			"print(dat[(length(dat)-10):length(dat)]);"+
			"NULL"+
			"}";
		ExpressionClient client = ClientFactory.getExpressionClient(url);
		SplusDataResult result = client.eval( 
					script, 
					new SynchronousJobStartup(), 
					new SplusDataRequest( new Argument[] { new Argument( ".artifact", new String[] { artifactPath } ) } ) );
		System.out.println( 
				"id=" + result.getJobId() + "\n" +
				"status=" + result.getStatus() + "\n" +
				"error=" + result.getError() + "\n" +
				"output=" );
		System.out.println( result.getTextOutput() );

		// ## --- TSSS: delete job --- ## 
		ClientFactory.getAdministrationClient(url).deleteJob(result.getJobId());
		
		// ## --- delete artifact --- ##
		System.out.println( "delete artifact..." );
		deleteArtifact( url, null, null, artifactPath );
		System.out.println( "delete artifact done" );
		
		// ## --- TEST: send empty artifact --- ##
		System.out.println( "send zero-length artifact" );
		byte zeroData [] = new byte[0];
		// Reuses the deleted path to check that empty data still produces one request and
		// downloads as an empty array.
		putArtifact( url, null, null, artifactPath, zeroData );
		System.out.println( "put artifact done" );
		byte emptyData[] = getArtifact( url, null, null, artifactPath );
		System.out.println( "get artifact done:" +
				(Arrays.equals(zeroData, emptyData) ? 
					"put data==get data" :
					"put data != get data [error]") );
		deleteArtifact( url, null, null, artifactPath );
		System.out.println( "delete artifact done" );
    } 
}
