package com.belrorel.webservice.soap.client;

import java.io.IOException;

/**
 * Client of the Auth webservice.
 */
public class SoapAuthClient extends AbstractSoapClient {

	public SoapAuthClient(String endpoint) {
		super(endpoint);
	}

	/**
	 * Opens a session and returns its id; bad credentials throw.
	 */
	public String login(String username, String password) throws IOException {
		return value(invoke("login", "username", username, "password", password), "return");
	}

	public void logout(String sid) throws IOException {
		invoke("logout", "sid", sid);
	}
}
