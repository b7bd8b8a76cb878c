// Stand-in for the server's client jar: only what ParallelTSSSCluster uses.
package com.insightful.splusserver.domain;

public enum SplusStatus {
	Running,
	Done,
	DoneWithError,
	Failed,
	Interrupted
}
