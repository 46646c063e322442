/*
 * Static pull-parser helpers for reading element text and skipping subtrees, all synchronized on
 * the class, so calls from different threads run one at a time even on different parsers.
 */
package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlFunctionHelper {
	/**
	 * For an element with text, returns it and leaves the parser on the element's END_TAG; for an
	 * empty element returns null with the parser already on that END_TAG.
	 */
	public static synchronized String readText(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		AppLog.debug("XMLFunctionHelper", "readText ++");
		String elementStringToReturn = null;
		// have to check the content, otherwise, if the element
		// is empty, calling next() will consume the element right after
		if (parser.next() == XmlPullParser.TEXT) {
			AppLog.debug("XMLFunctionHelper", "readText inside");
			elementStringToReturn = parser.getText();
			parser.nextTag();
		}
		AppLog.debug("XMLFunctionHelper", "readText --"
				+ " result : " + elementStringToReturn);
		return elementStringToReturn;
	}

	public static synchronized String readTagText(XmlPullParser parser,
			String namespace, String tag) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, tag);
		String contentToRead = readText(parser);
		parser.require(XmlPullParser.END_TAG, namespace, tag);
		return contentToRead;
	}

	public static synchronized void skipSubtree(XmlPullParser parser)
			throws IOException, XmlPullParserException {

		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Must start on a START_TAG and stops on its matching END_TAG; for <a><b/></a> the depth
		// goes 1, 2, 1, 0.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

}
