/*
 * Holds a Bundle key shared by several network threads.
 */
package com.example.MobilePhotokx.contants;

public class AppConstants {

	/** Bundle key under which every soaptool thread hands its GetResponse to the handler. */
	public static final String SOAP_RESPONSE = "soap_response";
}
