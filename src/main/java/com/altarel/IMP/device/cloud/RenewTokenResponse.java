package com.altarel.IMP.device.cloud;

/**
 * The outcome of renewing the signed-in user's token.
 */
public enum RenewTokenResponse {
    SUCCESS,
    TOKEN_NOT_FOUND,
    NETWORK_ERROR,
    SERVER_ERROR
}
