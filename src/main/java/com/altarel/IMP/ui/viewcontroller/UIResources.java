package com.altarel.IMP.ui.viewcontroller;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.altarel.IMP.ui.application.App;

/**
 * The app's resources for views that are built before they have a context of their own to ask.
 */
public final class UIResources {

    private UIResources() {
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(App.getContext(), resId);
    }
}
