package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.Home;
import com.altarel.util.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The older pages Home's side panel opens list the older library's items through their criteria. */
@RunWith(RobolectricTestRunner.class)
public class MediaContentFragmentTest {

    private Home startHome() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_first_run_done", true).commit();
        Home home = Robolectric.buildActivity(Home.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private void save(String id, long added, int shareState) throws Exception {
        LocalDevice device = DeviceManager.getInstance().getLocalDevice();
        MediaItem item = new MediaItem();
        item.setPersistentId(id);
        item.setTitle(id);
        item.setMediaType(0x10000);
        item.setAssetUrl(URL.fromPath(new File(device.getRootDir(), id + ".jpg").getPath()));
        item.setProperty(MediaItem.dateAddedKey, new java.util.Date(added));
        item.setShareState(shareState);
        device.relocateItem(item, null);
    }

    private List<String> listed(Home home, int page) {
        home.showPage(page);
        shadowOf(Looper.getMainLooper()).idle();
        MediaContentFragment fragment = (MediaContentFragment) Home.getActivePage(home).onResume2();
        List<String> titles = new ArrayList<String>();
        for (MediaLibraryItem item : fragment.getDataSource().getItems()) {
            titles.add(((MediaItem) item).getTitle());
        }
        return titles;
    }

    @Test
    public void musicPageListsTheLibraryNewestAddedFirst() throws Exception {
        Home home = startHome();
        save("older", 1000L, 0);
        save("newer", 2000L, 0);

        // (the page's action tiles, added at start, list before them)
        List<String> titles = listed(home, Home.PAGE_MUSIC);
        assertEquals(java.util.Arrays.asList("newer", "older"), titles.subList(titles.size() - 2, titles.size()));
    }

    @Test
    public void sharedPageListsOnlyTheItemsOfItsShareState() throws Exception {
        Home home = startHome();
        save("mine", 1000L, 0);
        save("sharedByMe", 2000L, 2);

        assertEquals(java.util.Arrays.asList("sharedByMe"), listed(home, Home.PAGE_SHARED));
    }

    @Test
    public void theRecentPagesSignInTileOpensTheSignInDialog() {
        Home home = startHome();
        MediaContentFragment page = (MediaContentFragment) Home.getActivePage(home).onResume2();
        MediaItemView tile = null;
        for (int r = 0; tile == null && r < page.getCount(); r++) {
            android.view.ViewGroup row = (android.view.ViewGroup) page.getView(r, null, null);
            for (int c = 0; c < row.getChildCount(); c++) {
                MediaItemView cell = (MediaItemView) row.getChildAt(c);
                if (cell.getVisibility() == android.view.View.VISIBLE && "CloudSignIn".equals(CustomActionItems.getActionNameOf((MediaItem) cell.getMediaEntity()))) {
                    tile = cell;
                }
            }
        }

        org.junit.Assert.assertNotNull("the recent page shows the sign-in tile", tile);
        page.onItemSelected(tile, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SignInDialog.class, BaseDialog.getTopDialog().getClass());
    }
}
