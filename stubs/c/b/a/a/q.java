// Stand-in for the obfuscated charset observer c.b.a.a.q, which is jchardet's nsICharsetDetectionObserver
// (net.sourceforge.jchardet): Notify(String) receives the detected charset name.
package c.b.a.a;

import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

public interface q extends nsICharsetDetectionObserver {
}
