package com.altarel.IMP.ui.viewcontroller.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altarel.RealPlayerCloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The share-target grid shows one item per option, and tapping an item picks that option. */
@RunWith(RobolectricTestRunner.class)
public class ShareOptionsPanelTest {

    @Test
    public void tappingAGridItemPicksItsOption() {
        ShareOptionsPanel panel = new ShareOptionsPanel(RuntimeEnvironment.getApplication());
        final ShareOption[] picked = new ShareOption[1];
        panel.setShareOptionClickHandler(new ShareOptionsPanel.ShareOptionClickHandler() {
            @Override
            public void onOptionSelected(ShareOption option) {
                picked[0] = option;
            }
        });
        ShareOption message = new ShareOption("message", R.string.sign_in, null, null);
        ShareOption email = new ShareOption("email", R.string.ok, null, null);
        panel.setContentLayoutMode(2);
        panel.addOptions(Arrays.asList(message, email));

        panel.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        panel.layout(0, 0, 480, 800);
        ViewGroup grid = (ViewGroup) panel.getChildAt(0);
        assertEquals(2, grid.getChildCount());

        View second = grid.getChildAt(1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ok),
                ((TextView) second.findViewById(R.id.label)).getText().toString());
        second.performClick();
        assertSame(email, picked[0]);
    }
}
