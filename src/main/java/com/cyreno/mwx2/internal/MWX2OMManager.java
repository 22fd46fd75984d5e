/*
 * Wraps the IAB Open Measurement (Omid) SDK so that a display WebView or a native video view can
 * report viewability, impression and playback events. Activation and the downloaded OM service
 * script are process-wide statics, while each instance holds one display session and one video
 * session. isEnabled() combines a static options switch, a per-instance flag and activation, and
 * nearly every method returns early when it is false. Display ads run createDisplaySession,
 * startDisplaySession, recordWebImpressionEvent, then endDisplaySession. Video ads need omidJS and
 * vendor JSON, then run createVideoSession, startVideoSession, fireVideoEvent calls, then
 * endVideoSession, and exceptions during setup turn the instance flag off so later calls become
 * no-ops.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.iab.omid.library.mobilityware.Omid;
import com.iab.omid.library.mobilityware.adsession.AdEvents;
import com.iab.omid.library.mobilityware.adsession.AdSession;
import com.iab.omid.library.mobilityware.adsession.AdSessionConfiguration;
import com.iab.omid.library.mobilityware.adsession.AdSessionContext;
import com.iab.omid.library.mobilityware.adsession.CreativeType;
import com.iab.omid.library.mobilityware.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.mobilityware.adsession.ImpressionType;
import com.iab.omid.library.mobilityware.adsession.Owner;
import com.iab.omid.library.mobilityware.adsession.Partner;
import com.iab.omid.library.mobilityware.adsession.VerificationScriptResource;
import com.iab.omid.library.mobilityware.adsession.media.InteractionType;
import com.iab.omid.library.mobilityware.adsession.media.MediaEvents;
import com.iab.omid.library.mobilityware.adsession.media.Position;
import com.iab.omid.library.mobilityware.adsession.media.VastProperties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWX2OMManager {
    /**
     * Tag used for every logEvent message and for unexpected video events.
     */
    private static final String TAG = MWX2OMManager.class.getSimpleName();
    private static final String OM_JS_URL = "https://omid.adservice.example/v1.5/Service/omsdk-v1.js";
    /**
     * Skip offset, in seconds, given to the VAST properties of non-rewarded video.
     */
    private static final int DEFAULT_SKIP_TIME = 5;
    private Context context;
    private boolean skipSent;
    /**
     * Registered in startVideoSession and unregistered in endVideoSession, so it lives only for
     * the span of one video session.
     */
    private SettingsContentObserver settingsContentObserver;
    /**
     * Trimmed JSON that is either a single object or an array of objects, each with vendorKey,
     * vendorURL and an optional params string.
     */
    private String vendorValues;
    /**
     * Compared against "rewarded_video" in createVideoSession to choose non-skippable rather than
     * skippable VAST properties.
     */
    private String adType;

    /**
     * Filled by createDisplaySession and consumed by startDisplaySession, which builds the
     * AdSession from it.
     */
    private AdSessionContext webAdSessionContext = null;
    private AdSessionContext videoAdSessionContext = null;
    private AdSessionConfiguration webAdSessionConfiguration = null;

    private AdSession webAdSession = null;
    private AdSession videoAdSession = null;

    // One per video session
    private VastProperties vProps = null;
    /**
     * Shared by createVideoSession, recordNativeImpressionEvent and the AD_LOADED case of
     * fireVideoEvent, and cleared by endVideoSession.
     */
    private AdEvents adEvents;
    private MediaEvents mediaEvents = null;

    private boolean isEnabled = false;

    /**
     * Together with the next two flags, these make each quartile event fire at most once;
     * startVideoSession and endVideoSession reset them.
     */
    private boolean firstQuartileViewed = false;
    private boolean midpointViewed = false;
    private boolean thirdQuartileViewed = false;
    /**
     * isComplete blocks skips after completion, isPaused pairs each pause with one resume, and
     * hasStarted lets a resume that arrives before any start send a start instead; fireVideoEvent
     * sets these three and endVideoSession resets them.
     */
    private boolean isComplete;
    private boolean isPaused;
    private boolean hasStarted;

    /**
     * Static switch shared by all instances; defaults to true, and false disables every instance
     * through isEnabled().
     */
    private static boolean enableOMFromOptions = true;
    /**
     * Shared across instances so Omid.activate is called only until it reports active once in this
     * process.
     */
    private static boolean sActivated;

    /**
     * Text of the OM service script; createVideoSession builds no video context while it is null
     * or empty.
     */
    protected static String omidJS;
    /**
     * Must be true for downloadJavascript to start a fetch.
     */
    public static boolean downloadOMScript;

    public static void setEnableOMFromOptions(boolean enableOMFromOptions) {
        MWX2OMManager.enableOMFromOptions = enableOMFromOptions;
    }

    MWX2OMManager(Context context) {
        super();
        this.context = context;
    }

    void setOmEnabled(boolean value){
        isEnabled = value;
    }

    /**
     * Returns the cached true once activation has succeeded; while it is false each call retries
     * Omid.activate, and any exception resets the flag and returns false.
     */
    boolean activate() {
        try {
            if (!sActivated) {
                Log.i("MWX2", "OM version " + Omid.getVersion());
                Omid.activate(context.getApplicationContext());
                sActivated = Omid.isActive();
                logEvent("activate", sActivated);
            }

            return sActivated;
        } catch (Exception e) {
            sActivated = false;
            logEvent("activate", false);
        }

        return false;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    /**
     * A null argument is ignored and keeps the previous value; trimming matters because
     * createVideoSession checks for a leading "[" to pick the array format.
     */
    void setVendorValues(String vendorValues) {
        if (vendorValues == null) return;
        this.vendorValues = vendorValues.trim();
    }

    /**
     * Builds only the context and configuration; the AdSession itself is made in
     * startDisplaySession, and nothing is set when activation has not happened.
     */
    public void createDisplaySession(WebView adView, String appVersion) {
        if (!isEnabled()) return;
        try {
            if (sActivated) {
                final Partner partner = Partner.createPartner("AcmeGames", appVersion);
                webAdSessionContext = AdSessionContext.createHtmlAdSessionContext(partner, adView, null, "");
                // Impressions are owned by native code, which recordWebImpressionEvent relies on;
                // media events have no owner because an HTML display ad has no playback.
                webAdSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(CreativeType.HTML_DISPLAY, ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE, Owner.NONE, false);
                logEvent("createDisplaySession", true);
            }
        } catch (Exception e) {
            isEnabled = false;
            logEvent("createDisplaySession", false);
        }
    }

    /**
     * Reuses an existing webAdSession, otherwise builds one from the fields createDisplaySession
     * set, so that method must run first.
     */
    void startDisplaySession(WebView adView, ImageButton closeButton) {
        if (!isEnabled()) return;
        try {
            if (webAdSession == null) {
                webAdSession = AdSession.createAdSession(webAdSessionConfiguration, webAdSessionContext);
            }

            // Declaring the close button as a friendly obstruction keeps its overlay over the ad
            // from being measured as hiding the ad.
            if (closeButton != null) {
                webAdSession.addFriendlyObstruction(closeButton, FriendlyObstructionPurpose.CLOSE_AD, null);
            }

            webAdSession.registerAdView(adView);
            // Started only after the ad view and obstruction are registered, so the session
            // measures the right views from its first event.
            webAdSession.start();
            logEvent("startDisplaySession", true);
        } catch (Exception e) {
            isEnabled = false;
            logEvent("startDisplaySession", false);
        }
    }

    /**
     * Makes a fresh AdEvents each call and sends loaded before impressionOccurred; success is
     * logged even when no display session exists.
     */
    void recordWebImpressionEvent() {
        if (!isEnabled()) return;
        try {
            if (webAdSession != null) {
                final AdEvents adEvents = AdEvents.createAdEvents(webAdSession);
                adEvents.loaded();
                adEvents.impressionOccurred();
            }
            logEvent("recordWebImpressionEvent", true);
        } catch (Exception e) {
            logEvent("recordWebImpressionEvent", false);
        }
    }

    /**
     * Finishes and drops the session so a later startDisplaySession builds a new one; nothing is
     * logged when there is no session.
     */
    public void endDisplaySession() {
        if (!isEnabled()) return;
        try {
            if (webAdSession != null) {
                webAdSession.finish();
                webAdSession = null;
                logEvent("endDisplaySession", true);
            }
        } catch (Exception e) {
            logEvent("endDisplaySession", false);
        }
    }

    /**
     * Each array element becomes one verification resource, and the outer catch ends the loop at
     * the first failure while keeping resources already added; with three elements where the
     * second lacks vendorURL, only the first is added.
     */
    private void handleMultipleOM(List<VerificationScriptResource> scriptResourceList) {
        try {
            JSONArray jsonArray = new JSONArray(vendorValues);
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject jsonObject = jsonArray.getJSONObject(index);
                final String vendorKey = jsonObject.getString("vendorKey");
                // Used when the element has no params key, since getString throws for a missing
                // key.
                String params = "{}";
                try {
                    params = jsonObject.getString("params");
                } catch (Throwable t) {
                    // ignore
                }
                // getString throws when vendorURL is missing, which ends the loop through the
                // outer catch.
                final String vendorURL = jsonObject.getString("vendorURL");
                if (vendorURL != null) {
                    scriptResourceList.add(VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey, new URL(vendorURL), params));
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void createVideoSession(View videoView, ImageButton closeButton, String appVersion) {
        if (!isEnabled()) return;
        // Without activation or vendor JSON the instance is disabled, so every later call on it
        // returns early.
        if (!sActivated || vendorValues == null || vendorValues.isEmpty()) {
            isEnabled = false;
            logEvent("createVideoSession - Invalid vendorValues", false);
            return;
        }
        try {
            final Partner partner = Partner.createPartner("AcmeGames", appVersion);
            final List<VerificationScriptResource> scriptResourceList = new ArrayList<>();
            // A leading "[" selects the array format; anything else is parsed as one object, and a
            // parse failure lands in the catch below and disables the instance.
            if (vendorValues.startsWith("[")) {
                handleMultipleOM(scriptResourceList);
            } else {
                JSONObject jsonObject = new JSONObject(vendorValues);
                final String vendorKey = jsonObject.getString("vendorKey");
                String params = "{}";
                try {
                    params = jsonObject.getString("params");
                } catch (Throwable t) {
                    // ignore
                }
                final String vendorURL = jsonObject.getString("vendorURL");
                if (vendorURL != null) {
                    scriptResourceList.add(VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey, new URL(vendorURL), params));
                }
            }

            // Without the downloaded script the context is not built, and on a first call no
            // session is made below, with nothing logged.
            if (omidJS != null && !omidJS.isEmpty()) {
                // Create our javascript context, passing any verificationScriptResources that we want to run in the session
                videoAdSessionContext = AdSessionContext.createNativeAdSessionContext(partner,
                        omidJS,
                        scriptResourceList, null, null);
            }

            // Both impression and media events are owned by native code, matching
            // recordNativeImpressionEvent and fireVideoEvent.
            final AdSessionConfiguration adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(CreativeType.VIDEO, ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE, Owner.NATIVE, false);

            // An existing video session is kept, so a repeated call does not replace it or rebuild
            // its events.
            if (videoAdSession == null && videoAdSessionContext != null) {
                videoAdSession = AdSession.createAdSession(adSessionConfiguration, videoAdSessionContext);
                videoAdSession.registerAdView(videoView);
                videoAdSession.addFriendlyObstruction(closeButton, FriendlyObstructionPurpose.CLOSE_AD, null);

                // Rewarded video is reported as non-skippable; other types as skippable after
                // DEFAULT_SKIP_TIME seconds, both as autoplay in a standalone position.
                if (adType.equals("rewarded_video")) {
                    vProps = VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE);
                } else {
                    vProps = VastProperties.createVastPropertiesForSkippableMedia(DEFAULT_SKIP_TIME, true, Position.STANDALONE);
                }
                adEvents = AdEvents.createAdEvents(videoAdSession);
                mediaEvents = MediaEvents.createMediaEvents(videoAdSession);
                logEvent("createVideoSession", true);
            }
        } catch (Exception e) {
            logEvent("createVideoSession", false);
            isEnabled = false;
        }
    }

    /**
     * Needs the session from createVideoSession; it resets per-session flags, starts the session,
     * then watches settings in place of an earlier call's observer, and only then sends the loaded
     * event with vProps.
     */
    void startVideoSession() {
        if (!isEnabled()) return;
        try {
            firstQuartileViewed = false;
            midpointViewed = false;
            thirdQuartileViewed = false;
            skipSent = false;
            videoAdSession.start();
            if (settingsContentObserver != null) {
                context.getApplicationContext().getContentResolver().unregisterContentObserver(settingsContentObserver);
            }
            settingsContentObserver = new SettingsContentObserver( new Handler());
            // With notifyForDescendants true, any change under system settings, volume included,
            // reaches the observer and is reported as a volume change.
            context.getApplicationContext().getContentResolver().registerContentObserver(
                    android.provider.Settings.System.CONTENT_URI, true,
                    settingsContentObserver);

            fireVideoEvent(VideoEvent.AD_LOADED);
            logEvent("startVideoSession", true);
        } catch (Exception e) {
            isEnabled = false;
            logEvent("startVideoSession", false);
        }
    }

    /**
     * Creates AdEvents lazily when createVideoSession did not leave one, then reports the
     * impression.
     */
    void recordNativeImpressionEvent() {
        if (!isEnabled()) return;
        try {
            if (videoAdSession != null) {
                if (adEvents == null) {
                    adEvents = AdEvents.createAdEvents(videoAdSession);
                }
                adEvents.impressionOccurred();
            }
            logEvent("recordNativeImpressionEvent", true);
        } catch (Exception e) {
            logEvent("recordNativeImpressionEvent", false);
        }
    }

    /**
     * Always reports full volume, 1.0, rather than reading the device volume.
     */
    private void fireEventAdjustVolume() {
        if (!isEnabled()) return;
        try {
            if (mediaEvents != null) {
                mediaEvents.volumeChange(1.0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early when mediaEvents is null, so events sent before createVideoSession or after
     * endVideoSession are dropped.
     */
    public void fireVideoEvent(VideoEvent videoEvent) {
        if (!isEnabled()) return;
        if (mediaEvents == null) return;
        try {
            switch (videoEvent) {
                case AD_LOADED:
                    if (adEvents != null) {
                        adEvents.loaded(vProps);
                    }
                    break;

                case AD_STARTED:
                    hasStarted = true;
                    isComplete = false;
                    // Passes 1.0 as both the media duration and the player volume.
                    mediaEvents.start(1.0f, 1.0f);
                    break;

                case AD_FIRST_QUARTILE:
                    if (!firstQuartileViewed) {
                        mediaEvents.firstQuartile();
                        firstQuartileViewed = true;
                    }
                    break;

                case AD_MIDPOINT:
                    if (!midpointViewed) {
                        mediaEvents.midpoint();
                        midpointViewed = true;
                    }
                    break;

                case AD_THIRD_QUARTILE:
                    if (!thirdQuartileViewed) {
                        mediaEvents.thirdQuartile();
                        thirdQuartileViewed = true;
                    }
                    break;

                case AD_COMPLETE:
                    isComplete = true;
                    mediaEvents.complete();
                    break;

                case AD_PAUSED:
                    // Fire pause only before the third quartile has been reached
                    if (!isPaused && !thirdQuartileViewed) {
                        // Once the third quartile has been reported pauses are ignored, so
                        // isPaused stays false and a following AD_RESUMED sends nothing either.
                        mediaEvents.pause();
                        isPaused = true;
                    }
                    break;

                // If paused, sends resume; if no start has been seen, the recursive call sends
                // start instead, for example a first event of AD_RESUMED fires start, sets
                // hasStarted and logs two lines.
                case AD_RESUMED:
                    if (isPaused) {
                        mediaEvents.resume();
                        isPaused = false;
                    } else if (!hasStarted) {
                        // guard against resume before start
                        fireVideoEvent(VideoEvent.AD_STARTED);
                    }
                    break;

                case AD_SKIPPED:
                    // Suppressed after completion and after the first skip; skipSent is cleared
                    // again in startVideoSession and endVideoSession.
                    if (!isComplete && !skipSent) {
                        skipSent = true;
                        mediaEvents.skipped();
                    }
                    break;

                case AD_CLICKED:
                    // click is the interaction type we use
                    mediaEvents.adUserInteraction(InteractionType.CLICK);
                    break;

                case AD_VOLUME_CHANGED:
                    // Goes through the same helper the settings observer uses.
                    fireEventAdjustVolume();
                    break;

                default:
                    Log.d(TAG, "Unexpected video event: " + videoEvent.getEventName());
                    break;
            }
            // Success is logged even when a guard above suppressed the SDK call.
            logEvent("fireVideoEvent: " + videoEvent.getEventName(), true);
        } catch (Exception e) {
            logEvent("fireVideoEvent: " + videoEvent.getEventName() + " : " + e.getMessage(), false);
        }
    }

    /**
     * Clearing adEvents and mediaEvents makes later fireVideoEvent calls return early; nothing
     * happens when there is no session.
     */
    public void endVideoSession() {
        if (!isEnabled()) return;
        try {
            if (videoAdSession != null) {
                videoAdSession.finish();
                videoAdSession = null;
                adEvents = null;
                mediaEvents = null;
                firstQuartileViewed = false;
                midpointViewed = false;
                thirdQuartileViewed = false;
                skipSent = false;
                isComplete = false;
                isPaused = false;
                hasStarted = false;
                context.getApplicationContext().getContentResolver().unregisterContentObserver(settingsContentObserver);
                logEvent("endVideoSession", true);
            }
        } catch (Exception e) {
            logEvent("endVideoSession", false);
        }
    }

    /**
     * For example, logEvent("activate", true) logs "activate: SUCCESSFUL."; the US locale keeps
     * the format the same on every device.
     */
    private void logEvent(String event, boolean success) {
        final String result = success ? "SUCCESSFUL" : "FAILED";
        final String msg = String.format(Locale.US, "%s: %s.", event, result);
        Log.d(TAG, msg);
    }

    /**
     * onChange runs on the Handler created in startVideoSession, which is bound to the looper of
     * the thread that called it.
     */
    public class SettingsContentObserver extends ContentObserver {

        SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Rechecks isEnabled because the observer can fire after a setup failure has disabled
            // the instance.
            if (isEnabled()) fireEventAdjustVolume();
        }
    }

    public boolean isEnabled() {
        // All three conditions must hold: the static options switch, this instance's flag and
        // process-wide activation.
        return enableOMFromOptions && isEnabled && sActivated;
    }

    /**
     * The event names appear in fireVideoEvent log messages.
     */
    public enum VideoEvent {
        AD_LOADED(1, "LoadedEvent"),
        AD_STARTED(2, "StartedEvent"),
        AD_FIRST_QUARTILE(3, "FirstQuartileEvent"),
        AD_MIDPOINT(4, "MidpointEvent"),
        AD_THIRD_QUARTILE(5, "ThirdQuartileEvent"),
        AD_COMPLETE(6, "CompleteEvent"),
        AD_PAUSED(7, "PausedEvent"),
        AD_RESUMED(8, "ResumeEvent"),
        AD_SKIPPED(9, "SkippedEvent"),
        AD_CLICKED(10, "ClickEvent"),
        AD_VOLUME_CHANGED(11, "VolumeChangeEvent");

        private Integer id;
        private String eventName;

        VideoEvent(Integer id, String eventName) {
            this.id = id;
            this.eventName = eventName;
        }

        public String getEventName() {
            return eventName;
        }

        public Integer getId() {
            return id;
        }

    }

    /**
     * Starts a fetch only when no script is held yet and downloadOMScript is set.
     */
    static void downloadJavascript() {
        if ((omidJS == null || omidJS.isEmpty()) && downloadOMScript) {
            new GetJavascriptFromNetworkTask().execute();
        }
    }

    /**
     * Reads the script on a background thread and stores it in omidJS from onPostExecute.
     */
    static class GetJavascriptFromNetworkTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // Download the Omid JavaScript
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(OM_JS_URL);
                urlConnection = (HttpURLConnection) url.openConnection();
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                // Each line keeps its line break, so that line comments end where they should.
                for (String line; (line = reader.readLine()) != null; ) {
                    sb.append(line).append('\n');
                }
                reader.close();
                return sb.toString();

            } catch (Exception e) {
                // Returning null leaves omidJS empty, so a later downloadJavascript call tries
                // again.
                Log.d("MBW", "Failed to download Omid JS", e);
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String theJs) {
            // Runs on the main thread after doInBackground, assigning null on failure.
            omidJS = theJs;
        }
    }

}
