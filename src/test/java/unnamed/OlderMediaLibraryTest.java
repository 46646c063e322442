/*
 * Checks that the older library keeps media once the app has started. An item the local device
 * saves can be found again by its file path. A second listing for a device drops items it no
 * longer holds. Items with empty global ids stay separate under a distinct query. Removing a
 * parent group leaves a subgroup's item count in place. Each test calls OpenHome.start first, and
 * the middle two work on the device id dev through the item helper.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.util.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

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
        // The null second argument saves the item where it is; its asset url is the same file path
        // that findItem is asked for below.
        device.relocateItem(item, null);

        final MediaItem[] found = new MediaItem[1];
        // The result arrives through a callback, so the assertions right after rely on it having
        // run before findItem returns; the item found must also carry this device's id.
        device.findItem(file.getPath(), (dev, result) -> found[0] = result);
        assertNotNull(found[0]);
        assertEquals("Beach", found[0].getTitle());
        assertEquals(device.getId(), found[0].getDeviceId());
    }

    @Test
    public void anItemGoneFromTheDeviceListingIsRemoved() throws Exception {
        OpenHome.start();
        MediaLibrary library = MediaLibrary.getInstance();
        library.reconcileDeviceItems("dev", Arrays.asList(item("b")), null, null);
        // The second listing holds only a, so reconciling must drop b and leave exactly one item
        // under dev.
        library.reconcileDeviceItems("dev", Arrays.asList(item("a")), null, null);

        LibraryQuery query = new LibraryQuery(0);
        query.addCondition(new MediaFilter("dev", MediaItem.deviceIdKey, 0));
        List<MediaItem> stored = library.queryEntities(query);
        assertEquals(1, stored.size());
        assertEquals("a", stored.get(0).getPersistentId());
    }

    @Test
    public void itemsWithoutAGlobalIdAreListedApart() throws Exception {
        OpenHome.start();
        MediaLibrary library = MediaLibrary.getInstance();
        MediaItem a = item("a");
        MediaItem b = item("b");
        // Both global ids are the same empty value, yet the distinct query below must still count
        // two items.
        a.setGlobalPersistentId("");
        b.setGlobalPersistentId("");
        library.reconcileDeviceItems("dev", Arrays.asList(a, b), null, null);

        LibraryQuery query = new LibraryQuery(0);
        query.addCondition(new MediaFilter("dev", MediaItem.deviceIdKey, 0));
        query.setDistinct(true);
        assertEquals(2, library.queryEntities(query).size());
    }

    @Test
    public void deletingAGroupLeavesItsSubgroupsCount() throws Exception {
        OpenHome.start();
        MediaLibrary library = MediaLibrary.getInstance();
        MediaItemGroup album = new MediaItemGroup();
        album.setPersistentId("album");
        MediaItemGroup sub = new MediaItemGroup();
        sub.setPersistentId("sub");
        sub.setParentGroupId("album");
        sub.setProperty(Integer.valueOf(3), MediaItemGroup.itemCountKey);
        library.saveEntities(Arrays.asList(album, sub));

        // Only the parent is removed; sub was saved with it holding a count of 3, which the query
        // must still report.
        library.removeEntities(Arrays.asList(album));

        List<MediaItemGroup> stored = library.queryEntities(
                LibraryQuery.forGroupDefault(Arrays.asList("album"), null, null));
        assertEquals(3, stored.get(0).getItemCount());
    }

    private static MediaItem item(String id) {
        MediaItem item = new MediaItem();
        item.setPersistentId(id);
        item.setDeviceId("dev");
        item.setTitle(id);
        item.setMediaType(0x10000);
        return item;
    }
}
