/*
 * Stand-in for the cloud backend (the account, media, sharing, plan and upload REST service the app
 * talks to, and the partner storage/sign-in hosts it links to). The real service cannot be reached
 * here, so this small HTTP server runs on 127.0.0.1 on a free port and keeps its own data:
 * accounts, tokens, devices, media items and collections, uploads, shares, comments, likes,
 * notifications, referrals, plans and entitlements, and external storage links.
 * Every answer comes from what was stored before. It checks only what the client sends
 * (the "Authorization" header: Basic credentials or the "RPCToken" user token).
 *
 * start() starts it (once) and points the app's cloud setting at it (the "cloud.server" setting
 * that CloudEnvironment reads, "127.0.0.1:port"; also the system property "cloud.server.url"),
 * and the partner sign-in, Verizon cloud REST and Dropbox REST settings
 * (AuthActivity.AUTH_SERVER_SETTING, VerizonRestService.SERVER_SETTING, DropboxRestUtil.SERVER_SETTING)
 * at its /verizon, /cloud/1 and /dropbox endpoints;
 * stop() stops it and forgets its data.
 */
package cloudstandin;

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
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class CloudStandIn {

    /** System property holding the server's base URL (scheme://host:port). */
    public static final String URL_PROPERTY = "cloud.server.url";

    public static final long GB = 1024L * 1024L * 1024L;
    /** Storage each plan allocates. */
    static final Map<String, Long> PLAN_STORAGE = new LinkedHashMap<>();
    static {
        PLAN_STORAGE.put("free", 2 * GB);
        PLAN_STORAGE.put("trial", 25 * GB);
        PLAN_STORAGE.put("premium", 25 * GB);
        PLAN_STORAGE.put("premium_plus", 100 * GB);
    }

    /** The store (googleplay) subscriptions that sell the paid plans above (planOf names each one's plan). */
    static final String[] STORE_PLANS = {"rpc.prem.googleplay.annual.trial7", "rpc.prem.googleplay.monthly.3.99",
            "rpc.prem.googleplay.annual.39.99", "rpc.unlim.googleplay.monthly.9.99", "rpc.unlim.googleplay.annual.99.99"};

    /** Storage a referral awards (the "referral" offering). */
    public static final long REFERRAL_STORAGE = 2 * GB;
    /** Longest a shared video may run, in ms (the "share_duration" policy). */
    static final long SHARE_MAX_DURATION = 15 * 60 * 1000;

    private static HttpServer server;
    private static String baseUrl;
    private static Store store;

    private CloudStandIn() {
    }

    /** Starts the server if it isn't running and returns its base URL, http://127.0.0.1:port. */
    public static synchronized String start() {
        if (server == null) {
            try {
                store = new Store();
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/", CloudStandIn::handle);
                server.createContext("/graph", SocialStandIn::graph);
                server.createContext("/twitter", SocialStandIn::twitter);
                server.createContext("/mailer", SocialStandIn::mailer);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "cloud-stand-in");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
                baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            } catch (IOException e) {
                throw new IllegalStateException("cloud stand-in could not start", e);
            }
        }
        System.setProperty(URL_PROPERTY, baseUrl);
        System.setProperty("facebook.graph.url", baseUrl + "/graph"); // com.facebook.Request.GRAPH_URL_PROPERTY
        if (android.app.ActivityThread.currentApplication() != null) {
            com.altarel.IMP.configuration.AppSettings.putString(
                    com.altarel.IMP.device.cloud.CloudEnvironment.SERVER_SETTING, getHostAndPort());
            // the partner (Verizon cloud) sign-in server
            com.altarel.IMP.configuration.AppSettings.putString(
                    "partner.auth.server", baseUrl + "/verizon"); // AuthActivity.AUTH_SERVER_SETTING
            // the Verizon cloud REST server
            com.altarel.IMP.configuration.AppSettings.putString(
                    "verizon.rest.server", baseUrl); // VerizonRestService.SERVER_SETTING
            // the Dropbox REST server
            com.altarel.IMP.configuration.AppSettings.putString(
                    "dropbox.rest.server", baseUrl + "/dropbox"); // DropboxRestUtil.SERVER_SETTING
            // the share mail relay
            com.altarel.IMP.configuration.AppSettings.putString(
                    "mail.relay.url", baseUrl + "/mailer"); // ShareEmailSender.MAIL_RELAY_SETTING
            // twitter4j's REST and upload base URLs
            com.altarel.IMP.configuration.AppSettings.putString(
                    "twitter.rest.base.url", baseUrl + "/twitter/1.1/"); // TwitterClient.REST_BASE_URL_SETTING
            com.altarel.IMP.configuration.AppSettings.putString(
                    "twitter.upload.base.url", baseUrl + "/twitter/upload/1.1/"); // TwitterClient.UPLOAD_BASE_URL_SETTING
            // the app's consumer key and secret, which the Twitter sign-in signs its requests with
            com.altarel.IMP.configuration.AppSettings.putString("twitter.oauth.consumer.key", "standin-consumer-key");
            com.altarel.IMP.configuration.AppSettings.putString("twitter.oauth.consumer.secret", "standin-consumer-secret");
        }
        return baseUrl;
    }

    /** Stops the server and drops its data. */
    public static void stop() {
        HttpServer running;
        synchronized (CloudStandIn.class) {
            running = server;
            if (running == null) {
                return;
            }
            server = null;
            store = null;
            baseUrl = null;
            System.clearProperty(URL_PROPERTY);
            System.clearProperty("facebook.graph.url");
            SocialStandIn.reset();
        }
        // outside the lock: a request in flight takes it to finish
        running.stop(0);
    }

    public static synchronized boolean isRunning() {
        return server != null;
    }

    public static synchronized String getBaseUrl() {
        return baseUrl;
    }

    /** host:port of the running server. */
    public static synchronized String getHostAndPort() {
        return baseUrl == null ? null : baseUrl.substring("http://".length());
    }

    public static synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    // ------------------------------------------------------------------------------------------
    // Data a test puts on the server, as another client of the service would.
    // ------------------------------------------------------------------------------------------

    /** Registers an account (as the sign-up endpoint does) and returns its id. */
    public static String createAccount(String email, String password, String plan) {
        synchronized (store()) {
            Account a = store().newAccount(email, password, null, null, email);
            a.plan = plan;
            return a.id;
        }
    }

    /** Adds an item (photo, video, collection...) to an account's library; returns its id. */
    public static String addMedia(String email, JSONObject item) {
        synchronized (store()) {
            Account a = store().byEmail(email);
            return store().putMedia(a, item).optString("id");
        }
    }

    /** Adds an item with the bytes the server serves for it; returns its id. */
    public static String addMedia(String email, JSONObject item, byte[] bytes) {
        synchronized (store()) {
            String id = addMedia(email, item);
            store().files.put(id, bytes.clone());
            return id;
        }
    }

    /** Adds a notification for an account; returns its id. */
    public static String addNotification(String email, JSONObject notification) {
        synchronized (store()) {
            Account a = store().byEmail(email);
            return store().putNotification(a, notification).optString("id");
        }
    }

    /** Marks a video's HLS rendition ready (the service's transcoder finishing). */
    public static void finishTranscode(String mediaId) {
        synchronized (store()) {
            JSONObject m = store().media.get(mediaId);
            if (m != null) {
                put(m, "hls_ready", true);
            }
        }
    }

    /** Makes a partner (carrier, or the "googleplay" store) sell a plan or product through a billing channel. */
    public static void addPartnerPlan(String partner, String channel, String offeringCode) {
        synchronized (store()) {
            JSONObject p = new JSONObject();
            put(p, "id", store().nextId("pp"));
            put(p, "partner", partner);
            put(p, "channel", channel);
            put(p, "offering_code", offeringCode);
            put(p, "offering_name", offeringCode);
            store().partnerPlans.add(p);
        }
    }

    /** Test hook: the partner's billing accepts charges to this phone line (mdn). */
    public static void setCarrierLine(String partner, String mdn) {
        synchronized (store()) {
            store().carrierLines.add(partner + ":" + mdn);
        }
    }

    /** A copy of what the server holds for an account, or null if there is none. */
    public static JSONObject account(String email) {
        synchronized (store()) {
            Account a = store().byEmail(email);
            return a == null ? null : a.toJson(false);
        }
    }

    /** A copy of a media item the server holds, or null. */
    public static JSONObject media(String id) {
        synchronized (store()) {
            JSONObject m = store().media.get(id);
            return m == null ? null : copy(m);
        }
    }

    /** The share link of a media item, as its owner hands it out. */
    public static String shareLink(String mediaId) {
        synchronized (store()) {
            return linkOf(store(), mediaId);
        }
    }

    /** Copies of the referrals (invitations) an account has sent. */
    public static List<JSONObject> referrals(String email) {
        synchronized (store()) {
            List<JSONObject> out = new ArrayList<>();
            Account a = store().byEmail(email);
            if (a != null) {
                for (JSONObject o : a.referrals) {
                    out.add(copy(o));
                }
            }
            return out;
        }
    }

    /** The bytes the server holds for a media item (what was uploaded), or null. */
    public static byte[] file(String mediaId) {
        synchronized (store()) {
            byte[] data = store().files.get(mediaId);
            return data == null ? null : data.clone();
        }
    }

    /** Copies of the media items (not the collections) an account owns. */
    public static List<JSONObject> mediaOf(String email) {
        synchronized (store()) {
            List<JSONObject> out = new ArrayList<>();
            Account a = store().byEmail(email);
            for (Map.Entry<String, JSONObject> e : store().media.entrySet()) {
                if (store().owns(a, e.getKey()) && !e.getValue().optString("type").endsWith("collection")) {
                    out.add(copy(e.getValue()));
                }
            }
            return out;
        }
    }

    /** Copies of the collections (albums) an account owns. */
    public static List<JSONObject> collections(String email) {
        synchronized (store()) {
            List<JSONObject> out = new ArrayList<>();
            Account a = store().byEmail(email);
            for (Map.Entry<String, JSONObject> e : store().media.entrySet()) {
                if (store().owns(a, e.getKey()) && e.getValue().optString("type").endsWith("collection")) {
                    out.add(copy(e.getValue()));
                }
            }
            return out;
        }
    }

    /** Copies of the recipients a media item was shared with. */
    public static List<JSONObject> shareRecipients(String mediaId) {
        synchronized (store()) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject o : store().recipients.getOrDefault(mediaId, new ArrayList<>())) {
                out.add(copy(o));
            }
            return out;
        }
    }

    private static Store store() {
        Store s = store;
        if (s == null) {
            throw new IllegalStateException("cloud stand-in not started");
        }
        return s;
    }

    // ------------------------------------------------------------------------------------------
    // Data
    // ------------------------------------------------------------------------------------------

    static final class Account {
        String id;
        String email;
        String password;
        String firstName;
        String lastName;
        String username;
        String status = "active";
        String plan = "free";
        String locale;
        long usedStorage;
        long tokenExpiry;
        final List<String> tokens = new ArrayList<>();
        final Map<String, JSONObject> devices = new LinkedHashMap<>();
        final Map<String, JSONObject> links = new LinkedHashMap<>();
        final List<JSONObject> entitlements = new ArrayList<>();
        final List<JSONObject> plans = new ArrayList<>();
        final List<String> blocked = new ArrayList<>();
        final List<JSONObject> referrals = new ArrayList<>();
        final List<JSONObject> consumables = new ArrayList<>();
        final JSONObject settings = new JSONObject();
        final List<JSONObject> activities = new ArrayList<>();
        /** When each part of the account last changed: user, plans, consumables, devices, external_storage. */
        final Map<String, Long> mods = new HashMap<>();

        long allocatedStorage() {
            Long l = PLAN_STORAGE.get(plan);
            return l == null ? PLAN_STORAGE.get("free") : l;
        }

        JSONObject toJson(boolean withToken) {
            JSONObject o = new JSONObject();
            put(o, "id", id);
            put(o, "email", email);
            put(o, "first_name", firstName);
            put(o, "last_name", lastName);
            put(o, "username", username);
            put(o, "status", status);
            put(o, "plan_type", plan);
            put(o, "account_type", plan);
            put(o, "locale", locale);
            put(o, "used_storage", usedStorage);
            put(o, "allocated_storage", allocatedStorage());
            if (withToken && !tokens.isEmpty()) {
                put(o, "user_token", tokens.get(tokens.size() - 1));
                put(o, "user_token_expiry", tokenExpiry);
            }
            JSONObject storage = new JSONObject();
            for (Map.Entry<String, JSONObject> e : links.entrySet()) {
                put(storage, e.getKey(), true);
            }
            put(o, "external_storage", storage);
            return o;
        }
    }

    static final class Store {
        final AtomicLong ids = new AtomicLong(1000);
        final Map<String, Account> accounts = new LinkedHashMap<>();
        final Map<String, Account> byToken = new HashMap<>();
        final Map<String, JSONObject> media = new LinkedHashMap<>();
        final Map<String, String> mediaOwner = new HashMap<>();
        final Map<String, JSONObject> uploads = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, List<JSONObject>> comments = new HashMap<>();
        final Map<String, List<String>> likes = new HashMap<>();
        final Map<String, List<JSONObject>> recipients = new HashMap<>();
        final Map<String, String> shareLinks = new HashMap<>();
        final Map<String, List<JSONObject>> notifications = new HashMap<>();
        final Map<String, String> partnerCodes = new HashMap<>();
        final Map<String, String> partnerTokens = new HashMap<>();
        final List<JSONObject> partnerPlans = new ArrayList<>();
        final java.util.Set<String> carrierLines = new java.util.HashSet<>();

        String nextId(String prefix) {
            return prefix + ids.incrementAndGet();
        }

        Account byEmail(String email) {
            for (Account a : accounts.values()) {
                if (a.email != null && a.email.equalsIgnoreCase(email)) {
                    return a;
                }
            }
            return null;
        }

        Account newAccount(String email, String password, String first, String last, String username) {
            Account a = new Account();
            a.id = nextId("u");
            a.email = email;
            a.password = password;
            a.firstName = first;
            a.lastName = last;
            a.username = username;
            accounts.put(a.id, a);
            return a;
        }

        String issueToken(Account a) {
            String token = UUID.randomUUID().toString().replace("-", "");
            a.tokens.add(token);
            a.tokenExpiry = System.currentTimeMillis() + 24L * 3600L * 1000L;
            byToken.put(token, a);
            return token;
        }

        void dropTokens(Account a) {
            for (String t : a.tokens) {
                byToken.remove(t);
            }
            a.tokens.clear();
        }

        JSONObject putMedia(Account owner, JSONObject item) {
            JSONObject m = copy(item);
            String id = m.optString("id", null);
            if (id == null || id.isEmpty()) {
                id = nextId("m");
                put(m, "id", id);
            }
            long now = System.currentTimeMillis();
            if (!m.has("type") && !m.has("media_type") && m.optString("file_name").matches("(?i).*\\.(mp4|m4v|mov|3gp|mkv|avi|webm)")) {
                put(m, "media_type", "video"); // an upload that names no kind: its file's
            }
            if (!m.has("type")) {
                put(m, "type", m.has("media_type") ? m.optString("media_type") : "photo");
            }
            if (!m.has("media_type") && !m.optString("type").endsWith("collection")) {
                put(m, "media_type", m.optString("type"));
            }
            if (!m.has("image_url") && !m.optString("type").endsWith("collection")) {
                put(m, "image_url", baseUrl + "/files/get_thumbnail?id=" + id); // each item's thumbnail, as the service gives it
            }
            if (!m.has("status")) {
                put(m, "status", "ready");
            }
            if (!m.has("add_date")) {
                put(m, "add_date", now);
            }
            if (!m.has("create_date")) {
                put(m, "create_date", now);
            }
            put(m, "mod_date", nextModDate());
            if (owner != null) {
                put(m, "media_owner_id", owner.id);
                mediaOwner.put(id, owner.id);
                owner.usedStorage += m.optLong("file_size", 0);
            }
            media.put(id, m);
            return m;
        }

        long lastMod;

        /** Modification stamps strictly increase, so "since" listings never miss a change. */
        long nextModDate() {
            long now = System.currentTimeMillis();
            lastMod = Math.max(now, lastMod + 1);
            return lastMod;
        }

        JSONObject putNotification(Account a, JSONObject n) {
            JSONObject c = copy(n);
            if (!c.has("id")) {
                put(c, "id", nextId("n"));
            }
            if (!c.has("create_date")) {
                put(c, "create_date", System.currentTimeMillis());
            }
            put(c, "mod_date", nextModDate());
            if (!c.has("status")) {
                put(c, "status", "unread");
            }
            notifications.computeIfAbsent(a.id, k -> new ArrayList<>()).add(c);
            return c;
        }

        boolean owns(Account a, String mediaId) {
            return a != null && a.id.equals(mediaOwner.get(mediaId));
        }

        boolean canSee(Account a, String mediaId) {
            if (owns(a, mediaId)) {
                return true;
            }
            List<JSONObject> r = recipients.get(mediaId);
            if (a != null && r != null) {
                for (JSONObject o : r) {
                    if (a.email != null && a.email.equalsIgnoreCase(o.optString("email"))
                            || a.id.equals(o.optString("user_id"))) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    // ------------------------------------------------------------------------------------------
    // HTTP
    // ------------------------------------------------------------------------------------------

    static final class Request {
        String method;
        String path;
        String[] seg;
        Map<String, String> query = new HashMap<>();
        byte[] body;
        HttpExchange ex;
        Account user;

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        JSONObject json() {
            try {
                String s = new String(body, StandardCharsets.UTF_8).trim();
                return s.isEmpty() ? new JSONObject() : new JSONObject(s);
            } catch (JSONException e) {
                return formJson();
            }
        }

        /** A form-encoded body read as a JSON object. */
        JSONObject formJson() {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, String> e : parseQuery(new String(body, StandardCharsets.UTF_8)).entrySet()) {
                put(o, e.getKey(), e.getValue());
            }
            return o;
        }

        boolean is(String m, int n) {
            return method.equals(m) && seg.length == n;
        }

        String s(int i) {
            return i < seg.length ? seg[i] : null;
        }
    }

    static final class Reply {
        int status;
        String type = "application/json; charset=utf-8";
        byte[] body;
        Map<String, String> headers = new HashMap<>();

        Reply(int status, Object json) {
            this.status = status;
            this.body = json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8);
        }

        static Reply bytes(int status, String type, byte[] body) {
            Reply r = new Reply(status, null);
            r.type = type;
            r.body = body;
            return r;
        }
    }

    static Reply error(int status, String code, String message) {
        JSONObject o = new JSONObject();
        put(o, "type", "error");
        put(o, "code", status);
        put(o, "field", "");
        put(o, "subcode", code);
        put(o, "message", message);
        return new Reply(status, o);
    }

    static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request r = new Request();
            r.ex = ex;
            r.method = ex.getRequestMethod().toUpperCase(Locale.US);
            r.path = ex.getRequestURI().getRawPath();
            r.query = parseQuery(ex.getRequestURI().getRawQuery());
            r.body = readAll(ex.getRequestBody());
            Store s;
            synchronized (CloudStandIn.class) {
                s = store;
            }
            if (s == null) {
                reply = error(503, "stopped", "server stopped");
            } else {
                synchronized (s) {
                    reply = route(s, r);
                }
            }
        } catch (Exception e) {
            reply = error(500, "internal", String.valueOf(e));
        }
        ex.getResponseHeaders().set("Date", httpDate(new Date()));
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if (reply.body == null || "HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length);
            OutputStream os = ex.getResponseBody();
            os.write(reply.body);
            os.close();
        }
        ex.close();
    }

    /** The API version prefixes the clients put before the resource paths. */
    private static final String[] PREFIXES = {"/webapi/library/1", "/webapi", "/api", "/v1", "/v2", "/v3", "/cloud/1"};

    /** Records that a part of an account changed now. */
    static void touch(Store s, Account a, String part) {
        if (a != null) {
            a.mods.put(part, s.nextModDate());
        }
    }

    static Reply route(Store s, Request r) throws Exception {
        String p = r.path;
        String area = "";
        if (p.startsWith("/verizon/")) {
            area = "verizon";
            p = p.substring("/verizon".length());
        } else if (p.startsWith("/dropbox/")) {
            area = "dropbox";
            p = p.substring("/dropbox".length());
        } else if (p.startsWith("/cloud/1/")) {
            area = "verizon"; // the Verizon cloud REST paths
        }
        for (String prefix : PREFIXES) {
            if (p.equals(prefix) || p.startsWith(prefix + "/")) {
                p = p.substring(prefix.length());
                break;
            }
        }
        List<String> parts = new ArrayList<>();
        for (String x : p.split("/")) {
            if (!x.isEmpty()) {
                parts.add(URLDecoder.decode(x, "UTF-8"));
            }
        }
        r.seg = parts.toArray(new String[0]);
        r.user = userOf(s, r);

        if (!area.isEmpty()) {
            return partner(s, r, area);
        }
        if (r.seg.length == 0) {
            return new Reply(200, status(s));
        }
        switch (r.seg[0]) {
            case "ping":
                return new Reply(204, null);
            case "legal": // the terms and privacy page the app shows (AppUtils.getLocalizedUrl(3))
                return Reply.bytes(200, "text/html; charset=utf-8", ("<html lang=\"" + r.query.getOrDefault("lang", "en")
                        + "\"><body><h1>Terms of use and privacy</h1><p>By using the cloud you agree to these terms."
                        + " Your media stays yours; we keep it only to serve it to you and to those you share it with.</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            case "status": {
                String since = r.query.get("since");
                if (r.user != null && since != null) {
                    // the notification service's poll: 200 when something changed, else 204
                    long last = 0;
                    for (JSONObject n : s.notifications.getOrDefault(r.user.id, new ArrayList<>())) {
                        last = Math.max(last, n.optLong("mod_date"));
                    }
                    if (last <= parseLong(since, 0)) {
                        return new Reply(204, null);
                    }
                    JSONObject o = status(s);
                    put(o, "mod_date", last);
                    return new Reply(200, o);
                }
                return new Reply(200, status(s));
            }
            case "users":
                return users(s, r);
            case "me":
                return me(s, r, 1);
            case "media_info":
                return mediaInfo(s, r);
            case "media_files":
                return mediaFiles(s, r);
            case "files":
                return files(s, r);
            case "system":
                return system(s, r);
            case "notifications":
                return notifications(s, r, 1);
            case "s":
            case "share":
                return shareLink(s, r);
            case "transcode":
                return new Reply(200, new JSONObject());
            case "oauth2":
                return partner(s, r, "dropbox");
            default:
                return error(404, "not_found", "no such resource: " + r.path);
        }
    }

    static Account userOf(Store s, Request r) {
        String auth = r.header("Authorization");
        if (auth != null) {
            auth = auth.trim();
            int sp = auth.indexOf(' ');
            String scheme = sp < 0 ? auth : auth.substring(0, sp);
            String value = sp < 0 ? "" : auth.substring(sp + 1).trim();
            if (scheme.equalsIgnoreCase("RPCToken") || scheme.equalsIgnoreCase("Bearer")) {
                return s.byToken.get(value);
            }
        }
        String t = r.query.get("user_token");
        return t == null ? null : s.byToken.get(t);
    }

    static JSONObject status(Store s) {
        JSONObject o = new JSONObject();
        put(o, "status", "ok");
        put(o, "server_time", System.currentTimeMillis());
        put(o, "version", "1");
        return o;
    }

    // ---- users -------------------------------------------------------------------------------

    static Reply users(Store s, Request r) throws Exception {
        if (r.is("POST", 1)) { // sign up
            JSONObject b = r.json();
            String email = b.optString("email", null);
            if (email == null || email.isEmpty()) {
                return error(400, "email_missing", "An email address is required");
            }
            if (s.byEmail(email) != null) {
                return error(409, "email_in_use", "An account with this email already exists");
            }
            String password = b.optString("password", "");
            try {
                password = new String(Base64.getDecoder().decode(password), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // sent as plain text
            }
            if (password.isEmpty()) {
                return error(400, "password_missing", "A password is required");
            }
            Account a = s.newAccount(email, password, b.optString("first_name", null),
                    b.optString("last_name", null), b.optString("username", email));
            a.locale = b.optString("locale", null);
            if (b.has("plan_type")) {
                a.plan = b.optString("plan_type");
            }
            addDevice(s, a, b);
            s.issueToken(a);
            touch(s, a, "user");
            return new Reply(201, a.toJson(true));
        }
        if (r.seg.length >= 2 && "login".equals(r.s(1))) {
            return login(s, r);
        }
        if (r.is("POST", 2) && "match".equals(r.s(1))) { // which addresses belong to users
            if (r.user == null) {
                return error(401, "unauthorized", "Sign in required");
            }
            JSONObject matched = new JSONObject();
            JSONArray emails = r.json().optJSONArray("emails");
            for (int i = 0; emails != null && i < emails.length(); i++) {
                Account a = s.byEmail(emails.optString(i));
                if (a != null) {
                    JSONObject m = new JSONObject();
                    put(m, "id", a.id);
                    put(m, "first_name", a.firstName);
                    put(m, "last_name", a.lastName);
                    put(m, "match_status", 1);
                    put(matched, emails.optString(i), m);
                }
            }
            JSONObject o = new JSONObject();
            put(o, "matched_item", matched);
            return new Reply(200, o);
        }
        if (r.seg.length >= 2) {
            String who = r.s(1);
            Account target = "me".equals(who) ? r.user : s.accounts.get(who);
            if ("me".equals(who) || (r.user != null && target == r.user)) {
                return me(s, r, 2);
            }
            if (r.user == null) {
                return error(401, "unauthorized", "Sign in required");
            }
            if (target == null) {
                return error(404, "user_not_found", "No such user");
            }
            if (r.is("GET", 2)) {
                JSONObject o = new JSONObject();
                put(o, "id", target.id);
                put(o, "first_name", target.firstName);
                put(o, "last_name", target.lastName);
                put(o, "username", target.username);
                return new Reply(200, o);
            }
            return error(403, "forbidden", "Not your account");
        }
        return error(405, "method", "Not allowed");
    }

    static Reply login(Store s, Request r) {
        String auth = r.header("Authorization");
        if (auth == null) {
            return error(401, "credentials_missing", "Credentials are required");
        }
        int sp = auth.indexOf(' ');
        String scheme = sp < 0 ? auth : auth.substring(0, sp);
        String creds;
        try {
            creds = new String(Base64.getDecoder().decode(auth.substring(sp + 1).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return error(400, "bad_credentials", "Malformed credentials");
        }
        Account a;
        if (scheme.equalsIgnoreCase("EXTAUTH")) {
            // "<provider>:<token>[:<country>]": only a token the partner sign-in handed out signs in.
            String[] f = creds.split(":", 3);
            String ext = f.length > 1 ? s.partnerTokens.get(f[1]) : null;
            if (ext == null) {
                return error(401, "invalid_credentials", "The partner token is not valid");
            }
            a = s.byEmail(ext);
            if (a == null) {
                a = s.newAccount(ext, null, null, null, ext);
            }
        } else {
            int c = creds.indexOf(':');
            if (c < 0) {
                return error(400, "bad_credentials", "Malformed credentials");
            }
            a = s.byEmail(creds.substring(0, c));
            if (a == null || a.password == null || !a.password.equals(creds.substring(c + 1))) {
                return error(401, "invalid_credentials", "The email or password is incorrect");
            }
        }
        if (!"POST".equals(r.method) && !"GET".equals(r.method)) {
            return error(405, "method", "Not allowed");
        }
        addDevice(s, a, r.json());
        s.issueToken(a);
        return new Reply("pending".equals(a.status) ? 202 : 200, a.toJson(true));
    }

    static void addDevice(Store s, Account a, JSONObject b) {
        String deviceId = b.optString("device_id", null);
        if (deviceId == null || deviceId.isEmpty()) {
            return;
        }
        JSONObject d = a.devices.get(deviceId);
        if (d == null) {
            d = new JSONObject();
            put(d, "id", deviceId);
            put(d, "device_id", deviceId);
            put(d, "type", 2);
            a.devices.put(deviceId, d);
        }
        put(d, "name", b.optString("device_name", deviceId));
        touch(s, a, "devices");
        put(d, "user_agent", b.optString("device_user_agent", ""));
        put(d, "last_seen", System.currentTimeMillis());
    }

    /** /users/me/... (or /me/...): start is the index of the segment after "me". */
    static Reply me(Store s, Request r, int start) throws Exception {
        Account a = r.user;
        if (a == null) {
            return error(401, "unauthorized", "Sign in required");
        }
        String what = r.s(start);
        if (what == null) {
            if ("DELETE".equals(r.method)) {
                for (String id : new ArrayList<>(s.media.keySet())) {
                    if (a.id.equals(s.mediaOwner.get(id))) {
                        s.media.remove(id);
                        s.mediaOwner.remove(id);
                    }
                }
                s.dropTokens(a);
                s.accounts.remove(a.id);
                s.notifications.remove(a.id);
                return new Reply(204, null);
            }
            if ("PUT".equals(r.method) || "POST".equals(r.method)) {
                JSONObject b = r.json();
                if (b.has("first_name")) a.firstName = b.optString("first_name");
                if (b.has("last_name")) a.lastName = b.optString("last_name");
                if (b.has("email")) a.email = b.optString("email");
                if (b.has("username")) a.username = b.optString("username");
                if (b.has("display_name")) { a.firstName = b.optString("display_name"); a.lastName = ""; } // the name others see
                for (Iterator<String> it = b.keys(); it.hasNext(); ) {
                    String k = it.next();
                    put(a.settings, k, b.opt(k));
                }
                touch(s, a, "user");
            }
            JSONObject o = a.toJson(false);
            for (Iterator<String> it = a.settings.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!o.has(k)) {
                    put(o, k, a.settings.opt(k));
                }
            }
            return new Reply(200, o);
        }
        switch (what) {
            case "renewtoken": {
                // a new token; the one renewed stays good too (the account's other sessions hold it)
                // until a sign-out ends it
                s.issueToken(a);
                JSONObject o = new JSONObject();
                put(o, "user_token", a.tokens.get(a.tokens.size() - 1));
                put(o, "user_token_expiry", a.tokenExpiry);
                return new Reply(200, o);
            }
            case "logout": {
                String t = bearer(r);
                a.tokens.remove(t);
                s.byToken.remove(t);
                return new Reply(200, new JSONObject());
            }
            case "check_status":
            case "provision": {
                if ("provision".equals(what) && "pending".equals(a.status)) {
                    a.status = "active";
                }
                addDevice(s, a, r.json());
                return new Reply("pending".equals(a.status) ? 202 : 200, a.toJson(true));
            }
            case "devices":
                return devices(s, r, a, start + 1);
            case "plans":
                return plans(s, r, a);
            case "entitlements":
                return "available".equals(r.query.get("status")) ? available(s, a) : entitlements(a);
            case "consumables":
                return consumables(s, r, a, start + 1);
            case "block":
                return block(s, r, a, start + 1);
            case "referrals":
                return referrals(s, r, a);
            case "links":
                return links(s, r, a, start + 1);
            case "external_storage": {
                // the linked storages as external storage records
                JSONArray list = new JSONArray();
                for (Map.Entry<String, JSONObject> e : a.links.entrySet()) {
                    JSONObject st = new JSONObject();
                    put(st, "type", "dropbox".equals(e.getKey()) ? "DBX" : "verizon".equals(e.getKey()) ? "VZW" : e.getKey());
                    put(st, "user_id", e.getValue().optString("account", null));
                    put(st, "email", e.getValue().optString("account", null));
                    put(st, "status", "active");
                    put(st, "add_date", e.getValue().optLong("add_date", 0));
                    put(st, "mod_date", a.mods.getOrDefault("external_storage", 0L));
                    list.put(st);
                }
                JSONObject o = new JSONObject();
                put(o, "external_storage", list);
                return new Reply(200, o);
            }
            case "activity": {
                a.activities.add(r.json());
                return new Reply(201, new JSONObject());
            }
            case "settings": {
                if (!"GET".equals(r.method)) {
                    JSONObject b = r.json();
                    for (Iterator<String> it = b.keys(); it.hasNext(); ) {
                        String k = it.next();
                        put(a.settings, k, b.opt(k));
                    }
                }
                return new Reply(200, a.settings);
            }
            default:
                return error(404, "not_found", "no such resource: " + r.path);
        }
    }

    /** The key of "Authorization: Share <key>", or null. */
    static String shareKey(Request r) {
        String auth = r.header("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Share ", 0, 6)) {
            return auth.substring(6).trim();
        }
        return null;
    }

    static String bearer(Request r) {
        String auth = r.header("Authorization");
        if (auth == null) {
            return r.query.get("user_token");
        }
        int sp = auth.indexOf(' ');
        return sp < 0 ? null : auth.substring(sp + 1).trim();
    }

    static Reply devices(Store s, Request r, Account a, int i) {
        String id = r.s(i);
        if (id == null) {
            if ("POST".equals(r.method)) {
                addDevice(s, a, r.json());
            }
            return new Reply(200, list(new ArrayList<>(a.devices.values()), 0, Integer.MAX_VALUE));
        }
        JSONObject d = a.devices.get(id);
        if ("DELETE".equals(r.method)) {
            a.devices.remove(id);
            touch(s, a, "devices");
            return new Reply(204, null);
        }
        if (d == null) {
            if (!"POST".equals(r.method)) {
                return error(404, "device_not_found", "No such device");
            }
            d = new JSONObject();
            put(d, "id", id);
            a.devices.put(id, d);
        }
        if ("POST".equals(r.method) || "PUT".equals(r.method)) {
            JSONObject b = r.json();
            for (Iterator<String> it = b.keys(); it.hasNext(); ) {
                String k = it.next();
                put(d, k, b.opt(k));
            }
            touch(s, a, "devices");
        }
        return new Reply(200, d);
    }

    // ---- plans and purchases ----------------------------------------------------------------

    static JSONArray catalog(String type) {
        JSONArray arr = new JSONArray();
        for (Map.Entry<String, Long> e : PLAN_STORAGE.entrySet()) {
            if ("free".equals(e.getKey())) {
                continue;
            }
            JSONObject p = new JSONObject();
            put(p, "id", e.getKey());
            put(p, "plan_id", e.getKey());
            put(p, "name", e.getKey());
            put(p, "type", type == null ? "subscription" : type);
            put(p, "storage", e.getValue());
            put(p, "trial", "trial".equals(e.getKey()));
            put(p, "allowed_storage", e.getValue());
            put(p, "offering_code", e.getKey());
            put(p, "offering_name", e.getKey());
            put(p, "effective_date", System.currentTimeMillis());
            put(p, "expiry_date", System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
            arr.put(p);
        }
        return arr;
    }

    /** The plan a sold product puts the account on. */
    static String planOf(String productId) {
        if (productId == null) return null;
        if (PLAN_STORAGE.containsKey(productId)) return productId;
        if (productId.contains(".unlim.")) return "premium_plus";
        if (productId.contains("trial")) return "trial";
        if (productId.startsWith("rpc.")) return "premium";
        return null; // a product that adds no storage plan (e.g. stories features)
    }

    static Reply plans(Store s, Request r, Account a) {
        String tx = r.s(r.seg.length - 1);
        if ("DELETE".equals(r.method) && !"plans".equals(tx)) {
            for (Iterator<JSONObject> it = a.plans.iterator(); it.hasNext(); ) {
                JSONObject p = it.next();
                if (tx.equals(p.optString("transaction_id")) || tx.equals(p.optString("id"))) {
                    it.remove();
                    a.entitlements.removeIf(e -> e.optString("plan_row").equals(p.optString("id")));
                    a.plan = "free";
                    touch(s, a, "plans");
                    for (JSONObject left : a.plans) {
                        String pl = planOf(left.optString("plan_id"));
                        if (pl != null) a.plan = pl;
                    }
                    return new Reply(204, null);
                }
            }
            return error(404, "plan_not_found", "No such plan");
        }
        if ("POST".equals(r.method)) {
            JSONObject b = r.json();
            String productId = b.optString("plan_id", null);
            if (productId == null || productId.isEmpty()) {
                return error(400, "plan_missing", "A plan id is required");
            }
            Reply refused = b.has("partner") ? partnerCharge(s, b) : storeReceipt(b, productId);
            if (refused != null) return refused;
            String plan = planOf(productId);
            if ("trial".equals(plan) && !a.plans.isEmpty()) {
                return error(409, "not_eligible", "The trial was already used");
            }
            String tx2 = b.optString("transaction_id", null);
            for (JSONObject p : a.plans) {
                if (tx2 != null && tx2.equals(p.optString("transaction_id", null))) {
                    return error(409, "transaction_conflict", "This transaction was already applied");
                }
            }
            JSONObject p = copy(b);
            put(p, "id", s.nextId("p"));
            put(p, "status", "active");
            a.plans.add(p);
            if (plan != null) {
                a.plan = plan;
            }
            JSONObject ent = new JSONObject();
            put(ent, "plan_row", p.optString("id"));
            put(ent, "product_id", productId);
            put(ent, "plan_id", plan != null ? plan : productId);
            put(ent, "storage", a.allocatedStorage());
            put(ent, "status", "active");
            if (b.has("partner")) put(ent, "partner", b.optString("partner"));
            a.entitlements.add(ent);
            touch(s, a, "plans");
            return new Reply(201, p);
        }
        return new Reply(200, list(a.plans, 0, Integer.MAX_VALUE));
    }

    /** Carrier billing: only a line a test registered (setCarrierLine) can be charged. */
    static Reply partnerCharge(Store s, JSONObject b) {
        String line = b.optString("partner") + ":" + b.optString("mdn");
        if (!s.carrierLines.contains(line)) {
            return error(403, "not_eligible", "This line cannot be billed");
        }
        return null;
    }

    /** Store billing: only a receipt the store (InAppBillingStandIn) issued for the product is good. */
    static Reply storeReceipt(JSONObject b, String productId) {
        if (!com.android.vending.billing.InAppBillingStandIn.isIssued(b.optString("transaction_receipt", null), productId)) {
            return error(403, "invalid_receipt", "The store did not issue this receipt");
        }
        return null;
    }

    static Reply consumables(Store s, Request r, Account a, int i) {
        String what = r.s(i);
        if (what == null && "POST".equals(r.method)) {
            JSONObject b = r.json();
            String productId = b.optString("product_id", b.optString("plan_id", null));
            if (productId == null) {
                return error(400, "product_missing", "A product id is required");
            }
            Reply refused = b.has("partner") ? partnerCharge(s, b) : storeReceipt(b, productId);
            if (refused != null) return refused;
            String tx = b.optString("transaction_id", null);
            for (JSONObject c : a.consumables) {
                if (tx != null && tx.equals(c.optString("transaction_id", null))) {
                    return error(409, "transaction_conflict", "This transaction was already applied");
                }
            }
            JSONObject c = copy(b);
            put(c, "id", s.nextId("cs"));
            put(c, "token", UUID.randomUUID().toString().replace("-", ""));
            put(c, "status", "available");
            a.consumables.add(c);
            touch(s, a, "consumables");
            return new Reply(201, c);
        }
        if ("tokens".equals(what) && r.s(i + 1) != null && "consume".equals(r.s(i + 2))) {
            for (JSONObject c : a.consumables) {
                if (r.s(i + 1).equals(c.optString("token")) && "available".equals(c.optString("status"))) {
                    put(c, "status", "used");
                    touch(s, a, "consumables");
                    return new Reply(200, c);
                }
            }
            return error(404, "no_consumable", "No unused consumable for this token");
        }
        if (what != null && "consume".equals(r.s(i + 1))) {
            for (JSONObject c : a.consumables) {
                if (what.equals(c.optString("product_id")) && "available".equals(c.optString("status"))) {
                    put(c, "status", "used");
                    touch(s, a, "consumables");
                    return new Reply(200, c);
                }
            }
            return error(404, "no_consumable", "No unused consumable of this product");
        }
        return new Reply(200, list(a.consumables, 0, Integer.MAX_VALUE));
    }

    static Reply entitlements(Account a) {
        JSONObject o = list(a.entitlements, 0, Integer.MAX_VALUE);
        put(o, "plan_type", a.plan);
        put(o, "allocated_storage", a.allocatedStorage());
        return new Reply(200, o);
    }

    /** The store (googleplay) products a free account may buy: its plans and those a partner sells, none it holds. */
    static Reply available(Store s, Account a) {
        List<JSONObject> out = new ArrayList<>();
        List<String> sold = new ArrayList<>(java.util.Arrays.asList(STORE_PLANS));
        for (JSONObject pp : s.partnerPlans) {
            if ("googleplay".equals(pp.optString("channel"))) sold.add(pp.optString("offering_code"));
        }
        for (String productId : "free".equals(a.plan) ? sold : new ArrayList<String>()) {
            boolean held = false;
            for (JSONObject e : a.entitlements) {
                held |= productId.equals(e.optString("product_id"));
            }
            if (!held && !("trial".equals(planOf(productId)) && !a.plans.isEmpty())) {
                JSONObject e = new JSONObject();
                put(e, "product_id", productId);
                put(e, "status", "available");
                out.add(e);
            }
        }
        return new Reply(200, list(out, 0, Integer.MAX_VALUE));
    }

    static Reply system(Store s, Request r) {
        String what = r.s(1);
        if ("policy".equals(what)) {
            JSONObject o = new JSONObject();
            put(o, "max_upload_size", 4 * GB);
            put(o, "chunk_size", 1024 * 1024);
            put(o, "free_storage", PLAN_STORAGE.get("free"));
            // the share policies, as PolicyRequest reads them: name and conditions (source, max_duration in ms)
            JSONObject condition = new JSONObject();
            put(condition, "source", "other");
            put(condition, "max_duration", String.valueOf(SHARE_MAX_DURATION));
            JSONObject duration = new JSONObject();
            put(duration, "name", "share_duration");
            put(duration, "conditions", new JSONArray().put(condition));
            put(o, "policy", new JSONArray().put(duration));
            return new Reply(200, o);
        }
        if ("plans".equals(what)) {
            // /system/plans[/type/<type>]
            String type = "type".equals(r.s(2)) ? r.s(3) : null;
            JSONObject o = new JSONObject();
            String partner = r.query.get("partner");
            JSONArray plans = partner == null ? catalog(type) : new JSONArray();
            if (partner != null) {
                for (JSONObject pp : s.partnerPlans) {
                    if (partner.equals(pp.optString("partner")) && (type == null || type.equals(pp.optString("channel")))) {
                        plans.put(pp);
                    }
                }
            }
            put(o, "plans", plans);
            put(o, "results", plans);
            put(o, "total", plans.length());
            return new Reply(200, o);
        }
        if ("offerings".equals(what)) {
            // a list of offerings by code, as ReferralRequest reads it: the plans and the referral award
            JSONArray offerings = catalog("subscription");
            for (int i = 0; i < offerings.length(); i++) {
                put(offerings.optJSONObject(i), "code", offerings.optJSONObject(i).optString("id"));
            }
            JSONObject referral = new JSONObject();
            put(referral, "code", "referral");
            put(referral, "allowed_storage", REFERRAL_STORAGE);
            return new Reply(200, offerings.put(referral));
        }
        return error(404, "not_found", "no such resource: " + r.path);
    }

    static Reply block(Store s, Request r, Account a, int i) {
        String who = r.s(i);
        if (who == null && "POST".equals(r.method)) {
            JSONObject b = r.json();
            who = b.optString("user_id", b.optString("email", null));
        }
        if ("DELETE".equals(r.method) && who != null) {
            a.blocked.remove(who);
        } else if (who != null && !"GET".equals(r.method) && !a.blocked.contains(who)) {
            a.blocked.add(who);
        }
        JSONArray arr = new JSONArray(a.blocked);
        JSONObject o = new JSONObject();
        put(o, "results", arr);
        put(o, "total", arr.length());
        return new Reply(200, o);
    }

    static Reply referrals(Store s, Request r, Account a) {
        if ("POST".equals(r.method)) {
            // {"referrals": [{type, id (the address), first_name, last_name}], "note"}: each referral
            // is kept with the note, its own invitation link and its state, and answered as kept
            JSONObject b = r.json();
            JSONArray in = b.optJSONArray("referrals");
            JSONArray out = new JSONArray();
            for (int i = 0; in != null && i < in.length(); i++) {
                JSONObject ref = copy(in.optJSONObject(i));
                String code = s.nextId("r");
                put(ref, "note", b.optString("note", ""));
                put(ref, "referral_url", baseUrl + "/invite/" + code);
                put(ref, "status", "sent");
                a.referrals.add(ref);
                out.put(ref);
            }
            JSONObject o = new JSONObject();
            put(o, "referrals", out);
            return new Reply(201, o);
        }
        return new Reply(200, list(a.referrals, 0, Integer.MAX_VALUE));
    }

    /** External storage links (Verizon cloud, Dropbox) of the account. */
    static Reply links(Store s, Request r, Account a, int i) {
        String provider = r.s(i);
        if (provider == null && !"GET".equals(r.method)) {
            provider = r.json().optString("provider", r.json().optString("type", null));
        }
        if (provider != null) {
            if ("DELETE".equals(r.method)) {
                a.links.remove(provider);
                touch(s, a, "external_storage");
            } else if (!"GET".equals(r.method)) {
                JSONObject b = r.json();
                String token = b.optString("access_token", b.optString("token", null));
                for (Account other : s.accounts.values()) {
                    JSONObject l = other.links.get(provider);
                    if (other != a && l != null && token != null && token.equals(l.optString("access_token"))) {
                        return error(409, "credentials_already_used", "These credentials are linked to another account");
                    }
                }
                JSONObject l = copy(b);
                put(l, "provider", provider);
                put(l, "linked", true);
                put(l, "add_date", System.currentTimeMillis());
                a.links.put(provider, l);
                touch(s, a, "external_storage");
            }
        }
        JSONObject o = new JSONObject();
        for (String k : new String[]{"verizon", "dropbox"}) {
            JSONObject l = a.links.get(k);
            JSONObject e = new JSONObject();
            put(e, "linked", l != null);
            if (l != null) {
                put(e, "account", l.optString("account", null));
            }
            put(o, k, e);
        }
        return new Reply(200, o);
    }

    // ---- media -------------------------------------------------------------------------------

    static Reply mediaInfo(Store s, Request r) throws Exception {
        Account a = r.user;
        String id = r.s(1);
        String shareKey = shareKey(r);
        if (a == null && shareKey != null) {
            // "Authorization: Share <key>": whoever holds a share link may open that one item.
            String shared = s.shareLinks.get(shareKey);
            if (shared == null) {
                return error(404, "share_not_found", "No such share");
            }
            if ("share".equals(id) && "auth".equals(r.s(2))) {
                return new Reply(200, s.media.get(shared));
            }
            if (shared.equals(id) && "url".equals(r.s(2))) {
                return fileUrl(s, r, s.media.get(shared));
            }
            return error(403, "forbidden", "The share link does not open this");
        }
        if (a == null) {
            return error(401, "unauthorized", "Sign in required");
        }
        if (id == null) {
            if ("POST".equals(r.method)) { // new collection or item record
                JSONObject b = r.json();
                if (!b.has("type")) {
                    put(b, "type", "collection");
                }
                return new Reply(201, s.putMedia(a, b));
            }
            return new Reply(200, listMedia(s, r, a, null));
        }
        if ("status".equals(id)) {
            JSONObject o = new JSONObject();
            long last = 0;
            int count = 0;
            int active = 0;
            int sharedByMe = 0;
            int sharedToMe = 0;
            for (Map.Entry<String, JSONObject> e : s.media.entrySet()) {
                if (s.canSee(a, e.getKey())) {
                    JSONObject m = e.getValue();
                    last = Math.max(last, m.optLong("mod_date"));
                    count++;
                    if (!"deleted".equals(m.optString("status"))) {
                        active++;
                        if (!s.owns(a, e.getKey())) {
                            sharedToMe++;
                        } else if (m.optBoolean("shared")) {
                            sharedByMe++;
                        }
                    }
                }
            }
            put(o, "mod_date", last);
            put(o, "total", count);
            put(o, "total_active_media", active);
            put(o, "total_active_media_shared_by_me", sharedByMe);
            put(o, "total_active_media_shared_to_me", sharedToMe);
            // when each source and part of the account last changed (the media refresh's poll)
            long myMedia = 0, sharedToMeMedia = 0, sharedByMeDate = 0, sharedToMeLast = 0;
            for (Map.Entry<String, JSONObject> e : s.media.entrySet()) {
                long mod = e.getValue().optLong("mod_date");
                if (s.owns(a, e.getKey())) {
                    myMedia = Math.max(myMedia, mod);
                    if (e.getValue().optBoolean("shared")) sharedByMeDate = Math.max(sharedByMeDate, mod);
                } else if (s.canSee(a, e.getKey())) {
                    sharedToMeMedia = Math.max(sharedToMeMedia, mod);
                    sharedToMeLast = Math.max(sharedToMeLast, mod);
                }
            }
            JSONObject dates = new JSONObject();
            put(dates, "my_media", myMedia);
            put(dates, "shared_to_me_media", sharedToMeMedia);
            put(dates, "shared_to_me", sharedToMeLast);
            put(dates, "shared_by_me", sharedByMeDate);
            for (String part : new String[]{"user", "plans", "consumables", "devices", "external_storage"}) {
                put(dates, part, a.mods.getOrDefault(part, 0L));
            }
            put(o, "mod_dates", dates);
            JSONObject storage = new JSONObject();
            put(storage, "allocated", a.allocatedStorage());
            put(storage, "used", a.usedStorage);
            put(o, "storage", storage);
            put(o, "used_storage", a.usedStorage);
            put(o, "allocated_storage", a.allocatedStorage());
            return new Reply(200, o);
        }
        if ("share".equals(id) && "auth".equals(r.s(2))) {
            // Authorises a share link someone sent: the item becomes visible to this account.
            String link = shareKey != null ? shareKey : r.query.get("share_id");
            if (link == null) link = r.query.get("id");
            if (link == null) link = r.query.get("url");
            if (link != null && link.contains("/")) {
                link = link.substring(link.lastIndexOf('/') + 1);
            }
            String mid = link == null ? null : s.shareLinks.get(link);
            if (mid == null) {
                return error(404, "share_not_found", "No such share");
            }
            JSONObject rec = new JSONObject();
            put(rec, "user_id", a.id);
            put(rec, "email", a.email);
            put(rec, "add_date", System.currentTimeMillis());
            s.recipients.computeIfAbsent(mid, k -> new ArrayList<>()).add(rec);
            JSONObject m = s.media.get(mid);
            put(m, "mod_date", s.nextModDate());
            return new Reply(200, m);
        }
        JSONObject m = s.media.get(id);
        if (m == null || !s.canSee(a, id)) {
            return error(404, "media_not_found", "No such item");
        }
        String sub = r.s(2);
        if (sub == null) {
            if ("DELETE".equals(r.method)) {
                if (!s.owns(a, id)) {
                    return error(403, "forbidden", "Not your item");
                }
                put(m, "status", "deleted");
                put(m, "mod_date", s.nextModDate());
                a.usedStorage = Math.max(0, a.usedStorage - m.optLong("file_size", 0));
                return new Reply(204, null);
            }
            if ("PUT".equals(r.method) || "POST".equals(r.method)) {
                if (!s.owns(a, id)) {
                    return error(403, "forbidden", "Not your item");
                }
                JSONObject b = r.json();
                for (Iterator<String> it = b.keys(); it.hasNext(); ) {
                    String k = it.next();
                    if (!"id".equals(k) && !"media_owner_id".equals(k)) {
                        put(m, k, b.opt(k));
                    }
                }
                put(m, "mod_date", s.nextModDate());
            }
            return new Reply(200, m);
        }
        switch (sub) {
            case "items":
                return collectionItems(s, r, a, m);
            case "url":
                return fileUrl(s, r, m);
            case "share":
                return share(s, r, a, m);
            case "comments":
                return comments(s, r, a, m);
            case "likes":
                return likes(s, r, a, m);
            default:
                return error(404, "not_found", "no such resource: " + r.path);
        }
    }

    static JSONObject listMedia(Store s, Request r, Account a, String onlyCollection) {
        long since = parseLong(r.query.get("since"), parseLong(r.query.get("mod_date"), -1));
        String types = r.query.get("type");
        if (types == null) types = r.query.get("types");
        String parent = onlyCollection != null ? onlyCollection : r.query.get("collection_id");
        String results = r.query.get("results");
        String statuses = r.query.get("status");
        List<JSONObject> out = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : s.media.entrySet()) {
            JSONObject m = e.getValue();
            if (!s.canSee(a, e.getKey())) continue;
            // which source: my media, or media shared to me
            if ("my_media".equals(results) && !s.owns(a, e.getKey())) continue;
            if ("shared_to_me_media".equals(results) && s.owns(a, e.getKey())) continue;
            if (statuses != null && !("," + statuses + ",").contains("," + ("deleted".equals(m.optString("status")) ? "deleted" : "active") + ",")) continue;
            if (since >= 0) {
                if (m.optLong("mod_date") <= since) continue;
            } else if ("deleted".equals(m.optString("status"))) {
                continue;
            }
            if (types != null && !("," + types + ",").contains("," + m.optString("type") + ",")
                    && !("," + types + ",").contains("," + m.optString("media_type") + ",")) continue;
            if (parent != null) {
                JSONArray c = m.optJSONArray("collection_ids");
                boolean in = false;
                for (int i = 0; c != null && i < c.length(); i++) {
                    in |= parent.equals(c.optString(i));
                }
                if (!in) continue;
            }
            out.add(forViewer(s, a, m));
        }
        if ("shared_to_me".equals(results)) {
            // who shares with me: one record per sender, with the ids of the media they share
            Map<String, JSONObject> senders = new LinkedHashMap<>();
            for (JSONObject m : out) {
                Account owner = s.accounts.get(s.mediaOwner.get(m.optString("id")));
                if (owner == null || owner == a) continue;
                JSONObject o = senders.computeIfAbsent(owner.id, k -> new JSONObject());
                put(o, "id", owner.id);
                put(o, "event_id", owner.id + "-" + a.id);
                put(o, "email", owner.email);
                put(o, "first_name", owner.firstName);
                put(o, "mod_date", Math.max(o.optLong("mod_date"), m.optLong("mod_date")));
                put(o, "media_ids", (o.has("media_ids") ? o.optJSONArray("media_ids") : new JSONArray()).put(m.optString("id")));
            }
            out = new ArrayList<>(senders.values());
        }
        int start = (int) parseLong(r.query.get("start"), 0);
        int count = (int) parseLong(r.query.get("count"), parseLong(r.query.get("limit"), Integer.MAX_VALUE));
        return list(out, start, count);
    }

    /** The item as the viewer's listing gives it: "shared" to_me, by_me or none, and its "shares", from its owner and recipients. */
    static JSONObject forViewer(Store s, Account a, JSONObject m) {
        JSONObject c = copy(m);
        Account owner = s.accounts.get(s.mediaOwner.get(m.optString("id")));
        JSONArray shares = new JSONArray();
        for (JSONObject o : s.recipients.getOrDefault(m.optString("id"), new ArrayList<>())) {
            JSONObject share = new JSONObject();
            put(share, "status", "active");
            put(share, "add_date", o.optLong("add_date"));
            if (owner == a) {
                put(share, "share_type", "by_me");
                JSONObject to = new JSONObject();
                put(to, "id", o.optString("user_id", o.optString("email"))); // an account by its id, else the address
                put(to, "type", o.has("user_id") ? "rpcloud" : "email");
                put(to, "email", o.optString("email"));
                put(share, "recipients", new JSONArray().put(to));
                shares.put(share);
            } else if (owner != null && (a.id.equals(o.optString("user_id")) || o.optString("email").equalsIgnoreCase(a.email))) {
                put(share, "share_type", "to_me");
                put(share, "sender", owner.toJson(false));
                put(share, "viewed", o.optBoolean("viewed"));
                shares.put(share);
            }
        }
        put(c, "shared", shares.length() == 0 ? "none" : owner == a ? "by_me" : "to_me");
        put(c, "media_owner", owner == a);
        put(c, "shares", shares);
        return c;
    }

    static Reply collectionItems(Store s, Request r, Account a, JSONObject collection) {
        String cid = collection.optString("id");
        if ("GET".equals(r.method)) {
            return new Reply(200, listMedia(s, r, a, cid));
        }
        if (!s.owns(a, cid)) {
            return error(403, "forbidden", "Not your collection");
        }
        List<String> ids = new ArrayList<>();
        if (r.s(3) != null) {
            ids.add(r.s(3));
        } else {
            JSONObject b = r.json();
            JSONArray arr = b.optJSONArray("ids");
            if (arr == null) arr = b.optJSONArray("media_ids");
            if (arr == null) arr = b.optJSONArray("items");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                Object o = arr.opt(i);
                ids.add(o instanceof JSONObject ? ((JSONObject) o).optString("id") : String.valueOf(o));
            }
        }
        boolean remove = "DELETE".equals(r.method);
        for (String id : ids) {
            JSONObject m = s.media.get(id);
            if (m == null || !s.owns(a, id)) continue;
            JSONArray c = m.optJSONArray("collection_ids");
            JSONArray n = new JSONArray();
            for (int i = 0; c != null && i < c.length(); i++) {
                if (!cid.equals(c.optString(i))) n.put(c.optString(i));
            }
            if (!remove) n.put(cid);
            put(m, "collection_ids", n);
            put(m, "mod_date", s.nextModDate());
        }
        put(collection, "mod_date", s.nextModDate());
        return new Reply(200, listMedia(s, r, a, cid));
    }

    static Reply fileUrl(Store s, Request r, JSONObject m) {
        String delivery = r.query.getOrDefault("delivery_type", "download");
        String id = m.optString("id");
        boolean video = "video".equals(m.optString("media_type")) || "video".equals(m.optString("type"));
        if (video && delivery.startsWith("hls") && !m.optBoolean("hls_ready", false)) {
            Reply rep = error(503, "hls_not_ready", "HLS not ready");
            rep.headers.put("Retry-After", "1");
            return rep;
        }
        long expires = System.currentTimeMillis() / 1000L + 3600L;
        // a download names the file as the item's file name ends (its extension), as stored files do
        String named = m.optString("file_name");
        String ext = named.lastIndexOf('.') > 0 ? named.substring(named.lastIndexOf('.')) : "";
        String file = delivery.startsWith("hls") ? id + ".m3u8" : id + ext;
        String sig = sign(file + ":" + expires);
        JSONObject o = new JSONObject();
        String url = baseUrl + "/files/download/" + file + "?expires=" + expires + "&signature=" + sig;
        put(o, "url", url);
        put(o, "delivery_type", delivery);
        put(o, "expires", expires);
        if (r.query.containsKey("max_bitrate")) {
            put(o, "max_bitrate", parseLong(r.query.get("max_bitrate"), -1));
        }
        return new Reply(200, o);
    }

    static String sign(String v) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(SIGNING_SECRET, "HmacSHA256"));
            byte[] h = mac.doFinal(v.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** This server's own key for the file URLs it hands out; made fresh each run. */
    private static final byte[] SIGNING_SECRET = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);

    static Reply files(Store s, Request r) {
        // /files/download/<file>?expires&signature, /files/get_thumbnail?id=
        if ("download".equals(r.s(1)) && r.s(2) != null) {
            String file = r.s(2);
            String expires = r.query.get("expires");
            String sig = r.query.get("signature");
            if (expires == null || sig == null || !sign(file + ":" + expires).equals(sig)) {
                return error(403, "bad_signature", "The URL signature is not valid");
            }
            if (parseLong(expires, 0) < System.currentTimeMillis() / 1000L) {
                return error(403, "expired", "The URL has expired");
            }
            String id = file.endsWith(".m3u8") ? file.substring(0, file.length() - 5) : file;
            if (!s.media.containsKey(id) && id.lastIndexOf('.') > 0) {
                id = id.substring(0, id.lastIndexOf('.')); // the file's extension
            }
            JSONObject m = s.media.get(id);
            if (m == null) {
                return error(404, "media_not_found", "No such item");
            }
            if (file.endsWith(".m3u8")) {
                // the segment carries its own signature, as each file URL does
                String pl = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n" + id + ".ts?expires=" + expires
                        + "&signature=" + sign(id + ".ts:" + expires) + "\n#EXT-X-ENDLIST\n";
                return Reply.bytes(200, "application/vnd.apple.mpegurl", pl.getBytes(StandardCharsets.UTF_8));
            }
            byte[] data = s.files.get(id);
            return Reply.bytes(200, m.optString("mime_type", "application/octet-stream"), data == null ? new byte[0] : data);
        }
        if ("get_thumbnail".equals(r.s(1))) {
            String id = r.query.get("id");
            if (id == null || !s.media.containsKey(id)) {
                return error(404, "media_not_found", "No such item");
            }
            return Reply.bytes(200, "image/jpeg", thumbnail(s.files.get(id)));
        }
        return error(404, "not_found", "no such resource: " + r.path);
    }

    /** A 256 px JPEG of the item: a photo's own picture scaled; a video (no frame decoder here) a plain grey frame. */
    static byte[] thumbnail(byte[] data) {
        java.awt.image.BufferedImage picture = null;
        try {
            picture = data == null ? null : javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data));
        } catch (IOException e) {
            // not a picture: the grey frame
        }
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = out.createGraphics();
        g.setColor(java.awt.Color.DARK_GRAY);
        g.fillRect(0, 0, 256, 256);
        if (picture != null) {
            g.drawImage(picture, 0, 0, 256, 256, null);
        }
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(out, "jpg", jpeg);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return jpeg.toByteArray();
    }

    // ---- uploads -----------------------------------------------------------------------------

    static Reply mediaFiles(Store s, Request r) {
        Account a = r.user;
        if (a == null) {
            return error(401, "unauthorized", "Sign in required");
        }
        String what = r.s(1);
        String named = r.query.get("upload_id");
        if (what == null && named != null && s.uploads.containsKey(named)) {
            // the older uploads name the upload in the query: a chunk is POSTed, a cancel is a PUT
            if (!"PUT".equals(r.method)) {
                what = "uploads";
            } else if (a.id.equals(s.uploads.get(named).optString("owner"))) {
                s.files.remove(named);
                put(s.uploads.get(named), "status", "cancelled");
                return new Reply(204, null);
            }
        }
        if (what == null && "POST".equals(r.method)) { // one-shot upload
            JSONObject m = new JSONObject();
            put(m, "file_name", r.query.getOrDefault("file_name", "upload"));
            put(m, "media_type", r.query.getOrDefault("media_type", "photo"));
            put(m, "file_size", r.body.length);
            JSONObject item = s.putMedia(a, m);
            s.files.put(item.optString("id"), r.body);
            return new Reply(201, item);
        }
        if ("init".equals(what)) {
            JSONObject b = r.json();
            long size = b.optLong("file_size", parseLong(r.query.get("file_size"), 0));
            if (a.usedStorage + size > a.allocatedStorage()) {
                return error(413, "quota_exceeded", "Not enough storage");
            }
            String uid = s.nextId("up");
            JSONObject u = copy(b);
            for (Map.Entry<String, String> e : r.query.entrySet()) {
                if (!u.has(e.getKey())) put(u, e.getKey(), e.getValue());
            }
            put(u, "upload_id", uid);
            put(u, "id", uid);
            put(u, "owner", a.id);
            put(u, "received", 0);
            put(u, "status", "open");
            s.uploads.put(uid, u);
            s.files.put(uid, new byte[0]);
            JSONObject o = new JSONObject();
            put(o, "upload_id", uid);
            put(o, "id", uid);
            put(o, "upload_url", baseUrl + "/v1/media_files/uploads/" + uid);
            put(o, "chunk_size", 1024 * 1024);
            return new Reply(200, o); // the older uploads take only 200 as success
        }
        if ("uploads".equals(what) || "images".equals(what)) {
            String uid = r.s(2);
            if (uid == null) uid = r.query.get("upload_id");
            if (uid == null) uid = r.query.get("id");
            JSONObject u = uid == null ? null : s.uploads.get(uid);
            if (u == null || !a.id.equals(u.optString("owner"))) {
                return error(404, "upload_not_found", "No such upload");
            }
            if ("images".equals(what)) {
                s.files.put(uid + "/image", r.body); // the item's picture, beside its bytes
            } else if (!"GET".equals(r.method)) {
                byte[] old = s.files.get(uid);
                byte[] n = new byte[old.length + r.body.length];
                System.arraycopy(old, 0, n, 0, old.length);
                System.arraycopy(r.body, 0, n, old.length, r.body.length);
                s.files.put(uid, n);
                put(u, "received", n.length);
                put(u, "offset", n.length); // where the next chunk starts
            }
            return new Reply(200, u);
        }
        if ("upload_status".equals(what)) {
            String uid = r.query.get("upload_id");
            if (uid == null) uid = r.query.get("id");
            JSONObject u = uid == null ? null : s.uploads.get(uid);
            if (u == null) {
                return error(404, "upload_not_found", "No such upload");
            }
            return new Reply(200, u);
        }
        if ("commit".equals(what)) {
            JSONObject b = r.json();
            String uid = b.optString("upload_id", r.query.get("upload_id"));
            if (uid == null) uid = r.s(2);
            JSONObject u = uid == null ? null : s.uploads.get(uid);
            if (u == null || !a.id.equals(u.optString("owner"))) {
                return error(404, "upload_not_found", "No such upload");
            }
            if ("committed".equals(u.optString("status"))) {
                return new Reply(200, s.media.get(u.optString("media_id")));
            }
            byte[] data = s.files.remove(uid);
            JSONObject m = new JSONObject();
            for (Iterator<String> it = u.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!k.equals("id") && !k.equals("owner") && !k.equals("status") && !k.equals("received")) {
                    put(m, k, u.opt(k));
                }
            }
            for (Iterator<String> it = b.keys(); it.hasNext(); ) {
                String k = it.next();
                put(m, k, b.opt(k));
            }
            m.remove("upload_id");
            put(m, "file_size", data == null ? 0 : data.length);
            JSONObject item = s.putMedia(a, m);
            s.files.put(item.optString("id"), data);
            put(u, "status", "committed");
            put(u, "media_id", item.optString("id"));
            return new Reply(200, item);
        }
        if ("GET".equals(r.method) && r.seg.length == 2 && s.media.containsKey(what) && s.owns(a, what)) {
            // the address an upload gives its item: the file's bytes
            byte[] data = s.files.get(what);
            return Reply.bytes(200, s.media.get(what).optString("mime_type", "application/octet-stream"),
                    data == null ? new byte[0] : data);
        }
        return error(404, "not_found", "no such resource: " + r.path);
    }

    // ---- sharing, comments, likes ------------------------------------------------------------

    static Reply share(Store s, Request r, Account a, JSONObject m) {
        String id = m.optString("id");
        String sub = r.s(3);
        List<JSONObject> rec = s.recipients.computeIfAbsent(id, k -> new ArrayList<>());
        if ("recipients".equals(sub) && "url".equals(r.s(6))) {
            // the link one recipient (type r.s(4), id r.s(5)) opens
            JSONObject o = new JSONObject();
            put(o, "url", linkOf(s, id));
            return new Reply(200, o);
        }
        if ("senders".equals(sub) && r.s(4) != null && !"GET".equals(r.method)) {
            // .../share/senders/<sender>/me: the recipient drops (DELETE) or has viewed (POST) the share
            for (Iterator<JSONObject> it = rec.iterator(); it.hasNext(); ) {
                JSONObject o = it.next();
                if (a.id.equals(o.optString("user_id")) || (a.email != null && a.email.equalsIgnoreCase(o.optString("email")))) {
                    if ("DELETE".equals(r.method)) {
                        it.remove();
                    } else {
                        put(o, "viewed", true);
                    }
                }
            }
            put(m, "mod_date", s.nextModDate());
            return new Reply("DELETE".equals(r.method) ? 204 : 200, null);
        }
        if ("recipients".equals(sub) && !"POST".equals(r.method)) { // a POST adds recipients, as to the share
            if ("DELETE".equals(r.method) && r.s(5) != null) {
                String who = r.s(5);
                rec.removeIf(o -> who.equals(o.optString("email")) || who.equals(o.optString("user_id")));
            }
            return new Reply(200, list(rec, 0, Integer.MAX_VALUE));
        }
        if ("senders".equals(sub)) {
            List<JSONObject> senders = new ArrayList<>();
            Account owner = s.accounts.get(s.mediaOwner.get(id));
            if (owner != null) {
                JSONObject o = new JSONObject();
                put(o, "user_id", owner.id);
                put(o, "email", owner.email);
                put(o, "first_name", owner.firstName);
                senders.add(o);
            }
            return new Reply(200, list(senders, 0, Integer.MAX_VALUE));
        }
        if ("GET".equals(r.method) && sub == null) {
            JSONObject o = new JSONObject();
            put(o, "url", linkOf(s, id));
            put(o, "recipients", new JSONArray(rec));
            return new Reply(200, o);
        }
        if (!s.owns(a, id)) {
            return error(403, "forbidden", "Not your item");
        }
        if ("DELETE".equals(r.method)) {
            rec.clear();
            s.shareLinks.values().remove(id);
            put(m, "shared", false);
            put(m, "mod_date", s.nextModDate());
            return new Reply(204, null);
        }
        JSONObject b = r.json();
        JSONArray to = b.optJSONArray("recipients");
        if (to == null) to = b.optJSONArray("emails");
        for (int i = 0; to != null && i < to.length(); i++) {
            Object o = to.opt(i);
            JSONObject one = o instanceof JSONObject ? copy((JSONObject) o) : new JSONObject();
            if (!(o instanceof JSONObject)) put(one, "email", String.valueOf(o));
            Account target = s.byEmail(one.optString("email"));
            if (target != null) {
                if (target.blocked.contains(a.id) || target.blocked.contains(a.email)) {
                    continue;
                }
                put(one, "user_id", target.id);
                JSONObject n = new JSONObject();
                put(n, "type", "share");
                put(n, "media_id", id);
                put(n, "sender_id", a.id);
                put(n, "message", b.optString("message", b.optString("note", "")));
                s.putNotification(target, n);
            }
            put(one, "add_date", System.currentTimeMillis());
            rec.add(one);
        }
        put(m, "shared", true);
        put(m, "mod_date", s.nextModDate());
        JSONObject o = new JSONObject();
        put(o, "url", linkOf(s, id));
        put(o, "share_url", linkOf(s, id));
        put(o, "recipients", new JSONArray(rec));
        return new Reply(201, o);
    }

    static String linkOf(Store s, String mediaId) {
        for (Map.Entry<String, String> e : s.shareLinks.entrySet()) {
            if (e.getValue().equals(mediaId)) {
                return baseUrl + "/share/" + e.getKey();
            }
        }
        String key = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        s.shareLinks.put(key, mediaId);
        return baseUrl + "/share/" + key;
    }

    /** A share link opened: /share/<key> or /s/<key>. */
    static Reply shareLink(Store s, Request r) {
        String key = r.s(1);
        String id = key == null ? null : s.shareLinks.get(key);
        if (id == null) {
            return error(404, "share_not_found", "No such share");
        }
        JSONObject m = copy(s.media.get(id));
        m.remove("media_owner_id");
        return new Reply(200, m);
    }

    static Reply comments(Store s, Request r, Account a, JSONObject m) {
        String id = m.optString("id");
        List<JSONObject> list = s.comments.computeIfAbsent(id, k -> new ArrayList<>());
        if ("POST".equals(r.method)) {
            JSONObject b = r.json();
            String text = b.optString("text", b.optString("comment", b.optString("message", "")));
            if (text.isEmpty()) {
                return error(400, "comment_empty", "A comment needs text");
            }
            JSONObject c = new JSONObject();
            put(c, "id", s.nextId("c"));
            put(c, "text", text);
            put(c, "user_id", a.id);
            put(c, "first_name", a.firstName);
            put(c, "create_date", System.currentTimeMillis());
            list.add(c);
            put(m, "comment_count", list.size());
            put(m, "mod_date", s.nextModDate());
            Account owner = s.accounts.get(s.mediaOwner.get(id));
            if (owner != null && owner != a) {
                JSONObject n = new JSONObject();
                put(n, "type", "comment");
                put(n, "media_id", id);
                put(n, "sender_id", a.id);
                put(n, "message", text);
                s.putNotification(owner, n);
            }
            return new Reply(201, c);
        }
        if ("PUT".equals(r.method) && r.s(3) != null) {
            for (JSONObject c : list) {
                if (r.s(3).equals(c.optString("id")) && a.id.equals(c.optString("user_id"))) {
                    JSONObject b = r.json();
                    put(c, "text", b.optString("text", b.optString("comment", c.optString("text"))));
                    put(m, "mod_date", s.nextModDate());
                    return new Reply(200, c);
                }
            }
            return error(404, "comment_not_found", "No such comment");
        }
        if ("DELETE".equals(r.method) && r.s(3) != null) {
            String cid = r.s(3);
            boolean removed = list.removeIf(c -> cid.equals(c.optString("id"))
                    && (a.id.equals(c.optString("user_id")) || s.owns(a, id)));
            if (!removed) {
                return error(404, "comment_not_found", "No such comment");
            }
            put(m, "comment_count", list.size());
            put(m, "mod_date", s.nextModDate());
            return new Reply(204, null);
        }
        return new Reply(200, list(list, 0, Integer.MAX_VALUE));
    }

    static Reply likes(Store s, Request r, Account a, JSONObject m) {
        String id = m.optString("id");
        List<String> list = s.likes.computeIfAbsent(id, k -> new ArrayList<>());
        if ("POST".equals(r.method) || "PUT".equals(r.method)) {
            if (!list.contains(a.id)) list.add(a.id);
        } else if ("DELETE".equals(r.method)) {
            list.remove(a.id);
        }
        put(m, "like_count", list.size());
        if (!"GET".equals(r.method)) {
            put(m, "mod_date", s.nextModDate());
        }
        JSONObject o = new JSONObject();
        put(o, "like_count", list.size());
        put(o, "liked", list.contains(a.id));
        put(o, "results", new JSONArray(list));
        return new Reply(200, o);
    }

    // ---- notifications -----------------------------------------------------------------------

    static Reply notifications(Store s, Request r, int i) {
        Account a = r.user;
        if (a == null) {
            return error(401, "unauthorized", "Sign in required");
        }
        List<JSONObject> list = s.notifications.computeIfAbsent(a.id, k -> new ArrayList<>());
        String id = r.s(i);
        if ("clear".equals(id)) {
            for (JSONObject n : list) {
                put(n, "status", "read");
                put(n, "mod_date", s.nextModDate());
            }
            return new Reply(200, new JSONObject());
        }
        if (id != null) {
            for (JSONObject n : list) {
                if (id.equals(n.optString("id"))) {
                    if ("DELETE".equals(r.method)) {
                        list.remove(n);
                        return new Reply(204, null);
                    }
                    if (!"GET".equals(r.method)) {
                        put(n, "status", r.json().optString("status", "read"));
                        put(n, "mod_date", s.nextModDate());
                    }
                    return new Reply(200, n);
                }
            }
            return error(404, "notification_not_found", "No such notification");
        }
        long since = parseLong(r.query.get("since"), -1);
        List<JSONObject> out = new ArrayList<>();
        long last = 0;
        for (JSONObject n : list) {
            last = Math.max(last, n.optLong("mod_date"));
            if (n.optLong("mod_date") > since) out.add(n);
        }
        int pageSize = (int) parseLong(r.query.get("count"), 100);
        int pageIndex = (int) parseLong(r.query.get("page_index"), 0);
        int start = (int) parseLong(r.query.get("start"), (long) pageIndex * pageSize);
        JSONObject o = list(out, start, pageSize);
        put(o, "mod_date", last);
        put(o, "sequence", list.size());
        put(o, "page_index", start / Math.max(1, pageSize));
        put(o, "page_token", "p" + (start + pageSize));
        put(o, "has_more", start + pageSize < out.size());
        return new Reply(200, o);
    }

    // ---- partner hosts: Verizon cloud, Dropbox, partner sign-in ------------------------------

    /**
     * The partner storage services and their sign-in: /<area>/authorize shows a sign-in page that
     * sends the browser on to redirect_uri with a code; /<area>/oauth2/token (or /token) trades the
     * code for an access token; /<area>/account tells whose token it is.
     */
    static Reply partner(Store s, Request r, String area) {
        String what = r.s(r.seg.length > 0 && "oauth2".equals(r.s(0)) ? 1 : 0);
        // The code is issued without checking client_id, response_type or redirect_uri, which an
        // OAuth 2.0 authorization endpoint such as Dropbox's requires and validates; whatever
        // login_hint names becomes the signed-in user.
        if ("authorize".equals(what)) {
            String redirect = r.query.get("redirect_uri");
            String state = r.query.get("state");
            String code = UUID.randomUUID().toString().replace("-", "");
            s.partnerCodes.put(code, area + ":" + r.query.getOrDefault("login_hint", "user@" + area));
            String target = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                    + (state == null ? "" : "&state=" + state);
            if ("POST".equals(r.method) || r.query.containsKey("approve")) {
                Reply rep = Reply.bytes(302, "text/html", new byte[0]);
                rep.headers.put("Location", target);
                return rep;
            }
            String html = "<html><body><form method=\"POST\" action=\"" + r.path + "?"
                    + r.ex.getRequestURI().getRawQuery() + "\"><input type=\"submit\" value=\"Allow\"/></form>"
                    + "<a id=\"approve\" href=\"" + target + "\">Allow</a></body></html>";
            return Reply.bytes(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        // Only the code is checked here: grant_type, redirect_uri and the client credentials,
        // which an OAuth 2.0 token endpoint requires, are not; as there, a code works only once,
        // since it is removed when traded.
        if ("token".equals(what)) {
            JSONObject b = r.json();
            String code = b.optString("code", r.query.get("code"));
            String who = code == null ? null : s.partnerCodes.remove(code);
            if (who == null) {
                return error(400, "invalid_grant", "The code is not valid");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            s.partnerTokens.put(token, who);
            JSONObject o = new JSONObject();
            put(o, "access_token", token);
            // A refresh_token grant is refused here, because only a code is looked up, while
            // Dropbox's token endpoint accepts one.
            put(o, "refresh_token", UUID.randomUUID().toString().replace("-", ""));
            put(o, "token_type", "bearer");
            put(o, "uid", who);
            put(o, "account_id", who);
            return new Reply(200, o);
        }
        if ("account".equals(what) || "users".equals(what)) {
            String token = bearer(r);
            String who = token == null ? null : s.partnerTokens.get(token);
            if (who == null) {
                return error(401, "invalid_token", "The access token is not valid");
            }
            JSONObject o = new JSONObject();
            put(o, "id", who);
            put(o, "uid", who);
            put(o, "account_id", who);
            put(o, "alias", who.substring(who.indexOf(':') + 1));
            put(o, "email", who.substring(who.indexOf(':') + 1));
            put(o, "display_name", who.substring(who.indexOf(':') + 1));
            return new Reply(200, o);
        }
        return error(404, "not_found", "no such resource: " + r.path);
    }

    // ------------------------------------------------------------------------------------------
    // helpers
    // ------------------------------------------------------------------------------------------

    static JSONObject list(List<JSONObject> all, int start, int count) {
        JSONObject o = new JSONObject();
        JSONArray arr = new JSONArray();
        int end = (int) Math.min((long) start + count, all.size());
        for (int i = Math.max(0, start); i < end; i++) {
            arr.put(all.get(i));
        }
        put(o, "total", all.size());
        put(o, "start", start);
        put(o, "count", arr.length());
        put(o, "results", arr);
        return o;
    }

    static void put(JSONObject o, String k, Object v) {
        try {
            if (v == null) {
                o.remove(k);
            } else {
                o.put(k, v);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static long parseLong(String s, long dflt) {
        if (s == null) return dflt;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static Map<String, String> parseQuery(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null || q.isEmpty()) return m;
        for (String kv : q.split("&")) {
            int eq = kv.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
                m.put(k, v);
            } catch (Exception e) {
                // skip a malformed pair
            }
        }
        return m;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String httpDate(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(d);
    }
}
