package com.altarel.IMP.activity.photocollageeditor;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A collage cell zoomed with animation, as the editor's double tap and commit zoom it. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCollageCellViewTest {

    /** A new animated zoom while one runs replaces it and ends at its own target. */
    @Test
    public void animatedZoomDuringAnotherZoomTakesItsPlace() {
        PhotoCollageCellView view = new PhotoCollageCellView(RuntimeEnvironment.getApplication());
        CellSpec cell = new CellSpec(new RectF(0, 0, 1, 1), null);
        cell.zoom = 1.5f;
        view.setCell(cell);

        view.setZoom(3f, true);
        view.fitToView(true);

        assertEquals(1f, view.getCell().zoom, 0f);
    }
}
