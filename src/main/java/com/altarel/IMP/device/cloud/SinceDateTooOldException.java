/*
 * Checked exception without a message or cause, built with the no-argument Exception constructor.
 */
package com.altarel.IMP.device.cloud;

public class SinceDateTooOldException extends Exception {

    public SinceDateTooOldException() {
        super();
    }
}
