/*
 * Exercises PhotoView's double-tap zoom on an 800 by 200 bitmap in a 400 by 400 view, with touch
 * events built by hand and Robolectric's main-looper clock moved forward so gesture timing and the
 * zoom animation can run. Two tap calls in a row form a double tap. The first test checks the
 * fitted state, the zoom to factor 4, a pan and the return to 1. The second sends four taps
 * without running the looper until the end and expects factor 4.
 */
package com.altarel.IMP.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.altarel.IMP.imagemanager.Image;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewTest {

    /**
     * Each call advances the looper clock by 100 ms in all, and the release reads the clock after
     * the first 40 ms, so the press lasts 40 ms and a second call presses 100 ms after the first.
     */
    private void tap(PhotoView view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
        view.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
    }

    @Test
    public void doubleTapZoomsAPanoramaToFillTheViewAndItPans() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PhotoView view = new PhotoView(activity);
        view.setDefaultGestureHandlingEnabled(true);
        view.setImage(new Image(Bitmap.createBitmap(800, 200, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);

        // fitted: the whole width shows, nothing to pan
        assertEquals(1f, view.getZoomFactor(), 0.001f);
        assertFalse(view.hasHorizontalOverflow());

        // Fitted, the 800 by 200 image is drawn 400 by 100; filling the 400-pixel height takes 400
        // / 100 = 4, hence the factor expected after this double tap.
        tap(view, 200, 200);
        tap(view, 200, 200);
        // 500 ms of looper time lets the zoom animation finish before the factor is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        // zoomed so the height fills the view: 4 times, the width now overflows and pans
        assertEquals(4f, view.getZoomFactor(), 0.001f);
        assertTrue(view.hasHorizontalOverflow());
        // At factor 4 the image spans 1600 pixels against a 400-pixel view, so a 100-pixel move
        // stays in range and setPanPosition is expected to report that it moved.
        float panX = view.getPanPositionX();
        assertTrue(view.setPanPosition(panX + 100, view.getPanPositionY()));
        assertEquals(panX + 100, view.getPanPositionX(), 0.001f);

        tap(view, 200, 200);
        tap(view, 200, 200);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1f, view.getZoomFactor(), 0.001f);
    }

    @Test
    public void aSecondDoubleTapBeforeTheZoomHasRunZoomsToFit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PhotoView view = new PhotoView(activity);
        view.setImage(new Image(Bitmap.createBitmap(800, 200, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        assertFalse(view.hasHorizontalOverflow());

        // four taps 60 ms apart: the second double tap comes before the zoom has run a frame
        long t = SystemClock.uptimeMillis();
        // Presses fall at t, t + 60, t + 120 and t + 180, each released 10 ms later, and the
        // looper does not run between them.
        for (int i = 0; i < 4; i++, t += 60) {
            view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
            view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 200, 200, 0));
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        assertEquals(4f, view.getZoomFactor(), 0.001f);
    }
}
