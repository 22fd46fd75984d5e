package com.cyreno.mwx2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.DefaultAdResponse;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil.AdType;

import adserver.StandInAdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MWXInterstitialTest {
    private StandInAdServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new StandInAdServer();
        MWXSettings.adServerUrl = server.adUrl();
        // This value is static, so every request in these tests carries it.
        MWXSettings.tcfString = "tcf-1";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MWXInterstitial load(String unit, ArrayList<MWXBidderInfo> bidders) throws InterruptedException {
        MWXInterstitial interstitial = new MWXInterstitial(activity, unit);
        interstitial.load(bidders);
        long end = System.currentTimeMillis() + 20000;
        // Load results come back through the main looper, so the looper must be idled while
        // waiting; the 20 s limit ends the wait if neither result nor error ever arrives.
        while (interstitial.getAdResponse() == null && interstitial.getErrorCode() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return interstitial;
    }

    @Test
    public void getRequestCarriesContextAndConsentAndShowFiresImpression() throws Exception {
        MWXInterstitial interstitial = load("unit-a", null);
        String request = server.requests.get(0);
        // With no bidders the request is a GET, and the consent string comes last in the query.
        assertTrue(request, request.startsWith("GET /ad?id=unit-a&v=2.0&osver="));
        assertTrue(request, request.endsWith("&tcfstring=tcf-1"));
        AdResponse response = interstitial.getAdResponse();
        assertTrue(interstitial.isAdReady());
        assertEquals("unit-a", response.getPlacement());
        // The server's TTL is held in milliseconds: 3600000 is one hour.
        assertEquals(3600000, response.getMWXTTL());
        assertTrue(response.getResponse().contains("Ad unit-a by GET"));
        interstitial.showAd();
        shadowOf(Looper.getMainLooper()).idle();
        // showAd sends an impression request to the server, which is recorded second, after the ad
        // request.
        assertEquals("GET /imp?id=unit-a", server.requests.get(1));
    }

    @Test
    public void postRequestCarriesBidderInfo() throws Exception {
        ArrayList<MWXBidderInfo> bidders = new ArrayList<>();
        // With bidder info the request becomes a POST whose JSON body holds each bidder's object
        // under its name, plus the TCF string.
        bidders.add(new MWXBidderInfo("max", new JSONObject().put("price", 2.5)));
        MWXInterstitial interstitial = load("unit-b", bidders);
        String request = server.requests.get(0);
        assertTrue(request, request.startsWith("POST /ad?id=unit-b&v=2.0 {"));
        JSONObject body = new JSONObject(request.substring(request.indexOf('{')));
        assertEquals(2.5, body.getJSONObject("max").getDouble("price"), 0);
        assertEquals("tcf-1", body.getString("tcfstring"));
        assertTrue(interstitial.getAdResponse().getResponse().contains("by POST"));
    }

    @Test
    public void noFillAndServerErrorsFailTheLoad() throws Exception {
        MWXInterstitial noFill = load("nofill", null);
        assertEquals(MWXErrorCode.NO_FILL, noFill.getErrorCode());
        assertNull(noFill.getAdResponse());
        MWXInterstitial error = load("error", null);
        assertEquals(MWXErrorCode.SERVER_ERROR, error.getErrorCode());
        // The error's text carries the HTTP status after the error name.
        assertTrue(error.getErrorCode().toString(), error.getErrorCode().toString().startsWith("SERVER_ERROR 500"));
        assertTrue(!error.isAdReady());
    }

    @Test
    public void ttlAndTimeoutParsingRules() {
        DefaultAdResponse response = new DefaultAdResponse();
        response.setMWXTTL("30");
        // A TTL given in seconds is stored in milliseconds, and a value that is not a number gives
        // 0.
        assertEquals(30000, response.getMWXTTL());
        response.setMWXTTL("abc");
        assertEquals(0, response.getMWXTTL());
        response.setMWX2AdTimeout("20", AdType.MWX_INTERSTITIAL);
        // The test expects "20" to give 20000 and "1500" to stay 1500; a missing banner timeout
        // gives 25000, and "0" for an interstitial gives 55000.
        assertEquals(20000, response.getMWX2AdTimeout());
        response.setMWX2AdTimeout("1500", AdType.MWX_INTERSTITIAL);
        assertEquals(1500, response.getMWX2AdTimeout());
        response.setMWX2AdTimeout(null, AdType.MWX_BANNER);
        assertEquals(25000, response.getMWX2AdTimeout());
        response.setMWX2AdTimeout("0", AdType.MWX_INTERSTITIAL);
        assertEquals(55000, response.getMWX2AdTimeout());
    }

    @Test
    public void aReloadReplacesTheExpiryTimerOfTheEarlierLoad() throws Exception {
        MWXInterstitial interstitial = load("unit-c", null);
        // 3000 s into the first ad's one-hour TTL, a reload starts; the loop waits until the
        // response object has been replaced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3000));
        AdResponse first = interstitial.getAdResponse();
        interstitial.load();
        long end = System.currentTimeMillis() + 20000;
        while (interstitial.getAdResponse() == first && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 601 s more takes the clock 1 s past the first load's expiry, so the ad being still ready
        // shows that the first timer was replaced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601));
        assertTrue(interstitial.isAdReady());
    }

    @Test
    public void aMultiByteBodyLongerThanOneReadDecodesWhole() throws Exception {
        // 8400 characters of three-byte UTF-8 text, far more than a single read returns, so the
        // body must be joined before it is decoded.
        String ad = "<p>" + "広告のテキスト".repeat(1200) + "</p>";
        HttpServer japanese = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        japanese.createContext("/", exchange -> {
            byte[] body = ad.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Adtype", "interstitial");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        japanese.start();
        MWXSettings.adServerUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + japanese.getAddress().getPort() + "/ad";
        MWXInterstitial interstitial = load("unit-j", null);
        japanese.stop(0);
        // The whole body must match, so a character split across two reads would fail the test.
        assertTrue(ad.equals(interstitial.getAdResponse().getResponse()));
    }

    @Test
    public void aConnectionLostWhileTheAdIsReadFailsTheLoad() throws Exception {
        HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cut.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("X-Adtype", "interstitial");
            // A length of 0 makes HttpServer send the body chunked; the exception then cuts the
            // connection after half an ad.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<p>half an ad".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        cut.start();
        MWXSettings.adServerUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + cut.getAddress().getPort() + "/ad";
        MWXInterstitial interstitial = load("unit-cut", null);
        cut.stop(0);
        // A body that breaks off while it is being read fails the load with SERVER_ERROR and
        // leaves no ad ready.
        assertEquals(MWXErrorCode.SERVER_ERROR, interstitial.getErrorCode());
        assertTrue(!interstitial.isAdReady());
    }
}
