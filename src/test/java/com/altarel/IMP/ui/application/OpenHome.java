package com.altarel.IMP.ui.application;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.altarel.IMP.scanner.MediaScanner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** For tests: Home opened with the first run behind it, on its pages, its first scan done, the main looper idle. */
public final class OpenHome {

    private OpenHome() {
    }

    public static Home start() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_first_run_done", true).commit();
        Home home = Robolectric.buildActivity(Home.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        awaitFirstFullScan();
        return home;
    }

    /** Waits for the scanner's first full scan of this start, which reconciles the phone's items with its storage. */
    public static void awaitFirstFullScan() {
        for (int i = 0; i < 400 && (MediaScanner.getInstance() == null || !MediaScanner.getInstance().isScanComplete()); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
