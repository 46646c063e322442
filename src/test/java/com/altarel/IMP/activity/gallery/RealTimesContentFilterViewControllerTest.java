/*
 * Checks that the scene-selection screen, shown modally over a generated story, leaves a scene out
 * of its working selection once a panel on that scene's card is clicked, and reports action 1 to
 * its callback when the right button is pressed. A recursive helper walks the view tree to collect
 * the scene cards. Each selection entry is then compared against the media gpid of the tapped
 * card.
 */
package com.altarel.IMP.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.ThemeTest;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.RealPlayerCloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RealTimesContentFilterViewControllerTest {

    /**
     * Depth-first walk that adds every VideoStorySceneCardView under view to found in layout
     * order; it does not look inside a card once one is found.
     */
    static void cards(View view, List<VideoStorySceneCardView> found) {
        if (view instanceof VideoStorySceneCardView) {
            found.add((VideoStorySceneCardView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cards(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Select scenes, opened on a generated story as the story page opens it: a tapped scene is left out of the selection Done returns. */
    @Test
    public void tappedSceneIsLeftOutOfTheSelection() throws Exception {
        OpenHome.start();
        RealTimesGroup story = ThemeTest.madeGroup();
        ThemeTest.generate(story);

        // A one-element array lets the lambda write the action; -1 stays if the callback never
        // ran.
        final int[] result = {-1};
        RealTimesContentFilterViewController filter = new RealTimesContentFilterViewController();
        filter.setVideoStory(story);
        filter.showModal((screen, action) -> result[0] = action);
        // Runs the posted layout work so that the cards exist before the tree is walked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        View content = filter.getView();
        List<VideoStorySceneCardView> found = new ArrayList<VideoStorySceneCardView>();
        cards(content, found);
        assertEquals(3, found.size());
        String tapped = found.get(0).getScene().getMediaItemGpid();
        // The test expects a click on panel index 4 of a card to deselect that card's scene.
        found.get(0).getPanelView(4).performClick();
        content.findViewById(R.id.right_button).performClick();
        // Done's result arrives through the main looper, so the looper is drained before result is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, result[0]);
        for (SceneSelection scene : filter.getWorkingContentSelectionList()) {
            // Each entry must be selected exactly when its gpid differs from the tapped one, so
            // only the tapped scene is out.
            assertEquals(!scene.getSegment().getMediaItemGpid().equals(tapped), scene.isSelected());
        }
    }
}
