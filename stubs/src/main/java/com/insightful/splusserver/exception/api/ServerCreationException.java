// Stand-in for the server's client jar: only what ParallelTSSSCluster uses.
package com.insightful.splusserver.exception.api;

/**
 * The server at a URL did not answer or refused the credentials.
 */
public class ServerCreationException extends Exception {
	public ServerCreationException(String message) {
		super(message);
	}
}
