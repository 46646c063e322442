// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult: the result of
// a call, known at once or when the other side answers (setResult); a callback gets it on the main
// thread, as Play services deliver it.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private R result;
    private ResultCallback<? super R> callback;

    public PendingResult() {
    }

    public PendingResult(R result) {
        this.result = result;
    }

    /** The answer of a call that was pending. */
    public synchronized void setResult(R result) {
        this.result = result;
        deliver();
    }

    public synchronized void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
        deliver();
    }

    private void deliver() {
        final R known = result;
        final ResultCallback<? super R> target = callback;
        if (known == null || target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (PendingResult.this) {
                    if (callback != target) {
                        return;
                    }
                    callback = null;
                }
                target.onResult(known);
            }
        });
    }
}
