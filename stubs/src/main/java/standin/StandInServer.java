// Stand-in of the statistics server, for tests and tries on one machine; not the real server.
// It serves the artifact endpoint that ParallelTSSSCluster uses and the job calls of the stand-in
// client (com.insightful.splusserver.api.factory.ServerClient). Jobs run their R code with GNU R's
// Rscript where the real server runs the TERR engine.
//
// java -cp stubs/target/classes standin.StandInServer PORT ROOT [ENGINE_TYPE [USER PASSWORD]]
package standin;

import com.insightful.splusserver.domain.SplusStatus;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer implements HttpHandler {
	private static final byte[] EMPTY = new byte[0];

	private HttpServer m_server;
	private File m_root;
	private String m_engineType;
	private String m_authorization;
	private Map<String, Job> m_jobs = new ConcurrentHashMap<String, Job>();
	private AtomicInteger m_jobCounter = new AtomicInteger();

	/**
	 * Listens on 127.0.0.1 at the port (0: a free one). With a user name, requests without these
	 * Basic credentials get 401.
	 */
	public StandInServer(int port, File root, String engineType, String userName, String password) throws IOException {
		m_root = root.getAbsoluteFile();
		m_engineType = engineType;
		if (userName != null) {
			m_authorization = "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
		}
		new File(m_root, "artifacts").mkdirs();
		new File(m_root, "jobs").mkdirs();
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_server.createContext("/", this);
		// Synchronous jobs hold their request open, so requests are served on threads of their own.
		m_server.setExecutor(Executors.newCachedThreadPool());
		m_server.start();
	}

	public int getPort() {
		return m_server.getAddress().getPort();
	}

	public void stop() {
		m_server.stop(0);
		for (Job job : m_jobs.values()) {
			job.delete();
		}
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(Integer.parseInt(args[0]), new File(args[1]),
				args.length > 2 ? args[2] : "TERR", args.length > 4 ? args[3] : null, args.length > 4 ? args[4] : null);
		System.out.println("stand-in server at http://127.0.0.1:" + server.getPort() + "/SplusServer, root " + server.m_root);
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (m_authorization != null && !m_authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				send(exchange, 401, null, EMPTY);
				return;
			}
			// The server URL may end in a slash, so the path may hold "//".
			String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
			Map<String, String> query = new HashMap<String, String>();
			if (exchange.getRequestURI().getRawQuery() != null) {
				for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
					String[] nameValue = pair.split("=", 2);
					query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8"));
				}
			}
			if (path.endsWith("/fsapi/v8/utils/resources/rn")) {
				artifact(exchange, new File(m_root, "artifacts/" + query.get("rn").replaceFirst("^artifact://", "")), body);
				return;
			}
			Job job = m_jobs.get(String.valueOf(query.get("id")));
			String call = exchange.getRequestMethod() + " " + path.substring(path.lastIndexOf('/') + 1);
			Properties answer = new Properties();
			if (call.equals("GET configuration")) {
				answer.setProperty("engineType", m_engineType);
			} else if (call.equals("POST eval")) {
				Properties request = new Properties();
				request.load(new ByteArrayInputStream(body));
				job = new Job(request);
				if (Boolean.parseBoolean(request.getProperty("synchronous")) && job.m_process != null) {
					job.m_process.waitFor();
				}
				job.report(answer);
			} else if (job == null) {
				answer = null;
			} else if (call.equals("GET job")) {
				job.report(answer);
			} else if (call.equals("POST interrupt")) {
				job.interrupt();
			} else if (call.equals("DELETE job")) {
				job.delete();
			} else {
				answer = null;
			}
			if (answer == null) {
				send(exchange, 404, null, EMPTY);
			} else {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				answer.store(out, null);
				send(exchange, 200, null, out.toByteArray());
			}
		} catch (Exception e) {
			send(exchange, 500, null, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String hash, byte[] body) throws IOException {
		if (hash != null) {
			exchange.getResponseHeaders().set("x-tibco-message-hash", hash);
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}

	private static String sha1(byte[] data) throws Exception {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data));
	}

	/**
	 * PUT replaces or appends a chunk whose hash matches, GET answers a chunk from an offset with
	 * its hash (empty past the end), DELETE removes the artifact.
	 */
	private void artifact(HttpExchange exchange, File file, byte[] body) throws Exception {
		Headers headers = exchange.getRequestHeaders();
		if (exchange.getRequestMethod().equals("PUT")) {
			if (!sha1(body).equals(headers.getFirst("x-tibco-message-hash"))) {
				send(exchange, 400, null, EMPTY);
				return;
			}
			try (FileOutputStream out = new FileOutputStream(file, Boolean.parseBoolean(headers.getFirst("x-tibco-file-append")))) {
				out.write(body);
			}
			send(exchange, 200, null, EMPTY);
		} else if (!file.isFile()) {
			send(exchange, 404, null, EMPTY);
		} else if (exchange.getRequestMethod().equals("GET")) {
			try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
				long offset = Long.parseLong(headers.getFirst("x-tibco-file-offset"));
				byte[] chunk = new byte[(int) Math.max(0, Math.min(Long.parseLong(headers.getFirst("x-tibco-file-chunk-size")), in.length() - offset))];
				in.seek(offset);
				in.readFully(chunk);
				send(exchange, 200, sha1(chunk), chunk);
			}
		} else if (exchange.getRequestMethod().equals("DELETE")) {
			send(exchange, file.delete() ? 200 : 500, null, EMPTY);
		} else {
			send(exchange, 405, null, EMPTY);
		}
	}

	/**
	 * R's string literal for a value.
	 */
	private static String rString(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
	}

	/**
	 * A job: its code and a script that sets its arguments up, in its own folder, run by Rscript.
	 */
	private class Job {
		private String m_id = Integer.toString(m_jobCounter.incrementAndGet());
		private File m_dir = new File(m_root, "jobs/" + m_id);
		private Process m_process;
		private String m_startError;
		private boolean m_interrupted = false;

		Job(Properties request) throws IOException {
			m_dir.mkdirs();
			StringBuilder script = new StringBuilder();
			for (int i = 0; request.getProperty("arg" + i) != null; i++) {
				StringBuilder values = new StringBuilder();
				for (int j = 0; request.getProperty("arg" + i + "." + j) != null; j++) {
					values.append(j > 0 ? ", " : "").append(rString(request.getProperty("arg" + i + "." + j)));
				}
				script.append("assign(" + rString(request.getProperty("arg" + i)) + ", c(" + values + "))\n");
			}
			script.append("spserver.webdav.root <- function() " + rString(m_root.getPath()) + "\n");
			// The code's value is not printed; an R error ends the job with its message.
			script.append("invisible(tryCatch(source(\"code.R\", encoding = \"UTF-8\"), error = function(e) {\n"
					+ "\tcat(conditionMessage(e), file = \"error.txt\")\n"
					+ "\tquit(save = \"no\", status = 1)\n"
					+ "}))\n");
			Files.write(new File(m_dir, "code.R").toPath(), request.getProperty("code").getBytes(StandardCharsets.UTF_8));
			Files.write(new File(m_dir, "job.R").toPath(), script.toString().getBytes(StandardCharsets.UTF_8));
			try {
				m_process = new ProcessBuilder("Rscript", "job.R").directory(m_dir)
						.redirectOutput(new File(m_dir, "output.txt")).redirectError(new File(m_dir, "stderr.txt")).start();
			} catch (IOException e) {
				m_startError = "Rscript failed to start: " + e.getMessage();
			}
			m_jobs.put(m_id, this);
		}

		synchronized SplusStatus getStatus() {
			if (m_process == null) {
				return SplusStatus.Failed;
			} else if (m_process.isAlive()) {
				return SplusStatus.Running;
			} else if (m_interrupted) {
				return SplusStatus.Interrupted;
			} else if (m_process.exitValue() == 0) {
				return SplusStatus.Done;
			}
			return new File(m_dir, "error.txt").isFile() ? SplusStatus.DoneWithError : SplusStatus.Failed;
		}

		private String read(String name) throws IOException {
			File file = new File(m_dir, name);
			return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
		}

		void report(Properties answer) throws IOException {
			SplusStatus status = getStatus();
			answer.setProperty("id", m_id);
			answer.setProperty("status", status.name());
			answer.setProperty("error", m_startError != null ? m_startError : read(status == SplusStatus.Failed ? "stderr.txt" : "error.txt"));
			answer.setProperty("output", read("output.txt"));
		}

		synchronized void interrupt() throws InterruptedException {
			if (m_process != null && m_process.isAlive()) {
				m_interrupted = true;
				m_process.destroyForcibly().waitFor();
			}
		}

		void delete() {
			m_jobs.remove(m_id);
			if (m_process != null) {
				m_process.destroyForcibly();
			}
			for (File file : m_dir.listFiles()) {
				file.delete();
			}
			m_dir.delete();
		}
	}
}
