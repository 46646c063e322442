package unnamed;

/**
 * The signed-in cloud user's token, for requests that sign with it.
 */
public final class AuthTokenProvider {

    private AuthTokenProvider() {
    }

    public static String getToken() {
        return CloudDeviceClient.getRpcToken();
    }
}
