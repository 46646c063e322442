// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult: the result of
// a call is known at once here; a callback gets it on the main thread, as Play services deliver it.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R result;
    private ResultCallback<? super R> callback;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        this.callback = callback;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (PendingResult.this.callback == callback) {
                        callback.onResult(result);
                    }
                }
            });
        }
    }
}
