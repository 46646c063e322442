package com.altarel.IMP.activity.stickeredphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;

import com.altarel.RealPlayerCloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A sticker placed as the editor places a picked one (a third of the photo wide, in the middle),
 * then dragged and rotated through the overlay editor, ends up where the gestures put it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickeredPhotoOverlayEditorViewTest {

    @Test
    public void stickerPlacedMovedAndRotatedEndsWhereTheGesturesPutIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StickeredPhotoOverlayEditorView editor = new StickeredPhotoOverlayEditorView(activity);
        editor.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        editor.layout(0, 0, 800, 800);
        editor.setOffsets(0, 0, 800, 800);

        OverlayLayout layout = new OverlayLayout();
        StickerOverlay sticker = new StickerOverlay(
                new StickerSelection(R.drawable.img_stickers_emoji_1, R.string.sticker_emoji_1));
        sticker.setScale(0.33f);
        sticker.setPosX(0.5f);
        sticker.setPosY(0.5f);
        layout.add(sticker);
        editor.setLayout(layout);
        editor.reloadOverlays();

        assertSame(sticker, editor.hitTestOverlay(400, 400));

        // a drag of 200 px right and 100 px down (scroll distances are last minus current)
        editor.moveOverlay(sticker, -200f, -100f);
        // a two-finger turn of 30 degrees
        editor.rotateOverlay(sticker, -30f);

        assertEquals(0.75f, sticker.getPosX(), 1e-4f);
        assertEquals(0.625f, sticker.getPosY(), 1e-4f);
        assertEquals(30f, sticker.getRotation(), 1e-4f);

        StickerItem item = StickerItem.create(activity, sticker);
        item.setSize(800, 800);
        float half = item.getWidth() / 2f;
        float[] points = { half, half, 0f, half };
        item.getMatrix().mapPoints(points);
        // the sticker's centre is at the drop point
        assertEquals(600f, points[0], 0.5f);
        assertEquals(500f, points[1], 0.5f);
        // its left edge middle is 132 px (a third of 800, halved) from the centre, turned by 30 degrees
        double radius = 0.33 * 800 / 2;
        assertEquals(600 - radius * Math.cos(Math.toRadians(30)), points[2], 0.5);
        assertEquals(500 - radius * Math.sin(Math.toRadians(30)), points[3], 0.5);

        assertSame(sticker, editor.hitTestOverlay(600, 500));
        assertNull(editor.hitTestOverlay(20, 780));
    }
}
