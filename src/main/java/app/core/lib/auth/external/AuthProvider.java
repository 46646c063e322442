package app.core.lib.auth.external;

/**
 * Hands out the tokens the signed-in account holds for other services, by key.
 */
public interface AuthProvider {
    String getClientToken(String key);
}
