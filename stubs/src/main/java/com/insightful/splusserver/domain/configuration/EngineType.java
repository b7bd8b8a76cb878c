// Stand-in for the server's client jar: only what ParallelTSSSCluster uses.
package com.insightful.splusserver.domain.configuration;

public enum EngineType {
	TERR,
	OTHER
}
