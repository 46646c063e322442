/*
 * Stand-in for the outside services the library screens call besides the cloud: the feedback
 * ticket service (survey and helpdesk ticket endpoints), the places service that home location
 * search uses (autocomplete and details), and the web video API (channels, file uploads and the
 * link shortener). The real hosts cannot be reached here, so this small HTTP server runs on
 * 127.0.0.1 on a free port and answers from the data it holds: tickets that were posted, places
 * and channels that were added, files that were uploaded (served back) and links it shortened
 * (redirecting to them; an address that is not an absolute http(s) URL is refused).
 *
 * start() starts it (once) and points the app's settings at it: "feedback.server" and
 * "places.server" (read by SettingsFragment and SelectHomeLocationDialogController) and the web
 * video environment URL. stop() stops it and forgets its data.
 */
package cloudstandin;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class LibraryServicesStandIn {

    private static HttpServer server;
    private static final List<JSONObject> tickets = new ArrayList<>();
    private static final Map<String, JSONObject> places = new LinkedHashMap<>();
    private static final Map<String, JSONArray> channelVideos = new LinkedHashMap<>();
    private static final List<JSONObject> channels = new ArrayList<>();
    private static final List<byte[]> files = new ArrayList<>();
    private static final List<String> shortened = new ArrayList<>();

    private LibraryServicesStandIn() {
    }

    /**
     * Starts the server (once) and points the app's settings at it; returns its base URL.
     */
    public static synchronized String start(Context context) {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", LibraryServicesStandIn::handle);
            server.start();
        }
        String base = getBaseUrl();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        prefs.edit()
                .putString("feedback.server", base)
                .putString("places.server", base)
                .putString("web_video_environment", base + "/webvideo/")
                .commit();
        return base;
    }

    public static void stop() {
        HttpServer running;
        synchronized (LibraryServicesStandIn.class) {
            running = server;
            server = null;
            tickets.clear();
            places.clear();
            channels.clear();
            channelVideos.clear();
            files.clear();
            shortened.clear();
        }
        // outside the lock: a request in flight takes it to finish
        if (running != null) {
            running.stop(0);
        }
    }

    public static synchronized String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // Data

    /**
     * Adds a place: its id, description (what autocomplete matches and shows), address parts and
     * coordinates.
     */
    public static synchronized void addPlace(String placeId, String description, String city, String region,
            String country, double lat, double lng) {
        try {
            JSONArray components = new JSONArray()
                    .put(component(city, "locality"))
                    .put(component(region, "administrative_area_level_1"))
                    .put(component(country, "country"));
            JSONObject result = new JSONObject()
                    .put("place_id", placeId)
                    .put("name", description)
                    .put("formatted_address", description)
                    .put("address_components", components)
                    .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", lat).put("lng", lng)));
            places.put(placeId, result);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject component(String name, String type) throws JSONException {
        return new JSONObject().put("long_name", name).put("short_name", name).put("types", new JSONArray().put(type));
    }

    /**
     * Adds a web video channel with its videos (each a JSON object as the API returns it).
     */
    public static synchronized void addChannel(String channelId, String title, JSONArray videos) {
        try {
            channels.add(new JSONObject().put("id", channelId).put("title", title));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        channelVideos.put(channelId, videos);
    }

    /**
     * The tickets posted so far, in order.
     */
    public static synchronized List<JSONObject> tickets() {
        return new ArrayList<>(tickets);
    }

    // Serving

    private static void handle(HttpExchange ex) throws IOException {
        int status;
        String body;
        byte[] served = null;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod().toUpperCase(Locale.US);
            synchronized (LibraryServicesStandIn.class) {
                if ("POST".equals(method) && path.equals("/webvideo/files")) {
                    // an upload: the bytes are kept and served at /webvideo/files/<n>/<name>
                    files.add(ex.getRequestBody().readAllBytes());
                    String name = URLEncoder.encode(query.getOrDefault("name", "file"), "UTF-8");
                    status = 200;
                    body = new JSONObject().put("url", getBaseUrl() + "/webvideo/files/" + files.size() + "/" + name).toString();
                } else if ("GET".equals(method) && path.startsWith("/webvideo/files/")) {
                    String[] parts = path.split("/");
                    int n = parts.length > 3 && parts[3].matches("\\d{1,9}") ? Integer.parseInt(parts[3]) : 0;
                    served = n >= 1 && n <= files.size() ? files.get(n - 1) : null;
                    status = served != null ? 200 : 404;
                    body = served != null ? "" : new JSONObject().put("error", "no such file").toString();
                } else if (path.equals("/webvideo/shorten")) {
                    String url = query.getOrDefault("url", "");
                    java.net.URI uri = null;
                    try {
                        uri = new java.net.URI(url);
                    } catch (java.net.URISyntaxException e) {
                        // refused below
                    }
                    if (uri == null || uri.getHost() == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
                        status = 400;
                        body = new JSONObject().put("error", "invalid url").toString();
                    } else {
                        if (!shortened.contains(url)) {
                            shortened.add(url);
                        }
                        status = 200;
                        body = new JSONObject().put("url", getBaseUrl() + "/webvideo/s/" + Integer.toString(shortened.indexOf(url) + 1, 36)).toString();
                    }
                } else if (path.startsWith("/webvideo/s/")) {
                    // a short link: redirects to the address it was made for
                    String code = path.substring("/webvideo/s/".length());
                    int n = code.matches("[0-9a-z]{1,6}") ? Integer.parseInt(code, 36) : 0;
                    if (n >= 1 && n <= shortened.size()) {
                        ex.getResponseHeaders().set("Location", shortened.get(n - 1));
                        status = 302;
                    } else {
                        status = 404;
                    }
                    body = "";
                } else if ("POST".equals(method) && path.endsWith("/api/v2/tickets.json")) {
                    JSONObject posted = new JSONObject(readAll(ex.getRequestBody()));
                    JSONObject ticket = posted.getJSONObject("ticket");
                    ticket.put("id", tickets.size() + 1);
                    ticket.put("queue", path.startsWith("/helpdesk") ? "helpdesk" : "survey");
                    tickets.add(ticket);
                    status = 201;
                    body = new JSONObject().put("ticket", ticket).toString();
                } else if (path.equals("/maps/api/place/autocomplete/json")) {
                    String input = query.getOrDefault("input", "").toLowerCase(Locale.ROOT);
                    JSONArray predictions = new JSONArray();
                    for (JSONObject place : places.values()) {
                        String description = place.getString("formatted_address");
                        if (!input.isEmpty() && description.toLowerCase(Locale.ROOT).contains(input)) {
                            predictions.put(new JSONObject().put("description", description).put("place_id", place.getString("place_id")));
                        }
                    }
                    status = 200;
                    body = new JSONObject().put("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS").put("predictions", predictions).toString();
                } else if (path.equals("/maps/api/place/details/json")) {
                    JSONObject place = places.get(query.get("placeid"));
                    status = place != null ? 200 : 404;
                    body = place != null ? new JSONObject().put("status", "OK").put("result", place).toString()
                            : new JSONObject().put("status", "NOT_FOUND").toString();
                } else if (path.equals("/webvideo/channels") || path.equals("/webvideo/channels/")) {
                    status = 200;
                    body = new JSONObject().put("channels", new JSONArray(channels)).toString();
                } else if (path.startsWith("/webvideo/channels/") && path.endsWith("/videos")) {
                    String id = path.substring("/webvideo/channels/".length(), path.length() - "/videos".length());
                    JSONArray videos = channelVideos.get(id);
                    status = videos != null ? 200 : 404;
                    body = (videos != null ? videos : new JSONArray()).toString();
                } else {
                    status = 404;
                    body = new JSONObject().put("error", "not found").toString();
                }
            }
        } catch (JSONException e) {
            status = 400;
            body = "{\"error\":\"bad json\"}";
        }
        byte[] bytes = served != null ? served : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", served != null ? "application/octet-stream" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
        ex.close();
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq >= 0 ? pair.substring(0, eq) : pair;
            String v = eq >= 0 ? pair.substring(eq + 1) : "";
            // the app encodes the input once before the builder adds it, so decode until plain
            String value = URLDecoder.decode(v, "UTF-8");
            if (value.contains("%")) {
                value = URLDecoder.decode(value, "UTF-8");
            }
            out.put(URLDecoder.decode(k, "UTF-8"), value);
        }
        return out;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
