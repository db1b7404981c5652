package com.belrorel.webservice.soap.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * What the clients of the BelroRel webservices share: the call of an operation at the endpoint
 * and the reading of the returned records.
 */
public abstract class AbstractSoapClient {
	private static final String WS_NAMESPACE = "http://ws.belrorel.com";

	/**
	 * In milliseconds.
	 */
	private static final int TIMEOUT = 60000;

	private String endpoint;

	public AbstractSoapClient(String endpoint) {
		this.endpoint = endpoint;
	}

	/**
	 * Calls an operation with its parameters given as name, value pairs and returns the answer,
	 * whose properties are the returned elements. A fault throws an IOException.
	 */
	protected SoapObject invoke(String operation, Object... params) throws IOException {
		SoapObject soap = new SoapObject(WS_NAMESPACE, operation);
		for (int i = 0; i < params.length; i += 2)
			soap.addProperty((String) params[i], params[i + 1]);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(soap);
		new HttpTransportSE(endpoint, TIMEOUT).call("", envelope);
		return (SoapObject) envelope.bodyIn;
	}

	/**
	 * The values of the properties with the given name, in order.
	 */
	protected static List<Object> values(SoapObject object, String name) {
		List<Object> values = new ArrayList<Object>();
		PropertyInfo pinfo = new PropertyInfo();
		for (int i = 0; i < object.getPropertyCount(); i++) {
			object.getPropertyInfo(i, pinfo);
			if (pinfo.getName().equals(name))
				values.add(object.getProperty(i));
		}
		return values;
	}

	/**
	 * The first value with the given name, or null when there is none.
	 */
	protected static String value(SoapObject object, String name) {
		List<Object> values = values(object, name);
		return values.isEmpty() ? null : values.get(0).toString();
	}

	protected static Long longValue(SoapObject object, String name) {
		String value = value(object, name);
		return value == null ? null : Long.valueOf(value);
	}
}
