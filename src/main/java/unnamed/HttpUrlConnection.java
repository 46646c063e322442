/*
 * Adapts java.net.URLConnection to HttpRequestConnection. The constructor builds the connection
 * with an optional HTTP proxy, timeouts and a User-Agent taken from system properties. Request
 * settings must be made before connecting, and connecting happens lazily on the first header,
 * response or stream access. Both streams are wrapped so that their close calls report back here.
 * The underlying connection is disconnected and dropped only after close() has been called and
 * both streams are closed, in any order.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ResponseCache;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;


public final class HttpUrlConnection implements HttpRequestConnection {

    static {
        // These static settings apply to every URLConnection in the process, not only to instances
        // of this class.
        URLConnection.setDefaultAllowUserInteraction(false);
        HttpURLConnection.setFollowRedirects(false);
        Authenticator.setDefault(null);

        // Disable persistent connections
        System.setProperty("http.keepAlive", "false");

        // Disable the response cache
        try {
            // Under a security manager setDefault may throw SecurityException; the existing cache
            // is then left as it was.
            ResponseCache.setDefault(null);
        } catch (SecurityException e) {
            // ignored
        }

    }

    /**
     * Cached proxy rule set shared by all instances; getProxyRules rebuilds or updates it on each
     * call.
     */
    private static ProxyRules proxyRules;

    /**
     * Volatile because release can null it from another thread; most methods throw IOException
     * once it is null.
     */
    private volatile URLConnection connection;
    /**
     * Response headers, fetched once and cached; cleared when the connection is released.
     */
    private Map<String, List<String>> headerFields;
    /**
     * True once connect() has succeeded or a stream has been opened. From then on request
     * properties are rejected.
     */
    private volatile boolean connected = false;
    private volatile boolean closed = false;
    /**
     * Each stream field is non-null while the caller holds that stream open, and each must be
     * closed before the connection is released.
     */
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    private ArrayList<Map.Entry<String, String>> headers;

    HttpUrlConnection(String url) throws IOException {
        final URL u = new URL(url);

        String proxyAddress = System.getProperty("realandroid.proxy.address");
        Proxy proxy = Proxy.NO_PROXY;

        // A proxy is used only when the address property is non-empty. The port defaults to 80 and
        // stays 80 when the port property does not parse.
        if ((proxyAddress != null) && (proxyAddress.length() > 0)) {
            String proxyPortString = System.getProperty("realandroid.proxy.port");
            int proxyPort = 80;
            if (proxyPortString != null && proxyPortString.length() > 0) {
                try {
                    proxyPort = Integer.parseInt(proxyPortString);
                } catch (NumberFormatException e) {
                    Log.e("RP-connection", "Invalid value for realandroid.proxy.port");
                }
            }

            if (shouldProxy(url)) {
                Log.d("RP-connection", "Using Proxy: " + proxyAddress + ":" + proxyPort);
                // createUnresolved keeps the proxy host name unresolved here, so no lookup happens
                // in the constructor.
                proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxyAddress, proxyPort));
            } else {
                Log.d("RP-connection", "ignoring proxy due to ruleset: " + proxyAddress + ":" + proxyPort + ", rules: " + System.getProperty("realandroid.http.proxy.rules"));
            }

        }

        // With Proxy.NO_PROXY the connection is direct and ignores any default proxy selection.
        this.connection = u.openConnection(proxy);

        // Timeouts are in milliseconds: 25 s to connect and 30 s per read unless a property
        // overrides them. An unparsable override is logged and the default is kept.
        int connectionTimeout = 25000;

        String strConnectionTimeout = System.getProperty("realandroid.connection.timeout");
        if (strConnectionTimeout != null) {
            try {
                connectionTimeout = Integer.parseInt(strConnectionTimeout);
            } catch (NumberFormatException e) {
                Log.e("RP-connection", "Invalid value for realandroid.connection.timeout");
            }
        }

        connection.setConnectTimeout(connectionTimeout);

        int readTimeout = 30000;

        String strReadTimeout = System.getProperty("realandroid.read.timeout");
        if (strReadTimeout != null) {
            try {
                readTimeout = Integer.parseInt(strReadTimeout);
            } catch (NumberFormatException e) {
                Log.e("RP-connection", "Invalid value for realandroid.read.timeout");
            }
        }

        connection.setReadTimeout(readTimeout);

        connection.setRequestProperty("User-Agent", System.getProperty("browser.useragent"));


        // Redirects and caching are also turned off per instance, on top of the class-wide
        // defaults set in the static block.
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
            ((HttpURLConnection) connection).setUseCaches(false);
            ((HttpURLConnection) connection).setDefaultUseCaches(false);
        }

        if (connection instanceof HttpsURLConnection) {
            // Verify the certificate against the host of the requested URL.
            SslHostnameVerifier hostVerifier = new SslHostnameVerifier(u.getHost());
            ((HttpsURLConnection) connection).setHostnameVerifier(hostVerifier);
        }
    }

    /**
     * With no rule property set, every request is proxied; otherwise ProxyRules.isAllowed decides
     * by the URL prefix.
     */
    private boolean shouldProxy(String url) {
        ProxyRules rules = getProxyRules();
        if (rules == null)
            // no rules found, let's proxy every request
            return true;
        
        return rules.isAllowed(url);
    }

    /**
     * Re-reads the rule property on every call, so later connections see changes. A missing
     * property clears the cache, and a present one is parsed into a new object or into the
     * existing one. Synchronized because the cached object is static.
     */
    static synchronized ProxyRules getProxyRules() {
        String ruleString = System.getProperty("realandroid.http.proxy.rules");
        if (ruleString == null) {
            proxyRules = null;
            return null;
        }

        if (proxyRules == null) {
            proxyRules = new ProxyRules(ruleString);
        } else {
            proxyRules.setRules(ruleString);
        }

        return proxyRules;
    }

    /**
     * Called after close() and after each stream close, and it disconnects only when the last of
     * those three has happened. For example, close() with an input stream still open leaves the
     * connection up until that stream closes. Every caller is synchronized.
     */
    private void releaseConnection() {
        if (closed && inputStream == null && outputStream == null) {
            if (connection != null) {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
                connection = null;
                headers = null;
                headerFields = null;
            }
        }
    }

    /**
     * Connects at most once and throws if the connection was already released.
     */
    private void ensureConnected() throws IOException {
        if (connection == null) {
            throw new IOException();
        }

        if (!connected) {
            connection.connect();
            // The volatile field is read again because another thread may have released the
            // connection during connect().
            if (connection == null) {
                throw new IOException();
            }
            connected = true;
        }
    }

    /**
     * Non-HTTP connections get an empty map, so header lookups on them return null. The result is
     * cached after the first fetch.
     */
    private Map<String, List<String>> getHeaderFields() throws IOException {
        if (headerFields == null) {
            if (this.connection == null) {
                throw new IOException("Connection is null");
            } else if (this.connection instanceof HttpURLConnection) {
                ensureConnected();
                headerFields = ((HttpURLConnection) connection).getHeaderFields();
            } else {
                headerFields = new HashMap<String, List<String>>();
            }
        }
        return headerFields;
    }

    @Override
    public long getLength() {
        try {
            return Long.parseLong(getHeaderField("content-length"));
        } catch (NumberFormatException e) {
            return -1;
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public void setRequestMethod(String method) throws IOException {

        if (connection == null) {
            throw new IOException();
        }

        // POST and PUT need doOutput so that openOutputStream can supply a body; the names are
        // matched case-sensitively, and other methods leave doOutput unchanged.
        if (method.equals("POST") || method.equals("PUT")) {
            connection.setDoOutput(true);
        }

        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).setRequestMethod(method);
        }
    }

    @Override
    public void setRequestProperty(String key, String value) throws IOException {
        // Properties cannot change once the connection is connected or a stream has been opened.
        if (connection == null || connected) {
            throw new IOException();
        }
        connection.setRequestProperty(key, value);
    }

    @Override
    public String getHeaderField(String key) throws IOException {
        // The key is lower-cased and the last value wins when a header repeats; for example,
        // values [a, b] give b. Returns null when the header is absent.
        List<String> values = getHeaderFields().get(key.toLowerCase());
        return values != null && values.size() > 0 ? values.get(values.size() - 1) : null;
    }


    @Override
    public synchronized void close() {
        if (!closed) {
            closed = true;
            releaseConnection();
        }
    }


    @Override
    public String getType() {
        String typeHeader = null;
        try {
            typeHeader = getHeaderField("content-type");
        } catch (IOException e) {
        }
        return typeHeader;
    }


    @Override
    public String getEncoding() {
        String contentEncoding = null;
        try {
            contentEncoding = getHeaderField("content-encoding");
        } catch (IOException e) {
        }
        return contentEncoding;
    }

    @Override
    public int getResponseCode() {
        try {
            ensureConnected();
            HttpURLConnection hc = (HttpURLConnection) connection;

            if (hc == null) {
                Log.e("RP-connection", "Calling getResponseCode on a non-url connection: " + connection + ", current thread: " + Thread.currentThread().getName());
                throw new IOException("Called getResponseCode() on a non httpconnection, or connection is null");
            }

            // Zero disables both timeouts, so reading the status may block without limit.
            hc.setReadTimeout(0);
            hc.setConnectTimeout(0);
            int code = hc.getResponseCode();

            if (code == -1) {
                // no valid response code could be read
                Log.e("RP-connection", "received invalid response code from java connection: -1");
                throw new IOException("received invalid response code from java connection: -1");
            }

            return code;
        } catch (Throwable t) {
            // passes checked exceptions on although the method declares none
            throw sneakyThrow(t);
        }
    }


    @Override
    public String getResponseMessage() throws IOException {
        // Returns null for connections that are not HTTP.
        ensureConnected();
        return (connection instanceof HttpURLConnection) ? ((HttpURLConnection) connection).getResponseMessage() : null;
    }

    @Override
    public synchronized InputStream openInputStream() throws IOException {
        if (inputStream != null) {
            throw new IOException();
        }

        ensureConnected();
        // Wrapped so that closing the stream clears the field and may trigger release.
        inputStream = new ConnectionInputStream(this, connection.getInputStream());

        if (inputStream instanceof GZIPInputStream) {
            Log.e("RP-connection", "Got GZIPInputStream from HttpURLConnection. Content-Length is probably wrong!");
        }
        connected = true;
        return inputStream;
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        if (connection == null || outputStream != null) {
            throw new IOException();
        }
        outputStream = new ConnectionOutputStream(this, connection.getOutputStream());
        connected = true;
        return outputStream;
    }

    /**
     * Called from the wrapped stream's close; the field is cleared so that release can go ahead.
     */
    synchronized void onInputStreamClosed() {
        inputStream = null;
        releaseConnection();
    }

    /**
     * Called from the wrapped stream's close; the field is cleared so that release can go ahead.
     */
    synchronized void onOutputStreamClosed() {
        outputStream = null;
        releaseConnection();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
