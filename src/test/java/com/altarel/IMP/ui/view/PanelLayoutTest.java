package com.altarel.IMP.ui.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.AttributeSet;

import com.altarel.RealPlayerCloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The menus' PanelLayout reads its children's slots from the R.styleable.PanelLayout array by
 * index; the declared attribute order must put layout_panelSlot at that index.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PanelLayoutTest {

    @Test
    public void childSlotComesFromTheLayoutAttribute() {
        Application context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "match_parent")
                .addAttribute(android.R.attr.layout_height, "wrap_content")
                .addAttribute(R.attr.layout_panelSlot, "0")
                .build();

        PanelLayout.PanelLayoutParams params = new PanelLayout.PanelLayoutParams(context, attrs);
        assertEquals(0, params.slot);

        PanelLayout.PanelLayoutParams unset = new PanelLayout.PanelLayoutParams(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "match_parent")
                .addAttribute(android.R.attr.layout_height, "wrap_content")
                .build());
        // children without the attribute go to the secondary slot
        assertEquals(2, unset.slot);
    }
}
