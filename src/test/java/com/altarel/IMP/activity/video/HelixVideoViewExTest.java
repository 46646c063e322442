/*
 * Checks that HelixVideoViewEx, when asked to play under Robolectric, reports exactly one
 * MEDIA_ERROR_UNKNOWN through its error listener. It also checks that a listener which passes the
 * same URI to a SystemVideoView gets playback going there. The second half prepares a shadowed
 * MediaPlayer for that URI and gives it a picture size. It then calls the system view's prepared
 * listener directly, after which the view must report that it is playing.
 */
package com.altarel.IMP.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelixVideoViewExTest {

    @Test
    public void withoutTheNativeLibrariesTheSystemViewPlaysTheVideo() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Uri uri = Uri.parse("file:///sdcard/Movies/holiday.mp4");
        final HelixVideoViewEx helixView = new HelixVideoViewEx(activity);
        final SystemVideoView systemView = new SystemVideoView(activity);
        final List<Integer> errors = new ArrayList<Integer>();

        // the player controller's engine fallback: a helix error moves the video to the system view
        helixView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Records the error code and moves the URI and a play request to the system view.
                // Returning true tells the caller the error was handled.
                errors.add(what);
                systemView.setDataSource(uri, 0);
                systemView.setPlaybackState(true, 0);
                return true;
            }
        });
        helixView.setDataSource(uri, 0);
        helixView.setPlaybackState(true, 0);

        // No looper is idled before these checks, so the error must have been delivered
        // synchronously inside setPlaybackState.
        assertEquals(1, errors.size());
        assertEquals(MediaPlayer.MEDIA_ERROR_UNKNOWN, (int) errors.get(0));
        assertEquals(uri.toString(), shadowOf(systemView).getVideoURIString());

        // the platform player prepares the file
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(uri.toString());
        mp.prepare();
        // the file's picture size, as the platform player reads it from the stream
        ReflectionHelpers.setField(shadowOf(mp), "videoWidth", 640);
        ReflectionHelpers.setField(shadowOf(mp), "videoHeight", 360);
        // Invokes the listener the VideoView registered with the shadow, standing in for the
        // platform's prepared callback.
        shadowOf(systemView).getOnPreparedListener().onPrepared(mp);

        assertTrue(systemView.isPlaying());
    }
}
