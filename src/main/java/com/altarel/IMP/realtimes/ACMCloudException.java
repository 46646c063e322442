package com.altarel.IMP.realtimes;

/**
 * The asset preparation (ACM) could not get a story's media from the cloud; the cause tells why
 * (for example an HLS stream that is not ready yet).
 */
public class ACMCloudException extends Exception {
    public ACMCloudException(String message, Throwable cause) {
        super(message, cause);
    }
}
