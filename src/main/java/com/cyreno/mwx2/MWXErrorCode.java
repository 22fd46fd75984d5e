/*
 * Why an ad request gave no ad. A server error also keeps the HTTP status and the start of the
 * error body.
 */
package com.cyreno.mwx2;

public enum MWXErrorCode {
	NO_FILL,
	SERVER_ERROR,
	INTERNAL_ERROR;

	private int httpCode;
	private String serverResponse;

	public void setHttpCode(int httpCode) {
		this.httpCode = httpCode;
	}

	public void setServerResponse(String serverResponse) {
		this.serverResponse = serverResponse;
	}

	@Override
	public String toString() {
		return httpCode == 0 ? name() : name() + " " + httpCode + (serverResponse == null ? "" : " " + serverResponse);
	}
}
