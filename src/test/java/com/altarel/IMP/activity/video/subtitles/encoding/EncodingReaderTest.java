/*
 * Writes subtitle text to a temporary file in a chosen charset and checks which encoding
 * EncodingReader reports for it through its listener. detect gathers every reported encoding in
 * order, so a test can check both the name and that it came exactly once.
 */
package com.altarel.IMP.activity.video.subtitles.encoding;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncodingReaderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private List<String> detect(File file) throws Exception {
        final List<String> found = new ArrayList<String>();
        // The list is returned right after readEncoding, so these tests rely on the callback
        // having fired before that call returns.
        new EncodingReader().readEncoding(file, new EncodingReader.OnEncodingDetectedListener() {
            @Override
            public void onEncodingDetected(String encoding) {
                found.add(encoding);
            }
        });
        return found;
    }

    private File write(String name, String text, String charset) throws Exception {
        File file = new File(dir.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        // The text is encoded with the named charset, so the file's bytes are exactly what the
        // detector reads.
        out.write(text.getBytes(Charset.forName(charset)));
        out.close();
        return file;
    }

    @Test
    public void russianSubtitlesInWindows1251AreDetectedAsWindows1251() throws Exception {
        // "OK, я в деле." / "Мы в кино.": the detector sees a single-byte Western code page, and the
        // file name's language tag picks the Cyrillic one
        String text = "1\r\n00:00:01,000 --> 00:00:02,500\r\nOK, \u044f \u0432 \u0434\u0435\u043b\u0435.\r\n\r\n"
                + "2\r\n00:00:03,000 --> 00:00:04,000\r\n\u041c\u044b \u0432 \u043a\u0438\u043d\u043e.\r\n\r\n";
        File file = write("movie.ru.srt", text, "windows-1251");

        List<String> found = detect(file);

        // There must be one callback, not one per candidate encoding.
        assertEquals(1, found.size());
        assertEquals("windows-1251", found.get(0));
        // and the text reads back right in that charset
        assertEquals(text, new String(java.nio.file.Files.readAllBytes(file.toPath()), found.get(0)));
    }

    @Test
    public void plainAsciiFileIsReportedAsAscii() throws Exception {
        // The file has the same .ru name as the Cyrillic test, yet pure ASCII bytes come back as
        // ascii, so the language tag does not override this result.
        List<String> found = detect(write("movie.ru.srt", "1\n00:00:01,000 --> 00:00:02,000\nHello\n", "US-ASCII"));

        assertEquals(1, found.size());
        assertEquals("ascii", found.get(0));
    }
}
