package com.altarel.IMP.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.altarel.IMP.device.PhoneStorage;
import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.activity.gallery.MediaPresentationInfo;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.scanner.MediaScannerTest;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.viewcontroller.ViewController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerUriResolverViewControllerTest {

    @Test
    public void anOpenedVideoUriResolvesToItsItemInTheGallery() throws Exception {
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        File file = new File(movies, "holiday.mp4");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[256]);
        out.close();
        PhoneStorage.mountPrimary();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_first_run_done", true).commit();

        // the system's media store lists the video: the app's scan finds it
        MediaScannerTest.SystemMediaStore.folder = Environment.getExternalStorageDirectory();
        Robolectric.setupContentProvider(MediaScannerTest.SystemMediaStore.class, MediaStore.AUTHORITY);

        // another app opens the video with this one
        Robolectric.buildActivity(Home.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        for (int i = 0; i < 60 && !GalleryViewController.isPresentationActive(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(GalleryViewController.isPresentationActive());
        MediaPresentationInfo info = ((GalleryViewController) ViewController.getActiveDialog()).pageControllerGetPresentationInfo();
        assertEquals(file.getCanonicalPath(), ((MediaItem) info.getInitalItem()).getAssetUrl().getPath());
        GalleryViewController.endPresentation();
    }
}
