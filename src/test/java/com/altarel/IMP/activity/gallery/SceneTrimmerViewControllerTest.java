/*
 * Drives the scene trimmer with synthetic touches to check that dragging the start handle moves a
 * video scene's start forward while its end stays at the clip's end. An empty file is registered
 * with Robolectric's media player as a 20000 ms clip, and the trimmer is shown modally over a
 * scene built from it. The video surface is then reported by hand. A down, move, move, up gesture
 * crosses the range selector, and the right button closes the trimmer with action 1.
 */
package com.altarel.IMP.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.VideoSegment;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.IMP.ui.view.TimeRangeSelectorView;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SceneTrimmerViewControllerTest {

    /**
     * Sends one single-pointer event, using the current uptime as both its down time and its event
     * time. The event is recycled after dispatch because obtain hands it out from a shared pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The scene trimmer, opened on a story's video scene as the scene editor opens it: dragging the start trimmer right moves the scene's start and shortens it on Done. */
    @Test
    public void draggedStartTrimmerTrimsTheScene() throws Exception {
        OpenHome.start();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // The file only has to exist; the player takes its 20000 ms length from the addMediaInfo
        // registration below.
        new FileOutputStream(file).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(20000, 0));
        MediaItem video = new MediaItem();
        video.setPersistentId("clip");
        video.setMediaType(0x8000);
        video.setAssetUrl(URL.fromFile(file));
        video.setVideoWidth(64);
        video.setVideoHeight(48);

        final int[] result = {-1};
        SceneTrimmerViewController trimmer = new SceneTrimmerViewController();
        // The 0 and 20000 ms values span the whole registered clip, which is why the end is
        // expected to stay at 20000.
        trimmer.setScene(new VideoSegment(video, 0, 20000, 20000));
        trimmer.showModal((screen, action) -> result[0] = action);
        shadowOf(Looper.getMainLooper()).idle();
        View content = trimmer.getView();
        // the video view's surface comes up, as the system reports it
        trimmer.onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 48);
        // Advances the looper a second so the setup that follows the surface report can run before
        // touching.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        TimeRangeSelectorView range = (TimeRangeSelectorView) content.findViewById(R.id.time_range_selector_view);
        // Touches at 60% of the height. The first x of 2 px lands at the left edge, where the drag
        // begins.
        float y = range.getHeight() * 0.6f;
        touch(range, MotionEvent.ACTION_DOWN, 2, y);
        touch(range, MotionEvent.ACTION_MOVE, range.getWidth() / 4f, y);
        // The drag ends at half the width. The check below asks only for a start past 5000 ms, a
        // quarter of the 20000 ms clip.
        touch(range, MotionEvent.ACTION_MOVE, range.getWidth() / 2f, y);
        touch(range, MotionEvent.ACTION_UP, range.getWidth() / 2f, y);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        content.findViewById(R.id.right_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, result[0]);
        VideoSegment trimmed = trimmer.getScene();
        assertTrue(trimmed.getSourceStartTime() > 5000);
        // the end stays at the video's end (ms, rounded down from the trimmer's µs)
        assertEquals(20000, trimmed.getSourceStartTime() + trimmed.getSourceDuration(), 1);
        // The scene's played duration must equal its trimmed source span.
        assertEquals(trimmed.getSourceDuration(), trimmed.getDuration());
    }
}

