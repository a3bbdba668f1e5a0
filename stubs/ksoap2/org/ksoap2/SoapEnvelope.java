/*
 * Stand-in for the part of the ksoap2 library (org.ksoap2) that this app calls; no registry serves
 * ksoap2. Written from the app's callers, not from ksoap2's source.
 */
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public Object bodyIn;
	public Object bodyOut;

	/**
	 * Ignores version, unlike ksoap2, which stores it.
	 */
	public SoapEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
