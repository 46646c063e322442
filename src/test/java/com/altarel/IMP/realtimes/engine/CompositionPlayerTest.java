/*
 * Drives CompositionPlayer through one playback cycle on a generated story: prepare, start, feed
 * frame times, pause, seek, stop and release. It draws to an EGL window surface over a
 * SurfaceTexture and uses a bare Activity as context. It compares the live threads named
 * SyncThread before and after start, so it can single out the one thread playback starts and check
 * that release ends it.
 */
package com.altarel.IMP.realtimes.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.ThemeTest;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CompositionPlayerTest {

    /** A generated story played as the story page plays it: prepare, start, frames advance the time, pause, seek, stop. */
    @Test
    public void playerStartsPausesSeeksAndStops() throws Exception {
        ThemeTest.startServices();
        Composition composition = ThemeTest.generate(ThemeTest.madeGroup());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EglCore core = new EglCore(null, 3);
        EglWindowSurface display = new EglWindowSurface(core, new Surface(new SurfaceTexture(0)), true, false);

        CompositionPlayer player = new CompositionPlayer(display, composition, activity);
        final CountDownLatch prepared = new CountDownLatch(1);
        player.setPreparedListener(new PreparedListener() {
            @Override
            public void onPrepared(MediaProducerWrapper producer, boolean startImmediately) {
                prepared.countDown();
            }
        });
        player.prepareAsync(null);
        // Idles the main looper and waits 20 ms per round, up to 200 rounds, so preparation that
        // needs main-thread work can finish; about 4 seconds of waiting before the check below
        // fails.
        for (int i = 0; i < 200 && prepared.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            prepared.await(20, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, prepared.getCount());

        // SyncThreads already alive before start are recorded so any left from earlier work are
        // not counted.
        Set<Thread> syncThreads = syncThreads();
        player.start();
        assertTrue(player.isPlaying());
        long t0 = System.nanoTime();
        for (int i = 1; i <= 30; i++) {
            // Timestamps are in nanoseconds, 33 ms apart, so frame 30 is 990 ms after t0, which is
            // why the position is expected above 500 and at most 1000; the 5 ms sleep gives the
            // player's threads time between frames.
            player.processFrame(t0 + i * 33000000L);
            Thread.sleep(5);
        }
        Set<Thread> started = syncThreads();
        started.removeAll(syncThreads);
        assertEquals(1, started.size());
        // frames 33 ms apart move the story on in step
        assertTrue(player.getCurrentPosition() > 500 && player.getCurrentPosition() <= 1000);
        player.pause();
        assertFalse(player.isPlaying());
        // The seek gets 400 ms and a main-looper idle to settle before the position is read.
        player.seekTo(2000);
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, player.getCurrentPosition());
        player.stop();
        assertFalse(player.isPlaying());
        player.release();
        // the release ends the sync thread that playback started
        Thread syncThread = started.iterator().next();
        syncThread.join(2000);
        assertFalse(syncThread.isAlive());
    }

    /**
     * Matches threads by the name SyncThread and keeps only live ones, so a thread that already
     * ended is not counted.
     */
    private static Set<Thread> syncThreads() {
        Set<Thread> threads = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("SyncThread".equals(thread.getName()) && thread.isAlive()) {
                threads.add(thread);
            }
        }
        return threads;
    }
}
