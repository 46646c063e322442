package com.altarel.IMP.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RealTimesConfigurationControllerTest {

    /** Signed out (unpaid): a premium filter carries the premium badge, asks for the upgrade, and declining leaves it unselected. */
    @Test
    public void premiumFilterStaysLockedForAnUnpaidAccount() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_first_run_done", true).commit();
        MediaLibrary.initialize(RuntimeEnvironment.getApplication());
        DeviceManager.initialize(RuntimeEnvironment.getApplication());
        Home home = Robolectric.buildActivity(Home.class, new Intent()).setup().get();
        FrameLayout root = new FrameLayout(home);
        ((ViewGroup) home.findViewById(android.R.id.content)).addView(root);
        RealTimesGroup group = new RealTimesGroup(new ArrayList<MediaItem>(), null, false);

        RealTimesConfigurationController controller = new RealTimesConfigurationController(group, root,
                RealTimesPlayerControlsView.ConfigurationSelection.CONFIG_THEME);
        shadowOf(Looper.getMainLooper()).idle();
        controller.setConfig(RealTimesPlayerControlsView.ConfigurationSelection.CONFIG_THEME);

        View premium = root.findViewWithTag(RealTimesFilter.AZURE);
        View free = root.findViewWithTag(RealTimesFilter.SEPIA);
        assertNotNull(((ImageView) premium.findViewById(R.id.image)).getBadge());
        assertNull(((ImageView) free.findViewById(R.id.image)).getBadge());

        premium.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewController prompt = ViewController.getActiveDialog();
        assertTrue(prompt instanceof AlertPresenter);
        prompt.dismiss(ViewController.RESULT_CANCEL);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, premium.findViewById(R.id.selected_image_highlight).getVisibility());
        assertEquals(RealTimesFilter.ORIGINAL, group.getOrCreateTheme().getFilterType());
    }
}
