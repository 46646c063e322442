// Stand-in for a Cast receiver, the device this machine lacks, as Play services reach it: one per
// route that a media-route provider published (by the device id in the route's extras). It runs
// the application a sender launches (a session id), plays what a sender loads by reading the
// stream from its URL over HTTP (127.0.0.1 here), keeps the player state and position through
// play, pause, seek and stop and sends its media status to the connected senders on the media
// namespace; it answers a SPEED_TEST_START message by downloading each URL it names and sending
// back SPEED_TEST_DONE with the latency and bandwidth it measured. Network work runs on the
// receiver's own thread; messages reach the senders on the main thread.
package com.google.android.gms.cast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class CastReceiverDevice {
    static final String MEDIA_NAMESPACE = "urn:x-cast:com.google.cast.media";

    /** A sender's client connected to a receiver, with the sender's message callbacks. */
    static final class Connection {
        final CastReceiverDevice receiver;
        final CastDevice device;
        final Map<String, Cast.MessageReceivedCallback> callbacks = new ConcurrentHashMap<String, Cast.MessageReceivedCallback>();

        Connection(CastReceiverDevice receiver, CastDevice device) {
            this.receiver = receiver;
            this.device = device;
        }

        /** The receiver's message on the namespace reaches the sender's callback on the main thread. */
        void send(final String namespace, final String message) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Cast.MessageReceivedCallback callback = callbacks.get(namespace);
                    if (callback != null) {
                        callback.onMessageReceived(device, namespace, message);
                    }
                }
            });
        }
    }

    /** The receivers, by the route that published them (a route published again is a new device). */
    private static final Map<MediaRouter.RouteInfo, CastReceiverDevice> receivers = new WeakHashMap<MediaRouter.RouteInfo, CastReceiverDevice>();
    private static final Map<GoogleApiClient, Connection> connections = new WeakHashMap<GoogleApiClient, Connection>();

    private final ExecutorService worker = Executors.newSingleThreadExecutor(new java.util.concurrent.ThreadFactory() {
        @Override
        public Thread newThread(Runnable work) {
            Thread thread = new Thread(work, "CastReceiver");
            thread.setDaemon(true); // the device's own work never holds the app's process
            return thread;
        }
    });
    private String applicationId;
    private String sessionId;
    private int launches;
    double volume = 1.0;
    private MediaInfo media;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private long position;
    private long positionAt;

    /** Connects the client to the receiver of a published route with the device's id; null when there is none. */
    static synchronized Connection connect(Context context, GoogleApiClient client, CastDevice device) {
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(context).getRoutes()) {
            CastDevice published = CastDevice.getFromBundle(route.getExtras());
            if (device != null && published != null && published.getDeviceId().equals(device.getDeviceId())) {
                CastReceiverDevice receiver = receivers.get(route);
                if (receiver == null) {
                    receiver = new CastReceiverDevice();
                    receivers.put(route, receiver);
                }
                Connection connection = new Connection(receiver, device);
                connections.put(client, connection);
                return connection;
            }
        }
        return null;
    }

    static synchronized void disconnect(GoogleApiClient client) {
        connections.remove(client);
    }

    static synchronized Connection of(GoogleApiClient client) {
        return client != null && client.isConnected() ? connections.get(client) : null;
    }

    private static synchronized List<Connection> connectionsTo(CastReceiverDevice receiver) {
        List<Connection> out = new ArrayList<Connection>();
        for (Connection connection : connections.values()) {
            if (connection.receiver == receiver) {
                out.add(connection);
            }
        }
        return out;
    }

    // Applications

    /** Starts the application (again when asked or when another one runs) and returns its session id. */
    synchronized String launch(String appId, boolean relaunch) {
        if (relaunch || sessionId == null || !appId.equals(applicationId)) {
            applicationId = appId;
            sessionId = appId + "-" + (++launches);
            media = null;
            playerState = MediaStatus.PLAYER_STATE_IDLE;
        }
        return sessionId;
    }

    /** The session id when the application runs in that session (or any, for a null id), else null. */
    synchronized String join(String appId, String session) {
        return sessionId != null && appId.equals(applicationId) && (session == null || session.equals(sessionId)) ? sessionId : null;
    }

    /** A sender's message to the receiver application. */
    void onMessage(final Connection from, final String namespace, String message) {
        final JSONObject json;
        try {
            json = new JSONObject(message);
        } catch (JSONException e) {
            return;
        }
        String type = json.optString("type");
        if ("SPEED_TEST_START".equals(type)) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    from.send(namespace, speedTest(json.optJSONArray("urls")).toString());
                }
            });
        } else if ("DISCONNECT_INTENT".equals(type)) {
            stop();
        }
    }

    private static JSONObject speedTest(JSONArray urls) {
        JSONArray results = new JSONArray();
        for (int i = 0; urls != null && i < urls.length(); i++) {
            JSONObject entry = urls.optJSONObject(i);
            JSONObject result = new JSONObject();
            try {
                // on the wall clock: the transfer's real time, not the host's simulated one
                long start = System.nanoTime();
                HttpURLConnection connection = open(entry.getString("url"));
                long latency = (System.nanoTime() - start) / 1000000;
                long bytes = readAll(connection);
                long millis = Math.max(1, (System.nanoTime() - start) / 1000000);
                result.put("reason", "FINISHED").put("url", entry.getString("url")).put("type", entry.getString("type"))
                        .put("latency", latency).put("bandwith", bytes * 8 / millis); // kbit/s
            } catch (Exception e) {
                try {
                    result.put("error", String.valueOf(e.getMessage())).put("reason", "ERROR");
                } catch (JSONException ignored) {
                    // not thrown for these values
                }
            }
            results.put(result);
        }
        try {
            return new JSONObject().put("type", "SPEED_TEST_DONE").put("results", results);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        int code = connection.getResponseCode();
        if (code != 200 && code != 206) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    /** Reads the whole body; a body shorter than its Content-Length fails. */
    private static long readAll(HttpURLConnection connection) throws IOException {
        long length = connection.getContentLengthLong();
        long count = 0;
        byte[] buffer = new byte[65536];
        try (InputStream in = connection.getInputStream()) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                count += n;
            }
        } finally {
            connection.disconnect();
        }
        if (length >= 0 && count != length) {
            throw new IOException("stream ended after " + count + " of " + length + " bytes");
        }
        return count;
    }

    // Media

    /** Loads the media: the receiver reads its stream, then plays it (or holds it paused). */
    void load(final MediaInfo info, final boolean autoplay, final PendingResult<RemoteMediaPlayer.MediaChannelResult> result) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Status status;
                try {
                    if (readAll(open(info.getContentId())) == 0) {
                        throw new IOException("empty stream");
                    }
                    synchronized (CastReceiverDevice.this) {
                        media = info;
                        position = 0;
                        positionAt = SystemClock.elapsedRealtime();
                        playerState = autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
                    }
                    status = new Status(Status.SUCCESS);
                } catch (Exception e) {
                    status = new Status(Status.LOAD_FAILED, String.valueOf(e.getMessage()));
                }
                result.setResult(RemoteMediaPlayer.channelResult(status));
                sendStatus(null);
            }
        });
    }

    synchronized long position() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING ? position + SystemClock.elapsedRealtime() - positionAt : position;
    }

    synchronized boolean play() {
        if (media == null) {
            return false;
        }
        position = position();
        positionAt = SystemClock.elapsedRealtime();
        playerState = MediaStatus.PLAYER_STATE_PLAYING;
        sendStatus(null);
        return true;
    }

    synchronized boolean pause() {
        if (media == null) {
            return false;
        }
        position = position();
        positionAt = SystemClock.elapsedRealtime();
        playerState = MediaStatus.PLAYER_STATE_PAUSED;
        sendStatus(null);
        return true;
    }

    synchronized boolean seek(long to, int resumeState) {
        if (media == null) {
            return false;
        }
        position = Math.max(0, to);
        positionAt = SystemClock.elapsedRealtime();
        if (resumeState == RemoteMediaPlayer.RESUME_STATE_PLAY) {
            playerState = MediaStatus.PLAYER_STATE_PLAYING;
        }
        sendStatus(null);
        return true;
    }

    synchronized void stop() {
        media = null;
        position = 0;
        playerState = MediaStatus.PLAYER_STATE_IDLE;
        sendStatus(null);
    }

    /** The media status, to the one sender that asked or (null) to every connected sender. */
    synchronized void sendStatus(Connection to) {
        JSONArray status = new JSONArray();
        try {
            if (media != null) {
                status.put(new JSONObject().put("playerState", playerState).put("currentTime", position()));
            }
            String message = new JSONObject().put("type", "MEDIA_STATUS").put("status", status).toString();
            for (Connection connection : to != null ? java.util.Collections.singletonList(to) : connectionsTo(this)) {
                connection.send(MEDIA_NAMESPACE, message);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
