package com.example.MobilePhotokx.soaptool.http;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls one method of the service (SOAP 1.1, parameters by name). Property 0 of the returned
 * object is the method's result text; a failed call throws a RuntimeException.
 */
public class SendRequest {

	private static final String NAMESPACE = "http://tempuri.org/";
	private static final int TIMEOUT = 20000;

	public static SoapObject connectWebService(HashMap<String, Object> params, String url, String methodName) {
		SoapObject request = new SoapObject(NAMESPACE, methodName);
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			request.addProperty(entry.getKey(), entry.getValue());
		}
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		try {
			new HttpTransportSE(url, TIMEOUT).call(NAMESPACE + methodName, envelope);
		} catch (Exception e) {
			throw new RuntimeException(methodName + ": " + e, e);
		}
		return (SoapObject) envelope.bodyIn;
	}
}
