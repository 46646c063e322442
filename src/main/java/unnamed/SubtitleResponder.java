/*
 * Callback that, once a subtitle file's text encoding is known, parses the file with that encoding
 * and writes the joined lines to an HTTP response as UTF-8 behind a byte order mark. If parsing or
 * writing fails, a server error is sent instead. Either way, onEncodingDetected counts down the
 * latch, calls MediaServer.obtainInstance().updateHelper(false) and closes the output, so a thread
 * waiting on the latch is released in every case.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpServletResponse;

class SubtitleResponder implements EncodingCallback {
    final MediaDownloadHandler owner;
    final File file;
    final OutputStream output;
    final HttpServletResponse response;
    final CountDownLatch latch;

    SubtitleResponder(MediaDownloadHandler owner, File file, OutputStream output, HttpServletResponse response, CountDownLatch latch) {
        this.owner = owner;
        this.file = file;
        this.output = output;
        this.response = response;
        this.latch = latch;
    }

    @Override
    public void onEncodingDetected(String encoding) {
        try {
            try {
                String[] lines = SubtitleHelper.createParser(file).parse(file, encoding).getLines();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
                String content = owner.joinLines(lines);
                // The extra 3 in the declared length covers the byte order mark written next,
                // U+FEFF, which UTF-8 encodes in three bytes.
                owner.setResponseHeaders(response, String.valueOf(content.getBytes().length + 3));
                // Byte order mark
                writer.write(65279);
                writer.write(content);
                writer.close();
            } catch (Exception ex) {
                AppLog.warning("RP-VideoPlayer", "Decoding subtitles failed", ex);
                ResponseUtils.writeServerError(response, null);
            }
        } finally {
            latch.countDown();
            MediaServer.obtainInstance().updateHelper(false);
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex2) {}
            }
        }
    }
}
