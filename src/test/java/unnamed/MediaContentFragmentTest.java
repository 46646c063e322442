package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.util.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The older pages Home's side panel opens list the older library's items through their criteria. */
@RunWith(RobolectricTestRunner.class)
public class MediaContentFragmentTest {

    /**
     * Defaults the media type to 0x10000, the value the rename test's photo also uses.
     */
    private void save(String id, long added, int shareState) throws Exception {
        save(id, added, shareState, 0x10000);
    }

    /**
     * The id also serves as the title and the file-name stem, so lists compare by id; the
     * date-added property is what the music page's order is asserted against.
     */
    private void save(String id, long added, int shareState, int mediaType) throws Exception {
        LocalDevice device = DeviceManager.getInstance().getLocalDevice();
        MediaItem item = new MediaItem();
        item.setPersistentId(id);
        item.setTitle(id);
        item.setMediaType(mediaType);
        item.setAssetUrl(URL.fromPath(new File(device.getRootDir(), id + ".jpg").getPath()));
        item.setProperty(MediaItem.dateAddedKey, new java.util.Date(added));
        item.setShareState(shareState);
        device.relocateItem(item, null);
    }

    /**
     * showPage switches the page, idle lets the switch run, and onResume2 on the active page
     * returns the fragment; the cast fails if that page is not a MediaContentFragment.
     */
    private static MediaContentFragment open(Home home, int page) {
        home.showPage(page);
        shadowOf(Looper.getMainLooper()).idle();
        return (MediaContentFragment) Home.getActivePage(home).onResume2();
    }

    /**
     * Reads titles from the page's data source rather than its views, so items that are not yet
     * drawn still count.
     */
    private List<String> listed(Home home, int page) {
        List<String> titles = new ArrayList<String>();
        for (MediaLibraryItem item : open(home, page).getDataSource().getItems()) {
            titles.add(((MediaItem) item).getTitle());
        }
        return titles;
    }

    /** The first tile the page shows whose item is the wanted one. */
    private static MediaItemView tile(MediaContentFragment page, java.util.function.Predicate<MediaItem> wanted) {
        // getView with null convertView and parent builds row r fresh; invisible cells are
        // skipped, and null is returned when no visible cell matches.
        for (int r = 0; r < page.getCount(); r++) {
            android.view.ViewGroup row = (android.view.ViewGroup) page.getView(r, null, null);
            for (int c = 0; c < row.getChildCount(); c++) {
                MediaItemView cell = (MediaItemView) row.getChildAt(c);
                if (cell.getVisibility() == android.view.View.VISIBLE && wanted.test((MediaItem) cell.getMediaEntity())) {
                    return cell;
                }
            }
        }
        return null;
    }

    /** A video file on the phone's storage, in the older library as the scan files it. */
    private static void saveVideo(String id) throws Exception {
        LocalDevice device = DeviceManager.getInstance().getLocalDevice();
        File file = new File(device.getRootDir(), id + ".mp4");
        file.getParentFile().mkdirs();
        new java.io.FileOutputStream(file).close();
        MediaItem video = new MediaItem();
        video.setPersistentId(id);
        video.setTitle(id);
        video.setMediaType(0x100);
        video.setAssetUrl(URL.fromFile(file));
        device.relocateItem(video, null);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theVideosPageShowsThePhonesVideosAndItsMenuButtonOpensThePanel() throws Exception {
        Home home = homeWithTwoPhoneVideos();

        // the page's menu button opens the side panel; its Videos row shows the Videos page
        home.findViewById(com.altarel.RealPlayerCloud.R.id.setting_menu_list).performClick();
        // Advancing the clock by a second lets the panel's slide-in run before the screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // (the panel slides in as the window is drawn)
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "side_panel.png");
        shadowOf(Looper.getMainLooper()).idle();
        org.junit.Assert.assertTrue(home.getSlidingMenu().isMenuShowing());
        home.findViewById(com.altarel.RealPlayerCloud.R.id.videos_row).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        MediaContentFragment page = (MediaContentFragment) Home.getActivePage(home).onResume2();
        android.widget.ListView list = (android.widget.ListView) page.getContentView().findViewById(com.altarel.RealPlayerCloud.R.id.list_view);
        // A positive height shows that the list was laid out, so the children read below are rows
        // actually drawn.
        org.junit.Assert.assertTrue(list.getHeight() > 0);
        List<String> shown = new ArrayList<String>();
        for (int r = 0; r < list.getChildCount(); r++) {
            android.view.ViewGroup row = (android.view.ViewGroup) list.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                MediaItemView cell = (MediaItemView) row.getChildAt(c);
                // Only cells that are visible and have a laid-out height count, so this checks
                // what is on screen and not the adapter's contents.
                if (cell.getVisibility() == android.view.View.VISIBLE && cell.getHeight() > 0) {
                    shown.add(cell.getMediaEntity().getTitle());
                }
            }
        }
        // Sorted because the on-screen order is not part of what is asserted.
        java.util.Collections.sort(shown);
        assertEquals(java.util.Arrays.asList("Birthday", "Holiday"), shown);
        home.getSlidingMenu().closeMenu(false);
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "videos_page.png");
    }

    /** Home started from the launcher, past the first run, with the phone's videos Birthday and Holiday. */
    private static Home homeWithTwoPhoneVideos() throws Exception {
        // Mounts the primary storage and sets pref_first_run_done before starting Home from the
        // launcher, so Home opens on its pages; the videos are saved after the start.
        com.altarel.IMP.device.PhoneStorage.mountPrimary();
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putBoolean("pref_first_run_done", true).commit();
        Home home = com.altarel.IMP.ui.application.AppStart.startHome();
        saveVideo("Birthday");
        saveVideo("Holiday");
        return home;
    }

    /** The tile the page's list shows for this title, as drawn on the screen. */
    private static MediaItemView shownTile(android.widget.ListView list, String title) {
        for (int r = 0; r < list.getChildCount(); r++) {
            android.view.ViewGroup row = (android.view.ViewGroup) list.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                MediaItemView cell = (MediaItemView) row.getChildAt(c);
                if (cell.getVisibility() == android.view.View.VISIBLE && title.equals(cell.getMediaEntity().getTitle())) {
                    return cell;
                }
            }
        }
        return null;
    }

    /** A finger on the tile's thumbnail for that long, then lifted. */
    private static void press(MediaItemView tile, long millis) {
        // Down and up at (10,10), with the clock advanced by millis between them; 600 ms is held
        // past Android's long-press timeout, and 0 makes a tap.
        tile.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        tile.dispatchTouchEvent(android.view.MotionEvent.obtain(0, millis, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aLongPressOnTheVideosPageSelectsTheTileAndATapAddsAnother() throws Exception {
        Home home = homeWithTwoPhoneVideos();
        MediaContentFragment page = open(home, Home.PAGE_VIDEOS);
        android.widget.ListView list = (android.widget.ListView) page.getContentView().findViewById(com.altarel.RealPlayerCloud.R.id.list_view);
        // Waits up to 100 rounds of 50 ms until both tiles are on screen.
        idleFor(100, () -> shownTile(list, "Birthday") != null && shownTile(list, "Holiday") != null);

        press(shownTile(list, "Birthday"), 600);
        press(shownTile(list, "Holiday"), 0);
        // The long press started the selection and the tap added the second tile, giving two.
        assertEquals("2 items selected", ((android.widget.TextView) page.getView().findViewById(com.altarel.RealPlayerCloud.R.id.multi_select_title)).getText().toString());
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "videos_long_press_two_selected.png");
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void musicPageListsTheLibrarysAudioNewestAddedFirst() throws Exception {
        Home home = OpenHome.start();
        // Two items of type 0x01 with added times 1000 and 2000, and one of type 0x8000 that must
        // not be listed.
        save("older", 1000L, 0, 0x01);
        save("newer", 2000L, 0, 0x01);
        save("holiday", 3000L, 0, 0x8000); // the phone's video

        // (the page's action tiles, added at start, list before them)
        List<String> titles = listed(home, Home.PAGE_MUSIC);
        // Only the last two entries are compared because the action tiles list first; newer comes
        // ahead of older by its later added time.
        assertEquals(java.util.Arrays.asList("newer", "older"), titles.subList(titles.size() - 2, titles.size()));
        org.junit.Assert.assertFalse(titles.contains("holiday"));
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "music_page.png");
    }

    @Test
    public void sharedPageListsOnlyTheItemsOfItsShareState() throws Exception {
        Home home = OpenHome.start();
        save("mine", 1000L, 0);
        // Only the item saved with share state 2 is expected on the shared page.
        save("sharedByMe", 2000L, 2);

        assertEquals(java.util.Arrays.asList("sharedByMe"), listed(home, Home.PAGE_SHARED));
    }

    @Test
    public void theRecentPagesSignInTileOpensTheSignInDialog() {
        Home home = OpenHome.start();
        MediaContentFragment page = (MediaContentFragment) Home.getActivePage(home).onResume2();
        // The action tile is matched by the name CustomActionItems gives it, not by a title.
        MediaItemView tile = tile(page, item -> "CloudSignIn".equals(CustomActionItems.getActionNameOf(item)));

        org.junit.Assert.assertNotNull("the recent page shows the sign-in tile", tile);
        // Calls onItemSelected directly with the found tile at position 0.
        page.onItemSelected(tile, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SignInDialog.class, BaseDialog.getTopDialog().getClass());
    }

    @Test
    public void tappingAScannedPhoneVideoOnTheVideosPagePlaysIt() throws Exception {
        com.altarel.IMP.device.PhoneStorage.mountPrimary();
        Home home = OpenHome.start();
        LocalDevice device = DeviceManager.getInstance().getLocalDevice();
        File file = new File(device.getRootDir(), "holiday.mp4");
        file.getParentFile().mkdirs();
        new java.io.FileOutputStream(file).close();
        MediaItem video = new MediaItem();
        video.setPersistentId("holiday");
        video.setTitle("holiday");
        video.setMediaType(0x100);
        video.setAssetUrl(URL.fromFile(file));
        device.relocateItem(video, null);

        MediaContentFragment page = open(home, Home.PAGE_VIDEOS);
        MediaItemView tile = tile(page, item -> "holiday".equals(item.getTitle()));
        // the older library's item finds its device (the phone storage) by its device id
        org.junit.Assert.assertNotNull(((MediaItem) tile.getMediaEntity()).getDevice());

        // the player resolves the file in its VideoPlayerInit thread and hands it to the system view
        page.onItemSelected(tile, 0);
        com.altarel.IMP.activity.video.SystemVideoView player = null;
        // Up to 40 rounds, each a 10 ms sleep plus 50 ms of looper time. The player view is looked
        // up afresh every round because it appears only after the player's thread has resolved the
        // file.
        for (int i = 0; i < 40 && (player == null || shadowOf(player).getVideoURIString() == null); i++) {
            Thread.sleep(10);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Only a VideoPlayerController on top counts as the player; any other dialog leaves
            // player null for another round.
            android.view.View content = BaseDialog.getTopDialog() instanceof VideoPlayerController ? BaseDialog.getTopDialog().getContentView() : null;
            player = content == null ? null : (com.altarel.IMP.activity.video.SystemVideoView) content.findViewById(com.altarel.RealPlayerCloud.R.id.systemVideoView);
        }
        // The URI's path must equal the file's own path.
        assertEquals(file.getPath(), android.net.Uri.parse(shadowOf(player).getVideoURIString()).getPath());
        // (closed, the player gives back the metadata lock for the next one)
        BaseDialog.getTopDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        org.junit.Assert.assertFalse(BaseDialog.getTopDialog() instanceof VideoPlayerController);
    }

    /** What the open player hands its system view to play (null when nothing within two seconds). */
    static String playing() throws Exception {
        // Same polling as the local-video test, up to 100 rounds of a 20 ms sleep plus 50 ms of
        // looper time; returns null if the player never receives a URI.
        String uri = null;
        for (int i = 0; i < 100 && uri == null; i++) {
            Thread.sleep(20);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            android.view.View content = BaseDialog.getTopDialog() instanceof VideoPlayerController ? BaseDialog.getTopDialog().getContentView() : null;
            android.view.View player = content == null ? null : content.findViewById(com.altarel.RealPlayerCloud.R.id.systemVideoView);
            uri = player == null ? null : shadowOf((android.widget.VideoView) player).getVideoURIString();
        }
        return uri;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void tappingACloudVideoWhoseHlsIsNotReadyPlaysItsMp4ThenItsHlsOnceFinished() throws Exception {
        // Qualifiers are set before Home opens so that the phone-sized layout is used.
        org.robolectric.RuntimeEnvironment.setQualifiers("w480dp-h800dp");
        Home home = com.altarel.IMP.device.cloud.CloudSignIn.openHomeSignedInOlder();
        // addMedia returns the media's id, which both asserted download paths contain.
        String beach = cloudstandin.CloudStandIn.addMedia("ann@example.com", new org.json.JSONObject(
                "{\"type\":\"video\",\"media_type\":\"video\",\"title\":\"Beach\",\"file_name\":\"beach.mp4\",\"file_size\":2048}"));
        Home.getMenuFragment(home).getView().findViewById(com.altarel.RealPlayerCloud.R.id.videos_row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MediaContentFragment page = (MediaContentFragment) Home.getActivePage(home).onResume2();
        // The cloud item arrives through a sync, so the tile is polled for up to 300 rounds of 50
        // ms.
        for (int i = 0; i < 300 && tile(page, item -> "Beach".equals(item.getTitle())) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // not transcoded yet: the player plays the MP4 download instead of staying black
        page.onItemSelected(tile(page, item -> "Beach".equals(item.getTitle())), 0);
        String mp4 = playing();
        // valueOf turns a null URI into a readable failure message.
        org.junit.Assert.assertTrue(String.valueOf(mp4), mp4 != null && mp4.contains("/files/download/" + beach + ".mp4?"));
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "cloud-video-mp4.png");
        BaseDialog.getTopDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // the transcoder finishes: the next tap plays the HLS playlist
        cloudstandin.CloudStandIn.finishTranscode(beach);
        page.onItemSelected(tile(page, item -> "Beach".equals(item.getTitle())), 0);
        String hls = playing();
        org.junit.Assert.assertTrue(String.valueOf(hls), hls != null && hls.contains("/files/download/" + beach + ".m3u8?"));
        BaseDialog.getTopDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        com.altarel.IMP.device.cloud.CloudSignIn.signOutOlder();
        cloudstandin.CloudStandIn.stop();
    }

    /**
     * Sleeps 50 ms and drains the looper until done is true or the rounds run out; it never fails
     * on its own, so callers assert afterwards.
     */
    private static void idleFor(int rounds, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The button of the selection bar that shows the action's label. */
    private static android.widget.Button actionButton(MediaContentFragment page, int action) {
        // Finds the bar's button by the label from getActionLabel; returns null when no view in
        // the bar shows that text, and tapAction then falls back to the overflow menu.
        android.view.View bar = page.getView().findViewById(com.altarel.RealPlayerCloud.R.id.action_controller);
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<android.view.View>();
        bar.findViewsWithText(found, MediaActionManager.getActionLabel(action), android.view.View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (android.widget.Button) found.get(0);
    }

    /** Opens the Videos page, waits for the tile of this title, selects it with a long press and taps the selection bar's action. */
    private static MediaContentFragment tapActionOnTheVideosPage(Home home, String title, int action) throws InterruptedException {
        MediaContentFragment page = open(home, Home.PAGE_VIDEOS);
        // Polls up to 200 rounds for the tile, then long-presses it to start the selection before
        // tapping the action.
        idleFor(200, () -> tile(page, item -> title.equals(item.getTitle())) != null);
        page.onItemLongPressed(tile(page, item -> title.equals(item.getTitle())), 0);
        shadowOf(Looper.getMainLooper()).idle();
        tapAction(page, action);
        return page;
    }

    /** Taps the selection bar's action: its button, or the entry of the bar's overflow menu (an enabled one only takes a touch). */
    private static void tapAction(MediaContentFragment page, int action) {
        // Uses the bar's button when one shows the label; otherwise it opens the overflow popup
        // and looks there.
        android.widget.Button button = actionButton(page, action);
        if (button != null) {
            org.junit.Assert.assertTrue(button.isEnabled());
            button.performClick();
            return;
        }
        page.getView().findViewById(com.altarel.RealPlayerCloud.R.id.overflow_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest popup window is the overflow menu the click just opened.
        android.view.View menu = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<android.view.View>();
        menu.findViewsWithText(found, MediaActionManager.getActionLabel(action), android.view.View.FIND_VIEWS_WITH_TEXT);
        android.view.View cell = found.get(0);
        // Walks up from the matched text to the row tagged with an ItemViewHolder, which is the
        // view that takes the touch.
        while (!(cell.getTag() instanceof ItemViewHolder)) {
            cell = (android.view.View) cell.getParent();
        }
        org.junit.Assert.assertTrue(cell.isEnabled());
        // A down and an up at (1,1) with no time between them, which is a tap.
        cell.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        cell.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone's storage mounted, and Home signed in as a free account through the side panel's sign-in dialog. */
    private static Home homeSignedInFromSidePanel() throws Exception {
        annOnTheCloudStandIn();
        return homeSignedInAsAnn();
    }

    /** The phone's storage mounted, and Ann's free account on the cloud stand-in. */
    private static void annOnTheCloudStandIn() throws Exception {
        com.altarel.IMP.device.PhoneStorage.mountPrimary();
        cloudstandin.CloudStandIn.start();
        cloudstandin.CloudStandIn.createAccount("ann@example.com", "secret", "free");
    }

    /** Home opened and signed in as Ann through the side panel's sign-in dialog. */
    private static Home homeSignedInAsAnn() throws Exception {
        Home home = OpenHome.start();
        com.altarel.IMP.device.cloud.CloudSignIn.signInFromSidePanel(home, "ann@example.com", "secret");
        return home;
    }

    @org.junit.After
    public void tearDown() {
        if (cloudstandin.CloudStandIn.isRunning()) {
            com.altarel.IMP.device.cloud.CloudSignIn.signOutOlder();
            cloudstandin.CloudStandIn.stop();
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theSharingPagesTitleOpensItsPeopleMenu() throws Exception {
        org.robolectric.RuntimeEnvironment.setQualifiers("w480dp-h800dp");
        Home home = com.altarel.IMP.device.cloud.CloudSignIn.openHomeSignedInOlder();
        Home.getMenuFragment(home).getView().findViewById(com.altarel.RealPlayerCloud.R.id.sharing_row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPageFragment page = (SharedPageFragment) Home.getActivePage(home).onResume2();

        // Clicking the page's title opens the popup menu whose texts are collected below.
        page.getView().findViewById(com.altarel.RealPlayerCloud.R.id.home_title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the menu offers me and everyone, the page's own share mode (by me) is its title
        android.view.View menu = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        org.junit.Assert.assertTrue(page.collapseActionController());
        java.util.List<String> texts = new ArrayList<String>();
        // Walks the popup's view tree depth first with a stack and collects the text of every
        // TextView.
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<android.view.View>(java.util.Collections.singleton(menu));
        while (!views.isEmpty()) {
            android.view.View v = views.pop();
            if (v instanceof android.widget.TextView) {
                texts.add(((android.widget.TextView) v).getText().toString());
            }
            for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                views.push(((android.view.ViewGroup) v).getChildAt(i));
            }
        }
        String me = home.getString(com.altarel.RealPlayerCloud.R.string.sh_me_filter_name);
        org.junit.Assert.assertTrue(texts.toString(), texts.contains(me) && texts.contains(home.getString(com.altarel.RealPlayerCloud.R.string.sh_everyone_filter_name)));
        assertEquals(me, page.titleView.getText().toString());
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "sharing-page.png");
        com.altarel.IMP.device.cloud.CloudSignIn.signOutOlder();
        cloudstandin.CloudStandIn.stop();
    }

    /** Bob shares two videos with Ann, who shares one with Bob: her Sharing page's title menu picks what it lists and names. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp")
    public void theSharingPagesTitleMenuPicksWhatItLists() throws Exception {
        annOnTheCloudStandIn();
        cloudstandin.CloudStandIn.createAccount("bob@example.com", "secret", "free");
        // Two videos are shared to the signed-in account and one is shared from it, so each filter
        // gives a different list.
        share("bob", "Harbour", "ann");
        share("bob", "Pier", "ann");
        share("ann", "Garden", "bob");
        // Marks the first run done so that the launcher start opens Home's pages.
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putBoolean("pref_first_run_done", true).commit();
        Home home = com.altarel.IMP.ui.application.AppStart.startHome();
        com.altarel.IMP.device.cloud.CloudSignIn.signInFromSidePanel(home, "ann@example.com", "secret");
        Home.getMenuFragment(home).getView().findViewById(com.altarel.RealPlayerCloud.R.id.sharing_row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPageFragment page = (SharedPageFragment) Home.getActivePage(home).onResume2();

        // Waits until the sync has filled the page before any filter is picked.
        idleFor(200, () -> !page.getDataSource().getItems().isEmpty()); // the sign-in's sync
        // pick returns sorted titles, so the sync's order does not matter; picking the other
        // account's name lists what it shared.
        assertEquals(java.util.Arrays.asList("Harbour", "Pier"), pick(page, "Shared with me"));
        assertEquals("Shared with me", page.titleView.getText().toString());
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "sharing_with_me.png");
        assertEquals(java.util.Arrays.asList("Garden"), pick(page, "Shared by me"));
        assertEquals(java.util.Arrays.asList("Harbour", "Pier"), pick(page, "bob"));
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "sharing_bob.png");
    }

    /** The sender's video on the cloud stand-in, shared with the recipient from the sender's own client. */
    private static void share(String from, String title, String to) throws Exception {
        // The new media's id is used in the share request below.
        String id = cloudstandin.CloudStandIn.addMedia(from + "@example.com", new org.json.JSONObject().put("title", title).put("media_type", "video").put("mime_type", "video/mp4"));
        // Logs in as the sender with Basic credentials (the base64 of the UTF-8 address and
        // password) and takes user_token from the reply; the share request then sends it as an
        // RPCToken header.
        String token = com.altarel.IMP.ui.viewcontroller.MediaActionViewControllerTest.call("POST", "/users/login", "Basic "
                + java.util.Base64.getEncoder().encodeToString((from + "@example.com:secret").getBytes("UTF-8")), new org.json.JSONObject()).getString("user_token");
        com.altarel.IMP.ui.viewcontroller.MediaActionViewControllerTest.call("POST", "/media_info/" + id + "/share", "RPCToken " + token,
                new org.json.JSONObject().put("recipients", new org.json.JSONArray().put(to + "@example.com")));
    }

    /** Taps the page's title and the menu's entry with this text; the titles the page then lists. */
    private static List<String> pick(SharedPageFragment page, String entry) {
        // The popup searched is always the latest one, so pick must open the menu before each
        // search.
        page.titleView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<android.view.View> found = new ArrayList<android.view.View>();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewsWithText(found, entry, android.view.View.FIND_VIEWS_WITH_TEXT);
        android.view.View row = found.get(0);
        // Walks up to the row tagged with an ItemViewHolder, the view that takes the touch.
        while (!(row.getTag() instanceof ItemViewHolder)) {
            row = (android.view.View) row.getParent();
        }
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<String>();
        for (MediaLibraryItem item : page.getDataSource().getItems()) {
            titles.add(((MediaItem) item).getTitle());
        }
        java.util.Collections.sort(titles);
        return titles;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp")
    public void twoSelectedPhoneVideosUploadToTheCloudWithTheirBytes() throws Exception {
        Home home = homeSignedInFromSidePanel();
        // two videos on the phone's storage, found by the phone's scan
        LocalDevice phone = DeviceManager.getInstance().getLocalDevice();
        java.util.Map<String, byte[]> videos = new java.util.HashMap<String, byte[]>();
        for (String name : new String[] { "surf.mp4", "picnic.mp4" }) {
            // Each file's size and random seed come from its name, so the two files differ:
            // surf.mp4 is 40000 + 8 = 40008 bytes and picnic.mp4 is 40000 + 10 = 40010.
            byte[] bytes = new byte[40000 + name.length()];
            new java.util.Random(name.hashCode()).nextBytes(bytes);
            File file = new File(phone.getRootDir(), name);
            file.getParentFile().mkdirs();
            java.nio.file.Files.write(file.toPath(), bytes);
            videos.put(name, bytes);
            // what the phone's media framework reads from the video: its length
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(file.getCanonicalPath(),
                    android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        }
        phone.connectTo(null, 1);
        MediaContentFragment page = open(home, Home.PAGE_VIDEOS);
        idleFor(100, () -> tile(page, item -> "surf.mp4".equals(item.getTitle())) != null
                && tile(page, item -> "picnic.mp4".equals(item.getTitle())) != null);

        // a long press and a tap select both; the bar offers upload
        page.onItemLongPressed(tile(page, item -> "surf.mp4".equals(item.getTitle())), 0);
        page.onItemSelected(tile(page, item -> "picnic.mp4".equals(item.getTitle())), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 items selected", ((android.widget.TextView) page.getView().findViewById(com.altarel.RealPlayerCloud.R.id.multi_select_title)).getText().toString());
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "videos_two_selected.png");
        // The test expects a visible, enabled button for action 512 in the bar itself.
        android.widget.Button upload = actionButton(page, 512);
        org.junit.Assert.assertTrue(upload.isEnabled());
        upload.performClick();

        idleFor(600, () -> cloudstandin.CloudStandIn.mediaOf("ann@example.com").size() >= 2);
        java.util.Map<String, byte[]> uploaded = new java.util.HashMap<String, byte[]>();
        for (org.json.JSONObject m : cloudstandin.CloudStandIn.mediaOf("ann@example.com")) {
            // Uploads are keyed by file name so that each is compared with the bytes written under
            // that name.
            uploaded.put(m.optString("file_name"), cloudstandin.CloudStandIn.file(m.optString("id")));
        }
        assertEquals(videos.keySet(), uploaded.keySet());
        for (String name : videos.keySet()) {
            org.junit.Assert.assertArrayEquals(name, videos.get(name), uploaded.get(name));
        }
        // Waits for the transfer queue to empty before the screenshot.
        idleFor(100, () -> !TransferManager.getInstance().hasTransfers());
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "videos_uploaded.png");
    }

    /** The phone's files (under its storage root) that hold these bytes. */
    private static List<File> filesHolding(File dir, byte[] bytes) throws java.io.IOException {
        // File.listFiles returns null for a non-directory or on an I/O error; the empty array
        // keeps the loop well defined.
        List<File> found = new ArrayList<File>();
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                found.addAll(filesHolding(file, bytes));
            } else if (file.length() == bytes.length && java.util.Arrays.equals(bytes, java.nio.file.Files.readAllBytes(file.toPath()))) {
                found.add(file);
            }
        }
        return found;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp")
    public void aCloudVideoOnTheVideosPageDownloadsToThePhone() throws Exception {
        annOnTheCloudStandIn();
        byte[] bytes = new byte[30000];
        new java.util.Random(7).nextBytes(bytes);
        cloudstandin.CloudStandIn.addMedia("ann@example.com", new org.json.JSONObject().put("id", "harbour1").put("title", "Harbour")
                .put("image_url", cloudstandin.CloudStandIn.getBaseUrl() + "/files/get_thumbnail?id=harbour1").put("file_name", "harbour.mp4")
                .put("media_type", "video").put("mime_type", "video/mp4").put("file_size", bytes.length).put("duration", 12000), bytes);
        Home home = homeSignedInAsAnn();

        // the cloud's video is listed under its title; a long press selects it and the bar offers download
        tapActionOnTheVideosPage(home, "Harbour", 8);

        File root = DeviceManager.getInstance().getLocalDevice().getRootDir();
        // True once a file named harbour.mp4 anywhere under the storage root holds the same bytes;
        // a read error counts as not yet downloaded.
        java.util.function.BooleanSupplier downloaded = () -> {
            try {
                return filesHolding(root, bytes).stream().anyMatch(file -> file.getName().equals("harbour.mp4"));
            } catch (java.io.IOException e) {
                return false;
            }
        };
        idleFor(600, downloaded);
        // The matching files serve as the message, so a failure shows whether the bytes landed
        // under another name.
        org.junit.Assert.assertTrue(filesHolding(root, bytes).toString(), downloaded.getAsBoolean());
        idleFor(100, () -> !TransferManager.getInstance().hasTransfers());
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "videos_downloaded.png");
    }

    @Test
    public void anUploadWaitingWhenTheAppEndsGoesOnAfterTheNextStart() throws Exception {
        Home home = homeSignedInFromSidePanel();
        LocalDevice phone = DeviceManager.getInstance().getLocalDevice();
        byte[] bytes = new byte[25000];
        new java.util.Random(3).nextBytes(bytes);
        File file = new File(phone.getRootDir(), "kite.mp4");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), bytes);
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(file.getCanonicalPath(),
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "9000");
        phone.connectTo(null, 1);
        MediaContentFragment page = open(home, Home.PAGE_VIDEOS);
        idleFor(100, () -> tile(page, item -> "kite.mp4".equals(item.getTitle())) != null);

        // the queue is paused (as with no network), the upload waits, and the app ends
        TransferManager.getInstance().pauseAll();
        page.onItemLongPressed(tile(page, item -> "kite.mp4".equals(item.getTitle())), 0);
        shadowOf(Looper.getMainLooper()).idle();
        tapAction(page, 512);
        // The paused queue must still hold the upload when the app ends.
        org.junit.Assert.assertTrue(TransferManager.getInstance().hasTransfers());
        ((com.altarel.IMP.ui.application.TestApp) org.robolectric.RuntimeEnvironment.getApplication()).afterTest(null);

        // the next start (the stored sign-in resumes) takes the upload up again
        OpenHome.start();
        // Waits up to about thirty seconds until the first record exists and bytes are stored
        // under its id.
        idleFor(600, () -> !cloudstandin.CloudStandIn.mediaOf("ann@example.com").isEmpty()
                && cloudstandin.CloudStandIn.file(cloudstandin.CloudStandIn.mediaOf("ann@example.com").get(0).optString("id")) != null);
        List<org.json.JSONObject> uploaded = cloudstandin.CloudStandIn.mediaOf("ann@example.com");
        assertEquals(1, uploaded.size());
        org.junit.Assert.assertArrayEquals(bytes, cloudstandin.CloudStandIn.file(uploaded.get(0).optString("id")));
    }

    @Test
    public void closingTheUnsupportedFileNoticeCancelsTheTransfer() throws Exception {
        OpenHome.start();
        MediaItem kite = new MediaItem();
        kite.setPersistentId("kite");
        // A CopyTransfer of a bare item with only a persistent id; the notice comes from
        // showUnsupportedError rather than from a real upload.
        CopyTransfer transfer = new CopyTransfer(DeviceManager.getInstance().getLocalDevice(), kite);
        transfer.showUnsupportedError(); // the server refused the file's type (406)
        shadowOf(Looper.getMainLooper()).idle();
        BaseDialog.getTopDialog().getView().findViewById(com.altarel.RealPlayerCloud.R.id.positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the notice must leave the transfer in state 5.
        assertEquals(5, transfer.getState());
    }

    @Test
    public void aQueuedTransfersNoticeReachesTheSignedInCloudDeviceWithoutAnError() throws Exception {
        homeSignedInFromSidePanel();
        // Cleared so that only log lines written after this point are checked.
        org.robolectric.shadows.ShadowLog.clear();
        MediaItem kite = new MediaItem();
        kite.setPersistentId("kite");
        new CopyTransfer(DeviceManager.getInstance().getLocalDevice(), kite).suspend(); // the older queue's notice
        shadowOf(Looper.getMainLooper()).idle();
        // Fails only if a log entry under tag nc carries a ClassCastException; other throwables
        // pass.
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("nc")) {
            org.junit.Assert.assertFalse(item.msg, item.throwable instanceof ClassCastException);
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp")
    public void aQueuedTransfersNoticeRefreshesTheRecentPageOverItsActionTiles() throws Exception {
        com.altarel.IMP.device.PhoneStorage.mountPrimary();
        Home home = OpenHome.start();
        MediaContentFragment page = (MediaContentFragment) Home.getActivePage(home).onResume2();
        // Waits up to 40 rounds for the sign-in action tile, which shows that the page has built
        // its tiles.
        idleFor(40, () -> tile(page, item -> "CloudSignIn".equals(CustomActionItems.getActionNameOf(item))) != null);
        // Keeps this list instance; after the notice the data source must return a different list
        // object, not merely different contents.
        List<MediaLibraryItem> shown = page.getDataSource().getItems();
        org.junit.Assert.assertTrue(page instanceof MediaBrowserFragment && !shown.isEmpty());

        // a transfer of the phone's video is queued (TransferManager.enqueue suspends it: Waiting, 7)
        MediaItem kite = new MediaItem();
        kite.setPersistentId("kite");
        new CopyTransfer(DeviceManager.getInstance().getLocalDevice(), kite).suspend();
        shadowOf(Looper.getMainLooper()).idle();

        // the video is not among the tiles (which have no global id): the page reads its items again
        org.junit.Assert.assertNotSame(shown, page.getDataSource().getItems());
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "recent_after_transfer_notice.png");
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp")
    public void aVideoRenamedFromTheVideosPageKeepsItsTileUnderTheNewName() throws Exception {
        com.altarel.IMP.device.PhoneStorage.mountPrimary();
        Home home = OpenHome.start();
        saveVideo("kite");
        // the selection bar's rename: its words show, an empty name is refused, a typed one renames
        MediaContentFragment page = tapActionOnTheVideosPage(home, "kite", 64);
        android.view.View dialog = BaseDialog.getTopDialog().getContentView();
        android.widget.TextView ok = (android.widget.TextView) dialog.findViewById(com.altarel.RealPlayerCloud.R.id.positive);
        assertEquals(home.getString(com.altarel.RealPlayerCloud.R.string.ok), ok.getText().toString());
        assertEquals(home.getString(com.altarel.RealPlayerCloud.R.string.cancel),
                ((android.widget.TextView) dialog.findViewById(com.altarel.RealPlayerCloud.R.id.negative)).getText().toString());
        ((android.widget.EditText) dialog.findViewById(com.altarel.RealPlayerCloud.R.id.rd_edittext)).setText("");
        // With the name field empty, the OK button is disabled.
        org.junit.Assert.assertFalse(ok.isEnabled());
        ((android.widget.EditText) dialog.findViewById(com.altarel.RealPlayerCloud.R.id.rd_edittext)).setText("Kite flying");
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "rename_dialog.png");
        ok.performClick();
        // The tile is found again on the same page under its new title.
        idleFor(100, () -> tile(page, item -> "Kite flying".equals(item.getTitle())) != null);
        org.junit.Assert.assertNotNull(tile(page, item -> "Kite flying".equals(item.getTitle())));

        // the Videos page opened again from the side panel lists it too
        Home.getMenuFragment(home).getView().findViewById(com.altarel.RealPlayerCloud.R.id.videos_row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The page reached again through the side-panel row is checked separately from the one
        // renamed on.
        MediaContentFragment again = (MediaContentFragment) Home.getActivePage(home).onResume2();
        idleFor(100, () -> tile(again, item -> "Kite flying".equals(item.getTitle())) != null);
        org.junit.Assert.assertNotNull(tile(again, item -> "Kite flying".equals(item.getTitle())));
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "renamed_video.png");
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp")
    public void aCloudVideosShareOnTheVideosPageMailsItsLink() throws Exception {
        annOnTheCloudStandIn();
        // as an upload from the phone leaves it: the stand-in gives its thumbnail address, as the service does
        String id = cloudstandin.CloudStandIn.addMedia("ann@example.com", new org.json.JSONObject().put("title", "Kite").put("file_name", "kite.mp4")
                .put("media_type", "video").put("mime_type", "video/mp4").put("file_size", 3).put("duration", 9000), new byte[] { 1, 2, 3 });
        Home home = homeSignedInAsAnn();
        // Action 1 opens the ShareDialog cast below.
        tapActionOnTheVideosPage(home, "Kite", 1);
        shadowOf(Looper.getMainLooper()).idle();
        ShareDialog dialog = (ShareDialog) BaseDialog.getTopDialog();
        ((com.altarel.IMP.ui.view.ShareRecipientEditTextView) dialog.getView().findViewById(com.altarel.RealPlayerCloud.R.id.sd_receiver_entry)).append("bob@example.com;");
        shadowOf(Looper.getMainLooper()).idle();
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "share_dialog_cloud_video.png");
        dialog.getView().findViewById(com.altarel.RealPlayerCloud.R.id.sd_button_share).performClick();
        idleFor(200, () -> !cloudstandin.SocialStandIn.mails().isEmpty());
        List<java.util.Map<String, String>> mails = cloudstandin.SocialStandIn.mails();
        assertEquals(1, mails.size());
        assertEquals("bob@example.com", mails.get(0).get("emailTo"));
        assertEquals(cloudstandin.CloudStandIn.shareLink(id), mails.get(0).get("clipUrl"));
        // The thumbnail address arrives URL-encoded, with ? and = written as %3F and %3D, so the
        // pattern matches the encoded form ending in the id.
        org.junit.Assert.assertTrue(mails.get(0).get("shareThumbnailUrl"), mails.get(0).get("shareThumbnailUrl").matches(".*/files/get_thumbnail%3Fid%3D" + id));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp")
    public void theRecentPageKeepsItsTilesButTheSignInTileWhenSignedInFromTheSidePanel() throws Exception {
        annOnTheCloudStandIn();
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putBoolean("pref_first_run_done", true).commit();
        Home home = com.altarel.IMP.ui.application.AppStart.startHome();
        MediaContentFragment page = (MediaContentFragment) Home.getActivePage(home).onResume2();
        java.util.function.Predicate<MediaItem> signIn = item -> "CloudSignIn".equals(CustomActionItems.getActionNameOf(item));
        idleFor(40, () -> tile(page, signIn) != null);
        // Item count before sign-in; afterwards exactly one fewer is expected (the sign-in tile),
        // while the ViewAllVideos tile stays.
        int before = page.getDataSource().getItems().size();

        // the cloud device's online notice and the sign-in notice's delete of the sign-in tile: the page reads its items again
        com.altarel.IMP.device.cloud.CloudSignIn.signInFromSidePanel(home, "ann@example.com", "secret");
        // Closes the side panel that the sign-in used, without animation.
        home.getSlidingMenu().closeMenu(false);
        // Polls up to 100 rounds of 50 ms until the sign-in tile is gone.
        idleFor(100, () -> tile(page, signIn) == null);
        org.junit.Assert.assertNull(tile(page, signIn));
        org.junit.Assert.assertNotNull(tile(page, item -> "ViewAllVideos".equals(CustomActionItems.getActionNameOf(item))));
        assertEquals(before - 1, page.getDataSource().getItems().size());
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "recent_after_sign_in.png");
    }
}
