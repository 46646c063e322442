/*
 * Subclass of com.altarel.util.URL that adds no state. Each constructor passes its arguments to
 * the matching superclass constructor. Each factory method builds a URL with the superclass
 * factory, turns it into a string, and parses that string again through Url(String), so callers
 * get a Url.
 */
package unnamed;

import com.altarel.util.URL;

import java.io.File;
import java.util.Map;

/**
 * The older layer's name for the application URL (com.altarel.util.URL).
 */
public class Url extends URL {

    public Url(File file) {
        super(file);
    }

    public Url(String uri) {
        super(uri);
    }

    public Url(String scheme, String host, int port, String path, Map<String, String> parameters, String fragment) {
        super(scheme, host, port, path, parameters, fragment);
    }

    public Url(String scheme, String host, int port, String path, String... parameters) {
        super(scheme, host, port, path, parameters);
    }

    public Url(String scheme, String host, String path) {
        super(scheme, host, path);
    }

    public static Url fromResourceId(int moduleId) {
        return new Url(URL.fromResourceId(moduleId).toString());
    }

    public static Url fromFile(File f) {
        return new Url(f);
    }

    public static Url fromPath(String path) {
        return new Url(URL.fromPath(path).toString());
    }

    public static Url fromResourceName(String moduleId) {
        return new Url(URL.fromResourceName(moduleId).toString());
    }
}
