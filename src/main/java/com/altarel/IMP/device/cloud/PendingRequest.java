package com.altarel.IMP.device.cloud;

/**
 * A request waiting in or running from the RequestQueue; the caller may cancel it, after which its
 * callback is not called.
 */
public class PendingRequest {

    final int opcode;
    final CloudRequest request;
    private volatile boolean cancelled;

    PendingRequest(int opcode, CloudRequest request) {
        this.opcode = opcode;
        this.request = request;
    }

    public int getOpcode() {
        return opcode;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
