/*
 * Holds the file extensions and two content URIs of one content kind, leaving label formatting to
 * subclasses.
 */
package unnamed;

import android.content.res.Resources;
import android.net.Uri;

abstract class ContentType {
    public ContentType(String[] extention, Uri uri, Uri altUri) {
        this.extensions = extention;
        this.uri = uri;
        this.altUri = altUri;
    }

    /**
     * Subclasses build the display label from resources, an id and the content text.
     */
    public abstract CharSequence formatLabel(Resources res, int id, CharSequence contents);

    public String[] getExtensions() {
        return extensions;
    }

    public Uri getUri() {
        return uri;
    }

    public Uri getAltUri() {
        return altUri;
    }

    private final String[] extensions;
    private final Uri uri;
    private final Uri altUri;
}
