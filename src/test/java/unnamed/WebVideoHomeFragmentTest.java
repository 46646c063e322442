package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;

import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.OpenHome;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstandin.LibraryServicesStandIn;

/** Job 9: the web video page's channels tab lists the videos the web-video endpoint serves. */
@RunWith(RobolectricTestRunner.class)
public class WebVideoHomeFragmentTest {

    @After
    public void tearDown() {
        LibraryServicesStandIn.stop();
    }

    private static JSONObject video(String id, String title) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("host_id", "tube")
                .put("host_url", "http://127.0.0.1/" + id).put("play_url", "http://127.0.0.1/" + id + ".mp4")
                .put("thumbnail_url", JSONObject.NULL).put("created_at", "2014-03-01T10:20:30Z")
                .put("published_on", "2014-03-01T10:20:30Z").put("width", 640).put("height", 360);
    }

    /**
     * Depth-first through each child fragment manager. It returns the first match in pre-order, or
     * null when no fragment below is the page.
     */
    private static WebVideoHomeFragment find(Fragment f) {
        if (f instanceof WebVideoHomeFragment) {
            return (WebVideoHomeFragment) f;
        }
        for (Fragment c : f.getChildFragmentManager().getFragments()) {
            WebVideoHomeFragment found = find(c);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The titles of the cells the view shows. */
    private static java.util.List<String> cells(android.view.View view) {
        // Titles come out in pre-order of the view tree, so assertions compare them in layout
        // order. A MediaItemView with no entity adds nothing, but its children are still searched.
        java.util.List<String> titles = new java.util.ArrayList<String>();
        if (view instanceof MediaItemView && ((MediaItemView) view).getMediaEntity() != null) {
            titles.add(((MediaItemView) view).getMediaEntity().getTitle());
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            titles.addAll(cells(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return titles;
    }

    /** Home's web-video page, shown. */
    private static WebVideoHomeFragment showWebVideos(Home home) {
        // Idling runs the work the page switch posted before the fragment lists are read.
        home.showPage(Home.PAGE_WEB_VIDEOS);
        shadowOf(Looper.getMainLooper()).idle();
        WebVideoHomeFragment page = null;
        // Keeps the first page found; later roots are still visited but ignored. The result is
        // null if no fragment tree holds the page.
        for (Fragment f : home.getFragmentManager().getFragments()) {
            page = page != null ? page : find(f);
        }
        return page;
    }

    @Test
    public void channelsTabListsTheServedVideos() throws Exception {
        LibraryServicesStandIn.start(RuntimeEnvironment.getApplication());
        LibraryServicesStandIn.addChannel("daily", "Daily", new JSONArray().put(video("v1", "Surfing at dawn")));
        Home home = OpenHome.start();

        WebVideoHomeFragment page = showWebVideos(home);
        assertNotNull(page);
        // Up to 200 rounds of 50 ms, about ten seconds, until any cell appears; the channel's
        // videos arrive asynchronously.
        for (int i = 0; i < 200 && cells(page.getView()).isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // the daily channel's video, and nothing else of the library, in the page's grid
        assertEquals(java.util.Arrays.asList("Surfing at dawn"), cells(page.getView()));
    }

    /** The view showing the text, in the window views of the app (a popup menu's among them). */
    private static android.view.View shown(String text) {
        // Robolectric's window manager shadow lists every root view added through it, so windows
        // outside the activity's own tree, such as a popup menu, are searched too.
        for (android.view.View window : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                com.altarel.IMP.ui.application.App.getInstance().getActivity().getWindowManager())).getViews()) {
            android.view.View found = find(window, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Same exact-text, depth-first search as the tile and cell helpers; it returns the first match
     * or null.
     */
    private static android.view.View find(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void pickingASecondChannelListsItsVideos() throws Exception {
        LibraryServicesStandIn.start(RuntimeEnvironment.getApplication());
        LibraryServicesStandIn.addChannel("daily", "Daily", new JSONArray().put(video("v1", "Surfing at dawn")));
        LibraryServicesStandIn.addChannel("sports", "Sports", new JSONArray().put(video("v2", "Cup final")));
        Home home = OpenHome.start();
        WebVideoHomeFragment page = showWebVideos(home);

        // the channels tab's title opens the channel picker; the user picks the sports channel
        page.getView().findViewById(com.altarel.RealPlayerCloud.R.id.subheader_web_title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The label comes from string resources, so the match follows the locale.
        android.view.View sports = shown(home.getString(com.altarel.RealPlayerCloud.R.string.web_sports));
        assertNotNull(sports);
        // Climbs to the first ancestor carrying a tag. If none has one, the loop stops at the
        // topmost View.
        while (sports.getTag() == null && sports.getParent() instanceof android.view.View) {
            sports = (android.view.View) sports.getParent(); // the menu's cell
        }
        // A raw down at (1,1) and an up 10 ms later form a tap inside the cell for its touch
        // handling to see.
        sports.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        sports.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        // Waits for the sports video. The assertion below then requires it to be the only cell, so
        // the daily channel's video must be gone.
        for (int i = 0; i < 200 && !cells(page.getView()).contains("Cup final"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "web_sports.png");
        assertEquals(java.util.Arrays.asList("Cup final"), cells(page.getView()));
    }

    /** The page's tile of the titled video. */
    private static MediaItemView tile(android.view.View view, String title) {
        if (view instanceof MediaItemView && ((MediaItemView) view).getMediaEntity() != null
                && title.equals(((MediaItemView) view).getMediaEntity().getTitle())) {
            return (MediaItemView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            MediaItemView found = tile(((android.view.ViewGroup) view).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void tappedWebVideosShowOnlineAndPlayInThePlayer() throws Exception {
        String base = LibraryServicesStandIn.start(RuntimeEnvironment.getApplication());
        JSONObject dawn = video("v1", "Surfing at dawn").put("play_url", base + "/webvideo/v1.mp4");
        JSONObject dusk = video("v2", "Sailing at dusk").put("play_url", base + "/webvideo/v2.mp4");
        LibraryServicesStandIn.addChannel("daily", "Daily", new JSONArray().put(dawn).put(dusk));
        Home home = OpenHome.start();
        WebVideoHomeFragment page = showWebVideos(home);
        // Waits until both tiles are bound, up to about ten seconds.
        for (int i = 0; i < 200 && cells(page.getView()).size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "web_videos.png");

        for (String title : new String[] {"Surfing at dawn", "Sailing at dusk"}) {
            // the tile shows online (no offline veil), and a tap on it opens the player on its stream
            MediaItemView tile = tile(page.getView(), title);
            // Only direct children of the tile are checked for a visible offline view.
            for (int i = 0; i < tile.getChildCount(); i++) {
                org.junit.Assert.assertFalse(tile.getChildAt(i) instanceof OfflineItemView && tile.getChildAt(i).getVisibility() == android.view.View.VISIBLE);
            }
            // A down and up at (5,5), 10 ms apart, taps the tile.
            tile.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
            tile.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
            String uri = MediaContentFragmentTest.playing();
            com.altarel.IMP.ui.application.AppStart.screenshot(home, "web_video_playing.png");
            // For example, "Surfing at dawn" expects base + "/webvideo/v1.mp4", and the other
            // title expects v2.
            assertEquals(base + "/webvideo/" + (title.startsWith("Surf") ? "v1" : "v2") + ".mp4", uri);
            // Closes the player and idles so the next tile is tapped with the page on top again.
            BaseDialog.getTopDialog().dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
