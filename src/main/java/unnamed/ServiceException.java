/*
 * Device exception that keeps its code and detail in its own fields; the superclass receives
 * detail before detailMessage, the reverse of this constructor's parameter order.
 */
package unnamed;

import com.altarel.IMP.device.DeviceException;

public class ServiceException extends DeviceException {
    private int code;
    private String detail;

    public ServiceException(int code, String detailMessage, String detail) {
        super(code, detail, detailMessage);
        this.code = code;
        this.detail = detail;
    }

    public int getCode() {
        return this.code;
    }

    public String getDetail() {
        return this.detail;
    }
}
