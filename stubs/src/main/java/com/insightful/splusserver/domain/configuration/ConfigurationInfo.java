// Stand-in for the server's client jar: only what ParallelTSSSCluster uses.
package com.insightful.splusserver.domain.configuration;

public class ConfigurationInfo {
	private EngineType m_engineType;

	public ConfigurationInfo(EngineType engineType) {
		m_engineType = engineType;
	}

	public EngineType getEngineType() {
		return m_engineType;
	}
}
