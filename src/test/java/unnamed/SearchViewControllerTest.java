/*
 * Starts Home, files two videos in the local device's library, types a lowercase prefix into the
 * home page's SearchView and checks that only the matching title is listed. It then clicks that
 * result and checks that the details dialog now on top shows the same title. Between steps the
 * main looper is idled so posted work and filter results reach the views.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job 4 (search) and the item details of job 5: the home page's search finds an item by title and opens its details. */
@RunWith(RobolectricTestRunner.class)
public class SearchViewControllerTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A video the phone holds, saved to the library as the phone's device saves it. */
    private static void video(LocalDevice phone, String title) throws Exception {
        // The title doubles as the persistent id, so each call files a distinct item; the asset
        // URL points under the device's root directory, but no file is written there.
        MediaItem item = new MediaItem();
        item.setPersistentId(title);
        item.setTitle(title);
        item.setMediaType(0x100);
        item.setAssetUrl(URL.fromPath(new File(phone.getRootDir(), title + ".mp4").getPath()));
        phone.relocateItem(item, null);
    }

    @Test
    public void searchFindsAnItemByTitleAndOpensItsDetails() throws Exception {
        Home home = OpenHome.start();
        LocalDevice phone = DeviceManager.getInstance().getLocalDevice();
        video(phone, "Surfing at dawn");
        video(phone, "Birthday cake");

        View page = home.getWindow().getDecorView();
        SearchView search = (SearchView) page.findViewById(R.id.search_button);
        // The view is expanded and idled before the query is set; passing false types the query
        // without submitting it.
        search.setIconified(false);
        idle();
        search.setQuery("surf", false);
        ListView results = (ListView) page.findViewById(R.id.search_results_list);
        // Waits up to 100 rounds of 20 ms for a first result; the lowercase "surf" must still
        // match the capitalised title, and only that one item.
        for (int i = 0; i < 100 && results.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Surfing at dawn", ((MediaItem) results.getAdapter().getItem(0)).getTitle());

        // performItemClick needs a row view, so the adapter builds one for position 0 with the
        // list as its parent.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        idle();
        BaseDialog details = BaseDialog.getTopDialog();
        assertTrue(details instanceof MediaDetailsFragment);
        assertEquals("Surfing at dawn", ((TextView) details.getContentView().findViewById(R.id.title)).getText().toString());
    }
}
