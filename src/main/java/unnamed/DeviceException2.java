package unnamed;

import com.altarel.IMP.device.DeviceException;

/**
 * The older layer's name for DeviceException: message type, title and message.
 */
public class DeviceException2 extends DeviceException {
    private static final long serialVersionUID = 1L;

    public DeviceException2(int messageType, String messageTitle, String message) {
        super(messageType, messageTitle, message);
    }

    public int getCode() {
        return getMessageType();
    }

    public String getDetail() {
        return getMessageTitle();
    }
}
