// Stand-in for the server's client jar: only what ParallelTSSSCluster uses.
package com.insightful.splusserver.api.interfaces;

import com.insightful.splusserver.domain.SplusDataRequest;
import com.insightful.splusserver.domain.SplusDataResult;
import com.insightful.splusserver.domain.job.JobStartup;

import java.io.IOException;

public interface ExpressionClient {
	/**
	 * Runs the code as a job on the server, its arguments as variables.
	 */
	SplusDataResult eval(String code, JobStartup startup, SplusDataRequest request) throws IOException;
}
