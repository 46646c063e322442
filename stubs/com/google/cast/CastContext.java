// Stand-in for the old Cast SDK's com.google.cast.CastContext: the application context the SDK's
// objects work in.
package com.google.cast;

import android.content.Context;

public class CastContext {
    private Context applicationContext;

    public CastContext(Context context) {
        this.applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public void dispose() {
        applicationContext = null;
    }
}
