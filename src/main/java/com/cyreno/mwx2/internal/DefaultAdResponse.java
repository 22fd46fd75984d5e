/*
 * Holds one ad response as mutable fields behind the AdResponse getters and setters. There is no
 * explicit constructor, so every value starts as null, 0 or false until its setter runs. Most
 * setters store their argument unchanged. The string setters parse their input: TTL and timeout
 * text become milliseconds, JSON custom data becomes a placement, and JSON reward data becomes a
 * currency name and amount. The SDK-bidder flag gates OM: while it is set, isOMEnabled reports
 * false whatever value was stored. Parse failures are caught inside the setters.
 */
package com.cyreno.mwx2.internal;

import com.cyreno.mwx2.MWXErrorCode;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import org.json.JSONObject;

/**
 * This is the default object holding the Ad response.
 */
public final class DefaultAdResponse implements AdResponse {

    /**
     * Fallback timeouts in milliseconds (55000 in general, 25000 for banners), applied by
     * setMWX2AdTimeout when its input is missing, unparsable, zero or negative. The banner value
     * is chosen only for MWX_BANNER.
     */
    private static final long DEFAULT_AD_TIMEOUT = 55 * 1000;
    private static final long DEFAULT_AD_TIMEOUT_BANNER = 25 * 1000;

    private MWXErrorCode errorCode;
    private Throwable exception;
    /**
     * Milliseconds. It is 0 before setMWXTTL runs, and also whenever that setter gets missing or
     * unparsable input.
     */
    private long mwxTTL;
    private boolean preCacheRequired;
    private String url;
    private String response;
    private String clickTrackingUrl;
    private String impressionTrackingUrl;
    private String adType;
    private String lurl;
    private String nurl;
    private String mtw;
    /**
     * Milliseconds. It stays 0 until setMWX2AdTimeout runs, because the defaults are applied only
     * inside that setter and not at construction.
     */
    private long mwx2AdTimeout;
    private String mwx2TrackerUrl;
    private String mwx2FailUrl;
    private String mwxRequestID;
    private boolean vastVideoPlayer;
    private boolean fanAd;
    private boolean unityAd;
    private boolean vungleAd;
    private boolean digitalTurbineAd;
    private boolean googleAd;
    private boolean sdkBidder;
    /**
     * Not part of AdResponse, so it can be read or changed only through this class's own
     * isRewardedVideo and setRewardedVideo.
     */
    private boolean rewardedVideo;
    private boolean omEnabled;
    private String omVendorValues;
    private String creativeId;
    private String rewardedCurrencyType;
    private String rewardedCurrencyAmount;
    private String mwxNativeBrowserClick;
    private String placement;
    /**
     * True only after setMWX2EnableOMViewability receives "1" in any letter case.
     */
    private boolean MWX2EnableOMViewability;
    private boolean belowFloor;

    @Override
    public String getResponse() {
        return response;
    }

    @Override
    public void setResponse(String response) {
        this.response = response;
    }

    @Override
    public String getClickTrackingUrl() {
        return clickTrackingUrl;
    }

    @Override
    public void setClickTrackingUrl(String clickTrackingUrl) {
        this.clickTrackingUrl = clickTrackingUrl;
    }

    @Override
    public String getImpressionTrackingUrl() {
        return impressionTrackingUrl;
    }

    @Override
    public void setImpressionTrackingUrl(String impressionTrackingUrl) {
        this.impressionTrackingUrl = impressionTrackingUrl;
    }

    @Override
    public Throwable getException() {
        return exception;
    }

    @Override
    public void setException(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public MWXErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public void setErrorCode(MWXErrorCode errorCode) {
        this.errorCode = errorCode;
        // Clears the HTTP code and server response on the passed object itself, not on a copy, so
        // every holder of that same object sees them reset. A null errorCode throws
        // NullPointerException here, after the field has already been set to null.
        this.errorCode.setHttpCode(0);
        this.errorCode.setServerResponse(null);
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getMWX2TrackerUrl() {
        return mwx2TrackerUrl;
    }

    @Override
    public void setMWX2TrackerUrl(String mwx2TrackerUrl) {
        this.mwx2TrackerUrl = mwx2TrackerUrl;
    }

    @Override
    public String getMWX2FailUrl() {
        return mwx2FailUrl;
    }

    @Override
    public void setMWX2FailUrl(String mwx2FailUrl) {
        this.mwx2FailUrl = mwx2FailUrl;
    }

    @Override
    public long getMWXTTL() {
        return mwxTTL;
    }

    /**
     * Time to live - given in seconds, stored in milliseconds.
     * If null, empty or not a number, the value is 0.
     *
     * @param mwxTTL A String value having time
     */
    @Override
    public void setMWXTTL(String mwxTTL) {
        // The blank check uses trim but the parse below does not, so " 30 " passes this check,
        // then fails parsing and leaves 0.
        if (mwxTTL != null && mwxTTL.trim().length() != 0) {
            try {
                this.mwxTTL = Long.parseLong(mwxTTL);
                if (this.mwxTTL > 0) {
                    // Converts seconds to milliseconds for positive values only: "30" becomes
                    // 30000, while "0" stays 0 and "-5" stays -5.
                    this.mwxTTL = this.mwxTTL * 1000;
                }
            } catch (Throwable t) {
                // Any parse failure, such as "abc", "1.5" or a value with surrounding spaces,
                // stores 0.
                this.mwxTTL = 0;
            }
        } else {
            this.mwxTTL = 0;
        }
    }

    @Override
    public long getMWX2AdTimeout() {
        return mwx2AdTimeout;
    }

    @Override
    public void setMWX2AdTimeout(String mwx2AdTimeout, MWXContextualParamsUtil.AdType adType) {
        try {
            // A null input makes parseLong throw NumberFormatException, so it ends in the per-type
            // default in the catch below.
            this.mwx2AdTimeout = Long.parseLong(mwx2AdTimeout);

            // Values from 1 to 999 are read as seconds: "20" becomes 20000 ms and "999" becomes
            // 999000 ms. From 1000 upward the value is kept as milliseconds, so "1000" stays 1000.
            if (this.mwx2AdTimeout > 0 && this.mwx2AdTimeout < 1000) {
                this.mwx2AdTimeout = this.mwx2AdTimeout * 1000;
            }

            // Zero or negative input, such as "0" or "-3", takes the per-type default: 25000 for
            // MWX_BANNER, and 55000 for any other AdType, including null.
            if (this.mwx2AdTimeout <= 0) {
                if (adType == MWXContextualParamsUtil.AdType.MWX_BANNER) {
                    this.mwx2AdTimeout = DEFAULT_AD_TIMEOUT_BANNER;
                } else {
                    this.mwx2AdTimeout = DEFAULT_AD_TIMEOUT;
                }
            }

        } catch (NumberFormatException nfe) {
            // Unparsable or null text gets the same per-type default as a non-positive number.
            if (adType == MWXContextualParamsUtil.AdType.MWX_BANNER) {
                this.mwx2AdTimeout = DEFAULT_AD_TIMEOUT_BANNER;
            } else {
                this.mwx2AdTimeout = DEFAULT_AD_TIMEOUT;
            }
        }
    }

    @Override
    public String getAdType() {
        return adType;
    }

    /**
     * Set the ad type that leverages ad types assited by
     * <p>
     * <i>String equality</i> for instantiation of correct native ad {@link Class}
     */
    @Override
    public void setAdType(String adType) {
        this.adType = adType;
    }

    @Override
    public boolean getPrecacheRequired() {
        return preCacheRequired;
    }

    @Override
    public void setPrecacheRequired(boolean preCacheRequired) {
        this.preCacheRequired = preCacheRequired;
    }

    @Override
    public boolean getVASTVideoPlayer() {
        return vastVideoPlayer;
    }

    @Override
    public void setVASTVideoPlayer(boolean vastVideoPlayer) {
        this.vastVideoPlayer = vastVideoPlayer;
    }

    @Override
    public boolean isFANAd() {
        return fanAd;
    }

    @Override
    public void setFANAd(boolean fanAd) {
        this.fanAd = fanAd;
    }

    @Override
    public boolean isUnityAd() {
        return unityAd;
    }

    @Override
    public void setUnityAd(boolean unityAd) {
        this.unityAd = unityAd;
    }

    @Override
    public boolean isVungleAd() {
        return vungleAd;
    }

    @Override
    public void setVungleAd(boolean vungleAd) {
        this.vungleAd = vungleAd;
    }

    @Override
    public boolean isDigitalTurbineAd() {
        return digitalTurbineAd;
    }

    @Override
    public void setDigitalTurbineAd(boolean digitalTurbineAd) {
        this.digitalTurbineAd = digitalTurbineAd;
    }

    @Override
    public boolean isGoogleAd() {
        return googleAd;
    }

    @Override
    public void setGoogleAd(boolean googleAd) {
        this.googleAd = googleAd;
    }

    @Override
    public boolean isSdkBidder() {
        return this.sdkBidder;
    }

    @Override
    public void setSdkBidder(boolean sdkBidder) {
        this.sdkBidder = sdkBidder;
    }

    public boolean isRewardedVideo() {
        return rewardedVideo;
    }

    public void setRewardedVideo(boolean rewardedVideo) {
        this.rewardedVideo = rewardedVideo;
    }

    @Override
    public boolean isOMEnabled() {
        // An SDK bidder always reports OM as off, even if omEnabled was stored as true before
        // setSdkBidder(true). Clearing the bidder flag again exposes the stored value.
        if (sdkBidder) {
            return false;
        }
        return omEnabled;
    }

    @Override
    public void setOMEnabled(boolean isOMEnabled) {
        // Order matters here. A call made while sdkBidder is true stores false, so a later
        // setSdkBidder(false) still leaves OM off until this setter is called again.
        if (sdkBidder) {
            this.omEnabled = false;
        } else {
            this.omEnabled = isOMEnabled;
        }
    }

    @Override
    public String getOMVendorValues() {
        return omVendorValues;
    }

    @Override
    public void setOMVendorValues(String omVendorValues) {
        this.omVendorValues = omVendorValues;
    }

    @Override
    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    @Override
    public String getCreativeId() {
        return this.creativeId;
    }

    @Override
    public void setRewardedCurrencyData(String rewardedCurrencyData) {
        // Null or empty input does nothing, keeping any earlier currency type and amount.
        if(rewardedCurrencyData!=null && !rewardedCurrencyData.isEmpty()) {
            try {
                // Expects an object holding a "rewards" array and reads only its first element.
                // For example, {"rewards":[{"name":"coins","amount":"5"}]} gives type "coins" and
                // amount "5".
                JSONObject obj = new JSONObject(rewardedCurrencyData).getJSONArray("rewards").getJSONObject(0);
                // The two fields are assigned one at a time. If "name" is found but "amount" is
                // missing, the type is updated while the amount keeps its earlier value.
                rewardedCurrencyType = obj.getString("name");
                rewardedCurrencyAmount = obj.getString("amount");
            } catch (Throwable e) {
                // Any failure, such as invalid JSON or an empty rewards array, is printed and
                // swallowed, so the caller gets no signal that the data was rejected.
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getRewardedCurrencyType() {
        return rewardedCurrencyType;
    }

    @Override
    public String getRewardedCurrencyAmount() {
        return rewardedCurrencyAmount;
    }

    @Override
    public void setMWXNativeBrowserClick(String mwxNativeBrowserClick) {
        // Missing input is stored as "0", so the getter returns null only before this setter is
        // first called.
        if(mwxNativeBrowserClick==null || mwxNativeBrowserClick.isEmpty()){
            mwxNativeBrowserClick = "0";
        }
        this.mwxNativeBrowserClick = mwxNativeBrowserClick;
    }

    @Override
    public String getMWXNativeBrowserClick() {
        return mwxNativeBrowserClick;
    }

    @Override
    public String getExcessiveUrl() {
        return null;
    }

    @Override
    public void setExcessiveURL(String excessiveURL) {

    }

    @Override
    public void setCustomData(String customData) {
        // Null or empty custom data clears the placement. This is the only branch that resets it.
        if(customData!=null && customData.length()!=0){
            try {
                JSONObject obj = new JSONObject(customData);
                // Reads "placement_id" from the top-level object. If parsing fails or the key is
                // missing, the stack trace is printed and the earlier placement stays in place.
                this.placement = obj.getString("placement_id");

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }else{
            this.placement = null;
        }
    }

    @Override
    public String getPlacement() {
        return placement;
    }

    @Override
    public void setMWX2EnableOMViewability(String MWX2EnableOMViewability) {
        // The flag is reset first so that null input, or any value other than "1", leaves it false
        // rather than keeping an earlier true.
        this.MWX2EnableOMViewability = false;
        try {
            if (MWX2EnableOMViewability != null) {
                this.MWX2EnableOMViewability = MWX2EnableOMViewability.equalsIgnoreCase("1");

                // The flag is already true before the download starts. If the download throws, the
                // catch below swallows it and the flag stays true.
                if(this.MWX2EnableOMViewability) {
                    // Download OM javascript if not downloaded
                    MWX2OMManager.downloadJavascript();
                }

            }
        } catch (Throwable t) {
        }
    }

    @Override
    public boolean getMWX2EnableOMViewability(){
        return this.MWX2EnableOMViewability;
    }

    @Override
    public String getlurl() {
        return this.lurl;
    }

    @Override
    public String getnurl() {
        return this.nurl;
    }

    @Override
    public String getMTW() {
        return  this.mtw;
    }

    @Override
    public void setlurl(String lurl) {
        this.lurl = lurl;
    }

    @Override
    public void setnurl(String nurl) {
        this.nurl = nurl;
    }

    @Override
    public void setMTW(String mtw) {
        this.mtw = mtw;
    }

    @Override
    public boolean getBelowFloor() {
        return this.belowFloor;
    }

    /**
     * The only way to change belowFloor, and it is declared only on this class, not on AdResponse.
     */
    public void setBelowFloor(boolean belowFloor){
        this.belowFloor = belowFloor;
    }

    @Override
    public String getMWXRequestID() {
        return mwxRequestID;
    }

    @Override
    public void setMWXRequestID(String mwxRequestID) {
        this.mwxRequestID = mwxRequestID;
    }
}
