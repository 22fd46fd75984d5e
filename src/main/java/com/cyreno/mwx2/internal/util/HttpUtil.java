/*
 * Opens the SDK's HTTP connections with its user agent and timeouts.
 */
package com.cyreno.mwx2.internal.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpUtil {

	private static final int TIMEOUT_MS = 10000;

	public static URLConnection getHttpUrlConnection(String url, String userAgent) throws IOException {
		URLConnection con = new URL(url).openConnection();
		if (userAgent != null) {
			con.setRequestProperty("User-Agent", userAgent);
		}
		con.setConnectTimeout(TIMEOUT_MS);
		con.setReadTimeout(TIMEOUT_MS);
		return con;
	}

	/**
	 * Requests a tracking URL off the main thread; its answer is not read.
	 */
	public static void fire(final String url) {
		if (url == null || url.isEmpty()) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection con = null;
				try {
					con = (HttpURLConnection) getHttpUrlConnection(url, null);
					con.getResponseCode();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (con != null) {
						con.disconnect();
					}
				}
			}
		}).start();
	}
}
