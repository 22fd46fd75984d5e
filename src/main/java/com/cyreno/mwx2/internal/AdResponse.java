/*
 * Declares the contract for the result of one ad request: the ad payload and its URLs, tracker and
 * fail URLs, TTL and timeout, network and SDK-bidder flags, OM settings, reward and placement
 * data, and error details. Callers fill an instance through the setters and read it back through
 * the getters. The interface holds no state itself. Several setters take raw strings and leave
 * parsing to the implementation, so a getter can return a derived value rather than its input. For
 * example, DefaultAdResponse turns TTL seconds into milliseconds and reads the placement out of
 * custom-data JSON. Setters and getters do not always pair up: setCustomData feeds getPlacement,
 * setRewardedCurrencyData feeds two getters, and getBelowFloor has no setter here.
 */
package com.cyreno.mwx2.internal;

import com.cyreno.mwx2.MWXErrorCode;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

/**
 * This interface defines the data returned for an ad request: the ad content and its tracking urls,
 * the network the ad comes from, timing values and error information.
 */
public interface AdResponse {
    /**
     * The response data of the request.
     *
     * @return String value with the response data (if any).
     */
    String getResponse();

    /**
     * The response data of the request.
     *
     * @param response - response data (if any).
     */
    void setResponse(String response);

    /**
     * The url used for tracking ad clicks.
     *
     * @return String value with the click tracking url value.
     */
    String getClickTrackingUrl();

    /**
     * The url used for tracking ad clicks.
     *
     * @param url A String having url for tracking ad clicks.
     */
    void setClickTrackingUrl(String url);

    /**
     * The url used for tracking ad impressions.
     *
     * @return String value with the impression tracking url value.
     */
    String getImpressionTrackingUrl();

    /**
     * The url used for tracking ad impressions.
     *
     * @param url the impression tracking url.
     */
    void setImpressionTrackingUrl(String url);

    /**
     * Exception info on failed request (if any).
     *
     * @return {@link Throwable} exception info reflecting error (if any).
     */
    Throwable getException();

    /**
     * Exception value on failed ad request - (if any)
     *
     * @param exception {@link Throwable}
     */
    void setException(Throwable exception);

    /**
     * Returns the lurl value exactly as last passed to setlurl. DefaultAdResponse keeps the string
     * with no checking or parsing, and returns null if setlurl was never called. No other member
     * of DefaultAdResponse reads or derives anything from it, so what the value means is left to
     * the code that sets and reads it.
     */
    String getlurl();

    /**
     * Returns the nurl string as last given to setnurl, unchanged. In DefaultAdResponse it is null
     * until that setter runs, and no TTL, timeout or OM logic in that class depends on it.
     */
    String getnurl();


    /**
     * Returns the MTW string as last given to setMTW. DefaultAdResponse does not parse it into a
     * number the way it does TTL or timeout text, so any conversion is up to the caller that reads
     * it.
     */
    String getMTW();

    /**
     * Stores the string as given. Null and empty values are accepted and overwrite any earlier
     * value, unlike setMWXNativeBrowserClick or setMWXTTL, which replace missing input with a
     * default.
     */
    void setlurl(String lurl);

    /**
     * Plain store with no validation. Calling it twice keeps only the second value, and passing
     * null makes getnurl return null again.
     */
    void setnurl(String nurl);

    /**
     * Plain store of the string. Numeric-looking text is kept as text, so "30" stays "30" rather
     * than becoming milliseconds as it would through setMWXTTL.
     */
    void setMTW(String mtw);

    /**
     * Retrieve the error code (if any) from the MWX Ad Request.
     *
     * @return {@link MWXErrorCode} reflecting the type of error (if any).
     */
    MWXErrorCode getErrorCode();

    /**
     * Set the error code (if any) in the MWX Ad Request object.
     *
     * @param errorCode A {@link MWXErrorCode} enum to be set for a failed ad request.
     */
    void setErrorCode(MWXErrorCode errorCode);

    /**
     * Standard http URL to retrieve the ad (Ad URL).
     *
     * @return String value with the ad url.
     */
    String getUrl();

    /**
     * Standard http URL to retrieve the ad (Ad URL).
     *
     * @param url the ad url.
     */
    void setUrl(String url);

    /**
     * Unique MWXRequest Identifier
     *
     * @return the request identifier.
     */
    String getMWXRequestID();

    /**
     * Unique MWXRequest Identifier
     *
     * @param mwxRequestID (unique identifier from the ad server)
     */
    void setMWXRequestID(String mwxRequestID);

    /**
     * Standard http URL to Tracker page.
     *
     * @return string
     */
    String getMWX2TrackerUrl();

    /**
     * Standard http URL to Tracker page.
     *
     * @param mwx2TrackerUrl the tracker url.
     */
    void setMWX2TrackerUrl(String mwx2TrackerUrl);

    /**
     * Url used when the ad fails.
     *
     * @return String with the fail url.
     */
    String getMWX2FailUrl();

    /**
     * Url used when the ad fails.
     *
     * @param url the fail url.
     */
    void setMWX2FailUrl(String url);

    /**
     * Time to live - measured in milliseconds.
     *
     * @return long value representing time to live value.
     */
    long getMWXTTL();

    /**
     * Time to live - given in seconds.
     * If null, empty or not a number, the value is 0.
     *
     * @param value A String value having time
     */
    void setMWXTTL(String value);

    /**
     * Ad timeout - measured in milliseconds.
     *
     * @return long value representing the MWX2 Ad Timeout value.
     */
    long getMWX2AdTimeout();

    /**
     * <b>Ad timeout - measured in milliseconds</b>
     * <p>
     * Values below 1000 are taken as seconds. Without a valid positive value the default is
     * 25000 mSeconds for banners and 55000 mSeconds otherwise.
     *
     * @param mwx2AdTimeout A string to be set as MWX2 ad timeout.
     * @param adType        The Ad Type whether it is MWX_BANNER or not.
     */
    void setMWX2AdTimeout(String mwx2AdTimeout, MWXContextualParamsUtil.AdType adType);

    /**
     * Leverage {@link String} equality for instantiation of correct native ad {@link Class}
     *
     * @return String value that is equal to the ad types.
     */
    String getAdType();

    /**
     * Set the ad type that leverages ad types assited by {@link String} equality for
     * instantiation of correct native ad {@link Class}
     *
     * @param adType A String value having the ad type.
     */
    void setAdType(String adType);

    /***
     * If True then precache the ad prior to use
     *
     * @return boolean value to indicate whether the ad needs to be precached.
     */
    boolean getPrecacheRequired();

    /**
     * If True then precache the ad prior to use
     *
     * @param preCacheRequired A boolean value to be set indicating ad needs to be precached.
     */
    void setPrecacheRequired(boolean preCacheRequired);

    /**
     * This setter sets the VAST boolean flag if its a VAST video player ad.
     *
     * @param vastVideoPlayer boolean value indicating VAST video player.
     */
    void setVASTVideoPlayer(boolean vastVideoPlayer);

    /**
     * Used to determine if the local VAST processor should be used.
     *
     * @return boolean value to indicate of the local VAST processor should be used.
     */
    boolean getVASTVideoPlayer();

    /**
     * if this is a facebook (FAN) ad.
     *
     * @return boolean to indicate that the ad network is facebook audience.
     */
    boolean isFANAd();

    /**
     * Set the is the FAN ad flag to True or false for the Facebook Audience ad network.
     * requires a true or false.
     *
     * @param fanAd boolean sets the types of ad being used for the FB Audience.
     */
    void setFANAd(boolean fanAd);

    /**
     * if this is a unity (UNI) ad.
     *
     * @return boolean to indicate that the ad network is Unity Ads.
     */
    boolean isUnityAd();

    /**
     * Set the is the Unity ad flag to True or false for the Unity ad network.
     * requires a true or false.
     *
     * @param unityAd boolean sets the types of ad being used for the Unity Ads.
     */
    void setUnityAd(boolean unityAd);

    /**
     * if this is a vungle (VUN) ad.
     *
     * @return boolean to indicate that the ad network is Vungle Ad
     */
    boolean isVungleAd();

    /**
     * Sets the Vungle Ad flag to true or false depending upon the ad being shown
     * @param vungleAd
     */
    void setVungleAd(boolean vungleAd);

    /**
     * if this is a google ad
     *
     * @return boolean to indicate that the ad network is google.
     */
    boolean isGoogleAd();

    /**
     * Set the is the Google ad flag to True or false for the google ad network.
     * requires a boolean.
     *
     * @param googleAd boolean sets the types of ad being used for google network
     */
    void setGoogleAd(boolean googleAd);


    /**
     * Gets the flags for the Digital Turbine ad types if used.
     *
     * @return boolean flag to set Digital Turbine as ad.
     */
    boolean isDigitalTurbineAd();

    /***
     * Sets the flag to determine if the ad being used is a digital turbine add or not.
     *
     * @param digitalTurbineAd boolean flag to set Digital Turbine as ad.
     */
    void setDigitalTurbineAd(boolean digitalTurbineAd);

    /**
     * Used to figure out if the response has come from an SDK bidder
     */
    boolean isSdkBidder();

    /**
     * Sets if the response has come from an SDK bidder
     */
    void setSdkBidder(boolean sdkBidder);

    /**
     * Returns the flag indicating that the Open Measurements are to be set up.
     *
     * @return True if Open Measurements are enabled.
     */
    boolean isOMEnabled();

    /**
     * Sets the flag if the Open Measurements are to be enabled.
     *
     * @param isOMEnabled - the flag if the Open Measurements are to be enabled.
     */
    void setOMEnabled(boolean isOMEnabled);

    /**
     * Part of the OM SDK support.
     *
     * @return the OM vendor values.
     */
    String getOMVendorValues();

    /**
     * Part of the OM SDK support.
     *
     * @param omVendorValues the OM vendor values.
     */
    void setOMVendorValues(String omVendorValues);

    /**
     * Sets the creative id
     * @param creativeId
     */
    void setCreativeId(String creativeId);

    /**
     * returns the creative id
     * @return creativeId
     */
    String getCreativeId();

    /**
     * Sets the custom data
     * @param customData
     */
    void setCustomData(String customData);

    /**
     * Gets the placement taken from the custom data
     * @return placement
     */
    String getPlacement();
    /**
     * Set data for rewarded video
     * @param rewardedVideo
     */
    void setRewardedCurrencyData(String rewardedVideo);

    /**
     * Gets rewarded currency
     * @return rewardedCurrencyType
     */
    String getRewardedCurrencyType();

    /**
     * Gets rewarded currency amount
     * @return rewardedCurrencyAmount
     */
    String getRewardedCurrencyAmount();

    /**
     * Set the parameters for a Native browser click through and open outside of the application
     * @param mwxNativeBrowserClick
     */
    void setMWXNativeBrowserClick(String mwxNativeBrowserClick);

    /**
     * Retrieve parameters for a Native browser click through and open outside of the application
     * @return mwxNativeBrowserClick
     */

    String getMWXNativeBrowserClick();

    /**
     * Retrieves the Excessive URL
     * @return
     */
    String getExcessiveUrl();

    /**
     * Sets the Excessive URL
     * @param excessiveURL
     */

    void setExcessiveURL(String excessiveURL);

    /**
     * Retrieves the boolean indicating that the enableOMViewability is to be enabled or not.
     * @return
     */
    boolean getMWX2EnableOMViewability();


    /**
     * Sets the boolean indicating whether enable OM Viewability is on or off.
     * @param MWX2EnableOMViewability
     */
    void setMWX2EnableOMViewability(String MWX2EnableOMViewability);

    /**
     * This is the only accessor for the below-floor flag in this interface, and there is no
     * matching setter here. Code that holds only an AdResponse can read the flag but must use
     * DefaultAdResponse.setBelowFloor to change it. In DefaultAdResponse it is a plain boolean
     * that starts false, and nothing else in that class reads or changes it.
     */
    boolean getBelowFloor();
}
