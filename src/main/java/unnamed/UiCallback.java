package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * A device request's result, delivered on the main thread. An error is delivered as a null
 * result.
 */
public interface UiCallback<T> extends DeviceCallback {
    void onUiCallback(T result);

    /**
     * Delivers a result on the main thread.
     */
    default void deliver(final T result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onUiCallback(result);
            }
        });
    }

    @Override
    default void onError(MediaDevice mediaDevice, Exception exception) {
        deliver(null);
    }
}
