/*
 * Checks end to end that an event tracked through AnalyticsTracker is posted over HTTP to the
 * analytics host. setUp starts an embedded server on a free loopback port whose /track handler
 * queues each request body, then points the analytics.host setting at it, so the tracker must be
 * created after setUp runs. The test identifies a user, tracks one event and flushes. It then
 * decodes the queued form body (strip data=, URL-decode, Base64-decode, parse a JSON array) and
 * checks the first event's name, token, distinct id and property.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.altarel.IMP.configuration.AppSettings;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Event tracking job: a tracked event goes through the analytics client's queue and reaches the
 * analytics service (a local HTTP server here) with its name, token and properties.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnalyticsTrackerTest {

    private HttpServer server;
    /**
     * Hands request bodies from the server's handler thread to the test thread, where a blocking
     * poll waits on it.
     */
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back in setUp through
        // getAddress().getPort(); a backlog of 0 takes the server's default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads until read returns -1 at end of stream, so the whole body is queued as one
            // string.
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            received.add(body.toString("UTF-8"));
            byte[] answer = "1\n".getBytes(StandardCharsets.UTF_8);
            // The length given is the exact byte count of the two-byte reply, so the response is
            // sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        AppSettings.putString("analytics.host", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, so the next test binds a fresh one.
        server.stop(0);
    }

    @Test
    public void trackedEventReachesTheService() throws Exception {
        AnalyticsTracker tracker = AnalyticsTracker.create(RuntimeEnvironment.getApplication(), "token-1");
        tracker.identify("user-7");
        tracker.track("Launch", new JSONObject().put("Source", "Home"));
        // flush asks the tracker to send what it has queued; the poll below waits up to 20 seconds
        // and returns null on timeout, which fails the first assertion.
        tracker.flush();

        String form = received.poll(20, TimeUnit.SECONDS);
        assertTrue("nothing was sent", form != null && form.startsWith("data="));
        // Strips the data= prefix and URL-decodes the rest, giving Base64 text that decodes to the
        // UTF-8 JSON array of events.
        String data = URLDecoder.decode(form.substring("data=".length()), "UTF-8");
        JSONArray events = new JSONArray(new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8));
        JSONObject event = events.getJSONObject(0);
        assertEquals("Launch", event.getString("event"));
        JSONObject properties = event.getJSONObject("properties");
        assertEquals("token-1", properties.getString("token"));
        assertEquals("user-7", properties.getString("distinct_id"));
        assertEquals("Home", properties.getString("Source"));
    }
}
