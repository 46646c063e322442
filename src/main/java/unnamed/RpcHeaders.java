package unnamed;

import com.altarel.IMP.device.cloud.CloudEnvironment;
import com.altarel.IMP.device.cloud.CloudSignature;

import java.util.Date;

/**
 * Request signing values of the older cloud clients: the same client id, signing key and signed
 * text as the newer HttpClientBase uses.
 */
public final class RpcHeaders {

    private RpcHeaders() {
    }

    public static String formatDate(Date date) {
        return CloudSignature.formatDate(date);
    }

    public static String buildHeaderText(String[] requestParams) {
        return CloudSignature.buildStringToSign(requestParams);
    }

    public static String getSecret() {
        return CloudEnvironment.getInstance().getSigningKey();
    }

    public static String getClientId() {
        return CloudEnvironment.getInstance().getClientId();
    }
}
