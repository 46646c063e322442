package com.altarel.IMP.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GalleryViewControllerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private MediaItem photo(String name) throws Exception {
        File file = dir.newFile(name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        MediaItem item = new MediaItem();
        item.setPersistentId(name);
        item.setTitle(name);
        item.setMediaType(0x10000);
        item.setReleaseDate(new Date(1000L));
        item.setAssetUrl(new URL("file://" + file.getPath()));
        item.setArtworkUrl(new URL("file://" + file.getPath()));
        return item;
    }

    @Test
    public void galleryPagesToTheNextItem() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_first_run_done", true).commit();
        Home home = Robolectric.buildActivity(Home.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<MediaEntity> group = new ArrayList<MediaEntity>();
        group.add(photo("beach"));
        group.add(photo("city"));
        group.add(photo("dog"));

        ActionManager.getInstance().startPresentation(
                MediaPresentationInfo.getPresentationInfoForEntities(group.get(0), group), false, null);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(GalleryViewController.isPresentationActive());
        View gallery = ViewController.getActiveDialog().getContentView();
        MediaPresenterPager pager = (MediaPresenterPager) gallery.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("beach", footerTitle(gallery));

        pager.setCurrentItem(1, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(1, pager.getCurrentItem());
        assertEquals("city", footerTitle(gallery));
    }

    private static String footerTitle(View gallery) {
        View footer = gallery.findViewById(R.id.footer_overlay_frame);
        return ((TextView) footer.findViewById(R.id.entity_info_title)).getText().toString();
    }
}
