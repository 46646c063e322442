/*
 * Checked exception that ExternalManager.link passes to its callback when the server answers with
 * status 409.
 */
package com.altarel.IMP.device.cloud.externalstorage;

public class CredentialsAlreadyUsedException extends Exception {

    public CredentialsAlreadyUsedException(String detailMessage) {
        super(detailMessage);
    }
}
