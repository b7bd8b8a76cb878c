// Stand-in for the server's client jar: asks the server at its URL over HTTP for every answer
// (the stand-in server, standin.StandInServer, serves these requests). Bodies are Properties texts.
package com.insightful.splusserver.api.factory;

import com.insightful.splusserver.api.interfaces.AdministrationClient;
import com.insightful.splusserver.api.interfaces.ExpressionClient;
import com.insightful.splusserver.domain.Argument;
import com.insightful.splusserver.domain.JobList;
import com.insightful.splusserver.domain.SplusDataRequest;
import com.insightful.splusserver.domain.SplusDataResult;
import com.insightful.splusserver.domain.SplusStatus;
import com.insightful.splusserver.domain.configuration.ConfigurationInfo;
import com.insightful.splusserver.domain.configuration.EngineType;
import com.insightful.splusserver.domain.job.JobStartup;
import com.insightful.splusserver.domain.job.SynchronousJobStartup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

class ServerClient implements AdministrationClient, ExpressionClient {
	private String m_url;
	private String m_authorization;

	ServerClient(String url, String userName, String password) {
		m_url = url;
		if (userName != null && password != null) {
			m_authorization = "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * One request to the server; null when it answers 404 (an unknown job).
	 */
	private Properties request(String method, String path, Properties body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(m_url + "/standin/" + path).openConnection();
		con.setRequestMethod(method);
		if (m_authorization != null) {
			con.setRequestProperty("Authorization", m_authorization);
		}
		if (body != null) {
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				body.store(out, null);
			}
		}
		if (con.getResponseCode() == 404) {
			return null;
		}
		if (con.getResponseCode() != 200) {
			throw new IOException(method + " " + path + ": " + con.getResponseCode() + " " + con.getResponseMessage());
		}
		Properties answer = new Properties();
		try (InputStream in = con.getInputStream()) {
			answer.load(in);
		}
		return answer;
	}

	private Properties requestJob(String method, String path, String jobId) throws IOException {
		return request(method, path + "?id=" + URLEncoder.encode(jobId, "UTF-8"), null);
	}

	private Properties requestKnownJob(String method, String path, String jobId) throws IOException {
		Properties answer = requestJob(method, path, jobId);
		if (answer == null) {
			throw new IOException("job not found: " + jobId);
		}
		return answer;
	}

	private static SplusDataResult toResult(Properties job) {
		return new SplusDataResult(job.getProperty("id"), SplusStatus.valueOf(job.getProperty("status")),
				job.getProperty("error"), job.getProperty("output"));
	}

	public ConfigurationInfo getConfigurationInfo() throws IOException {
		return new ConfigurationInfo(EngineType.valueOf(request("GET", "configuration", null).getProperty("engineType")));
	}

	public JobList getJobs(String[] jobIds) throws IOException {
		List<SplusDataResult> jobs = new ArrayList<SplusDataResult>();
		for (String jobId : jobIds) {
			Properties job = requestJob("GET", "job", jobId);
			if (job != null) {
				jobs.add(toResult(job));
			}
		}
		return new JobList(jobs);
	}

	public SplusDataResult getJobDetails(String jobId) throws IOException {
		return toResult(requestKnownJob("GET", "job", jobId));
	}

	public void interrupt(String jobId) throws IOException {
		requestKnownJob("POST", "interrupt", jobId);
	}

	public void deleteJob(String jobId) throws IOException {
		requestKnownJob("DELETE", "job", jobId);
	}

	public SplusDataResult eval(String code, JobStartup startup, SplusDataRequest request) throws IOException {
		Properties body = new Properties();
		body.setProperty("code", code);
		body.setProperty("synchronous", Boolean.toString(startup instanceof SynchronousJobStartup));
		Argument[] arguments = request.getArguments();
		for (int i = 0; i < arguments.length; i++) {
			body.setProperty("arg" + i, arguments[i].getName());
			String[] values = arguments[i].getValues();
			for (int j = 0; j < values.length; j++) {
				body.setProperty("arg" + i + "." + j, values[j]);
			}
		}
		return toResult(request("POST", "eval", body));
	}
}
