package com.altarel.util;

import unnamed.PathUtils;
import unnamed.UrlDecoder;
import unnamed.UrlEncoder;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * URL split into scheme, host, port, path, query and fragment.
 */
public class URL implements java.io.Serializable {

    /**
     * Defaults for a URL without these parts: empty scheme, path and query, and port -1. host
     * stays null until found.
     */
    private String scheme = "";
    private String host;
    private int port = -1;
    private String path = "";
    private String query = "";
    /**
     * index of the first fragment character in text, or -1
     */
    private int fragmentIndex = -1;

    // normatitvni reprezentace
    private String text;

    /**
     * Vytvori URL ze souboru.
     * 
     * @param file
     *            soubor
     */
    public URL(File file) {
        // The absolute path is appended without escaping or a leading-slash check. 17 chars are
        // reserved besides the path, and the prefix takes 16. Query stays "", port -1, and there
        // is no fragment.
        String path = file.getAbsolutePath();
        int length = path.length();
        StringBuilder sb = new StringBuilder(7 + 1 + 2 + 7 + length);
        sb.append("file://localhost");
        sb.append(path);
        this.text = sb.toString();
        // rozbor "inline"
        this.scheme = "file";
        this.host = "localhost";
        this.path = path;
    }

    /**
     * Vyrobi URL ze supplied URI.
     * 
     * @param uri
     *            URI do maximalni delky 2^15 - 1
     */
    public URL(String uri) {
        // The text is kept verbatim and equals compares it, so two spellings of one address are
        // unequal. parse throws IllegalArgumentException for empty text, text over 32767 chars, or
        // text without a scheme.
        this.text = uri;
        parse(uri);
    }

    /**
     * Standardni konstruktor URL.
     * 
     * @param scheme
     *            schema: http, res, file, https
     * @param host
     *            host: e.g. host.example
     * @param port
     *            -1 default nebo port number 0-65535
     * @param path
     *            mozno neurcite relativni
     * @param parameters
     *            GET parameters (name, value) pairs or <code>null</code>
     * @param fragment
     *            fragment part of url or <code>null</code>
     */
    public URL(String scheme, String host, int port, String path, Map<String, String> parameters, String fragment) {
        // sanitarni kontroly
        if (scheme == null || scheme.length() == 0 || host == null || host.length() == 0 || port < -1 || port > 65535
            || path == null || path.length() == 0) {
            throw new IllegalArgumentException();
        }
        // Scheme is lower-cased; host and path are kept as given. Keys go into the query raw and
        // values encoded. Entries with null values are skipped, and pairs follow the map's own
        // iteration order.
        this.scheme = scheme.toLowerCase();
        this.host = host;
        this.port = port;
        this.path = path;
        // extract query parameters
        if (parameters != null) {
            StringBuilder sb = new StringBuilder(64);
            int added = 0;
            for (String key : parameters.keySet()) {
                String value = parameters.get(key);
                if (value != null) {
                    if (added != 0) {
                        sb.append('&');
                    }
                    sb.append(key);
                    sb.append('=');
                    sb.append(UrlEncoder.encode(value));
                    added++;
                }
            }
            if (added > 0) {
                query = sb.toString();
            }
        }
        // vyrobit text url
        StringBuilder s = new StringBuilder(128);
        int fi = -1;
        s.append(this.scheme);
        s.append("://");
        s.append(this.host);
        if (this.port != -1) {
            s.append(':');
            s.append(this.port);
        }
        // A path without a leading slash gets one in the text, while the path field keeps the form
        // given.
        if (this.path.charAt(0) != '/') {
            s.append('/');
        }
        s.append(this.path);
        if (parameters != null && parameters.size() > 0 && s.charAt(s.length() - 1) != '?') {
            s.append('?');
        }
        // query string dame vzdy
        s.append(query);
        if (fragment != null && fragment.length() > 0) {
            fi = s.length() + 1;
            s.append('#');
            s.append(fragment);
        }
        // memorize url and details
        text = s.toString();
        fragmentIndex = fi;
    }

    /**
     * Standardni konstruktor URL.
     * 
     * @param scheme
     *            schema: http, res, file, https
     * @param host
     *            host: e.g. host.example
     * @param port
     *            -1 default nebo port number 0-65535
     * @param path
     *            mozno neurcite relativni
     * @param parameters
     *            GET parameters as name, value pairs
     */
    public URL(String scheme, String host, int port, String path, String... parameters) {
        // sanitarni kontroly
        if (scheme == null || scheme.length() == 0 || host == null || host.length() == 0 || port < -1 || port > 65535
            || path == null || path.length() == 0) {
            throw new IllegalArgumentException();
        }
        // Parameters are name, value pairs, so their count must be even. Names go in raw and
        // values encoded. There is never a fragment.
        this.scheme = scheme.toLowerCase();
        this.host = host;
        this.port = port;
        this.path = path;
        // extract query parameters
        fragmentIndex = -1; // bez fragmentu
        StringBuilder sb = new StringBuilder(128);
        if (parameters.length > 0) {
            for (int i = 0; i < parameters.length; i += 2) {
                if (i != 0) {
                    sb.append('&');
                }
                sb.append(parameters[i]);
                sb.append('=');
                sb.append(UrlEncoder.encode(parameters[i + 1]));
            }
            query = sb.toString();
            // The builder is reused for the full text.
            sb.setLength(0);
        }
        // vyrobit text url
        sb.append(this.scheme);
        sb.append("://");
        sb.append(this.host);
        if (this.port != -1) {
            sb.append(':');
            sb.append(this.port);
        }
        if (this.path.charAt(0) != '/') {
            sb.append('/');
        }
        sb.append(this.path);
        // A query built here starts with the first name, so '?' is added whenever parameters were
        // given.
        if (parameters.length > 0 && query.charAt(0) != '?') {
            sb.append('?');
        }
        // query string dame vzdy
        sb.append(query);
        // memorize url and details
        text = sb.toString();
    }

    /**
     * Standardni konstruktor URL.
     * 
     * @param scheme
     *            schema: http, res, file, https
     * @param host
     *            host: e.g. host.example
     * @param path
     *            mozno neurcite relativni
     */
    public URL(String scheme, String host, String path) {
        // Port -1, with no parameters or fragment.
        this(scheme, host, -1, path, (Map<String, String>) null, null);
    }

    /**
     * Vyrobi interni res URL dle ciselneho ID.
     * 
     * @param moduleId
     *            ciselne ID
     */
    public static URL fromResourceId(int moduleId) {
        StringBuilder s = new StringBuilder(32);
        s.append("res://localhost/rid/");
        s.append(moduleId);
        return new URL(s.toString());
    }

    /**
     * Creates url of supplied file.
     * 
     * @param f
     *            file
     * @return file url
     */
    public static URL fromFile(File f) {
        return new URL(f);
    }

    /**
     * Vytvori URL ze supplied file system path.
     */
    public static URL fromPath(String path) {
        int pl = path.length();
        // Alokovat dostatecne bloky, minimalizovat predelavky.
        StringBuilder sb = new StringBuilder(7 + 1 + 2 + 7 + pl);
        sb.append("file://localhost");
        if (pl > 0 && path.charAt(0) == '/') {
            sb.append(path);
        }
        else {
            sb.append('/');
            sb.append(path);
        }
        return new URL(sb.toString());
    }

    /**
     * Pomocna metoda pro getQueryParams. key=value
     */
    private Map<String, String> parseQuery(final String queryString, boolean decode) {
        // Checks the query field for emptiness but tokenises queryString. Splits on '&' and skips
        // empty tokens; a token without '=' maps to "". Keys are always decoded, values only when
        // decode is set, and a repeated key keeps its last value.
        HashMap<String, String> result = new HashMap<String, String>();
        if (query == null || query.length() == 0) {
            return result;
        }
        StringTokenizer parser = new StringTokenizer(queryString, "&");
        while (parser.hasMoreTokens()) {
            String token = parser.nextToken();
            if (token.length() == 0) {
                continue;
            }
            int separator = token.indexOf('=');
            if (separator >= 0) {
                String key = token.substring(0, separator);
                String value = token.substring(separator + 1);
                if (decode) {
                    value = UrlDecoder.decode(value);
                }
                result.put(UrlDecoder.decode(key), value);
            }
            else {
                result.put(UrlDecoder.decode(token), "");
            }
        }
        return result;
    }

    /**
     * Vyrobi interni res URL dle textoveho ID.
     */
    public static URL fromResourceName(String moduleId) {
        // moduleId is appended unescaped.
        StringBuilder s = new StringBuilder(32);
        s.append("res://localhost/sid/");
        s.append(moduleId);
        return new URL(s.toString());
    }

    private void parse(String uri) {
        int l = uri.length();
        if (l > 32767 || l == 0) {
            throw new IllegalArgumentException("not an URL");
        }
        // scheme
        int i = 0;
        for (; i < l; i++) {
            char c = uri.charAt(i);
            if (c == ':') {
                scheme = uri.substring(0, i).toLowerCase();
                i++;
                break;
            }
            if (c == '/') {
                i = 0;
                scheme = null;
                break;
            }
        }
        if (scheme == null || scheme.length() == 0) {
            throw new IllegalArgumentException("missing URL scheme: " + uri);
        }
        boolean flatScheme = scheme.equals("file");
        // preskocit lomitka //
        int symbolIndex = 0;
        // Advances past any characters until two slashes have been consumed. "mailto:x" never
        // reaches two, so only the scheme is set and host stays null.
        for (; i < l && symbolIndex < 2; i++) {
            if (uri.charAt(i) == '/') {
                symbolIndex++;
            }
        }
        if (i < l && uri.charAt(i) == '/') { // hrozba tri lomitek
            symbolIndex++;
        }
        if (symbolIndex != 2) {
            return;
        }
        // parsovat zbytek
        int end = l;
        // File URLs keep '#' and '?' as part of the path.
        if (!flatScheme) {
            // najit fragment
            int fragmentIndex = uri.indexOf('#', i);
            // A '#' as the last character is not a fragment and stays in the path or query.
            if (fragmentIndex >= 0 && (fragmentIndex + 1) < l) {
                this.fragmentIndex = fragmentIndex + 1;
            }
            end = this.fragmentIndex >= 0 ? this.fragmentIndex - 1 : l;
            // najit pripadne query
            int queryIndex = uri.indexOf('?', i);
            if (queryIndex > 0 && queryIndex < end) {
                query = uri.substring(queryIndex + 1, end);
                end = queryIndex;
            }
        }
        // rozpoznat adresu
        int hostPortIndex;
        int pathIndex;
        // The authority ends at the first '/' or at end; its last ':' splits off the port.
        for (hostPortIndex = i, pathIndex = i; pathIndex < end; pathIndex++) {
            char c = uri.charAt(pathIndex);
            if (c == ':') {
                host = uri.substring(i, pathIndex);
                hostPortIndex = pathIndex;
            }
            else if (c == '/') {
                break;
            }
        }
        // nebo jen hostname ?
        if (host != null) {
            try {
                // An empty or non-numeric port gives -1.
                port = Integer.parseInt(uri.substring(hostPortIndex + 1, pathIndex));
            }
            catch (NumberFormatException e) {
                port = -1;
            }
        }
        else {
            // Without a ':', the whole authority is the host, which may be "".
            host = uri.substring(i, pathIndex);
        }
        // a cesta predstavuje to, co zbylo
        path = uri.substring(pathIndex, end);
    }

    public int getIntQueryParam(String name, int defaultValue) {
        // The default is returned when the parameter is missing or not a decimal int.
        String value = getQueryParam(name);
        if (value != null) {
            try {
                defaultValue = Integer.parseInt(value);
            }
            catch (NumberFormatException e) {
                /* ignore */
            }
        }
        return defaultValue;
    }

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    /**
     * Vrati hodnotu pripadneho GET parametru.
     * 
     * @param paramName
     *            jmeno parametru
     * @return dekodovana hodnota parametru nebo <code>null</code>
     */
    public String getQueryParam(String paramName) {
        // Takes the first "name=" that starts a parameter in the query. The value runs to the next '&' and
        // is decoded, so a malformed escape throws IllegalArgumentException.
        int start = query.indexOf(paramName + "=");
        while (start > 0 && query.charAt(start - 1) != '&') {
            start = query.indexOf(paramName + "=", start + 1);
        }
        if (start < 0) {
            return null;
        }
        start += (paramName.length() + 1);
        int end = query.indexOf('&', start);
        if (end < 0) {
            end = query.length();
        }
        return UrlDecoder.decode(query.substring(start, end));
    }

    public int getPort() {
        return port;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Gets map instance with accessible parts of query string.
     * 
     * @return nikdy neni <code>null</code>
     * @see #getQueryParam(String)
     */
    public Map<String, String> getQueryParams() {
        return query.length() > 0 ? parseQuery(query, true) : new HashMap<String, String>();
    }

    /**
     * @return fragment bez # nebo prazdny retezec
     */
    public String getFragment() {
        // fragmentIndex always points past '#', so the '#' is never returned.
        return fragmentIndex >= 0 ? text.substring(fragmentIndex) : "";
    }

    public String getFileName() {
        return PathUtils.getFileName(path);
    }

    public String getBaseName() {
        return PathUtils.getBaseName(path);
    }

    public String getExtension() {
        return PathUtils.getExtension(path);
    }

    public File toFile() {
        // null for any scheme other than file.
        return isFile() ? new File(getPath()) : null;
    }

    /**
     * Is local file system URL.
     * 
     * @return true for file scheme
     */
    public boolean isFile() {
        return scheme.equals("file");
    }

    /**
     * Zda URL je interni res adresou.
     * 
     * @return true for res scheme
     */
    public boolean isResource() {
        return scheme.equals("res");
    }

    /**
     * Zda URL je sitovou adresou.
     * 
     * @return true for http, https and rtsp schemes
     */
    public boolean isNetwork() {
        return scheme.equals("http") || scheme.equals("https") || scheme.equals("rtsp");
    }

    public URLConnection openConnection2() throws IOException {
        URLConnection result = null;
        try {
            // Returns null when java.net.URL rejects the text; IOException from opening the
            // connection propagates.
            java.net.URL url = new java.net.URL(text);
            result = url.openConnection();
        }
        catch (MalformedURLException e) {
            // ignore
        }
        return result;
    }

    public String getSpec() {
        return text;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof URL) {
            // Equality and hash use only the text, so they agree with each other and ignore the
            // parsed fields.
            return text.equals(((URL) obj).text);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }

    public static URL fromFilePath(String path) {
        return fromPath(path);
    }

    public static URL fromResource(int resourceId) {
        return fromResourceId(resourceId);
    }

    /**
     * A new URL with the segment added to the path, joined by one '/'; query and fragment are
     * kept.
     */
    public URL appendPath(String segment) {
        String joined = path.endsWith("/") && segment.startsWith("/") ? path + segment.substring(1)
            : PathUtils.joinPath(path, segment);
        StringBuilder sb = new StringBuilder(text.length() + segment.length() + 1);
        int pathEnd = text.length();
        if (query.length() > 0) {
            pathEnd = text.indexOf('?');
        }
        else if (fragmentIndex >= 0) {
            pathEnd = fragmentIndex - 1;
        }
        sb.append(text, 0, pathEnd - path.length());
        sb.append(joined);
        sb.append(text, pathEnd, text.length());
        return new URL(sb.toString());
    }

    public String getLastPathComponent() {
        return getFileName();
    }

    public String getFileExtension() {
        return getExtension();
    }

    public boolean isFileURL() {
        return isFile();
    }

    /**
     * True for addresses on this device: files, resources, assets and the media store.
     */
    public boolean isLocal() {
        return isFile() || isResource() || scheme.equals("asset") || scheme.equals("media-store")
            || scheme.equals("local");
    }

    /**
     * True for addresses of entries in the app's own caches (scheme "cache").
     */
    public boolean isCached() {
        return scheme.equals("cache");
    }

    /**
     * @return the file system path of a file URL, or null for other schemes
     */
    public String getLocalPath() {
        return isFile() ? path : null;
    }

    public File getFile() {
        return toFile();
    }

    public String getQueryParameter(String name) {
        return getQueryParam(name);
    }

    public String getQueryValue(String name) {
        return getQueryParam(name);
    }

    public int getQueryParameter(String name, int defaultValue) {
        return getIntQueryParam(name, defaultValue);
    }

    /**
     * @return the parameter as a decimal long, or defaultValue when missing or not a number
     */
    public long getQueryParameter(String name, long defaultValue) {
        String value = getQueryParam(name);
        if (value != null) {
            try {
                defaultValue = Long.parseLong(value);
            }
            catch (NumberFormatException e) {
                /* ignore */
            }
        }
        return defaultValue;
    }

    public URLConnection openConnection() throws IOException {
        return new java.net.URL(text).openConnection();
    }

    public String stringValue() {
        return text;
    }

    public String asString() {
        return text;
    }

    public String getAbsoluteString() {
        return text;
    }

    /**
     * The text that identifies this address as a cache key.
     */
    public String toKeyString() {
        return text;
    }
}
