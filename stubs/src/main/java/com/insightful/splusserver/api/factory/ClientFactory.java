// Stand-in for the server's client jar: only what ParallelTSSSCluster uses.
package com.insightful.splusserver.api.factory;

import com.insightful.splusserver.api.interfaces.AdministrationClient;
import com.insightful.splusserver.api.interfaces.ExpressionClient;
import com.insightful.splusserver.exception.api.ServerCreationException;

/**
 * Clients of the server at a URL, checked to answer before they are handed out.
 */
public class ClientFactory {

	public static AdministrationClient getAdministrationClient(String url) throws ServerCreationException {
		return connect(url, null, null);
	}

	public static AdministrationClient getAdministrationClient(String url, String userName, String password) throws ServerCreationException {
		return connect(url, userName, password);
	}

	public static ExpressionClient getExpressionClient(String url) throws ServerCreationException {
		return connect(url, null, null);
	}

	public static ExpressionClient getExpressionClient(String url, String userName, String password) throws ServerCreationException {
		return connect(url, userName, password);
	}

	private static ServerClient connect(String url, String userName, String password) throws ServerCreationException {
		ServerClient client = new ServerClient(url, userName, password);
		try {
			client.getConfigurationInfo();
		} catch (Exception e) {
			throw new ServerCreationException("no server at " + url + ": " + e);
		}
		return client;
	}
}
