package unnamed;

import com.altarel.IMP.device.DeviceManager;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.PropertyKey;
import com.altarel.util.URL;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The web videos provider (device type 1024): channels of web videos and the user's bookmarks,
 * fetched from the web-video endpoint chosen in settings (AppConfig's web video environment) and kept in the media library by a
 * WebVideoReconciler thread. Sharing uses its link shortener, bookmarks and file links.
 */
public class WebVideoDevice extends MediaDevice {
    public static final int TYPE = 1024;

    /** Guards categoryIds and bookmarksOnly; the reconciler waits on it for work. */
    final Object lock = new Object();
    /** Channel keys queued for the reconciler. */
    final HashSet<String> categoryIds = new HashSet<String>();
    /** Channel key to channel name as the endpoint knows it. */
    final HashMap<String, String> categoryTitles = new HashMap<String, String>();
    /** Set when only the bookmarks are refreshed; the reconciler then ignores its throttling. */
    boolean bookmarksOnly;
    final WebVideoFetcher scraper;

    private final HashMap<String, URL> shortUrls = new HashMap<String, URL>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private WebVideoReconciler reconciler;

    public WebVideoDevice(Context context) {
        super(context, TYPE, "webvideos", "Web Videos", 0);
        categoryTitles.put("__DAILY_VIDEOS", "daily");
        categoryTitles.put("__NEW_AND_POPULAR", "popular");
        categoryTitles.put("__SPORTS", "sports");
        categoryTitles.put("__ENTERTAINMENT", "entertainment");
        categoryTitles.put("__MUSIC", "music");
        categoryTitles.put("__NEWS_AND_POLITICS", "news");
        categoryTitles.put("__BOOKMARKED", "BOOKMARKS");
        scraper = new WebVideoFetcher(this);
    }

    String getApiBaseUrl() {
        return AppConfig.getWebVideoEnvironment();
    }

    String getChannelsUrl() {
        return getApiBaseUrl() + "channels";
    }

    /** The signed-in cloud user, whose bookmarks are fetched; null when signed out. */
    String getUserId() {
        return LibraryUtils.isCloudSignedIn() ? LibraryUtils.getCurrentUserId() : null;
    }

    String getAccountId() {
        return LibraryUtils.getCurrentUserName();
    }

    /** Dates of the endpoint are ISO 8601 in UTC ("2014-03-01T10:20:30Z"); others give null. */
    static Date parseDate(WebVideoDevice provider, String text) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** A web video whose page is on Facebook. */
    public static boolean isFacebookItem(MediaItem item) {
        URL host = item != null ? item.getAssetUrl() : null;
        return host != null && host.toString().contains("facebook.com");
    }

    /** Enabled with auto-connect on (as DeviceManager adds it), it starts fetching its channels. */
    @Override
    protected void onAttributeChanged(Object value, String name) {
        if (name.equals("dev.prop.enabled") && value == Boolean.TRUE && getAttribute("dev.prop.autoconnect") == Boolean.TRUE) {
            fetchDetails(null, null);
        }
    }

    @Override
    public void onStart() {
        synchronized (lock) {
            if (reconciler == null) {
                reconciler = new WebVideoReconciler(this);
                reconciler.start();
            }
            categoryIds.addAll(categoryTitles.keySet());
            bookmarksOnly = false;
            lock.notifyAll();
        }
        setState(3); // connected: its items count as on it (getDeviceKind), and play
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (reconciler != null) {
                reconciler.shutdown();
                reconciler = null;
            }
        }
        executor.shutdownNow();
    }

    /** Refreshes every channel; the callback hears of a failure to queue the work. */
    public void fetchDetails(HashMap<String, Object> params, DeviceErrorCallback callback) {
        try {
            onStart();
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(this, e);
            }
        }
    }

    /** Forgets the short links made so far. */
    public synchronized void clearCache() {
        shortUrls.clear();
    }

    /** A short link for the URL, from the endpoint's shortener; short links are kept. */
    public void shortenUrl(final URL url, final ErrorCallback callback) {
        synchronized (this) {
            URL known = shortUrls.get(url.toString());
            if (known != null) {
                callback.onError(known, null);
                return;
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject answer = get(getApiBaseUrl() + "shorten?url=" + URLEncoder.encode(url.toString(), "UTF-8"));
                    URL shortUrl = new URL(answer.getString("url"));
                    synchronized (WebVideoDevice.this) {
                        shortUrls.put(url.toString(), shortUrl);
                    }
                    callback.onError(shortUrl, null);
                } catch (Exception e) {
                    callback.onError(null, e);
                }
            }
        });
    }

    /** Bookmarks the item for the signed-in user; the callback gets the bookmark's link. */
    public void addBookmark(final MediaItem item, String title, String message, final FileCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String user = getUserId();
                    if (user == null) {
                        throw new Exception("Web video bookmarks need a signed-in user");
                    }
                    JSONObject answer = get(getApiBaseUrl() + "users/" + URLEncoder.encode(user, "UTF-8")
                            + "/bookmarks/add?u=" + URLEncoder.encode(String.valueOf(getAccountId()), "UTF-8")
                            + "&url=" + URLEncoder.encode(String.valueOf(item.getAssetUrl()), "UTF-8"));
                    callback.onFile(new Url(answer.getString("url")), null);
                } catch (Exception e) {
                    callback.onFile(null, e);
                }
            }
        });
    }

    /**
     * The link under which the item's file can be fetched: a file on the phone is uploaded to the
     * service (its bytes, under its name), which answers the address it serves them at.
     */
    public void fetchFile(final MediaItem item, String profile, String type, final FileCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL asset = item.getAssetUrl();
                    JSONObject answer = asset != null && "file".equals(asset.getScheme()) ? upload(asset.toFile())
                            : get(getApiBaseUrl() + "files?url=" + URLEncoder.encode(String.valueOf(asset), "UTF-8"));
                    callback.onFile(new Url(answer.getString("url")), null);
                } catch (Exception e) {
                    callback.onFile(null, e);
                }
            }
        });
    }

    private JSONObject upload(java.io.File file) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new java.net.URL(getApiBaseUrl() + "files?name="
                + URLEncoder.encode(file.getName(), "UTF-8")).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(file.length());
        try {
            java.io.OutputStream out = connection.getOutputStream();
            try {
                java.nio.file.Files.copy(file.toPath(), out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            connection.disconnect();
            throw e;
        }
        return answer(connection);
    }

    private static JSONObject get(String address) throws Exception {
        return answer((HttpURLConnection) new java.net.URL(address).openConnection());
    }

    private static JSONObject answer(HttpURLConnection connection) throws Exception {
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("Web video request failed: " + connection.getResponseCode());
            }
            StringBuilder body = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                body.append(line);
            }
            in.close();
            return new JSONObject(body.toString());
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public boolean canBrowse(MediaItem item) {
        return true;
    }

    @Override
    public boolean canPlay(MediaItem item) {
        return item != null && item.getAssetUrl() != null;
    }

    /** A web video plays from the stream its webv: link names (play_url); another link plays as it is. */
    @Override
    public void fetchProperties(MediaItem item, int bitrate, boolean remote, ItemCallback callback) {
        URL asset = item.getAssetUrl();
        HashMap<PropertyKey, Object> properties = new HashMap<PropertyKey, Object>();
        properties.put(MediaItem.assetUrlKey, "webv".equals(asset.getScheme()) ? new URL(asset.getQueryParam("play_url")) : asset);
        callback.onProperties(this, properties, false, 0, null);
    }

    @Override
    public boolean canUpload(MediaItem item) {
        return false;
    }

    @Override
    public boolean canDownload(MediaItem item) {
        return false;
    }

    @Override
    public boolean canRename(MediaItem item) {
        return false;
    }

    @Override
    public boolean canDelete(MediaItem item) {
        return false;
    }

    @Override
    public boolean canPlayGroup(MediaItemGroup group) {
        return true;
    }
}
