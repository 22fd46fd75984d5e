/*
 * Receives the AdResponse of a request on the main thread.
 */
package com.cyreno.mwx2.internal;

public interface AdResponseHandler {
	void handleResponse(AdResponse response);
}
