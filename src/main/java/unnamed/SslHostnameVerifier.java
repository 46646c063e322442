/*
 * Verifies HTTPS host names by first running the Apache standard check. If that check fails, it
 * retries with the peer certificate's CNs and with DNS subjectAltNames parsed here by hand. Both
 * checks match against the host fixed at construction. A failed retry is logged and reported as
 * false.
 */
package unnamed;

import android.util.Log;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.AbstractVerifier;

class SslHostnameVerifier implements HostnameVerifier {

    /**
     * Returns null when the extension is absent or parsing throws, and otherwise the DNS names
     * found, possibly none. Each name entry is read with a one-byte tag and a one-byte length.
     */
    private static String[] getSubjectAltNames(X509Certificate cert) {
        // Reads the DNS names (tag 0x82) from the subjectAltName extension.
        String names[] = null;
        // getExtensionValue returns the DER OCTET STRING that wraps the extension's SEQUENCE,
        // which is why two headers are skipped below.
        byte[] altSubject = cert.getExtensionValue("2.5.29.17");
        if (altSubject != null) {
            ArrayList<String> aNames = new ArrayList<String>();

            try {
                // The OCTET STRING and SEQUENCE headers are skipped, including long form lengths,
                // so that the loop starts at the first GeneralName entry.
                int ix = 0;
                for (int h = 0; h < 2; ++h) {
                    ++ix;
                    int first = altSubject[ix++] & 0xff;
                    // For example, a length byte 0x81 means one further length byte follows, so ix
                    // moves past it.
                    if (first > 0x80) ix += first - 0x80;
                }
                while (ix != altSubject.length) {
                    int tag = altSubject[ix++];
                    int len = altSubject[ix++];
                    // The tag is read as a signed byte, so 0x82 appears as -126; other name types
                    // are skipped by their length.
                    if (tag == -126) {
                        aNames.add(new String(altSubject, ix, len, "ASCII"));
                    }
                    ix += len;
                }
                names = aNames.toArray(new String[aNames.size()]);
            } catch (Exception e) {
                Log.e("RP-connection", "Error parsing X.509 certificate", e);
            }
        }
        return names;
    }

    private final HostVerifier hostVerifier;

    public SslHostnameVerifier(String host) {
        this.hostVerifier = new HostVerifier(host);

    }

    @Override
    public boolean verify(String host, SSLSession ssl) {
        // The standard check matches against the constructor's host through HostVerifier.
        boolean standardResult = hostVerifier.verify(host, ssl);
        if (standardResult) {
            return true;
        } else {
            // retry with the certificate's CNs and subject alternative names
            try {
                Log.i("RP-connection", "Default SSL host verification failed. Retrying...");
                // The first certificate in the peer chain is the server's own.
                final X509Certificate serverCert = (X509Certificate) ssl.getPeerCertificates()[0];
                String[] names = AbstractVerifier.getCNs(serverCert);
                String[] subjectAlts = getSubjectAltNames(serverCert);
                Log.d("RP-connection", "Server X.509: CNs: " + java.util.Arrays.toString(names) + ", subejectAlts: " + java.util.Arrays.toString(subjectAlts));
                // throws SSLException if no name matches
                hostVerifier.verify(host, names, subjectAlts);
                return true;
            } catch (SSLException e) {
                Log.w("RP-connection", "Host name validation failed", e);
                return false;
            }
        }
    }
}
