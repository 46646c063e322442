/*
 * Tests EglVisualSurface on a one-frame blend track with two blank sections at 640 by 480. The
 * first test replaces the texture source's drawTexture with one that records texture ids, sets
 * overlay ids 11 and 22, and checks the draw order once frame params arrive. The second runs under
 * CountingEGL14, which records offscreen surfaces created and destroyed, and checks that saving a
 * frame gives back every surface it made. Both build an EglCore and a window surface over a
 * SurfaceTexture, create textures and then set frame params, in that order.
 */
package com.altarel.IMP.realtimes.gles;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.BlankVisualSection;
import com.altarel.IMP.realtimes.compositor.CompositedFrame;
import com.altarel.IMP.realtimes.compositor.CompositionTrack;
import com.altarel.IMP.realtimes.engine.CompositionThread;
import com.altarel.transcoder.HelixVideoTranscoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EglVisualSurfaceTest {

    /** In a blend of two photos, each track's photo is drawn from the overlay texture loaded for that track. */
    @Test
    public void eachTrackDrawsItsOwnPhoto() {
        EglCore core = new EglCore(null, 3);
        EglWindowSurface display = new EglWindowSurface(core, new Surface(new SurfaceTexture(0)), true, false);
        CompositionTrack track = new CompositionTrack();
        // A single blend frame spanning 0 to 4000 ms, so the frame time of 1000 used below falls
        // inside it.
        track.addFrame(new CompositedFrame(0, 4000, 0, RealTimesTransition.BLEND, 0f, 1f));
        EglVisualSurface surface = new EglVisualSurface(display, 640, 480, track, HelixVideoTranscoder.Profile.STANDARD, null);
        final List<Integer> drawn = new ArrayList<Integer>();
        // The override only records ids, so the test sees which texture each draw used without
        // rendering anything.
        surface.setTextureSource(new TextureSource(core, RealTimesTransition.BLEND) {
            @Override
            public void drawTexture(int textureId, int[] viewportRect, int x, int y, int width, int height, boolean alpha,
                                    float opacity, int rotation, int correction, float scaleX, float scaleY, boolean selected) {
                drawn.add(textureId);
            }
        });
        surface.createTextures();
        // Set after createTextures; the two distinct values make each track's draw recognizable in
        // the recorded list.
        surface.setFrontOverlayTexture(11);
        surface.setBackOverlayTexture(22);

        BlankVisualSection front = new BlankVisualSection(null, null, 0, 4000, 640, 480);
        BlankVisualSection back = new BlankVisualSection(null, null, 0, 4000, 640, 480);
        // Drawing happens inside this call, since the list is checked right after it with no other
        // step.
        surface.setFrameParams(new CompositionThread.FrameParams(1000, false, false, front, back));

        // the front track is drawn first, the back track over it
        assertEquals(Arrays.asList(11, 22), drawn);
    }

    /** EGL that keeps the offscreen surfaces made and those given back. */
    @Implements(EGL14.class)
    public static class CountingEGL14 extends ShadowEGL14 {
        /**
         * Static so the static shadow methods and the test body share the same lists.
         */
        static List<EGLSurface> made = new ArrayList<EGLSurface>();
        static List<EGLSurface> released = new ArrayList<EGLSurface>();

        @Implementation
        protected static EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs, int offset) {
            // Delegates to Robolectric's own EGL shadow for the surface, then records it, so
            // creation behaves as it would without this shadow.
            EGLSurface surface = ShadowEGL14.eglCreatePbufferSurface(display, config, attribs, offset);
            made.add(surface);
            return surface;
        }

        @Implementation
        protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            // Records the surface and reports success without calling the parent, so the test sees
            // exactly which surfaces were handed back.
            released.add(surface);
            return true;
        }
    }

    /** A snapshot of the story on screen gives back the offscreen surface it drew the frame into. */
    @Test
    @Config(shadows = CountingEGL14.class)
    public void aSnapshotOnScreenReleasesItsOffscreenSurface() {
        EglCore core = new EglCore(null, 3);
        EglWindowSurface display = new EglWindowSurface(core, new Surface(new SurfaceTexture(0)), true, false);
        CompositionTrack track = new CompositionTrack();
        track.addFrame(new CompositedFrame(0, 4000, 0, RealTimesTransition.BLEND, 0f, 1f));
        HelixVideoTranscoder.Profile profile = HelixVideoTranscoder.Profile.STANDARD;
        EglVisualSurface surface = new EglVisualSurface(display, 640, 480, track, profile, null);
        surface.setTextureSource(new TextureSource(core, RealTimesTransition.BLEND) {
            @Override
            public void drawTexture(int textureId, int[] viewportRect, int x, int y, int width, int height, boolean alpha,
                                    float opacity, int rotation, int correction, float scaleX, float scaleY, boolean selected) {
            }
        });
        surface.createTextures();
        BlankVisualSection front = new BlankVisualSection(null, null, 0, 4000, 640, 480);
        BlankVisualSection back = new BlankVisualSection(null, null, 0, 4000, 640, 480);
        surface.setFrameParams(new CompositionThread.FrameParams(1000, false, false, front, back));

        // A bitmap sized to the profile's resized dimensions; saving into it is what creates the
        // offscreen surface and gives it back.
        surface.saveFrame(Bitmap.createBitmap(profile.getResizedWidth(), profile.getResizedHeight(), Bitmap.Config.ARGB_8888));

        // List equality below needs the same surfaces in the same order, so an extra destroy or a
        // missing one both fail.
        assertEquals(1, CountingEGL14.made.size());
        assertEquals(CountingEGL14.made, CountingEGL14.released);
    }
}
