/*
 * Tests the story configuration controller, which builds its filter, transition and music views in
 * a frame added to Home's content. The tests cover a premium filter refused on an unpaid account
 * and free choices reported to the listener. They also cover a phone song kept in the settings
 * being listed again, then removed. Each test starts from a new empty story. The listener is a
 * dynamic proxy that records each call as the method name, then its first argument ("track" for a
 * media item), then its second.
 */
package com.altarel.IMP.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RealTimesConfigurationControllerTest {

    /**
     * Holds the controller's views; track views and tags are searched under it.
     */
    private FrameLayout root;
    private RealTimesGroup group;

    /** Home up with a frame on its content for the controller's views, and an empty story. */
    @Before
    public void openHome() {
        Home home = OpenHome.start();
        root = new FrameLayout(home);
        ((ViewGroup) home.findViewById(android.R.id.content)).addView(root);
        // The story has no items; the first test expects its theme's filter still to be ORIGINAL
        // after a declined upgrade.
        group = new RealTimesGroup(new ArrayList<MediaItem>(), null, false);
    }

    /** Signed out (unpaid): a premium filter carries the premium badge, asks for the upgrade, and declining leaves it unselected. */
    @Test
    public void premiumFilterStaysLockedForAnUnpaidAccount() {
        RealTimesConfigurationController controller = new RealTimesConfigurationController(group, root,
                RealTimesPlayerControlsView.ConfigurationSelection.CONFIG_THEME);
        // Idling lets the controller finish building its views before tags are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        controller.setConfig(RealTimesPlayerControlsView.ConfigurationSelection.CONFIG_THEME);

        // Filter views are found by their filter value as tag: AZURE stands for a premium filter
        // and SEPIA for a free one.
        View premium = root.findViewWithTag(RealTimesFilter.AZURE);
        View free = root.findViewWithTag(RealTimesFilter.SEPIA);
        // The badge sits on the image view inside each filter view, and only the premium one has
        // it.
        assertNotNull(((ImageView) premium.findViewById(R.id.image)).getBadge());
        assertNull(((ImageView) free.findViewById(R.id.image)).getBadge());

        premium.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewController prompt = ViewController.getActiveDialog();
        assertTrue(prompt instanceof AlertPresenter);
        // Cancelling the prompt plays the part of declining the upgrade.
        prompt.dismiss(ViewController.RESULT_CANCEL);
        shadowOf(Looper.getMainLooper()).idle();

        // After the decline, the highlight stays hidden and the story's filter is unchanged.
        assertEquals(View.GONE, premium.findViewById(R.id.selected_image_highlight).getVisibility());
        assertEquals(RealTimesFilter.ORIGINAL, group.getOrCreateTheme().getFilterType());
    }

    /** Free choices go straight to the story page (its listener): a filter, a transition, then a bundled track from the music tab. */
    @Test
    public void freeFilterTransitionAndTrackReachTheStoryPage() {
        final List<String> calls = new ArrayList<String>();
        RealTimesConfigurationController controller = new RealTimesConfigurationController(group, root,
                RealTimesPlayerControlsView.ConfigurationSelection.CONFIG_THEME);
        // One proxy implements every listener method; each call adds one string to calls.
        controller.setListener((RealTimesConfigurationController.OnConfigChangeListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {RealTimesConfigurationController.OnConfigChangeListener.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // A media item first argument is written as "track"; anything else prints
                        // as it is, e.g. "configFilterTypeDidChange SEPIA false". Each listener
                        // method needs at least two arguments.
                        calls.add(method.getName() + " " + (args[0] instanceof MediaItem ? "track" : args[0]) + " " + args[1]);
                        // Returning null fits void listener methods; a method with a primitive
                        // return type would make the proxy throw.
                        return null;
                    }
                }));
        shadowOf(Looper.getMainLooper()).idle();

        root.findViewWithTag(RealTimesFilter.SEPIA).performClick();
        // The transitions button shows the transition views, which are tagged with transition
        // values.
        root.findViewById(R.id.transitions_button).performClick();
        root.findViewWithTag(RealTimesTransition.SWIPE).performClick();
        // Switching to the music tab builds the track views, found below by their MediaItem tags.
        controller.setConfig(RealTimesPlayerControlsView.ConfigurationSelection.CONFIG_FILTER_MUSIC);
        shadowOf(Looper.getMainLooper()).idle();
        List<View> tracks = new ArrayList<View>();
        tracks(root, tracks);
        // The last track in layout order is chosen; the expected call shows it is a bundled track.
        View track = tracks.get(tracks.size() - 1);
        track.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The list is compared exactly, so an extra, missing or reordered listener call fails.
        assertEquals(Arrays.asList("configFilterTypeDidChange SEPIA false", "configTransitionTypeDidChange SWIPE false",
                "configAudioTrackDidChange track ASSET_TYPE_BUNDLED_TRACK"), calls);
        assertEquals(View.VISIBLE, track.findViewById(R.id.selected_image_highlight).getVisibility());
    }

    /** A song of the phone chosen for a story before (its id kept in the settings) is found in the library and listed again on the music tab. */
    @Test
    public void aChosenSongOfThePhoneIsListedAgain() throws Exception {
        MediaItem song = new MediaItem();
        song.setPersistentId("song1");
        song.setGlobalPersistentId("song1");
        song.setTitle("Our song");
        song.setMediaType(1);
        song.setDeviceId(DeviceManager.getInstance().getDevice(1).getDeviceId());
        MediaLibrary.getInstance().addEntities(Collections.singletonList(song));
        // The controller finds the song again from the id saved under its settings key.
        AppSettings.putStringList(RealTimesConfigurationController.SELECTED_LOCAL_TRACKS_GPIDS_NAME, Arrays.asList("song1"));

        // The controller is not kept, since everything is read back from root.
        new RealTimesConfigurationController(group, root, RealTimesPlayerControlsView.ConfigurationSelection.CONFIG_FILTER_MUSIC);
        List<String> titles = new ArrayList<String>();
        // Polls up to 100 times, each round a 20 ms sleep and a looper idle. The title list is
        // rebuilt from scratch each round until the song appears.
        for (int i = 0; i < 100 && !titles.contains("Our song"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            List<View> tracks = new ArrayList<View>();
            tracks(root, tracks);
            titles.clear();
            for (View track : tracks) {
                // Every collected view is tagged with a MediaItem, so the cast holds.
                titles.add(((MediaItem) track.getTag()).getTitle());
            }
        }
        // The assertion message shows the titles found, which helps when the song never appears.
        assertTrue(titles.toString(), titles.contains("Our song"));
    }

    /** A song of the phone removed on the music tab (Remove, tap the song, Done) is no longer kept among the chosen ones. */
    @Test
    public void aSongOfThePhoneRemovedOnTheMusicTabIsNoLongerKept() throws Exception {
        // Reuses the previous test for setup, so root and the settings already hold the listed
        // song.
        aChosenSongOfThePhoneIsListedAgain();
        List<View> tracks = new ArrayList<View>();
        tracks(root, tracks);
        root.findViewById(R.id.button_remove_tracks).performClick();
        // The track views are the ones found before Remove was clicked; only the one titled "Our
        // song" is tapped.
        for (View track : tracks) {
            if ("Our song".equals(((MediaItem) track.getTag()).getTitle())) {
                track.performClick();
            }
        }
        root.findViewById(R.id.button_done_removing_tracks).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // An empty list is expected, so the key must still read as a list after the removal.
        assertEquals(Collections.emptyList(), AppSettings.getStringList(RealTimesConfigurationController.SELECTED_LOCAL_TRACKS_GPIDS_NAME));
    }

    /**
     * Walks depth first: a view tagged with a MediaItem counts as a track and its children are
     * skipped. Other view groups are searched in child order, so tracks come out in layout order.
     */
    private static void tracks(View view, List<View> found) {
        if (view.getTag() instanceof MediaItem) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tracks(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
