package com.altarel.IMP.device.cloud;

/**
 * A client of the cloud's notification service: plain reads of the resource a request type names.
 */
public class CloudRestClient extends ExternalLinkRequest {

    public CloudRestClient(String serviceUrl, String path, int type) {
        super(serviceUrl, path, type);
    }

    /** A GET of the resource the request type names, with query; returns the body. */
    public String execute(RequestType type, String query, String key) {
        return fetchText(type, query, key);
    }
}
