/*
 * Parses a TTML file into a DOM, with external entities read as empty text. It then records every
 * region element by its xml:id and turns every p element into a caption, wherever it sits, because
 * both lookups are by tag name. A p whose times cannot be read is skipped with a warning rather
 * than failing the file. text flattens nested elements and br into one line of content.
 */
package com.altarel.IMP.activity.video.subtitles;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.FileInputStream;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Timed Text Markup Language (.ttml): each &lt;p&gt; with begin and end (or dur) is a caption, &lt;br/&gt;
 * breaks lines; &lt;region&gt; elements become regions. The XML declaration names its own charset.
 */
public class ParserTTML implements TimedTextParser {

    @Override
    public TimedTextObject parseFile(File file, String encoding) throws FatalParsingException, IOException {
        TimedTextObject tto = new TimedTextObject();
        tto.fileName = file.getAbsolutePath();
        Document doc;
        InputStream in = new FileInputStream(file);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Elements are matched by their qualified name, so a prefixed element such as tt:p is
            // not found by "p".
            factory.setNamespaceAware(false);
            try {
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser; external entities are blocked below
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Any DTD or external entity that the document refers to resolves to empty input, so
            // nothing outside the file is read.
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            doc = builder.parse(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new FatalParsingException("Not a TTML document: " + e.getMessage());
        } finally {
            // Closing the stream here is enough, because the whole document is already held in
            // memory for the walk below.
            in.close();
        }
        NodeList regions = doc.getElementsByTagName("region");
        for (int i = 0; i < regions.getLength(); i++) {
            Element r = (Element) regions.item(i);
            Region region = new Region(r.getAttribute("xml:id"));
            tto.regions.put(region.id, region);
        }
        NodeList ps = doc.getElementsByTagName("p");
        for (int i = 0; i < ps.getLength(); i++) {
            Element p = (Element) ps.item(i);
            try {
                Caption caption = new Caption();
                // A missing attribute reads as "", which parseClock rejects with a runtime
                // exception that the catch below turns into a warning.
                caption.start = new Time("clock", p.getAttribute("begin"));
                if (p.hasAttribute("end")) {
                    caption.end = new Time("clock", p.getAttribute("end"));
                } else {
                    // With begin "00:00:01.5" (1500 ms) and dur "2s" (2000 ms), the end is 3500
                    // ms.
                    caption.end = new Time("ms", Integer.toString(caption.start.mseconds + new Time("clock", p.getAttribute("dur")).mseconds));
                }
                // Looked up among the regions recorded above; an id that was not recorded gives
                // null.
                caption.region = tto.regions.get(p.getAttribute("region"));
                caption.content = text(p).trim();
                tto.addCaption(caption);
            } catch (RuntimeException e) {
                // i + 1 is the 1-based position among all p elements in the document, not among
                // the captions that were stored.
                tto.warnings += "caption " + (i + 1) + " has no valid times, skipped\n\n";
            }
        }
        tto.built = true;
        return tto;
    }

    /**
     * Collapses each run of whitespace inside a text node to one space, turns br into <br />, and
     * recurses into other elements. br is tested before the element case, so it is never descended
     * into. Comments and other node types are dropped. Spaces around breaks are then removed, so
     * "Hello <br/> world" becomes "Hello<br />world".
     */
    private static String text(Node node) {
        StringBuilder sb = new StringBuilder();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE) {
                sb.append(child.getNodeValue().replaceAll("\\s+", " "));
            } else if ("br".equals(child.getNodeName())) {
                sb.append("<br />");
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                sb.append(text(child));
            }
        }
        return sb.toString().replaceAll(" *<br /> *", "<br />");
    }

    @Override
    public String[] toFile(TimedTextObject tto) {
        // Writing TTML is not supported.
        throw new UnsupportedOperationException();
    }
}
