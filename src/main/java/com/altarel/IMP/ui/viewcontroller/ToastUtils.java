/*
 * Wraps Toast.makeText with LENGTH_SHORT, either for a string resource or for a literal message.
 * showToast is another name for the resource form.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts for tips and confirmations.
 */
public final class ToastUtils {
    private ToastUtils() {
    }

    public static void show(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        show(context, resId);
    }
}
