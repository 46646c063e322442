package com.altarel.IMP.ui.application;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** For tests: Home opened with the first run behind it, on its pages, the main looper idle. */
public final class OpenHome {

    private OpenHome() {
    }

    public static Home start() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_first_run_done", true).commit();
        Home home = Robolectric.buildActivity(Home.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }
}
