package com.altarel.IMP.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.ThemeTest;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.RealPlayerCloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RealTimesRemixViewControllerTest {

    /** Remix, opened on a generated story as the story page opens it: a 12-photo story offers the lengths below its own, marks those past the free limit, and Done returns the chosen length and shuffle. */
    @Test
    public void doneReturnsTheChosenLengthAndShuffle() throws Exception {
        OpenHome.start();
        RealTimesGroup story = ThemeTest.madeGroup(12);
        ThemeTest.generate(story);

        final int[] result = {-1};
        RealTimesRemixViewController remix = new RealTimesRemixViewController();
        remix.setVideoStory(story);
        remix.showModal((screen, action) -> result[0] = action);
        shadowOf(Looper.getMainLooper()).idle();

        View content = remix.getView();
        NumberPicker picker = (NumberPicker) content.findViewById(R.id.duration_picker);
        // a 47 s story: 15 to 40 s and its own length; past the free 30 s the options are marked premium
        assertEquals("[15 sec, 20 sec, 30 sec, 40 sec \u2606, 47 sec max \u2606]", Arrays.toString(picker.getDisplayedValues()));
        picker.setValue(0);
        remix.onValueChange(picker, 2, 0);
        ((CompoundButton) content.findViewById(R.id.shuffle_scene_order_switch)).setChecked(true);
        content.findViewById(R.id.right_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, result[0]);
        assertEquals(15000, remix.getConfigTargetDuration());
        assertTrue(remix.getConfigIsSceneOrderShuffledOnRemix());
    }
}
