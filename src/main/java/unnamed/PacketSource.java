/*
 * Contract for a media packet source: a MediaSegment buffer, pull and readFrom methods that take
 * bitrate statistics and can throw I/O errors, and close.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

interface PacketSource {

    MediaSegment getBuffer();

    void pull(BitrateStatistics bitrateStatistics) throws IOException, InterruptedException;

    void readFrom(InputStream inputStream, BitrateStatistics bitrateStatistics) throws IOException;

    void close();
}
