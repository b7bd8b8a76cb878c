// Stand-in for the server's client jar: only what ParallelTSSSCluster uses.
package com.insightful.splusserver.domain;

/**
 * A job as the server reports it.
 */
public class SplusDataResult {
	private String m_jobId;
	private SplusStatus m_status;
	private String m_error;
	private String m_textOutput;

	public SplusDataResult(String jobId, SplusStatus status, String error, String textOutput) {
		m_jobId = jobId;
		m_status = status;
		m_error = error;
		m_textOutput = textOutput;
	}

	public String getJobId() {
		return m_jobId;
	}

	public SplusStatus getStatus() {
		return m_status;
	}

	public String getError() {
		return m_error;
	}

	public String getTextOutput() {
		return m_textOutput;
	}
}
