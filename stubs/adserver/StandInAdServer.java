/*
 * Stand-in for the MWX2 ad server (the project's peer, not part of this code): a small HTTP
 * server on this machine's loopback address, on a free port. Point MWXSettings.adServerUrl at
 * adUrl(). It records every request it gets ("METHOD /path?query" and the body, if any) and
 * answers /ad from the request: ad unit "nofill" gets 204, "error" gets 500 with an error body,
 * any other gets an HTML ad naming the ad unit and method, with its trackers, fail, win and
 * loss URLs on this server and Open Measurement on. An ad unit that the run gives a price in prices
 * is sold at that price (X-AUCTION_MIN_TO_WIN), and marked below floor (X-below-floor) when the
 * price is under the floor that a POST request's postbid entry carries. Every other path
 * (trackers, landing page) gets an empty 200.
 */
package adserver;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInAdServer {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final Map<String, Double> prices = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String base;
    private int requestCount;

    public StandInAdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        server.createContext("/", this::answer);
        server.start();
    }

    public String adUrl() {
        return base + "/ad";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String method = exchange.getRequestMethod();
        requests.add(method + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        Uri uri = Uri.parse(exchange.getRequestURI().toString());
        String adUnit = uri.getQueryParameter("id");
        int status = 200;
        byte[] reply = new byte[0];
        if (uri.getPath().equals("/ad")) {
            exchange.getResponseHeaders().add("X-Adtype", "interstitial");
            exchange.getResponseHeaders().add("MWX-RequestId", "req-" + (++requestCount));
            if ("nofill".equals(adUnit)) {
                status = 204;
            } else if ("error".equals(adUnit)) {
                status = 500;
                reply = ("no ad for " + method).getBytes(StandardCharsets.UTF_8);
            } else {
                exchange.getResponseHeaders().add("X-Imptracker", base + "/imp?id=" + adUnit);
                exchange.getResponseHeaders().add("X-Clickthrough", base + "/click?id=" + adUnit);
                exchange.getResponseHeaders().add("X-nurl", base + "/win?id=" + adUnit);
                exchange.getResponseHeaders().add("X-lurl", base + "/loss?id=" + adUnit);
                exchange.getResponseHeaders().add("X-Failurl", base + "/fail?id=" + adUnit);
                exchange.getResponseHeaders().add("X-MWX-Enable-Om-Viewability", "1");
                exchange.getResponseHeaders().add("X-Ad-Ttl", "3600");
                exchange.getResponseHeaders().add("X-Custom-Event-Class-Data", "{\"placement_id\":\"" + adUnit + "\"}");
                Double price = prices.get(adUnit);
                if (price != null) {
                    exchange.getResponseHeaders().add("X-AUCTION_MIN_TO_WIN", String.valueOf(price));
                    if (price < floor(body)) {
                        exchange.getResponseHeaders().add("X-below-floor", "1");
                    }
                }
                reply = ("<html><body><p>Ad " + adUnit + " by " + method + "</p>"
                        + "<a href=\"" + base + "/landing\">Open</a></body></html>").getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, status == 204 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static double floor(String body) throws IOException {
        try {
            JSONObject postbid = body.isEmpty() ? null : new JSONObject(body).optJSONObject("postbid");
            return postbid == null ? 0 : postbid.optDouble("floor", 0);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
