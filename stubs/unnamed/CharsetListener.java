// Stand-in for the charset observer of the older subtitle code, which is jchardet's
// nsICharsetDetectionObserver under another name (net.sourceforge.jchardet).
package unnamed;

import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

public interface CharsetListener extends nsICharsetDetectionObserver {

    void onCharset(String charset);

    @Override
    default void Notify(String charset) {
        onCharset(charset);
    }
}
