package app.core.lib.auth.external;

import android.util.Pair;

/**
 * The tokens a KDDI (au) sign-in hands to the cloud sign-in: the access token and its secret.
 */
public class KddiCredentials {

    private final String token;
    private final String secret;

    public KddiCredentials(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    public Pair<String, String> getTokenPair() {
        return new Pair<String, String>(token, secret);
    }
}
