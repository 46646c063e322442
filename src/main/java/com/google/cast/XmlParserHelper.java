package com.google.cast;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helper class for parsing and deserializing XML documents.
 */
final class XmlParserHelper {

    /**
     * Reads the text of the current XML element.<br>
     * Precondition: The parser is on a {@link XmlPullParser#START_TAG} event
     * for the XML eleement to read.
     * Postcondition: The parser is on the {@link XmlPullParser#END_TAG} event
     * for the XML eleemnt to read.
     * @param parser The {@link XmlPullParser} from which to read.
     * @return The text of the current XML eleemnt.
     * @throws XmlPullParserException If an error occurs during parsing.
     * @throws IOException If an error occurs reading the XML document.
     */
    public static String readText(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        String text = parser.nextText();
        // nextText() is expected to leave the parser on END_TAG; if it does not, nextTag() moves
        // on so callers can rely on the postcondition.
        if (parser.getEventType() != XmlPullParser.END_TAG) {
            parser.nextTag();
        }
        return text;
    }

    /**
     * Skips the current XML element.<br>
     * Precondition: The parser is on a {@link XmlPullParser#START_TAG} event
     * for the XML element to skip.
     * Postcondition: The parser is on the corresponding
     * {@link XmlPullParser#END_TAG} event.
     * @param parser The {@link XmlPullParser} from which to read.
     * @throws XmlPullParserException If an error occurs during parsing.
     * @throws IOException If an error occurs reading the XML document.
     */
    public static void skipElement(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts open elements, starting at 1 for the current one. For <a><b/></a>: START b gives
        // 2, END b gives 1, END a gives 0.
        int level = 1;
        while (level != 0) {
            // Text and other events leave the count unchanged.
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    --level;
                    break;
                case XmlPullParser.START_TAG:
                    ++level;
                    break;
            }
        }
    }

}
