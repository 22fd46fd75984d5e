/*
 * One bidder's entry in a POST ad request: its values are sent under its name.
 */
package com.cyreno.mwx2;

import org.json.JSONObject;

public class MWXBidderInfo {
	public String name;
	public JSONObject values;

	public MWXBidderInfo(String name, JSONObject values) {
		this.name = name;
		this.values = values;
	}
}
