/*
 * Saves a photo item for the phone's local device, then runs a rename through MediaActionManager
 * the way an item menu does. The test fills the rename dialog and waits for the listener to report
 * that the action has ended. It then reopens the media library and checks that the stored title
 * changed. find reads the item back by its path through findItem's callback.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.URL;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the older actions on a selection, as a library page's item menu runs them. */
@RunWith(RobolectricTestRunner.class)
public class MediaActionManagerTest {

    /** The phone's item as the older library holds it now. */
    private static MediaItem find(LocalDevice phone, String path) {
        // Returns whatever the callback stored by the time findItem returns, or null if it has not
        // been called by then.
        final MediaItem[] found = new MediaItem[1];
        phone.findItem(path, (device, item) -> found[0] = item);
        return found[0];
    }

    @Test
    public void renameFromTheItemMenuRenamesThePhonesItemInTheLibrary() throws Exception {
        OpenHome.start();
        LocalDevice phone = DeviceManager.getInstance().getLocalDevice();
        String path = new File(phone.getRootDir(), "beach.jpg").getPath();
        MediaItem photo = new MediaItem();
        photo.setPersistentId("beach");
        photo.setTitle("Beach");
        photo.setMediaType(0x10000);
        photo.setAssetUrl(URL.fromPath(path));
        // relocateItem stores the new item in the library under the phone device.
        phone.relocateItem(photo, null);

        // the item's menu: rename, a new name, OK
        MediaActionManager actions = new MediaActionManager(null, null, new SelectionSet(find(phone, path)), null);
        final boolean[] ended = new boolean[1];
        actions.setListener(new PlayerEventListener() {
            @Override
            public void onActionStarted(MediaActionManager manager, int type) {
            }

            @Override
            public void onActionUpdate(MediaActionManager manager, int type) {
            }

            @Override
            public void onActionStateChanged(MediaActionManager manager, int type, boolean succeeded) {
                // Set only by a state change for the dispatched action, 64; the succeeded flag is
                // not checked.
                ended[0] = type == 64;
            }
        });
        actions.dispatchAction(64, null);
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = BaseDialog.getTopDialog().getContentView();
        ((EditText) dialog.findViewById(R.id.rd_edittext)).setText("Sunset");
        dialog.findViewById(R.id.positive).performClick();
        // Polls up to five seconds for the rename to end before the library is reopened.
        for (int i = 0; i < 100 && !ended[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // the library as the next start reads it back holds the new name
        MediaLibrary.closeInstance();
        MediaLibrary.getInstance().open();
        assertEquals("Sunset", find(phone, path).getTitle());
    }
}
