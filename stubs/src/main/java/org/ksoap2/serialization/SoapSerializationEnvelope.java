package org.ksoap2.serialization;

/**
 * Stand-in for ksoap2, which no registry here serves: the request going out and the answer coming
 * in, filled by {@link org.ksoap2.transport.HttpTransportSE}.
 */
public class SoapSerializationEnvelope {
	/**
	 * The answer's element, e.g. loginResponse, whose properties are the returned elements.
	 */
	public Object bodyIn;

	public Object bodyOut;

	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * The first returned element, or null when the answer is empty.
	 */
	public Object getResponse() {
		SoapObject body = (SoapObject) bodyIn;
		return body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}
}
