package com.altarel.IMP.device;

import com.altarel.util.URL;

/**
 * A device that knows where the artwork and the content of items it stores for the cloud live
 * (external storages such as Dropbox or the Verizon cloud).
 */
public interface ExtraInfoProvider {
    URL getArtworkUrl(String id, String externalMediaId);

    URL getContentUrl(String id, String externalMediaId);
}
