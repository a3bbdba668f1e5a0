/*
 * Builds a SOAP request from a parameter map, posts it over HTTP and returns the reply body.
 * reportSuccess wraps that call and turns the reply into a GetResponse message. The service
 * threads shown here all go through these two methods, so the namespace, envelope settings and
 * timeout below apply to each of them.
 */
package com.example.MobilePhotokx.soaptool.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.tools.Logger;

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
		// The dotNet flag makes ksoap2 write the parameters in the form an ASP.NET .asmx service
		// expects, which matches the .asmx endpoints in WebOperationAddress.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		try {
			// TIMEOUT is in milliseconds, so a call waits at most 20 seconds; the SOAPAction sent
			// is the namespace followed by the method name.
			new HttpTransportSE(url, TIMEOUT).call(NAMESPACE + methodName, envelope);
		} catch (Exception e) {
			throw new RuntimeException(methodName + ": " + e, e);
		}
		return (SoapObject) envelope.bodyIn;
	}

	/**
	 * Calls the method and hands the handler a GetResponse under AppConstants.SOAP_RESPONSE; only
	 * the reply "1" counts as success.
	 */
	public static void reportSuccess(HashMap<String, Object> params, String url, String methodName, Handler handler) {
		GetResponse response = new GetResponse();
		try {
			String tmp = connectWebService(params, url, methodName).getProperty(0).toString();
			Logger.e(methodName, tmp);
			// The comparison is exact, so replies such as "1 " or "true" count as failure.
			response.success = tmp.equals("1");
		} catch (Exception e) {
			Logger.e(methodName, "" + e);
		}
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putSerializable(AppConstants.SOAP_RESPONSE, response);
		msg.setData(b);
		handler.sendMessage(msg);
	}
}
