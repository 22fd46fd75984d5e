/*
 * Process-wide settings of the MWX2 SDK: the ad server's address, the consent and identity strings
 * that every POST request carries, and the sent-URL count above which an ad is reported.
 */
package com.cyreno.mwx2;

public class MWXSettings {

	private static final String SDK_VERSION = "2.0";

	/**
	 * Base URL of the ad server that interstitials and banners request from. It has no default:
	 * the app sets it before the first request.
	 */
	public static String adServerUrl;
	public static String uid2Token;
	public static String tcfString;
	public static String addConsentString;
	public static int excessiveURLCount = 10;

	public static String getSDKVersion() {
		return SDK_VERSION;
	}
}
