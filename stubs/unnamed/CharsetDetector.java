// Stand-in for the charset detector of the older subtitle code, which is jchardet's nsDetector under
// another name: every call is handed on to net.sourceforge.jchardet (org.mozilla.intl.chardet.nsDetector).
package unnamed;

import org.mozilla.intl.chardet.nsDetector;

public class CharsetDetector extends nsDetector {

    /** @param language jchardet's language hint, 0 for all languages. */
    public CharsetDetector(int language) {
        super(language);
    }

    public void setListener(CharsetListener listener) {
        Init(listener);
    }

    public boolean handleData(byte[] buf, int len, boolean dontFeedMe) {
        return DoIt(buf, len, dontFeedMe);
    }

    public void dataEnd() {
        DataEnd();
    }
}
