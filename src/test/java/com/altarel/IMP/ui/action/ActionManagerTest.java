/*
 * Drives ActionManager.deleteFromDevices against the shared media library, with real singletons
 * behind it. PhoneStorage and OpenHome bring up the device list and a scanned Home, and device 1's
 * id tags the test entities. Counts taken through MediaQuery then show what the delete removed.
 * The second test checks the completion callback: with an empty device list, the call still
 * reports how many entities it deleted, and it reports once per call.
 */
package com.altarel.IMP.ui.action;

import static org.junit.Assert.assertEquals;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.PhoneStorage;
import com.altarel.IMP.medialibrary.Album;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.ui.application.OpenHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Deleting a selection from the phone removes each of its entities from the library. */
@RunWith(RobolectricTestRunner.class)
public class ActionManagerTest {

    @Test
    public void deletingAPhotoThenAnAlbumRemovesBoth() {
        // Storage is mounted before Home starts, because Home's first full scan reconciles the
        // phone's items with its storage.
        PhoneStorage.mountPrimary();
        OpenHome.start();
        String phone = DeviceManager.getInstance().getDevice(1).getDeviceId();
        MediaItem photo = new MediaItem();
        photo.setPersistentId("beach");
        photo.setTitle("beach");
        photo.setDeviceId(phone);
        photo.setMediaType(0x10000);
        Album album = new Album();
        album.setPersistentId("trip");
        album.setTitle("Trip");
        album.setDeviceId(phone);
        MediaLibrary library = MediaLibrary.getInstance();
        library.addEntities(Arrays.<MediaEntity>asList(photo, album));
        // Of the photo and the album, only one matches MediaQuery(1), so the count is 1 before the
        // delete. Afterwards both queries count 0, so both entities are gone.
        assertEquals(1, library.countEntities(new MediaQuery(1)));

        // as the delete confirmation sends it
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("delete_option", 1);
        // No callback is passed here, so this test judges the delete only by the library counts.
        ActionManager.getInstance().deleteFromDevices(new Selection(Arrays.<MediaEntity>asList(photo, album)),
                new ArrayList<Device>(), options, null);

        assertEquals(0, library.countEntities(new MediaQuery(0)));
        assertEquals(0, library.countEntities(new MediaQuery(1)));
    }

    @Test
    public void deletingTwoPhotosFromNoListedDeviceReportsOnceWhenBothAreDone() {
        PhoneStorage.mountPrimary();
        OpenHome.start();
        String phone = DeviceManager.getInstance().getDevice(1).getDeviceId();
        List<MediaEntity> photos = new ArrayList<MediaEntity>();
        for (String id : new String[] { "beach", "dog" }) {
            MediaItem photo = new MediaItem();
            photo.setPersistentId(id);
            photo.setTitle(id);
            photo.setDeviceId(phone);
            photo.setMediaType(0x10000);
            photos.add(photo);
        }
        MediaLibrary.getInstance().addEntities(photos);
        // Each call appends to this list from inside the callback, which is why the list is final
        // and not reassigned.
        final List<Integer> reported = new ArrayList<Integer>(); // how many deleted, per result

        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("delete_option", 1);
        ActionManager.getInstance().deleteFromDevices(new Selection(photos), new ArrayList<Device>(), options,
                (sender, type, tag, added, skipped, failed, errors) -> reported.add(added.size()));

        // A single element of 2 means one report came after both photos were deleted, not one
        // report per photo.
        assertEquals(Arrays.asList(2), reported);

        // with their items (option 2) from no device, nothing is deleted, and that is reported once
        reported.clear();
        options.put("delete_option", 2);
        ActionManager.getInstance().deleteFromDevices(new Selection(photos), new ArrayList<Device>(), options,
                (sender, type, tag, added, skipped, failed, errors) -> reported.add(added.size()));

        // One zero means the call still reported once, with an empty added list.
        assertEquals(Arrays.asList(0), reported);
    }
}
