/*
 * Asks the System service for the server's information and copies every features value of the
 * first return record, as strings in their order, into a WSSystemInfo.
 */
package com.belrorel.webservice.soap.client;

import java.io.IOException;

import org.ksoap2.serialization.SoapObject;

import com.belrorel.webservice.model.WSSystemInfo;

/**
 * Client of the System webservice.
 */
public class SoapSystemClient extends AbstractSoapClient {

	public SoapSystemClient(String endpoint) {
		super(endpoint);
	}

	public WSSystemInfo getInfo() throws IOException {
		// get(0) throws IndexOutOfBoundsException when the answer holds no return record.
		SoapObject record = (SoapObject) values(invoke("getInfo"), "return").get(0);
		WSSystemInfo info = new WSSystemInfo();
		info.setFeatures(values(record, "features").stream().map(Object::toString).toArray(String[]::new));
		return info;
	}
}
