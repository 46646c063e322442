/*
 * Drives Home's collections page under Robolectric against the cloud server, creating, filling and
 * renaming albums and adding phone videos to an album. setUp opens Home signed in on the older
 * cloud device and adds one photo titled Dog; tearDown signs out and stops the server. Each test
 * taps real views and menu entries, then waits for a page or picker to list a title, because cloud
 * changes reach the library only on a later sync. Waiting means sleeping in 50 ms steps and idling
 * the main looper, so posted UI work runs between checks. Results are checked both on screen and
 * in the records the server stores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.altarel.IMP.device.cloud.CloudSignIn;
import com.altarel.IMP.ui.application.Home;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstandin.CloudStandIn;

/** Job 5 (older layer): on Home's collections page albums are created (empty from the page menu, or from an item's menu with the item), filled and renamed in the cloud. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsFragmentTest {

    private Home home;
    private String dogId;

    /**
     * Runs everything queued on the main looper, so work a tap or click posted has happened before
     * the next step reads the views.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        home = CloudSignIn.openHomeSignedInOlder();
        // Added before any page opens; in the first test it is the account's only item, so it is
        // the picker's only entry.
        dogId = CloudStandIn.addMedia("ann@example.com", new JSONObject(
                "{\"type\":\"photo\",\"media_type\":\"photo\",\"title\":\"Dog\",\"file_name\":\"dog.jpg\",\"file_size\":2048}"));
    }

    @After
    public void tearDown() {
        CloudSignIn.signOutOlder();
        CloudStandIn.stop();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void anAlbumCreatedOnTheCollectionsPageGetsAnItemAdded() throws Exception {
        CollectionsFragment page = openCollectionsPage();

        // the page's menu: create collection, a name, create
        page.getView().findViewById(R.id.header_options).performClick();
        idle();
        // The entry's text comes from the string resource, so the match follows the app's current
        // strings rather than a literal.
        tapMenuEntry(R.string.dovc_action_create_collection);
        // The assertion message is the dialog's string form, naming whatever dialog is on top if
        // it is the wrong type.
        BaseDialog dialog = BaseDialog.getTopDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof CollectionsDialog);
        ((EditText) dialog.getView().findViewById(R.id.cd_create_new)).setText("Pets");
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "create_album_dialog.png");
        dialog.getView().findViewById(R.id.cd_confirm).performClick();
        waitUntilListed(page, "Pets"); // the cloud device's next sync brings the new album into the library
        // Exactly one album exists on the server, so its id is the first entry.
        assertEquals(1, CloudStandIn.collections("ann@example.com").size());
        String petsId = CloudStandIn.collections("ann@example.com").get(0).getString("id");

        // the album opens from its tile; its empty page's action picks items to add
        CollectionsFragment album = openAlbumAndTapItsAction(page, "Pets");
        AddToCollectionDialog picker = (AddToCollectionDialog) BaseDialog.getTopDialog();
        assertEquals(Arrays.asList("Dog"), listed(picker));
        // A position of 0 selects the tile (here, marks it picked); the tests pass 1 to open a
        // tile's menu instead.
        picker.onItemSelected(tile(picker, "Dog"), 0);
        idle();
        picker.getView().findViewById(R.id.add_to).performClick();
        waitUntilListed(album, "Dog");

        assertEquals(Arrays.asList("Pets"), listed(page));
        // The photo's collection_ids on the server now start with the new album's id.
        assertEquals(petsId, CloudStandIn.media(dogId).getJSONArray("collection_ids").getString(0));
    }

    @Test
    public void renamingAnAlbumFromItsMenuRenamesItInTheCloud() throws Exception {
        // Created directly on the server as a media record of type collection, so the page must
        // pick it up through sync.
        String petsId = CloudStandIn.addMedia("ann@example.com", new JSONObject("{\"type\":\"collection\",\"title\":\"Pets\"}"));
        CollectionsFragment page = openCollectionsPage();
        waitUntilListed(page, "Pets");

        // the album tile's menu: rename collection, a new name, rename
        page.onItemSelected(tile(page, "Pets"), 1);
        idle();
        tapMenuEntry(R.string.action_rename_collection);
        View rename = BaseDialog.getTopDialog().getContentView();
        ((EditText) rename.findViewById(R.id.rd_edittext)).setText("Cats");
        // positive is the rename dialog's confirm button.
        rename.findViewById(R.id.positive).performClick();
        waitUntilListed(page, "Cats");

        assertEquals("Cats", CloudStandIn.media(petsId).getString("title"));
    }

    @Test
    public void addingAnAlbumsItemToANewAlbumCreatesItWithTheItem() throws Exception {
        String petsId = CloudStandIn.addMedia("ann@example.com", new JSONObject("{\"type\":\"collection\",\"title\":\"Pets\"}"));
        String catId = CloudStandIn.addMedia("ann@example.com", new JSONObject("{\"type\":\"photo\",\"media_type\":\"photo\",\"title\":\"Cat\","
                + "\"file_name\":\"cat.jpg\",\"file_size\":2048,\"collection_ids\":[\"" + petsId + "\"]}"));
        CollectionsFragment page = openCollectionsPage();
        waitUntilListed(page, "Pets");
        page.onItemSelected(tile(page, "Pets"), 0);
        idle();
        // After the tile is selected the active page is the album's own page, resumed before its
        // items are waited for.
        CollectionsFragment album = (CollectionsFragment) Home.getActivePage(home).onResume2();
        waitUntilListed(album, "Cat");

        // the item's menu: add to collection, a new album's name, add
        album.onItemSelected(tile(album, "Cat"), 1);
        idle();
        tapMenuEntry(R.string.action_add_to_collection);
        BaseDialog dialog = BaseDialog.getTopDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof CollectionsDialog);
        ((EditText) dialog.getView().findViewById(R.id.cd_create_new)).setText("Best");
        dialog.getView().findViewById(R.id.cd_confirm).performClick();
        String bestId = null;
        // Up to 200 rounds of 50 ms (about 10 s). Each round idles the looper and rescans the
        // server's collections for the one titled Best, keeping its id once found. The loop stops
        // when the item's collection_ids text contains that id; while no id is found, the text
        // searched for is "null".
        for (int i = 0; i < 200 && !CloudStandIn.media(catId).getJSONArray("collection_ids").toString().contains(String.valueOf(bestId)); i++) {
            Thread.sleep(50);
            idle();
            for (JSONObject made : CloudStandIn.collections("ann@example.com")) {
                bestId = "Best".equals(made.getString("title")) ? made.getString("id") : bestId;
            }
        }
        // The exact JSON text requires Pets first, then Best, and no other ids, so the item keeps
        // its old album and gains exactly one new one.
        assertEquals("[\"" + petsId + "\",\"" + bestId + "\"]", CloudStandIn.media(catId).getJSONArray("collection_ids").toString());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aPhoneVideoAddedToACloudAlbumIsUploadedAndListedInIt() throws Exception {
        // a video on the phone (in the older library as the scan files it), and an empty album on the cloud
        byte[] bytes = putPhoneVideo("kite", 11);
        String tripsId = CloudStandIn.addMedia("ann@example.com", new JSONObject("{\"type\":\"collection\",\"title\":\"Trips\"}"));
        CollectionsFragment page = openCollectionsPage();
        waitUntilListed(page, "Trips");

        // the album's page, its action picks items to add: the phone's video
        CollectionsFragment album = openAlbumAndTapItsAction(page, "Trips");
        AddToCollectionDialog picker = (AddToCollectionDialog) BaseDialog.getTopDialog();
        waitUntilListed(picker, "kite.mp4");
        picker.onItemSelected(tile(picker, "kite.mp4"), 0);
        idle();
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "album_picker.png");
        picker.getView().findViewById(R.id.add_to).performClick();

        // uploaded with its bytes, in the album on the cloud and on the album's page
        String[] kiteId = { null };
        // Up to 400 rounds of 50 ms (about 20 s), looking for a media record named kite.mp4 whose
        // collection_ids include the album's id; the upload is complete only when both hold.
        for (int i = 0; i < 400 && kiteId[0] == null; i++) {
            Thread.sleep(50);
            idle();
            for (JSONObject m : CloudStandIn.mediaOf("ann@example.com")) {
                kiteId[0] = "kite.mp4".equals(m.optString("file_name")) && m.optJSONArray("collection_ids") != null
                        && m.getJSONArray("collection_ids").toString().contains(tripsId) ? m.getString("id") : kiteId[0];
            }
        }
        // On failure the message lists every media record the account holds.
        org.junit.Assert.assertNotNull(String.valueOf(CloudStandIn.mediaOf("ann@example.com")), kiteId[0]);
        // The server's file must match byte for byte what was written on the phone.
        org.junit.Assert.assertArrayEquals(bytes, CloudStandIn.file(kiteId[0]));
        waitUntilListed(album, "kite.mp4");
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "album_with_phone_video.png");
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void twoPhoneVideosAddedToACloudAlbumAreBothListedOnItsPage() throws Exception {
        putPhoneVideo("kite", 11);
        putPhoneVideo("surf", 12);
        CloudStandIn.addMedia("ann@example.com", new JSONObject("{\"type\":\"collection\",\"title\":\"Trips\"}"));
        CollectionsFragment page = openCollectionsPage();
        waitUntilListed(page, "Trips");
        CollectionsFragment album = openAlbumAndTapItsAction(page, "Trips");
        AddToCollectionDialog picker = (AddToCollectionDialog) BaseDialog.getTopDialog();
        // tile returns null for a title not yet shown, so the picker must list the videos before
        // they are tapped.
        waitUntilListed(picker, "surf.mp4");
        picker.onItemSelected(tile(picker, "kite.mp4"), 0);
        // Two selections before one confirm, so both videos go in a single add.
        picker.onItemSelected(tile(picker, "surf.mp4"), 0);
        idle();
        picker.getView().findViewById(R.id.add_to).performClick();
        waitUntilListed(album, "kite.mp4");
        waitUntilListed(album, "surf.mp4");
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "album_two_phone_videos.png");
    }

    /** A video on the phone (its file of random bytes, in the older library as the scan files it: attributes, asset and artwork); its bytes. */
    static byte[] putPhoneVideo(String name, int seed) throws Exception {
        com.altarel.IMP.device.PhoneStorage.mountPrimary();
        LocalDevice phone = com.altarel.IMP.device.DeviceManager.getInstance().getLocalDevice();
        // A fixed seed gives the same 30000 bytes on every run, and the tests' different seeds (11
        // and 12) give the two videos different contents.
        byte[] bytes = new byte[30000];
        new java.util.Random(seed).nextBytes(bytes);
        java.io.File file = new java.io.File(phone.getRootDir(), name + ".mp4");
        file.getParentFile().mkdirs();
        // Writes the file under the local device's root directory, creating parent directories
        // first.
        java.nio.file.Files.write(file.toPath(), bytes);
        com.altarel.IMP.medialibrary.MediaItem video = new com.altarel.IMP.medialibrary.MediaItem();
        video.setPersistentId(name);
        video.setTitle(name + ".mp4");
        video.setFileName(name + ".mp4");
        video.setMediaType(0x100);
        video.setPropertyValue(com.altarel.IMP.medialibrary.MediaItem.attributesKey, Integer.valueOf(1)); // a file on the phone, as the scan marks it
        // Asset and artwork both point at the same video file.
        video.setAssetUrl(com.altarel.util.URL.fromFile(file));
        video.setArtworkUrl(com.altarel.util.URL.fromFile(file));
        phone.relocateItem(video, null);
        return bytes;
    }

    /** Opens the album from its tile on the page and taps the album page's action (on an empty album: pick items to add); the album's page. */
    private CollectionsFragment openAlbumAndTapItsAction(CollectionsFragment page, String title) {
        page.onItemSelected(tile(page, title), 0);
        idle();
        CollectionsFragment album = (CollectionsFragment) Home.getActivePage(home).onResume2();
        // Callers then read the picker this opens through BaseDialog.getTopDialog.
        album.getView().findViewById(R.id.content_overlay_button).performClick();
        idle();
        return album;
    }

    /** The side panel's collections row opens the collections page. */
    private CollectionsFragment openCollectionsPage() {
        Home.getMenuFragment(home).getView().findViewById(R.id.collections_row).performClick();
        idle();
        return (CollectionsFragment) Home.getActivePage(home).onResume2();
    }

    /** Taps the entry showing the text in the menu that is open. */
    private static void tapMenuEntry(int text) {
        // Takes the popup window Robolectric saw opened most recently as the open menu.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View entry = find(menu, menu.getResources().getString(text));
        // A down then an up at (1,1) gives the entry a full touch sequence, so its touch handling
        // runs rather than just a click.
        entry.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        entry.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private static void waitUntilListed(MediaContentFragment page, String title) throws InterruptedException {
        // Up to 300 checks 50 ms apart (about 15 s). On failure, the assertion message shows the
        // titles listed so far.
        for (int i = 0; i < 300 && !listed(page).contains(title); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(listed(page).toString(), listed(page).contains(title));
    }

    private static List<String> listed(MediaContentFragment page) {
        List<String> titles = new ArrayList<String>();
        // Reads titles from the page's data source rather than its views, so items not yet drawn
        // still count.
        for (MediaLibraryItem item : page.getDataSource().getItems()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    private static MediaItemView tile(MediaContentFragment page, String title) {
        // Builds each row through the page's getView with no view to reuse and scans its cells,
        // skipping invisible ones; it returns null when no visible cell has the title.
        for (int r = 0; r < page.getCount(); r++) {
            ViewGroup row = (ViewGroup) page.getView(r, null, null);
            for (int c = 0; c < row.getChildCount(); c++) {
                MediaItemView cell = (MediaItemView) row.getChildAt(c);
                if (cell.getVisibility() == View.VISIBLE && title.equals(cell.getMediaEntity().getTitle())) {
                    return cell;
                }
            }
        }
        return null;
    }

    /** The menu entry (the view that carries the entry's holder) showing the text. */
    private static View find(View v, String text) {
        // Depth-first search for a TextView whose text equals the given text exactly.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                // When the match has no tag but its parent has one, the parent is returned
                // instead. For example, an untagged label inside a tagged row yields the row, so
                // the touch reaches the view carrying the entry's holder.
                return found.getTag() == null && v.getTag() != null ? v : found;
            }
        }
        return null;
    }
}
