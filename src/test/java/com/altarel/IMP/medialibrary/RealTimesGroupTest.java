/*
 * Serialises a generated RealTimesGroup as its StoryProxy through Java object streams, rebuilds it
 * with fromProxy, and checks what survives. The checks cover the item count, the filter, the audio
 * id and each scene's selected flag and segment URL. ThemeTest's helpers start the services and
 * build and generate the group.
 */
package com.altarel.IMP.medialibrary;

import static org.junit.Assert.assertEquals;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.ThemeTest;
import com.altarel.realtimes.sdksupport.StoryProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RealTimesGroupTest {

    /** A generated story goes to its versioned proxy, through the stream, and back with its theme, scenes and items. */
    @Test
    public void storyRoundTripsThroughItsProxy() throws Exception {
        ThemeTest.startServices();
        RealTimesGroup story = ThemeTest.madeGroup();
        ThemeTest.generate(story);
        Theme theme = story.getOrCreateTheme();
        // The filter is set after generation, so the check shows a later change to the theme is
        // carried over too.
        theme.setFilterType(RealTimesFilter.SEPIA);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(story.toStoryProxy("cloud-1"));
        out.close();
        // Read back with a plain ObjectInputStream. The cast fails if what comes back is not a
        // StoryProxy.
        StoryProxy read = (StoryProxy) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        RealTimesGroup back = RealTimesGroup.fromProxy(read);

        // The item count the test expects from ThemeTest.madeGroup's group.
        assertEquals(3, back.getItems().size());
        Theme backTheme = back.getOrCreateTheme();
        assertEquals(RealTimesFilter.SEPIA, backTheme.getFilterType());
        assertEquals(theme.getAudioGpid(), backTheme.getAudioGpid());
        List<SceneSelection> scenes = theme.getSceneSelectionList();
        List<SceneSelection> backScenes = backTheme.getSceneSelectionList();
        assertEquals(scenes.size(), backScenes.size());
        // Scenes are compared by index, so the order of scenes must survive as well as their
        // contents.
        for (int i = 0; i < scenes.size(); i++) {
            assertEquals(scenes.get(i).isSelected(), backScenes.get(i).isSelected());
            assertEquals(scenes.get(i).getSegment().getUrl(), backScenes.get(i).getSegment().getUrl());
        }
    }
}
