/*
 * Thrown by CloudPurchaseClient when posting a plan or consumable gets status 409; the message is
 * the cloud's message field.
 */
package com.altarel.IMP.purchase;

/**
 * The cloud already holds this purchase transaction.
 */
public class TransactionConflictException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransactionConflictException(String message) {
        super(message);
    }

    public TransactionConflictException(String message, Throwable cause) {
        super(message, cause);
    }
}
