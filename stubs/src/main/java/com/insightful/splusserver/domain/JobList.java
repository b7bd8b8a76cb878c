// Stand-in for the server's client jar: only what ParallelTSSSCluster uses.
package com.insightful.splusserver.domain;

import java.util.List;

/**
 * The jobs that the server knows among those asked for.
 */
public class JobList {
	private List<SplusDataResult> m_jobs;

	public JobList(List<SplusDataResult> jobs) {
		m_jobs = jobs;
	}

	public List<SplusDataResult> getJobs() {
		return m_jobs;
	}
}
