// Stand-in for the server's client jar: only what ParallelTSSSCluster uses.
package com.insightful.splusserver.domain;

public class SplusDataRequest {
	private Argument[] m_arguments;

	public SplusDataRequest(Argument[] arguments) {
		m_arguments = arguments;
	}

	public Argument[] getArguments() {
		return m_arguments;
	}
}
