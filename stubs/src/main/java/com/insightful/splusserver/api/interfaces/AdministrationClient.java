// Stand-in for the server's client jar: only what ParallelTSSSCluster uses.
package com.insightful.splusserver.api.interfaces;

import com.insightful.splusserver.domain.JobList;
import com.insightful.splusserver.domain.SplusDataResult;
import com.insightful.splusserver.domain.configuration.ConfigurationInfo;

import java.io.IOException;

public interface AdministrationClient {
	ConfigurationInfo getConfigurationInfo() throws IOException;

	/**
	 * Jobs whose ids the server does not know are left out.
	 */
	JobList getJobs(String[] jobIds) throws IOException;

	SplusDataResult getJobDetails(String jobId) throws IOException;

	void interrupt(String jobId) throws IOException;

	void deleteJob(String jobId) throws IOException;
}
