/*
 * Sends ad requests over HTTP and turns the server's reply headers and body into a
 * DefaultAdResponse. httpGet fetches a URL directly. httpPost first builds a JSON payload of
 * device state, session statistics, consent strings and optional postbid and bidder entries, then
 * posts it. Both methods pass usable replies to processResponse, which copies many X- headers and
 * the body into the response, while getServerError captures a shortened error body for failed
 * POSTs. The setters must run before httpPost to affect its payload, and the adType chosen at
 * construction decides whether POST results are recorded at all.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.cyreno.mwx2.MWXBidderInfo;
import com.cyreno.mwx2.MWXErrorCode;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.HttpUtil;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil.AdType;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultRequestHandler extends AdRequestHandler {

	/**
	 * Each entry becomes a top-level payload key, and only when adType is not NONE; a later entry
	 * with the same name replaces an earlier one, as can a name equal to a fixed key such as
	 * "ext".
	 */
	private ArrayList<MWXBidderInfo> bidderInfo;
	/**
	 * Sent under the "postbid" key when non-null.
	 */
	private JSONObject postbidInfo;
	/**
	 * NONE turns httpPost into a fire-and-forget report: no URL, click statistics or bidder
	 * entries are added, and no reply is parsed. Local variables named adType in both HTTP methods
	 * shadow this field.
	 */
	private AdType adType;

	public DefaultRequestHandler(AdRequestUrlBuilder requestUrlBuilder, AdResponseHandler responseHandler, AdType adtype) {
		super(requestUrlBuilder, responseHandler);
		adType = adtype;
	}
	
	public void setBidderInfo(ArrayList<MWXBidderInfo> info) {
		bidderInfo = info;
	}
	
	public void setPostbidInfo(JSONObject info) {
		postbidInfo = info;
	}
	
	/**
	 * Any exception gives INTERNAL_ERROR, and the connection is disconnected on every path.
	 */
	@Override
	public AdResponse httpGet(RequestData requestData, String url) {
		
		DefaultAdResponse response = new DefaultAdResponse();
		HttpURLConnection con = null;
		
		try {
			
			response.setUrl(url);
			con = (HttpURLConnection)HttpUtil.getHttpUrlConnection(url, requestData.getUserAgent());
			// Reading a header makes the connection send the request, so later header and status
			// reads come from the same reply.
			response.setMWXRequestID(con.getHeaderField("MWX-RequestId"));
			
			String adType = con.getHeaderField("X-Adtype");
			// The reply needs an X-Adtype header that is not "clear" and a status other than 204;
			// anything else is NO_FILL. A status such as 500 with type "banner" still reaches
			// processResponse, which marks it SERVER_ERROR with http code 500.
			if (adType != null && !adType.equals("clear") && con.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT) {
				if (adType.equals("rewarded_video")) {
					response.setRewardedVideo(true);
				}
				response = processResponse(con, response, adType);
			} else {
				response.setErrorCode(MWXErrorCode.NO_FILL);
			}
		}
		catch (Exception ex) {
			response.setException(ex);
			response.setErrorCode(MWXErrorCode.INTERNAL_ERROR);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		
		return response;
	}
	
	/**
	 * Returns null after a successful exchange when adType is NONE. On a Throwable it returns the
	 * response, marked SERVER_ERROR only for real ad types.
	 */
	@Override
	public AdResponse httpPost(RequestData requestData, String url) {
		
		DefaultAdResponse response = new DefaultAdResponse();
		HttpURLConnection con = null;
		
		try {

			if (adType != AdType.NONE) {
				response.setUrl(url);
			}

			JSONArray languages = new JSONArray();
			LocaleListCompat list = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
			for (int i=0; i < list.size(); i++) {
				// Lowercasing with Locale.US keeps the result independent of the device locale,
				// where casing rules can differ.
				languages.put(list.get(i).getLanguage().toLowerCase(Locale.US));
			}

			Context ctx = requestData.getContext();
			JSONObject jsonExt = new JSONObject();
			jsonExt.put("apilevel", Build.VERSION.SDK_INT);
			jsonExt.put("devicename", Build.MODEL);
			jsonExt.put("totaldisk", MWXContextualParamsUtil.getTotalInternalMemorySize());
			jsonExt.put("diskspace", MWXContextualParamsUtil.getAvailableInternalMemorySize());
			jsonExt.put("headset", MWXContextualParamsUtil.isHeadsetPluggedIn(ctx));
			jsonExt.put("batterylevel", MWXContextualParamsUtil.getBatteryPercentage(ctx));
			jsonExt.put("charging", MWXContextualParamsUtil.isDeviceCharging(ctx));
			jsonExt.put("batterysaver", MWXContextualParamsUtil.isDeviceInPowerSaveMode(ctx));
			jsonExt.put("darkmode", MWXContextualParamsUtil.isDeviceNightModeEnabled(ctx));
			jsonExt.put("sessionduration", MWXContextualParamsUtil.getSessionDuration());
			jsonExt.put("fmwname", (MWXContextualParamsUtil.isUnity() ? "unity" : "native"));
			// Click rate, last click and impression depth are tracked per ad type, so they are
			// skipped for NONE.
			if (adType != AdType.NONE) {
				jsonExt.put("clickrate", MWXContextualParamsUtil.getClickCount(adType));
				jsonExt.put("lastclick", MWXContextualParamsUtil.getLastClicked(adType));
				jsonExt.put("impdepth", MWXContextualParamsUtil.getImpDepth(adType));
			}
			jsonExt.put("airplane", MWXContextualParamsUtil.isInAirplaneMode(ctx));
			jsonExt.put("dnd", MWXContextualParamsUtil.isInDoNotDisturbNode(ctx));
			jsonExt.put("ringmute", MWXContextualParamsUtil.getRingMuteStatus(ctx));
			jsonExt.put("inputlanguage", languages);
			String radio = MWXContextualParamsUtil.radio(ctx);
			// Optional values are left out of the payload rather than sent empty. Skip and click
			// type use -1 to mean no value.
			if (radio != null && radio.length() > 0) {
				jsonExt.put("radio", radio);
			}
			String networkType = MWXContextualParamsUtil.networkType(ctx);
			if (networkType != null && networkType.length() > 0) {
				jsonExt.put("networktype", networkType);
			}
			String lastDomain = MWXContextualParamsUtil.lastDomain(adType);
			if (lastDomain != null && lastDomain.length() > 0) {
				jsonExt.put("lastdomain", lastDomain);
			}
			int lastVideoSkip = MWXContextualParamsUtil.lastSkip();
			if (lastVideoSkip != -1) {
				jsonExt.put("lastskip", lastVideoSkip);
			}
			int lastVideoClickType = MWXContextualParamsUtil.lastVastClickType();
			if (lastVideoClickType != -1) {
				jsonExt.put("lastclicktype", lastVideoClickType);
			}

			// One variable is reused for all three audio arrays, and each array is added only if
			// it is non-empty.
			JSONArray audioOutputs = MWXContextualParamsUtil.getAudioOutputs(ctx);
			if (audioOutputs != null && audioOutputs.length() > 0) {
				jsonExt.put("audiooutputs", audioOutputs);
			}
			audioOutputs = MWXContextualParamsUtil.getAudioOutputTypes(ctx);
			if (audioOutputs != null && audioOutputs.length() > 0) {
				jsonExt.put("audiooutputtypes", audioOutputs);
			}
			audioOutputs = MWXContextualParamsUtil.getAudioInputTypes(ctx);
			if (audioOutputs != null && audioOutputs.length() > 0) {
				jsonExt.put("audioinputtypes", audioOutputs);
			}

			JSONObject jsonPayload = new JSONObject();
			jsonPayload.put("osver", Build.VERSION.RELEASE);

			// The offset is in milliseconds for the current instant, so daylight saving is
			// included. For example, -18000000 ms gives sign "-" and 300 minutes, sent as "-300";
			// UTC gives "+0".
			int offsetFromUTC = TimeZone.getDefault().getOffset(new Date().getTime());
			String sign;
			if (offsetFromUTC < 0) {
				sign = "-";
			 } else {
				sign = "+";
			 }
			int minutes = Math.abs(offsetFromUTC / (1000 * 60));
			jsonPayload.put("utcoffset", sign + minutes);
			// The consent and identity values come from static settings and are included only when
			// set.
			if (MWXSettings.uid2Token != null) {
				jsonPayload.put("uid2token", MWXSettings.uid2Token);
			}
			if (MWXSettings.tcfString != null) {
				jsonPayload.put("tcfstring", MWXSettings.tcfString);
			}

			if (MWXSettings.addConsentString != null) {
				jsonPayload.put("addtl_consent", MWXSettings.addConsentString);
			}
			if (postbidInfo != null) {
				jsonPayload.put("postbid", postbidInfo);
			}
			jsonPayload.put("ext", jsonExt);

			if (adType != AdType.NONE && bidderInfo != null) {
				Iterator<MWXBidderInfo> iter = bidderInfo.iterator();
				while (iter.hasNext()) {
					MWXBidderInfo info = iter.next();
					jsonPayload.put(info.name, info.values);
				}
			}

			// throws on a malformed url before any connection is opened
			new URL(url);
			// The payload is complete before the connection is opened, so a failure while building
			// it never touches the network.
			con = (HttpURLConnection)HttpUtil.getHttpUrlConnection(url, requestData.getUserAgent());
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json; utf-8");
			con.setDoOutput(true);
			OutputStream os = con.getOutputStream();
			// The body is sent as UTF-8 bytes, matching the declared content type.
			byte[] input = jsonPayload.toString().getBytes("utf-8");
			os.write(input, 0, input.length);
			// This call completes the exchange. The status code and headers below all come from
			// this reply.
			int responseCode = con.getResponseCode();
			if (adType != AdType.NONE) {
				response.setMWXRequestID(con.getHeaderField("MWX-RequestId"));
				
				String adType = con.getHeaderField("X-Adtype");
				// The "clear" type is checked before the status code, so "clear" with status 500
				// is still NO_FILL rather than SERVER_ERROR.
				if ((adType != null && adType.equals("clear"))|| responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
					response.setErrorCode(MWXErrorCode.NO_FILL);
				} else if (responseCode != HttpURLConnection.HTTP_OK) {
					Log.e("MWX2", "http response code =" + responseCode);
					response.setErrorCode(MWXErrorCode.SERVER_ERROR);
					response.getErrorCode().setHttpCode(responseCode);
					// The error code keeps both the HTTP status and up to 199 characters of the
					// error body.
					response.getErrorCode().setServerResponse(getServerError(con));

				} else {
					// Unlike httpGet, a 200 reply without an X-Adtype header still goes through
					// processResponse, with a null type.
					if (adType != null && adType.equals("rewarded_video")) {
						response.setRewardedVideo(true);
					}
					response = processResponse(con, response, adType);
				}
			} else {
				return null;
			}
		} catch (Throwable e) {
			if (adType != AdType.NONE) {
				response.setErrorCode(MWXErrorCode.SERVER_ERROR);
			}
			e.printStackTrace();
		}
		
		finally {
			if (con != null) {
				// Disconnect failures are ignored so they cannot replace the result already built.
				try {
					con.disconnect();
				} catch (Throwable e) {
				}
			}
		}
		return response;
	}
	
	/**
	 * Reads the whole error stream in 1024-byte chunks and decodes it as UTF-8 once it is all in,
	 * so that no character is split. It returns null for an empty body or on any exception, such
	 * as a missing error stream.
	 */
	private String getServerError(HttpURLConnection con) {
		
		BufferedInputStream in = null;
		
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			in =  new BufferedInputStream(con.getErrorStream());
			int bytesRead = 0;
			
			while ((bytesRead = in.read(buffer)) != -1) {
				
				if (bytesRead > 0) {
					body.write(buffer, 0, bytesRead);
				}
			}
			StringBuilder sb = new StringBuilder(body.toString("utf-8"));
			
			try {
				in.close();
			} catch (Throwable e) {
			}
			
			if (!sb.toString().isEmpty()) {
				// Bodies of up to 199 characters are returned whole, while longer ones are cut to
				// 199; a 500-character body yields 199 characters.
				if (sb.length() > 199) {
					return sb.toString().substring(0, 199);
				} else {
					return sb.toString();
				}
			}
		
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Fills the response only for status 200 with a response handler present. Any other status
	 * gives SERVER_ERROR with that HTTP code, and a 200 without a handler leaves the response
	 * unchanged. An exception, such as a connection lost while the body is read, gives
	 * SERVER_ERROR.
	 */
	private DefaultAdResponse processResponse(HttpURLConnection con, DefaultAdResponse response, String adType) {
		
		BufferedInputStream in = null;
		
		try {
			
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK && getResponseHandler() != null) {
				String clickthroughUrl = con.getHeaderField("X-Clickthrough");
				String impTrackerUrl = con.getHeaderField("X-Imptracker");
				String mwx2TrackerUrl = con.getHeaderField("X-MWX-Tracker");
				String mwx2FailUrl = con.getHeaderField("X-Failurl");
				String mwx2AdTimeout = con.getHeaderField("X-AdTimeout");
				String precacheRequired = con.getHeaderField("X-Precacherequired");
				String vastVideoPlayer = con.getHeaderField("X-Vastvideoplayer");
				String customEventclassName = con.getHeaderField("X-Custom-Event-Class-Name");
				String customEventclassData = con.getHeaderField("X-Custom-Event-Class-Data");
				String creativeId = con.getHeaderField("X-CreativeId");
				String rewardedCurrencyData = con.getHeaderField("x-rewarded-currencies");
				String nativeBrowserClick = con.getHeaderField("MWX-Native-Browser-Click");
				String omEnabledForMWXViewablility = con.getHeaderField("X-MWX-Enable-Om-Viewability");
				String lurl = con.getHeaderField("X-lurl");
				String nurl = con.getHeaderField("X-nurl");
				String mtw = con.getHeaderField("X-AUCTION_MIN_TO_WIN");
				boolean isBelowFloor = false;
				String below = con.getHeaderField("X-below-floor");
				if (below != null && below.equals("1")) {
					isBelowFloor = true;
				}
				String adTtl = con.getHeaderField("X-Ad-Ttl");
				boolean fan = false;
				boolean unity = false;
				boolean vungle = false;
				boolean google = false;
				boolean digitalTurbine = false;
				boolean sdk = false;
				// A class name longer than one character marks the reply as an SDK bidder. The
				// network flags are then set by exact string match, so an unknown name sets only
				// the SDK flag.
				if (customEventclassName != null && customEventclassName.length() > 1) {
					fan = customEventclassName.equals("com.cyreno.mwx.FacebookInterstitial") || customEventclassName.equals("com.mopub.mobileads.FacebookInterstitial");
					unity = customEventclassName.equals("unity");
					vungle = customEventclassName.equals("vungle");
					google = customEventclassName.equals("google");
					digitalTurbine = customEventclassName.equals("digitalturbine");
					sdk = true;
				}

				String omValues = null;
				// This header is read twice: once passed through raw below, and here turned into
				// the OM-enabled flag.
				String enableOm = con.getHeaderField("X-MWX-Enable-Om-Viewability");
				omValues = con.getHeaderField("X-MWX-Om-Vendor-Values2");
				// fall back to the older vendor values header
				if (omValues == null) {
					omValues = con.getHeaderField("X-MWX-Om-Vendor-Values");
				}

				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[8092];
				in =  new BufferedInputStream(con.getInputStream());
				int bytesRead = 0;
				
				// The body is collected until the end of the stream, then decoded as a whole.
				while ((bytesRead = in.read(buffer)) != -1) {
					
					if (bytesRead > 0) {
						body.write(buffer, 0, bytesRead);
					}
				}
				StringBuilder sb = new StringBuilder(body.toString("utf-8"));
				
				// A 200 reply with an empty body counts as no fill, and none of the header values
				// are stored.
				if (sb.toString().isEmpty()) {
					response.setErrorCode(MWXErrorCode.NO_FILL);
				} else {
					response.setResponse(sb.toString().trim());
					response.setClickTrackingUrl(clickthroughUrl);
					response.setImpressionTrackingUrl(impTrackerUrl);
					response.setMWX2TrackerUrl(mwx2TrackerUrl);
					response.setMWX2FailUrl(mwx2FailUrl);
					// The timeout is interpreted against the handler's own ad type, while
					// setAdType gets the header string.
					response.setMWX2AdTimeout(mwx2AdTimeout, this.adType);
					response.setAdType(adType);
					response.setFANAd(fan);
					response.setUnityAd(unity);
					response.setVungleAd(vungle);
					response.setGoogleAd(google);
					response.setDigitalTurbineAd(digitalTurbine);
					response.setSdkBidder(sdk);
					response.setCustomData(customEventclassData);
					response.setCreativeId(creativeId);
					response.setRewardedCurrencyData(rewardedCurrencyData);
					response.setMWXNativeBrowserClick(nativeBrowserClick);
					response.setMWX2EnableOMViewability(omEnabledForMWXViewablility);
					response.setlurl(lurl);
					response.setnurl(nurl);
					response.setMTW(mtw);
					response.setBelowFloor(isBelowFloor);
					response.setMWXTTL(adTtl);
					// For each of these flags, only the exact value "1" means true; a missing
					// header or any other value means false.
					if (enableOm != null && enableOm.equals("1")) {
						response.setOMEnabled(true);
					} else {
						response.setOMEnabled(false);
					}
					response.setOMVendorValues(omValues);
					if (precacheRequired != null && precacheRequired.equals("1")) {
						response.setPrecacheRequired(true);
					} else {
						response.setPrecacheRequired(false);
					}

					if (vastVideoPlayer != null && vastVideoPlayer.equals("1")) {
						response.setVASTVideoPlayer(true);
					} else {
						response.setVASTVideoPlayer(false);
					}
					// Records the clickthrough URL for this ad type, which httpPost later sends as
					// "lastdomain".
					MWXContextualParamsUtil.setLastDomain(this.adType, clickthroughUrl);
				}
			} else if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				response.setErrorCode(MWXErrorCode.SERVER_ERROR);
				response.getErrorCode().setHttpCode(con.getResponseCode());
			}
			
		} catch (Throwable e) {
			response.setErrorCode(MWXErrorCode.SERVER_ERROR);
			e.printStackTrace();
		}
		
		finally {
			// The body stream is closed here whether reading succeeded or failed.
			if (in != null) {
				try {
					in.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		
		return response;
	}

}
