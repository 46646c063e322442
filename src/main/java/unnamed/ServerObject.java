package unnamed;

/**
 * A cloud server endpoint handed to the request clients (UrlSharer, FileUrlFetcher, PolicyRequest,
 * ...): server address, API path and device flavor.
 */
public class ServerObject extends ConnectionConfig {

    public ServerObject(String address, String path, int flavor) {
        super(address, path, flavor);
    }

    /** An endpoint on the cloud (flavor 8) with the "/v1" API path. */
    public ServerObject(String address) {
        super(address, "/v1", 8);
    }
}
