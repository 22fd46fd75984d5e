/*
 * The facts of one MWX2 ad that the mediation layer reports and prices by: its charge and bid
 * prices, bidder, advertiser domain, ad type and ad unit, and the partner and campaign ids.
 */
package com.cyreno.advertising;

public class MWMoPubAdInfo {
	public String chargePrice;
	public String bidPrice;
	public String bidderName;
	public String adDomain;
	public String adType;
	public String adUnit;
	public long partnerID;
	public long campaignID;
}
