/*
 * Holds the service root and the .asmx file names that callers append to it to form each endpoint
 * URL. rootUrl is a plain mutable static, so assigning it at run time, as AppTestBase does, points
 * later calls at another server.
 */
package com.example.MobilePhotokx.soaptool.http;

/**
 * Where the service lives. The root comes from the system property "photokx.rootUrl" when it is
 * set, so the app can be pointed at another server.
 */
public class WebOperationAddress {

	public static String rootUrl = System.getProperty("photokx.rootUrl", "http://www.photoshare.example/");

	public static final String commonService = "CommonService.asmx";
	public static final String driftService = "DriftService.asmx";
	public static final String friendService = "FriendService.asmx";
	public static final String uploadService = "UploadService.asmx";
	public static final String message = "MessageService.asmx";
	public static final String PhotoMessageFlag = "PhotoMessageFlag.asmx";
}
