// Stand-in for the server's client jar: only what ParallelTSSSCluster uses.
package com.insightful.splusserver.domain.job;

/**
 * eval answers once the job has ended.
 */
public class SynchronousJobStartup implements JobStartup {
}
