package com.altarel.IMP.device.pcmobile;

import com.altarel.IMP.medialibrary.MediaEntity;

/**
 * Facts about items kept on a PC hub (device types 4 and 16), which streams them itself.
 */
public final class PcMobileHelper {

    private PcMobileHelper() {
    }

    public static boolean isPcMobileItem(MediaEntity item) {
        return (item.getDeviceCode() & (4 | 16)) != 0;
    }
}
