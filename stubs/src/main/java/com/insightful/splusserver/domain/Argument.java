// Stand-in for the server's client jar: only what ParallelTSSSCluster uses.
package com.insightful.splusserver.domain;

/**
 * A named argument of a job: on the server an R variable holding the values.
 */
public class Argument {
	private String m_name;
	private String[] m_values;

	public Argument(String name, String[] values) {
		m_name = name;
		m_values = values;
	}

	public String getName() {
		return m_name;
	}

	public String[] getValues() {
		return m_values;
	}
}
