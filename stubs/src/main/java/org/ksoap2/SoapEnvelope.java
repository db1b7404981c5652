package org.ksoap2;

/**
 * Stand-in for ksoap2, which no registry here serves: the SOAP version that the clients ask for.
 * Only SOAP 1.1 is spoken.
 */
public class SoapEnvelope {
	public static final int VER11 = 110;
}
