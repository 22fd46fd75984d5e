/*
 * Sends an ad request: the URL builder gives the address, the subclass does the HTTP exchange off
 * the main thread, and the response handler gets the answer back on the main thread.
 */
package com.cyreno.mwx2.internal;

import android.os.Handler;
import android.os.Looper;

public abstract class AdRequestHandler {

	private final AdRequestUrlBuilder requestUrlBuilder;
	private final AdResponseHandler responseHandler;

	public AdRequestHandler(AdRequestUrlBuilder requestUrlBuilder, AdResponseHandler responseHandler) {
		this.requestUrlBuilder = requestUrlBuilder;
		this.responseHandler = responseHandler;
	}

	public AdResponseHandler getResponseHandler() {
		return responseHandler;
	}

	public abstract AdResponse httpGet(RequestData requestData, String url);

	public abstract AdResponse httpPost(RequestData requestData, String url);

	public void makeRequest(final RequestData requestData) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = requestUrlBuilder.buildUrl(requestData);
				final AdResponse response = requestData.isPost() ? httpPost(requestData, url) : httpGet(requestData, url);
				if (response != null && responseHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							responseHandler.handleResponse(response);
						}
					});
				}
			}
		}).start();
	}
}
