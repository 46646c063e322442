/*
 * Checks DevicePinger against a local HTTP server standing in for a desktop player. The server
 * answers /status with a fixed JSON body. A pinger on the server's base URL must be accepted and
 * read the version, instance name and single library from it, while a pinger on a base with no
 * status resource must be rejected. Each pinger is closed after use, and tearDown stops the
 * server.
 */
package com.altarel.IMP.device.pcmobile;

import static org.junit.Assert.assertEquals;

import com.altarel.util.URL;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A desktop player on 127.0.0.1 answers the status ping with its instance and libraries.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DevicePingerTest {
    /**
     * Created and started inside the test; tearDown stops it with no delay.
     */
    private HttpServer player;

    @After
    public void tearDown() {
        player.stop(0);
    }

    @Test
    public void pingReadsThePlayersStatusAndRefusesAPlayerWithoutOne() throws Exception {
        final byte[] status = ("{\"instance_id\":\"pc-1\",\"instance_name\":\"Desk\",\"version\":\"18.1\","
                + "\"libraries\":[{\"instance_id\":\"lib-1\",\"instance_name\":\"Videos\",\"base_url\":\"/lib1\"}]}")
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, read back later through getAddress.
        player = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        player.createContext("/status", ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/json");
            // The exact byte count is given as the length, so the body goes out with a fixed
            // Content-Length.
            ex.sendResponseHeaders(200, status.length);
            ex.getResponseBody().write(status);
            ex.close();
        });
        player.start();
        String base = "http://127.0.0.1:" + player.getAddress().getPort();

        DevicePinger pinger = new DevicePinger(new URL(base));
        assertEquals(DevicePinger.Status.ACCEPTED, pinger.ping());
        assertEquals("18.1", pinger.getVersion());
        assertEquals("Desk", pinger.getInstanceName());
        assertEquals(1, pinger.getLibraries().size());
        assertEquals("/lib1", pinger.getLibraries().get(0).baseUrl);
        pinger.close();

        // No status resource there: the ping is refused at once, not retried.
        DevicePinger other = new DevicePinger(new URL(base + "/none"));
        // With "/none" on the base, the request matches no context on the server, and HttpServer
        // answers 404.
        assertEquals(DevicePinger.Status.REJECTED, other.ping());
        other.close();
    }
}
