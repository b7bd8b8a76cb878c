// Stand-in for the server's client jar: only what ParallelTSSSCluster uses.
package com.insightful.splusserver.domain.job;

/**
 * How eval starts a job: synchronous (eval answers once the job has ended) or immediate.
 */
public interface JobStartup {
}
