/*
 * Stand-in for the WebDAV service of a networked media hub (the "Nimbus" drives and desktop hubs
 * that NimbusDevice2/3 browse with PROPFIND, create folders on with MKCOL and read files from).
 * No such device can be had here, so this small server beside the cloud stand-in answers WebDAV
 * under /files on 127.0.0.1 and a free port, from the files and folders it keeps: files a test puts
 * (as another client of the hub would) and folders made with MKCOL. PROPFIND answers a
 * D:multistatus of the resource and, with Depth 1, its direct children; GET reads a file; a POST to
 * the base URL (the drive's ping) is answered 200.
 * start() returns the hub's base URL; stop() ends it and forgets its files.
 */
package cloudstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public final class WebDavStandIn {

    /** A file (data != null) or a folder, by its path ("/files/Movies/"; folders end in "/"). */
    private static final class Resource {
        final String contentType;
        final byte[] data;
        final Date modified = new Date();

        Resource(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    private static final Map<String, Resource> resources = new TreeMap<>();
    private static HttpServer server;

    private WebDavStandIn() {
    }

    /** Starts the hub (once) and returns its base URL, http://127.0.0.1:port. */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("WebDAV stand-in could not start", e);
            }
            server.createContext("/files", WebDavStandIn::handle);
            // the drive's ping: a POST to the hub's base URL, answered 200 while the hub is up
            server.createContext("/", ex -> {
                readAll(ex.getRequestBody());
                send(ex, "POST".equals(ex.getRequestMethod()) ? 200 : 404, "text/plain", new byte[0]);
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void stop() {
        HttpServer running;
        synchronized (WebDavStandIn.class) {
            running = server;
            server = null;
            resources.clear();
        }
        // outside the lock: a request in flight takes it to finish
        if (running != null) {
            running.stop(0);
        }
    }

    /** Puts a file on the hub (its parent folders are made as needed). */
    public static synchronized void putFile(String path, String contentType, byte[] data) {
        makeParents(path);
        resources.put(path, new Resource(contentType, data));
    }

    private static void makeParents(String path) {
        int slash = path.indexOf('/', 1);
        while (slash > 0) {
            resources.putIfAbsent(path.substring(0, slash + 1), new Resource("text/directory", null));
            slash = path.indexOf('/', slash + 1);
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = java.net.URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
        readAll(ex.getRequestBody());
        synchronized (WebDavStandIn.class) {
            Resource resource = resources.get(path);
            if (resource == null && !path.endsWith("/")) {
                Resource folder = resources.get(path + "/");
                if (folder != null) {
                    path = path + "/";
                    resource = folder;
                }
            }
            if ("PROPFIND".equals(method)) {
                if (resource == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                    return;
                }
                String base = "http://" + ex.getRequestHeaders().getFirst("Host");
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">");
                appendResponse(xml, base, path, resource);
                if (path.endsWith("/") && !"0".equals(ex.getRequestHeaders().getFirst("Depth"))) {
                    for (Map.Entry<String, Resource> e : resources.entrySet()) {
                        String child = e.getKey();
                        if (child.startsWith(path) && !child.equals(path)
                                && child.substring(path.length(), child.length() - (child.endsWith("/") ? 1 : 0)).indexOf('/') < 0) {
                            appendResponse(xml, base, child, e.getValue());
                        }
                    }
                }
                xml.append("</D:multistatus>");
                send(ex, 207, "application/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
            } else if ("MKCOL".equals(method)) {
                if (resource != null) {
                    send(ex, 405, "text/plain", new byte[0]);
                    return;
                }
                String folder = path.endsWith("/") ? path : path + "/";
                makeParents(folder);
                send(ex, 201, "text/plain", new byte[0]);
            } else if ("GET".equals(method) && resource != null && resource.data != null) {
                send(ex, 200, resource.contentType, resource.data);
            } else {
                send(ex, resource == null ? 404 : 405, "text/plain", new byte[0]);
            }
        }
    }

    private static void appendResponse(StringBuilder xml, String base, String path, Resource r) {
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("UTC"));
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        xml.append("<D:response><D:href>").append(base).append(encode(path)).append("</D:href>")
                .append("<D:propstat><D:prop>")
                .append("<D:creationdate>").append(iso.format(r.modified)).append("</D:creationdate>")
                .append("<D:getlastmodified>").append(http.format(r.modified)).append("</D:getlastmodified>")
                .append("<D:getcontenttype>").append(r.contentType).append("</D:getcontenttype>");
        if (r.data != null) {
            xml.append("<D:getcontentlength>").append(r.data.length).append("</D:getcontentlength>")
                    .append("<D:getetag>").append(Integer.toHexString(java.util.Arrays.hashCode(r.data))).append("</D:getetag>");
        }
        xml.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
    }

    private static String encode(String path) {
        return path.replace("%", "%25").replace(" ", "%20");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
