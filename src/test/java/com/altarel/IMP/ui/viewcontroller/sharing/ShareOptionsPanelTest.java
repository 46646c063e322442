/*
 * Builds ShareOptionsPanel in its layout modes and checks the child views it creates. Mode 2 puts
 * a GridView at child 0, mode 1 a ListView, and mode 0 a row of option views whose first child the
 * tests treat as the more button. Some tests measure and lay the panel out by hand at 480 by 800.
 * Others set it as an activity's content and idle the main looper so that a real layout pass runs.
 * The native-graphics tests also save screenshots through AppStart.
 */
package com.altarel.IMP.ui.viewcontroller.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.altarel.IMP.ui.application.AppStart;
import com.altarel.RealPlayerCloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The share-target grid shows one item per option, and tapping an item picks that option; the list is built again after an invalidate. */
@RunWith(RobolectricTestRunner.class)
public class ShareOptionsPanelTest {

    @Test
    public void tappingAGridItemPicksItsOption() {
        ShareOptionsPanel panel = new ShareOptionsPanel(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous handler store the picked option where the
        // assertion can read it.
        final ShareOption[] picked = new ShareOption[1];
        panel.setShareOptionClickHandler(new ShareOptionsPanel.ShareOptionClickHandler() {
            @Override
            public void onOptionSelected(ShareOption option) {
                picked[0] = option;
            }
        });
        // Each option gets a key, a string resource used as its label, and two nulls; only the
        // label text is checked later.
        ShareOption message = new ShareOption("message", R.string.sign_in, null, null);
        ShareOption email = new ShareOption("email", R.string.ok, null, null);
        // The mode is set before the options are added, and mode 2 makes child 0 a grid.
        panel.setContentLayoutMode(2);
        panel.addOptions(Arrays.asList(message, email));

        // Measuring and laying out at 480 by 800 makes the grid create item views, so it has two
        // children afterwards.
        panel.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        panel.layout(0, 0, 480, 800);
        ViewGroup grid = (ViewGroup) panel.getChildAt(0);
        assertEquals(2, grid.getChildCount());

        // Child 1 is the second option. Its label must read the ok string, and clicking it must
        // hand over that same ShareOption object, as assertSame checks.
        View second = grid.getChildAt(1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ok),
                ((TextView) second.findViewById(R.id.label)).getText().toString());
        second.performClick();
        assertSame(email, picked[0]);
    }

    @Test
    public void aModeGivenAsAnIntegerInXmlIsUsed() {
        // The mode comes from an XML attribute given as the string "2". Measuring alone must then
        // leave a GridView at child 0.
        ShareOptionsPanel panel = new ShareOptionsPanel(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.shareLayoutMode, "2").build());
        panel.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        assertTrue(panel.getChildAt(0) instanceof GridView);
    }

    /** A panel of two options in list mode, shown and laid out in the activity. */
    private static ShareOptionsPanel laidOutList(Activity activity) {
        // The activity is the panel's context because the panel is shown as that activity's
        // content.
        ShareOptionsPanel panel = new ShareOptionsPanel(activity);
        panel.setContentLayoutMode(1);
        panel.addOptions(Arrays.asList(new ShareOption("message", R.string.sign_in, null, null),
                new ShareOption("email", R.string.ok, null, null)));
        // Setting the panel as content and idling runs a full layout pass, so the list has item
        // views when the panel is returned.
        activity.setContentView(panel);
        shadowOf(Looper.getMainLooper()).idle();
        return panel;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theListIsBuiltAgainAfterAnInvalidate() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ShareOptionsPanel panel = laidOutList(activity);

        // invalidate plus requestLayout, then an idle, runs another layout; the list at child 0
        // must still hold both item views afterwards.
        panel.invalidate();
        panel.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) panel.getChildAt(0);
        assertEquals(2, list.getChildCount());
        AppStart.screenshot(activity, "share_options_list.png");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLaidOutListTurnsIntoAGridWhenTheModeChanges() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ShareOptionsPanel panel = laidOutList(activity);

        // Changing the mode of a panel that is already laid out must put a grid at child 0 on the
        // next idle, with no new setContentView.
        panel.setContentLayoutMode(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(panel.getChildAt(0) instanceof GridView);
        AppStart.screenshot(activity, "share_options_grid.png");
    }

    /** A panel of the given number of options in overflow mode, shown and laid out in the activity from the given left edge. */
    private static ShareOptionsPanel laidOutRow(Activity activity, int left, int count) {
        // Every option has the same key, label and drawable; only the count varies. The panel sits
        // in a FrameLayout at full width and wrap-content height, offset by the given left margin.
        ShareOptionsPanel panel = new ShareOptionsPanel(activity);
        panel.setContentLayoutMode(0);
        List<ShareOption> options = new ArrayList<ShareOption>();
        for (int i = 0; i < count; i++) {
            options.add(new ShareOption("message", R.string.sign_in, R.drawable.btn_action_share, null));
        }
        panel.addOptions(options);
        FrameLayout frame = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = left;
        frame.addView(panel, params);
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        return panel;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void paddedItemsOfARowKeepTheirMeasuredWidthBesideTheMoreButton() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Eight options in row mode; the test treats child 0 as the more button and child 4 as the
        // last option shown inline.
        ShareOptionsPanel panel = laidOutRow(activity, 0, 8);

        for (int i = 0; i < panel.getChildCount(); i++) {
            // Horizontal padding is added to every child after the first layout, and the idle
            // below runs a new pass. The checks then require each laid-out width to equal its
            // measured width.
            panel.getChildAt(i).setPadding(8, 0, 8, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
        View more = panel.getChildAt(0);
        View lastInline = panel.getChildAt(4);
        assertEquals(lastInline.getMeasuredWidth(), lastInline.getWidth());
        assertEquals(more.getMeasuredWidth(), more.getWidth());
        // The last inline item must end at or before the left edge of the more button, so the two
        // do not overlap.
        assertTrue(lastInline.getRight() <= more.getLeft());
        AppStart.screenshot(activity, "share_options_row_padded.png");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMoreButtonOfARowWithALeftEdgeIsInsideThePanel() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Six options in a panel whose left edge sits 100 px into the frame.
        ShareOptionsPanel panel = laidOutRow(activity, 100, 6);

        View more = panel.getChildAt(0);
        // getRight is in the panel's own coordinates, so it equals the panel width when the button
        // ends at the panel's right edge. A button shifted by the 100 px margin would end past
        // that.
        assertEquals(panel.getWidth(), more.getRight());
        AppStart.screenshot(activity, "share_options_row_left.png");
    }

    @Test
    public void optionsAddedToABuiltRowGetItemsOnTheNextLayout() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ShareOptionsPanel panel = laidOutRow(activity, 0, 2);
        // The added option uses the same drawable as the two options already in the row.
        ShareOption added = new ShareOption("email", R.string.ok, R.drawable.btn_action_share, null);

        // An option added after the row was built must get its view on the next layout, with the
        // panel as that view's parent.
        panel.addOptions(Arrays.asList(added));
        panel.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(panel, added.getView().getParent());
    }
}
