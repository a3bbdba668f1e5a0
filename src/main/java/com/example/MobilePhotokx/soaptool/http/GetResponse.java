/*
 * A serializable result flag carried in a Bundle; success stays false unless
 * SendRequest.reportSuccess sees the reply "1".
 */
package com.example.MobilePhotokx.soaptool.http;

import java.io.Serializable;

/** The outcome of one server call, handed to the screen under AppConstants.SOAP_RESPONSE. */
public class GetResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	public boolean success = false;

	public GetResponse() {
	}

	public GetResponse(boolean success, String message) {
		this.success = success;
	}
}
