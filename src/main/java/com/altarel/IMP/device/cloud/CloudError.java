package com.altarel.IMP.device.cloud;

import com.altarel.IMP.device.DeviceException;

/**
 * The error a cloud answer describes: its status with the sub-code and message of its body.
 */
public final class CloudError {

    private CloudError() {
    }

    public static DeviceException create(int status, String subcode, String body) {
        DeviceException fromBody = CloudErrorFactory.create(7000000, status * 100, body);
        if (subcode != null) {
            return new DeviceException(fromBody.getMessageType(), subcode, fromBody.getMessage());
        }
        return fromBody;
    }
}
