/*
 * Tests a gallery photo page with native graphics. It opens a one-photo gallery through
 * GalleryViewControllerTest's helpers and polls until the photo view holds an image. It then lays
 * the view out at 400 by 400 and checks that two taps at its centre raise the zoom above 1 and
 * that the share button is visible.
 */
package com.altarel.IMP.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.altarel.IMP.ui.view.PhotoView;
import com.altarel.RealPlayerCloud.R;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Native graphics mode does real bitmap decoding and drawing, which the PNG and the draw call
 * need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoMediaPresenterPageTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void closeGallery() {
        GalleryViewController.endPresentation();
    }

    /**
     * Sends a down and then an up at one point, with 40 ms of looper time between them and 60 ms
     * after; two calls in a row make the double tap.
     */
    private static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
    }

    @Test
    public void photoPageShowsThePhotoAndDoubleTapZoomsIt() throws Exception {
        View gallery = GalleryViewControllerTest.openGallery(GalleryViewControllerTest.photo(dir, "beach"));
        PhotoView photo = (PhotoView) gallery.findViewById(R.id.image);
        // the image manager decodes the file on its own threads and hands the photo back on the main one
        for (int i = 0; i < 100 && photo.getImage() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertNotNull(photo.getImage());

        // The view is measured, laid out and drawn so it has a size before its zoom is read; the
        // zoom must start at 1.
        photo.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        photo.layout(0, 0, 400, 400);
        photo.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        assertEquals(1f, photo.getZoomFactor(), 0.001f);

        tap(photo, 200, 200);
        tap(photo, 200, 200);
        // The 500 ms of looper time lets the zoom settle before the factor is compared.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(photo.getZoomFactor() > 1f);

        // the header offers share
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.share_button).getVisibility());
    }
}
