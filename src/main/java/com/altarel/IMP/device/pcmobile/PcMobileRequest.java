package com.altarel.IMP.device.pcmobile;

import com.altarel.IMP.device.cloud.ExternalLinkRequest;

/**
 * Where the cloud device's queued requests go: the host, the API version path and the device type
 * that decides how they are signed. Each request runs on its own client for this endpoint.
 */
public class PcMobileRequest {

    private final String host;
    private final String path;
    private final int type;

    public PcMobileRequest(String host, String path, int type) {
        this.host = host;
        this.path = path;
        this.type = type;
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }

    public ExternalLinkRequest createClient() {
        return new ExternalLinkRequest(host, path, type);
    }
}
