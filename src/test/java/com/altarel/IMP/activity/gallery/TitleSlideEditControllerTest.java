package com.altarel.IMP.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.ThemeTest;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.RealPlayerCloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TitleSlideEditControllerTest {

    /** The title slide editor, opened on a generated story as the story page opens it: Done writes the new title and colour to the story's theme, keeps its background scene and renames the story. */
    @Test
    public void doneSavesTitleAndColourToTheStory() throws Exception {
        OpenHome.start();
        RealTimesGroup story = ThemeTest.madeGroup();
        story.setTitle("Summer");
        ThemeTest.generate(story);
        story.getOrCreateTheme().setBackgroundItemGPID("photo1");
        story.getOrCreateTheme().setBackgroundItemStartTime(2000);

        final int[] result = {-1};
        TitleSlideEditController editor = new TitleSlideEditController();
        editor.setGroup(story);
        editor.showModal((screen, action) -> result[0] = action);
        shadowOf(Looper.getMainLooper()).idle();

        View content = editor.getView();
        ((TextView) content.findViewById(R.id.title_view)).setText("Beach week");
        editor.onColorPick(0xff336699);
        content.findViewById(R.id.right_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, result[0]);
        assertEquals("Beach week", story.getOrCreateTheme().getPresentationTitle());
        // the story goes by its new title
        assertEquals("Beach week", story.getTitle());
        assertEquals(0xff336699, story.getOrCreateTheme().getBackgroundColor());
        // the background scene stays as it was, start time included
        assertEquals("photo1", story.getOrCreateTheme().getBackgroundItemGPID());
        assertEquals(2000, story.getOrCreateTheme().getBackgroundItemStartTime());
    }
}
