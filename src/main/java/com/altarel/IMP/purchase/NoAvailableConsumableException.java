package com.altarel.IMP.purchase;

/**
 * The account holds no unused consumable of the asked kind.
 */
public class NoAvailableConsumableException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoAvailableConsumableException(String message) {
        super(message);
    }

    public NoAvailableConsumableException(String message, Throwable cause) {
        super(message, cause);
    }
}
