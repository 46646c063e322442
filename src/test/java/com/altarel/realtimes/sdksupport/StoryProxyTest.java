/*
 * Checks that a StoryProxy, with its theme, scenes and media items, survives Java serialization:
 * the story is written to an in-memory ObjectOutputStream, read back, and the read copy's fields
 * compared with what was built, including null and nested proxy values.
 */
package com.altarel.realtimes.sdksupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.altarel.realtimes.MediaType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoryProxyTest {

    /** A story with its theme, scenes and items written to the versioned stream and read back. */
    @Test
    public void storyRoundTripKeepsThemeScenesAndItems() throws Exception {
        // The two items differ in the fields checked later: the clip has a null title and a second
        // Uri, and its last value is 12000 rather than 0.
        MediaItemProxy photo = new MediaItemProxy("gpid-photo", "Beach", Uri.parse("file:///sdcard/beach.jpg"), null,
                new Date(1000L), null, new MediaTypeProxy(MediaType.PHOTO), null, 0L);
        MediaItemProxy clip = new MediaItemProxy("gpid-clip", null, Uri.parse("file:///sdcard/clip.mp4"),
                Uri.parse("file:///sdcard/clip.jpg"), new Date(2000L), null, new MediaTypeProxy(MediaType.VIDEO), null, 12000L);
        List<SceneProxy> scenes = new ArrayList<SceneProxy>();
        // The second scene, from 2000 to 7000 and not selected, is the one read back and checked
        // field by field.
        scenes.add(new SceneProxy(photo, 0L, 4420L, true));
        scenes.add(new SceneProxy(clip, 2000L, 7000L, false));
        // Of the many theme values, the assertions read back the title, the null description, the
        // audio string, 30000, SEPIA, the second transition (SWIPE, not BLEND), 3 and the colour.
        ThemeProxy theme = new ThemeProxy("Summer", null,
                new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_MUSIC), "asset://audio?p=rt_winner.m4a",
                null, null, Arrays.asList("gpid-track"), 30000L,
                new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.BLEND),
                new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.SEPIA), 5L, true, false, false,
                new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.SWIPE), 3, "gpid-photo", 0L, 0xff336699);
        StoryProxy story = new StoryProxy("cloud-1", theme, "Summer", false, 2, scenes, Arrays.asList(photo, clip));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(story);
        // Closing flushes the object stream, so the byte array holds the whole story before it is
        // read.
        out.close();
        StoryProxy read = (StoryProxy) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals("cloud-1", read.getIdentifier());
        assertEquals("Summer", read.getTitle());
        assertEquals(2, read.getStoryType());
        assertEquals(2, read.getScenes().size());
        SceneProxy scene = read.getScenes().get(1);
        assertEquals("gpid-clip", scene.getMediaItemProxy().getIdentifier());
        assertEquals(2000L, scene.getStartTime());
        assertEquals(7000L, scene.getEndTime());
        assertEquals(false, scene.isSelected());
        assertEquals(2, read.getMediaItems().size());
        // The clip's null title must come back null rather than empty.
        assertNull(read.getMediaItems().get(1).getTitle());
        assertEquals(Uri.parse("file:///sdcard/clip.mp4"), read.getMediaItems().get(1).getAssetUri());
        ThemeProxy readTheme = read.getTheme();
        assertEquals("Summer", readTheme.getPresentationTitle());
        assertNull(readTheme.getPresentationDescription());
        assertEquals("asset://audio?p=rt_winner.m4a", readTheme.getAudioGpid());
        assertEquals(30000L, readTheme.getTargetDuration());
        // getValue unwraps the enum held by the filter proxy; the same is done for the transition
        // below.
        assertEquals(RealTimesFilterProxy.RealTimesFilter.SEPIA, readTheme.getFilterType().getValue());
        assertEquals(RealTimesTransitionProxy.RealTimesTransition.SWIPE, readTheme.getRealTransitionType().getValue());
        assertEquals(3, readTheme.getAudioStartTime());
        assertEquals(0xff336699, readTheme.getPrerollBackgroundColor());
    }
}
