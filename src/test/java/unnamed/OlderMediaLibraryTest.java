package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.util.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The older device layer saves to and reads from the older library once the app has started. */
@RunWith(RobolectricTestRunner.class)
public class OlderMediaLibraryTest {

    @Test
    public void localDeviceSaveIsFoundAfterStart() throws Exception {
        OpenHome.start();

        LocalDevice device = DeviceManager.getInstance().getLocalDevice();
        assertNotNull(device);
        File file = new File(device.getRootDir(), "beach.jpg");
        MediaItem item = new MediaItem();
        item.setPersistentId("beach");
        item.setTitle("Beach");
        item.setMediaType(0x10000);
        item.setAssetUrl(URL.fromPath(file.getPath()));
        device.relocateItem(item, null);

        final MediaItem[] found = new MediaItem[1];
        device.findItem(file.getPath(), (dev, result) -> found[0] = result);
        assertNotNull(found[0]);
        assertEquals("Beach", found[0].getTitle());
        assertEquals(device.getId(), found[0].getDeviceId());
    }
}
