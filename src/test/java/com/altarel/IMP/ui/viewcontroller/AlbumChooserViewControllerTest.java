package com.altarel.IMP.ui.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.IMP.device.cloud.CloudSignIn;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.RealPlayerCloud.R;

import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstandin.CloudStandIn;

/** Job 5: "add to" on a gallery item creates a named album holding it; a later item goes into the album picked in the chooser. */
@RunWith(RobolectricTestRunner.class)
public class AlbumChooserViewControllerTest {

    private String beachId;
    private String dogId;

    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        T result = value.get();
        for (int i = 0; i < 300 && (result == null || Boolean.FALSE.equals(result)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            result = value.get();
        }
        return result;
    }

    private static String addPhoto(String title) throws Exception {
        return CloudStandIn.addMedia("ann@example.com", new JSONObject().put("type", "photo").put("media_type", "photo")
                .put("title", title).put("file_name", title + ".jpg").put("file_size", 2048));
    }

    /** The library's record of this cloud id, once the refresh has brought it. */
    private static MediaItem libraryItem(String id) throws InterruptedException {
        return waitFor(() -> {
            MediaQueryResult<MediaItem> all = MediaLibrary.getInstance().queryAll(new MediaQuery(0));
            for (int k = 0; k < all.size(); k++) {
                if (id.equals(all.get(k).getPersistentId())) {
                    return all.get(k);
                }
            }
            return null;
        });
    }

    /** The first collection the stand-in files this item in, null while there is none. */
    private static JSONObject collectionOf(String itemId) {
        JSONArray c = CloudStandIn.media(itemId).optJSONArray("collection_ids");
        return c == null || c.length() == 0 ? null : CloudStandIn.media(c.optString(0));
    }

    private static boolean inCollection(String itemId, String collectionId) {
        JSONArray c = CloudStandIn.media(itemId).optJSONArray("collection_ids");
        for (int i = 0; c != null && i < c.length(); i++) {
            if (collectionId.equals(c.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** "Add to" (action 18) on the item, as the gallery's action bar runs it; returns the dialog it opens. */
    private static ViewController addTo(MediaItem item) {
        new MediaActionViewController(new Selection(item), null).performAction(18);
        shadowOf(Looper.getMainLooper()).idle();
        return ViewController.getActiveDialog();
    }

    @Before
    public void signIn() throws Exception {
        CloudStandIn.start();
        // a premium plan: a free account has no cloud quota, and the album is refused for storage
        CloudStandIn.createAccount("ann@example.com", "secret", "premium");
        beachId = addPhoto("Beach");
        dogId = addPhoto("Dog");
        OpenHome.start();
        MediaLibrary.releaseInstance();
        MediaLibrary.initialize(App.getInstance());
        assertNull(CloudSignIn.signIn("ann@example.com", "secret"));
    }

    @After
    public void tearDown() {
        CloudSignIn.signOut();
        MediaLibrary.releaseInstance();
        CloudStandIn.stop();
    }

    @Test
    public void newAlbumIsCreatedWithTheItemAndTheChooserAddsTheNextItemToIt() throws Exception {
        // No album yet: the chooser asks only for the new album's name.
        ViewController dialog = addTo(libraryItem(beachId));
        assertTrue(dialog instanceof AlbumNameViewController);
        ((EditText) dialog.getContentView().findViewById(R.id.new_album_name)).setText("Holidays");
        dialog.getContentView().findViewById(R.id.positive).performClick();

        JSONObject album = waitFor(() -> collectionOf(beachId));
        assertEquals("Holidays", album.optString("title"));
        String albumId = album.optString("id");
        MediaItemGroup shown = waitFor(() -> (MediaItemGroup) MediaLibrary.getInstance()
                .queryAll(MediaQuery.forTitle("Holidays", 2)).getFirst());
        assertEquals(albumId, shown.getPersistentId());

        // Now the chooser lists the album; picking it adds the second item.
        dialog = addTo(libraryItem(dogId));
        assertTrue(dialog instanceof AlbumChooserViewController);
        LinearLayout rows = (LinearLayout) dialog.getContentView().findViewById(R.id.scrollable_content);
        assertTrue(waitFor(() -> rows.getChildCount() == 2));
        assertEquals("Holidays", ((TextView) rows.getChildAt(1).findViewById(R.id.existing_album_name)).getText().toString());
        rows.getChildAt(1).performClick();
        dialog.getContentView().findViewById(R.id.positive).performClick();

        assertTrue(waitFor(() -> inCollection(dogId, albumId)));
        assertTrue(inCollection(beachId, albumId));

        // The library's album holds the item once the refresh links it, so the chooser no longer offers it.
        MediaItem dog = libraryItem(dogId);
        assertTrue(waitFor(() -> MediaLibrary.getInstance().getAlbumIdsForItem(dog).contains(albumId)));
        assertTrue(addTo(dog) instanceof AlbumNameViewController);
    }
}
