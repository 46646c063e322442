/*
 * Stand-in for the social services the app posts to: Facebook's Graph API (under /graph) and
 * Twitter's REST and upload APIs and its OAuth sign-in (under /twitter/1.1, /twitter/upload/1.1
 * and /twitter/oauth), served by the cloud
 * stand-in's HTTP server on 127.0.0.1. It keeps what is posted (statuses, uploaded media, feed
 * links, videos) and answers from that; a Graph or Twitter call needs a token a test registered.
 */
package cloudstandin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class SocialStandIn {
    private static final AtomicLong ids = new AtomicLong(1000);
    /** Facebook access token -> the user it signs in. */
    private static final Map<String, JSONObject> facebookUsers = new HashMap<>();
    private static final List<JSONObject> facebookPosts = new ArrayList<>();
    /** Twitter access tokens that were granted. */
    private static final List<String> twitterTokens = new ArrayList<>();
    /** Twitter access token -> the account it signs in. */
    private static final Map<String, JSONObject> twitterUsers = new HashMap<>();
    private static final List<JSONObject> tweets = new ArrayList<>();
    /** The Twitter account the sign-in page signs in (the person at the page), set by a test. */
    private static JSONObject twitterAccount;
    /** OAuth request tokens issued -> the callback the page sends the verifier to. */
    private static final Map<String, String> requestTokens = new HashMap<>();
    /** Verifiers the page gave -> the request token each approves. */
    private static final Map<String, String> verifiers = new HashMap<>();
    private static final Map<Long, Integer> uploadedMediaSizes = new HashMap<>();
    /** Mails the relay was asked to send: the posted form fields. */
    private static final List<Map<String, String>> mails = new ArrayList<>();

    private SocialStandIn() {
    }

    /** A test registers the Facebook user an access token signs in. */
    public static synchronized void addFacebookUser(String token, String id, String firstName, String lastName, String email)
            throws org.json.JSONException {
        JSONObject u = new JSONObject();
        u.put("id", id);
        u.put("first_name", firstName);
        u.put("last_name", lastName);
        u.put("name", firstName + " " + lastName);
        u.put("email", email);
        facebookUsers.put(token, u);
    }

    /** A test registers a Twitter access token the sign-in granted. */
    public static synchronized void addTwitterToken(String token) {
        twitterTokens.add(token);
    }

    /** A test registers a Twitter access token and the account it signs in. */
    public static synchronized void addTwitterUser(String token, long id, String name, String screenName) {
        twitterTokens.add(token);
        try {
            twitterUsers.put(token, new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("name", name)
                    .put("screen_name", screenName));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A test sets the Twitter account that signs in on the sign-in page. */
    public static synchronized void setTwitterAccount(long id, String name, String screenName) throws org.json.JSONException {
        twitterAccount = new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("name", name).put("screen_name", screenName);
    }

    public static synchronized List<JSONObject> facebookPosts() {
        return new ArrayList<>(facebookPosts);
    }

    public static synchronized List<Map<String, String>> mails() {
        return new ArrayList<>(mails);
    }

    public static synchronized List<JSONObject> tweets() {
        return new ArrayList<>(tweets);
    }

    /** The byte size of an uploaded Twitter media. */
    public static synchronized int uploadedMediaSize(long id) {
        return uploadedMediaSizes.get(id);
    }

    static synchronized void reset() {
        facebookUsers.clear();
        facebookPosts.clear();
        twitterTokens.clear();
        twitterUsers.clear();
        twitterAccount = null;
        requestTokens.clear();
        verifiers.clear();
        tweets.clear();
        uploadedMediaSizes.clear();
        mails.clear();
    }

    // ---- mail relay ----

    /** POST /mailer/sharevideo.html: a share mail (emailTo, clipUrl, clipTitle, message...). */
    static void mailer(HttpExchange ex) throws IOException {
        byte[] body = CloudStandIn.readAll(ex.getRequestBody());
        Map<String, String> form = parse(new String(body, StandardCharsets.UTF_8));
        int status;
        if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().endsWith("/sharevideo.html")) {
            status = 404;
        } else if (form.getOrDefault("emailTo", "").isEmpty() || form.getOrDefault("clipUrl", "").isEmpty()) {
            status = 500;
        } else {
            synchronized (SocialStandIn.class) {
                mails.add(form);
            }
            status = 200;
        }
        ex.sendResponseHeaders(status, -1);
        ex.close();
    }

    // ---- Graph ----

    static void graph(HttpExchange ex) throws IOException {
        try {
            graph0(ex);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private static void graph0(HttpExchange ex) throws IOException, org.json.JSONException {
        byte[] body = CloudStandIn.readAll(ex.getRequestBody());
        Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
        }
        String path = ex.getRequestURI().getPath().substring("/graph".length());
        synchronized (SocialStandIn.class) {
            JSONObject user = facebookUsers.get(params.get("access_token"));
            if (user == null) {
                send(ex, 400, error("OAuthException", "invalid access token"));
                return;
            }
            String method = ex.getRequestMethod();
            if ("GET".equals(method) && path.equals("/me")) {
                send(ex, 200, user);
            } else if ("POST".equals(method) && (path.equals("/me/links") || path.equals("/me/feed"))) {
                JSONObject post = new JSONObject();
                post.put("id", user.getString("id") + "_" + ids.incrementAndGet());
                post.put("from", user.getString("id"));
                for (String k : new String[] {"message", "name", "caption", "description", "link"}) {
                    post.put(k, params.getOrDefault(k, ""));
                }
                // created_time is stored as a number of epoch seconds, unlike the Graph API, which
                // gives it as an ISO 8601 date string.
                post.put("created_time", System.currentTimeMillis() / 1000);
                facebookPosts.add(post);
                send(ex, 200, new JSONObject().put("id", post.getString("id")));
            } else if ("POST".equals(method) && path.equals("/me/videos")) {
                JSONObject video = new JSONObject();
                video.put("id", String.valueOf(ids.incrementAndGet()));
                video.put("from", user.getString("id"));
                video.put("size", body.length);
                facebookPosts.add(video);
                send(ex, 200, new JSONObject().put("id", video.getString("id")));
            } else if ("GET".equals(method) && path.equals("/fql")) {
                // Rows come from what was posted: videos for "FROM video", links for "FROM stream".
                String q = params.getOrDefault("q", "");
                JSONArray data = new JSONArray();
                for (JSONObject p : facebookPosts) {
                    boolean video = p.has("size");
                    // The FQL text is not parsed: only the substrings "FROM video" and "FROM
                    // stream" are looked for, and any WHERE clause, selected columns or limit are
                    // ignored, so every matching post is returned whole.
                    if ((q.contains("FROM video") && video) || (q.contains("FROM stream") && !video)) {
                        data.put(p);
                    }
                }
                send(ex, 200, new JSONObject().put("data", data));
            } else {
                send(ex, 404, error("GraphMethodException", "unsupported request " + method + " " + path));
            }
        }
    }

    // ---- Twitter ----

    static void twitter(HttpExchange ex) throws IOException {
        try {
            twitter0(ex);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private static void twitter0(HttpExchange ex) throws IOException, org.json.JSONException {
        byte[] body = CloudStandIn.readAll(ex.getRequestBody());
        String path = ex.getRequestURI().getPath().substring("/twitter".length());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        synchronized (SocialStandIn.class) {
            if (path.startsWith("/oauth/")) {
                oauth(ex, path, body, auth);
                return;
            }
            String token = null;
            if (auth != null) {
                for (String t : twitterTokens) {
                    // Any granted token written anywhere in the Authorization header as
                    // oauth_token="…" is accepted, and the OAuth signature and nonce are not
                    // checked, unlike Twitter, which rejects a request whose OAuth 1.0a signature
                    // does not verify.
                    if (auth.contains("oauth_token=\"" + t + "\"")) {
                        token = t;
                    }
                }
            }
            if (token == null) {
                send(ex, 401, twitterError(89, "Invalid or expired token."));
                return;
            }
            // The recorded size is the length of the whole request body, so a multipart upload
            // also counts its boundaries and other form fields, where Twitter reports the size of
            // the media itself.
            if (path.equals("/upload/1.1/media/upload.json")) {
                long id = ids.incrementAndGet();
                uploadedMediaSizes.put(id, body.length);
                JSONObject media = new JSONObject();
                media.put("media_id", id);
                media.put("media_id_string", String.valueOf(id));
                media.put("size", body.length);
                // The media type is always image/jpeg and the width and height always 0, whatever
                // was uploaded, unlike Twitter, which reports the uploaded image's real type and
                // dimensions.
                media.put("image", new JSONObject().put("image_type", "image/jpeg").put("w", 0).put("h", 0));
                send(ex, 200, media);
            } else if (path.equals("/1.1/statuses/update.json")) {
                Map<String, String> params = parse(new String(body, StandardCharsets.UTF_8));
                params.putAll(parse(ex.getRequestURI().getRawQuery()));
                String text = params.getOrDefault("status", "");
                for (JSONObject t : tweets) {
                    if (t.getString("text").equals(text) && t.getString("token").equals(token)) {
                        send(ex, 403, twitterError(187, "Status is a duplicate."));
                        return;
                    }
                }
                // Length is the count of Java chars, so an emoji counts as two and a link counts
                // its full length, unlike Twitter, which weights characters and counts every URL
                // as 23.
                if (text.length() > 280) {
                    send(ex, 403, twitterError(186, "Status is over 280 characters."));
                    return;
                }
                JSONArray media = new JSONArray();
                String mediaIds = params.get("media_ids");
                if (mediaIds != null && !mediaIds.isEmpty()) {
                    for (String m : mediaIds.split(",")) {
                        if (!uploadedMediaSizes.containsKey(Long.parseLong(m))) {
                            send(ex, 400, twitterError(324, "The validation of media ids failed."));
                            return;
                        }
                        media.put(Long.parseLong(m));
                    }
                }
                long id = ids.incrementAndGet();
                SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
                JSONObject status = new JSONObject();
                status.put("id", id);
                status.put("id_str", String.valueOf(id));
                status.put("text", text);
                status.put("created_at", f.format(new Date()));
                status.put("media_ids", media);
                status.put("token", token);
                tweets.add(status);
                // The embedded user is always the same fixed account with id 1, not the one the
                // token signs in, unlike Twitter, which returns the authenticated user with the
                // new status.
                JSONObject user = new JSONObject().put("id", 1).put("name", "user").put("screen_name", "user")
                        .put("created_at", f.format(new Date()));
                send(ex, 200, new JSONObject(status.toString()).put("user", user));
            } else if (path.equals("/1.1/account/verify_credentials.json") && twitterUsers.containsKey(token)) {
                send(ex, 200, twitterUsers.get(token));
            } else {
                send(ex, 404, twitterError(34, "Sorry, that page does not exist."));
            }
        }
    }

    /**
     * The sign-in's OAuth steps: request_token (for the consumer key) names a request token; the
     * authorize page signs in the set account and redirects to the callback with a verifier (with
     * no account, "denied"); access_token turns the request token and its verifier into an access
     * token for that account.
     */
    private static void oauth(HttpExchange ex, String path, byte[] body, String auth) throws IOException, org.json.JSONException {
        Map<String, String> p = parse(new String(body, StandardCharsets.UTF_8));
        p.putAll(parse(ex.getRequestURI().getRawQuery()));
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(oauth_\\w+)=\"([^\"]*)\"").matcher(auth == null ? "" : auth);
        while (m.find()) {
            p.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        String requestToken = p.get("oauth_token");
        String reply;
        // Only the presence of oauth_consumer_key is checked, and oauth_callback_confirmed is
        // always true, unlike Twitter, which checks the consumer key and the request's signature
        // before issuing a token.
        if (path.equals("/oauth/request_token") && p.containsKey("oauth_consumer_key")) {
            String rt = "rt" + ids.incrementAndGet();
            requestTokens.put(rt, p.getOrDefault("oauth_callback", "oob"));
            reply = "oauth_token=" + rt + "&oauth_token_secret=s" + rt + "&oauth_callback_confirmed=true";
        } else if (path.equals("/oauth/authorize") && requestTokens.containsKey(requestToken)) {
            String callback = requestTokens.get(requestToken);
            String v = "v" + ids.incrementAndGet();
            if (twitterAccount != null) {
                verifiers.put(v, requestToken);
            }
            ex.getResponseHeaders().set("Location", callback + (twitterAccount == null ? "?denied=" + requestToken
                    : "?oauth_token=" + requestToken + "&oauth_verifier=" + v));
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        } else if (path.equals("/oauth/access_token") && requestToken != null && requestToken.equals(verifiers.remove(p.get("oauth_verifier")))) {
            requestTokens.remove(requestToken);
            String at = "at" + ids.incrementAndGet();
            twitterTokens.add(at);
            twitterUsers.put(at, twitterAccount);
            reply = "oauth_token=" + at + "&oauth_token_secret=s" + at + "&user_id=" + twitterAccount.getLong("id")
                    + "&screen_name=" + twitterAccount.getString("screen_name");
        } else {
            send(ex, 401, twitterError(89, "Invalid or expired token."));
            return;
        }
        byte[] b = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/x-www-form-urlencoded");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static JSONObject twitterError(int code, String message) throws org.json.JSONException {
        return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code).put("message", message)));
    }

    private static JSONObject error(String type, String message) throws org.json.JSONException {
        return new JSONObject().put("error", new JSONObject().put("type", type).put("message", message));
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
        ex.close();
    }

    private static Map<String, String> parse(String q) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (q == null || q.isEmpty()) {
            return m;
        }
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
            String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8");
            m.put(k, v);
        }
        return m;
    }
}
