package com.belrorel.webservice.model;

/**
 * The server's information: the features its license enables.
 */
public class WSSystemInfo {
	private String[] features;

	public String[] getFeatures() {
		return features;
	}

	public void setFeatures(String[] features) {
		this.features = features;
	}
}
