// Stand-in for the server's client jar: only what ParallelTSSSCluster uses.
package com.insightful.splusserver.domain.job;

/**
 * eval answers at once, the job still running; its status is polled.
 */
public class ImmediateJobStartup implements JobStartup {
	private static final ImmediateJobStartup INSTANCE = new ImmediateJobStartup();

	/**
	 * The flag has no effect on the stand-in server.
	 */
	public static ImmediateJobStartup getInstance(boolean flag) {
		return INSTANCE;
	}
}
