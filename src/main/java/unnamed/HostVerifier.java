/*
 * Checks certificate CNs and subject alternative names against the host given at construction. The
 * host argument passed in by callers is ignored.
 */
package unnamed;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

class HostVerifier extends AbstractVerifier {
    private final String hostname;

    public HostVerifier(String hostname) {
        this.hostname = hostname;
    }

    @Override
    public final void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
        verify(hostname, cns, subjectAlts, false);
    }
}
