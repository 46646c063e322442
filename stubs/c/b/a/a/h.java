// Stand-in for the obfuscated charset detector c.b.a.a.h, which is jchardet's nsDetector: it hands every
// call on to net.sourceforge.jchardet (org.mozilla.intl.chardet.nsDetector).
package c.b.a.a;

import org.mozilla.intl.chardet.nsDetector;

public class h extends nsDetector {

    /** @param language jchardet's language hint, 0 for all languages. */
    public h(int language) {
        super(language);
    }

    /** Init: sets the observer told of the charset once it is known. */
    public void a(q observer) {
        Init(observer);
    }

    /** DoIt: feeds a block of bytes; true once the charset is known and no more data is needed. */
    public boolean b(byte[] buf, int len, boolean dontFeedMe) {
        return DoIt(buf, len, dontFeedMe);
    }

    /** isAscii: whether the block holds only 7-bit bytes. */
    public boolean c(byte[] buf, int len) {
        return isAscii(buf, len);
    }

    /** DataEnd: no more data; reports the best guess if there is one. */
    public void a() {
        DataEnd();
    }
}
