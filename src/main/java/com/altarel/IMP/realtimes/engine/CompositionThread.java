package com.altarel.IMP.realtimes.engine;

import android.os.Handler;
import android.os.Looper;

import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.util.Logger;

import java.util.concurrent.CountDownLatch;

/**
 * The thread that owns the story's GL drawing: it makes the visual surface on the engine's window
 * surface and runs every render, drop and refresh request in order.
 */
public class CompositionThread extends Thread {

    /** The frames to draw: the time and, per visual track, its section and whether it has a new frame. */
    public static class FrameParams {
        public long timestamp;
        public boolean frontDirty;
        public boolean backDirty;
        public VisualTrackSection frontSection;
        public VisualTrackSection backSection;

        public FrameParams(long timestamp, boolean frontDirty, boolean backDirty,
                           VisualTrackSection frontSection, VisualTrackSection backSection) {
            this.timestamp = timestamp;
            this.frontDirty = frontDirty;
            this.backDirty = backDirty;
            this.frontSection = frontSection;
            this.backSection = backSection;
        }
    }

    private final Composition composition;
    private final CompositionEngine engine;
    private final int width;
    private final int height;
    private final boolean useGpuSync;
    private final int renderSettings;
    private final CountDownLatch ready = new CountDownLatch(1);
    private volatile Handler handler;
    private volatile EglVisualSurface visualSurface;
    private volatile Throwable failure;

    public CompositionThread(Composition composition, CompositionEngine engine, int width, int height,
                             boolean useGpuSync, int renderSettings) {
        this.composition = composition;
        this.engine = engine;
        this.width = width;
        this.height = height;
        this.useGpuSync = useGpuSync;
        this.renderSettings = renderSettings;
    }

    @Override
    public void run() {
        Looper.prepare();
        try {
            synchronized (CompositionEngine.renderLock) {
                engine.surface.makeCurrent(false);
                EglVisualSurface.ViewportListener listener = engine instanceof EglVisualSurface.ViewportListener
                        ? (EglVisualSurface.ViewportListener) engine : null;
                visualSurface = new EglVisualSurface(engine.surface, width, height, composition.getCompositionTrack(),
                        composition.getProfile(), listener);
            }
            handler = new Handler();
        } catch (Throwable t) {
            failure = t;
            Logger.error("RP-RT-Engine", "Composition thread could not start: " + t);
        } finally {
            ready.countDown();
        }
        if (failure == null) {
            Looper.loop();
        }
    }

    /** Waits until the visual surface exists; rethrows what kept it from being made. */
    public void waitUntilReady() {
        try {
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure != null) {
            throw new RuntimeException("Composition thread failed", failure);
        }
    }

    public EglVisualSurface getVisualSurface() {
        return visualSurface;
    }

    private void post(Runnable r) {
        Handler h = handler;
        if (h != null) {
            h.post(r);
        }
    }

    public void renderFrames(final long timestampMs, final boolean left, final boolean right,
                             final VisualTrackSection leftSection, final VisualTrackSection rightSection) {
        post(new Runnable() {
            @Override
            public void run() {
                visualSurface.setFrameParams(new FrameParams(timestampMs, left, right, leftSection, rightSection));
            }
        });
    }

    public void dropFrames(final long timestampMs, final boolean left, final boolean right,
                           final VisualTrackSection leftSection, final VisualTrackSection rightSection) {
        post(new Runnable() {
            @Override
            public void run() {
                visualSurface.dropFrames(timestampMs, left, right, leftSection, rightSection);
            }
        });
    }

    /** Lets the extractor decode its next frame, due at timeUs, once the queued drawing is done. */
    public void requestFrame(final FrameConsumer extractor, final long timeUs) {
        post(new Runnable() {
            @Override
            public void run() {
                extractor.onFrameConsumed(timeUs);
            }
        });
    }

    public void setFilter(final RealTimesFilter filter) {
        post(new Runnable() {
            @Override
            public void run() {
                visualSurface.setFilter(filter);
            }
        });
    }

    public void setTransition(final RealTimesTransition transition) {
        post(new Runnable() {
            @Override
            public void run() {
                visualSurface.setTransition(transition);
            }
        });
    }

    /** Draws the last frames again (after a filter or transition change while paused). */
    public void refresh(final boolean hires) {
        post(new Runnable() {
            @Override
            public void run() {
                visualSurface.redraw(true, hires);
            }
        });
    }

    /** Runs r on this thread, after the drawing queued before it. */
    public void runOnThread(Runnable r) {
        post(r);
    }

    public void quit() {
        final Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    if (visualSurface != null) {
                        visualSurface.release();
                    }
                    Looper.myLooper().quit();
                }
            });
        }
    }
}
