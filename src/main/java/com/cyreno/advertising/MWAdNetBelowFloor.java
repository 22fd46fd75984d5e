/*
 * Holds a single MWX interstitial that another MWX2 adapter passes over through handOffAd, so the
 * ad stays cached and can be shown even though it was priced below that adapter's floor. handOffAd
 * asks acceptAd whether the incoming price beats the ad already held. A losing ad is reported as
 * lost and cleaned up, while a winning one replaces the held ad and gets this adapter as its
 * listener. displayInProgress is set by display and cleared by the fail and dismiss callbacks, so
 * any hand-off that arrives during a show is refused.
 */
package com.cyreno.advertising;

import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXSettings;

import java.util.HashMap;

import org.json.JSONObject;

public class MWAdNetBelowFloor extends MWAdNetAdapter implements MWXInterstitialListener {
	/**
	 * The only ad held; it is null until a hand-off is accepted, and again after the ad expires,
	 * fails or is dismissed.
	 */
	private MWXInterstitial interstitial=null;
	private boolean displayInProgress=false;
    /**
     * Price of the ad currently offered to handOffAd. handOffAd resets it to 0 on both paths, so
     * outside a hand-off both price getters fall back to the held ad's charge price.
     */
    private double newPrice=0;
    /**
     * The held ad's request ID, copied from the handing adapter with its ad, and added to SW events
     * by addInfoToSWEvent.
     */
    private String mwxRequestID;
    
	public MWAdNetBelowFloor(MWAdNetController controller, JSONObject params, boolean testMode) {
		this.controller = controller;
		this.testMode = testMode;
		this.adapterParams = params;
		adapterInit(params);
	}
	
	@Override
	public void adapterInit(JSONObject params) {
		netName = "MWX2";
		sourceName="*BelowFloorModule";
		// params is not read, so these fixed values are the adapter's whole configuration.
		belowFloor = true;
		enabled = true;
	}
	
	@Override
	public String getSDKVersion() {
		return MWXSettings.getSDKVersion();
	}
	
    /**
     * An unparsable charge price counts as 0 instead of throwing.
     */
    private double formatAdPrice(String price) {
        try {
            return Double.parseDouble(price);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
	
    @Override
    public double getRealPrice() {
        double price = 0;
        try {
            // Unlike getAdPrice, this does not require the ad to be ready, and only a positive
            // pending price overrides the charge price.
            if (newPrice > 0) {
                return newPrice;
            } else if (info != null && info.chargePrice != null) {
                price = formatAdPrice(info.chargePrice);
            }
        } catch (Throwable x) {
        }
        return price;
    }

    @Override
    public double getAdPrice() {
        // A pending hand-off price wins even when nothing is loaded; this is the price the request
        // event in handOffAd reports for a rejected ad.
        if (newPrice != 0) {
            return newPrice;
        }
        if (!isAdReady()) {
            return 0;
        }
        double price = 0;
        if (info != null && info.chargePrice != null) {
            price = formatAdPrice(info.chargePrice);
        }
        return price;
    }

    @Override
    public String bidderName() {
        if (info != null && info.bidderName != null) {
        	return info.bidderName;
        } else {
        	return "";
        }
    }

    @Override
    public String addomain() {
        if (info != null && info.adDomain != null && info.adDomain.length() > 0) {
            return info.adDomain;
        } else {
            return null;
        }
    }

    @Override
    public void addInfoToSWEvent(HashMap<String,Object> eventParams, boolean testMode) {
        // Partner and campaign IDs are added only outside test mode and only when positive; the
        // request ID is added whenever one has been copied in.
        if (info != null && !testMode) {
            if (info.partnerID > 0) {
            	eventParams.put("mwx_did", info.partnerID);
            }
            if (info.campaignID > 0) {
            	eventParams.put("mwx_cid", info.campaignID);
            }
        }
        if (mwxRequestID != null) {
        	eventParams.put("mwx_ad_request_id", mwxRequestID);
        }
    }

    @Override
    public void addInfoToEvent(HashMap<String,Object> eventParams) {
        if (info != null) {
            if (info.adDomain != null) {
            	eventParams.put("advertiser", info.adDomain);
            }
            if (info.bidderName != null && !info.bidderName.isEmpty()) {
            	eventParams.put("bidder", info.bidderName);
            }
            if (info.bidPrice != null) {
            	eventParams.put("bid", info.bidPrice);
            }
            if (info.chargePrice != null) {
            	eventParams.put("price", info.chargePrice);
            }
            if (info.adType != null) {
            	eventParams.put("adtype", info.adType);
            }
        }
    }

	@Override
	public boolean isAdReady() {
		if (interstitial == null) {
			return false;
		} else {
			return interstitial.isAdReady();
		}
	}
	
	@Override
	public boolean display() {
		if (!isAdReady()) {
			return false;
		} else {
			controller.log("belowFloorModule: display");
			controller.setNoStartStop();
			controller.silenceForDSP(netName,null);
			dismissed= false;
			// Set before showAd so that acceptAd refuses hand-offs arriving while the ad is on
			// screen; sendWin reports the held ad as the winner before it is shown.
			displayInProgress = true;
			interstitial.sendWin("", "");			
			interstitial.showAd();
			return true;
		}
	}
	
	
    /**
     * Decides whether an incoming price should replace the held ad, and leaves that price in
     * newPrice, or 0 if the price is empty or unparsable. For example, with a ready held ad at
     * 1.20, an offer of 1.50 is accepted and 1.00 is refused. Any offer under 0.01 is refused, and
     * any other offer is accepted when nothing is held.
     */
    protected boolean acceptAd(String price) {
        if (price==null || price.isEmpty()) {
            newPrice = 0;
            return false;
        } 
        try {
            double used = Double.parseDouble(price);
            controller.log("belowFloorModule: Price="+used);
            if (displayInProgress) {
                newPrice = used;
                return false;
            }
            if (used < 0.01) {
            	newPrice = used;
                return false;
            }
            if (info == null || interstitial == null) {
            	newPrice = used;
                return true;
            }
            // only accept it if it is a higher price than what is loaded
            double cur = getAdPrice();
            // A held ad that is no longer ready prices at 0, so any offer of at least 0.01
            // replaces it.
            if (cur == 0) {
            	newPrice = used;
                return true;
            } else if (cur < used) {
            	newPrice = used;
                return true;
            } else {
            	newPrice = used;
                return false;
            }
        } catch (Throwable e) {
			newPrice = 0;
            return false;
        }
    }
    
    
    
	public void handOffAd(MWMWX2Adapter firstAdapter, MWXInterstitial ad, MWMoPubAdInfo info) {
		responseTime = firstAdapter.responseTime;
        if (!acceptAd(info.chargePrice)) {
            controller.log("belowFloorModule: handOffAd - ad not accepted");
            ad.setListener(null);
            ad.sendLoss("");
            ad.cleanup();
            // The handing adapter's source, floor and request IDs are swapped in only while the
            // request event is recorded, so the event describes the rejected ad; the held ad's
            // are restored afterwards.
            String oldSource = sourceName;
            double oldFloor = priceFloor;
            String oldFloorStr = priceFloorString;
            String oldMwxRequestID = mwxRequestID;
            String oldAdRequestID = adRequestID;
            sourceName = firstAdapter.sourceName;
            priceFloor = firstAdapter.priceFloor;
            priceFloorString = firstAdapter.priceFloorString;
            mwxRequestID = firstAdapter.mwxRequestID;			
			adRequestID = firstAdapter.adRequestID;
            controller.addSWRequestEvent(false, "interstitial",this);
            sourceName = oldSource;
            priceFloor = oldFloor;
            priceFloorString = oldFloorStr;
            mwxRequestID = oldMwxRequestID;
            adRequestID = oldAdRequestID;
			newPrice = 0;
            return;
        }
        controller.log("belowFloorModule: handOffAd - ad accepted");
		// Cleared before the old ad is retired, so the expiration event below prices the old ad
		// rather than the incoming one.
		newPrice = 0;
        if (interstitial != null) {
            // An old ad that is still ready is logged as expired for cache optimization; ready or
            // not, it is then reported as lost and cleaned up before it is replaced.
            if (isAdReady()) {
                controller.addSWExpirationEvent("interstitial",this,"CACHE_OPTIMIZATION");
            } 
			interstitial.sendLoss("");
            interstitial.cleanup();
        }
        interstitial = ad;
        interstitial.setListener(this);
		this.info = info;
        if (info != null) {
        	tdPlacementID = info.adUnit;
        }
        sourceName = firstAdapter.sourceName;
        priceFloor = firstAdapter.priceFloor;
        priceFloorString = firstAdapter.priceFloorString;
		adID = firstAdapter.adID;
        mwxRequestID = firstAdapter.mwxRequestID;
        adRequestID = firstAdapter.adRequestID;
        controller.addSWRequestEvent(false,"interstitial",this);
	}

	@Override
	public void onInterstitialLoaded(MWXInterstitial interstitial) {	
	}

	@Override
	public void onInterstitialShow(MWXInterstitial interstitial) {
	}

	@Override
	public void onInterstitialShown(MWXInterstitial interstitial) {
	}
	
	
	@Override
	public void onInterstitialExpired(MWXInterstitial interstitial) {
		// The parameter shadows the field. The callback's ad is detached and cleaned up, and
		// unless that ad is null the field is cleared even if cleanup throws.
		if (interstitial == null) {
			return;
		}
        try {
        	log("onInterstitialExpired");
			controller.addSWExpirationEvent("interstitial",this,"AD_EXPIRATION");
        	interstitial.setListener(null);
        	interstitial.cleanup();
        } catch(Throwable e) {
        	e.printStackTrace();
        }
		this.interstitial = null;
		adExpired();
	}

	@Override
	public void onInterstitialFailed(MWXInterstitial interstitial) {
		controller.log("interstitialShowFail");
		// Fail and dismiss both end the display, so displayInProgress is cleared and no ad is held
		// until the next accepted hand-off.
		adDismissed();
		if (this.interstitial != null) {
	        this.interstitial.cleanup();		
		}
		this.interstitial = null;
		controller.addSWDisplayErrorEvent("interstitial",this,"");
		displayInProgress = false;
	}
	
	@Override
	public void onInterstitialDismissed(MWXInterstitial interstitial) {
		adDismissed();
		if (this.interstitial != null) {
	        this.interstitial.cleanup();		
		}
		this.interstitial = null;
		displayInProgress = false;
	}


	@Override
	public void onInterstitialClicked(MWXInterstitial interstitial) {
		reportClick();
	}
	
	

	@Override
    public boolean shouldCacheAd(MWXInterstitial ad) {
        return true;
    }


	
}
