package com.altarel.IMP.purchase;

/**
 * The partner refused the purchase: the account or line is not eligible.
 */
public class UserNotEligibleException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserNotEligibleException(String message) {
        super(message);
    }

    public UserNotEligibleException(String message, Throwable cause) {
        super(message, cause);
    }
}
