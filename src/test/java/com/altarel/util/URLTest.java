/*
 * Checks the URL class's parsing, building, file-path handling and path joining, with one example
 * per behaviour.
 */
package com.altarel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class URLTest {

    @Test
    public void parsesEveryPartAndDecodesQueryValues() {
        // The scheme is lowercased but path case kept, %20 decodes to a space, and the extension
        // comes back lowercase.
        URL url = new URL("HTTP://media.example:8080/lib/Clip.MP4?sid=a%20b&n=42#t=3");

        assertEquals("http", url.getScheme());
        assertEquals("media.example", url.getHost());
        assertEquals(8080, url.getPort());
        assertEquals("/lib/Clip.MP4", url.getPath());
        assertEquals("a b", url.getQueryParameter("sid"));
        assertEquals(42, url.getQueryParameter("n", 0));
        // A missing key yields the default given, here -1.
        assertEquals(-1L, url.getQueryParameter("missing", -1L));
        assertEquals("t=3", url.getFragment());
        assertEquals("Clip.MP4", url.getLastPathComponent());
        assertEquals("mp4", url.getFileExtension());
        assertFalse(url.isLocal());
    }

    @Test
    public void fileUrlKeepsHashAndQuestionMarkInThePath() {
        // In a file path # and ? stay part of the path instead of starting a fragment or query, so
        // the query is empty.
        URL url = URL.fromFilePath("/sdcard/DCIM/a#1?.jpg");

        assertEquals("file://localhost/sdcard/DCIM/a#1?.jpg", url.getAbsoluteString());
        assertTrue(url.isFileURL());
        assertEquals("/sdcard/DCIM/a#1?.jpg", url.getLocalPath());
        assertEquals("", url.getQuery());
    }

    @Test
    public void builtUrlEncodesValuesAndParsesBack() {
        // Port -1 adds no port, the path gains a leading slash, and the trailing arguments form
        // key/value pairs whose values are encoded, a space as + and & as %26.
        URL url = new URL("HTTP", "api.example", -1, "v1/items", "q", "cats & dogs", "page", "2");

        assertEquals("http://api.example/v1/items?q=cats+%26+dogs&page=2", url.stringValue());
        assertEquals("cats & dogs", new URL(url.toString()).getQueryParameter("q"));
        assertNull(new URL("http://api.example/v1").getLocalPath());
    }

    @Test
    public void appendPathJoinsWithOneSlashAndKeepsTheQuery() {
        URL base = new URL("http://127.0.0.1:9000/device/?token=x");

        // The base's trailing slash and the added leading slash merge into one, and the query
        // stays at the end.
        assertEquals("http://127.0.0.1:9000/device/status?token=x", base.appendPath("/status").toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void textWithoutSchemeIsRejected() {
        new URL("/no/scheme/here");
    }
}
