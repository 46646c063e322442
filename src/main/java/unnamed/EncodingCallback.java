/*
 * Receives the charset name chosen for a file by EncodingDetector.
 */
package unnamed;

public interface EncodingCallback {
    void onEncodingDetected(final String encoding);
}
