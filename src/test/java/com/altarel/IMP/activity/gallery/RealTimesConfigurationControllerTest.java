package com.altarel.IMP.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.ui.application.Home;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The story settings' filters: without a paid account a premium filter stays locked (picking it
 * offers the upgrade and leaves the story's filter as it was), while a free filter applies.
 */
@RunWith(RobolectricTestRunner.class)
public class RealTimesConfigurationControllerTest {

    @After
    public void tearDown() {
        MediaLibrary.releaseInstance();
        DeviceManager.release();
    }

    @Test
    public void aPremiumFilterStaysLockedForAnUnpaidAccount() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_first_run_done", true).commit();
        Home home = Robolectric.buildActivity(Home.class, new Intent()).setup().get();
        // Home does not start the devices and the library yet; started as the services start them.
        DeviceManager.initialize(home);
        MediaLibrary.initialize(home);
        FrameLayout frame = new FrameLayout(home);
        home.addContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final List<Object> appliedFilters = new ArrayList<Object>();
        RealTimesConfigurationController.OnConfigChangeListener listener =
                (RealTimesConfigurationController.OnConfigChangeListener) Proxy.newProxyInstance(
                        getClass().getClassLoader(),
                        new Class<?>[] {RealTimesConfigurationController.OnConfigChangeListener.class},
                        (proxy, method, args) -> {
                            if (method.getName().equals("configFilterTypeDidChange")) {
                                appliedFilters.add(args[0]);
                            }
                            return null;
                        });

        RealTimesConfigurationController settings = new RealTimesConfigurationController(new RealTimesGroup(), frame,
                RealTimesPlayerControlsView.ConfigurationSelection.CONFIG_THEME);
        settings.setListener(listener);
        shadowOf(Looper.getMainLooper()).idle();

        View premium = frame.findViewWithTag(RealTimesFilter.NIGHT_FALL);
        assertNotNull(premium);
        premium.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(appliedFilters.contains(RealTimesFilter.NIGHT_FALL));

        frame.findViewWithTag(RealTimesFilter.SEPIA).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, appliedFilters.size());
        assertEquals(RealTimesFilter.SEPIA, appliedFilters.get(0));
    }
}
