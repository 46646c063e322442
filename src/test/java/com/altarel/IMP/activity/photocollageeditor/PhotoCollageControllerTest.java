/*
 * Renders collages of three solid-colour PNG photos through PhotoCollageController with editing
 * turned off, then decodes the written file and checks its size and pixels. The photo helper
 * writes each colour to a temporary file and wraps it in a MediaItem that points at that file. The
 * render helper runs the controller modally and polls until it yields a result or an error. One
 * test saves a layout carrying a sticker overlay, rebuilds the collage from its properties and
 * finds the sticker's colour where it was placed. The other checks that each slot's centre shows
 * its own photo's colour.
 */
package com.altarel.IMP.activity.photocollageeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.altarel.IMP.activity.stickeredphotoeditor.StickerSelection;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.util.URL;
import com.altarel.RealPlayerCloud.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * A collage of three made photos, rendered for sharing as the action manager presents it: each
 * photo fills its own cell and the written photo has the template's size (1600 wide).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoCollageControllerTest {
    /**
     * TemporaryFolder makes a fresh directory before each test and deletes it afterwards, so the
     * PNGs written by photo do not outlive the test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Writes a 64x48 bitmap of one colour as a lossless PNG (quality 100), so decoded pixels keep
     * that exact colour. It returns an item whose asset and artwork URLs both name the file, and
     * whose id and title are the given name.
     */
    private MediaItem photo(String name, int color) throws Exception {
        File file = dir.newFile(name + ".png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Closing flushes the PNG to disk before the item's URL refers to it.
        out.close();
        MediaItem item = new MediaItem();
        item.setPersistentId(name);
        item.setTitle(name);
        item.setMediaType(0x10000);
        item.setReleaseDate(new Date(1000L));
        item.setAssetUrl(URL.fromFile(file));
        item.setArtworkUrl(item.getAssetUrl());
        return item;
    }

    /**
     * Shows the controller modally on a single-collage list, with editing off so it renders rather
     * than opening the editor UI.
     */
    private MediaItem render(PhotoCollage collage) throws Exception {
        PhotoCollageController controller = new PhotoCollageController();
        controller.setCollages(new ArrayList<PhotoCollage>(Arrays.asList(collage)));
        controller.setEditable(false);
        controller.showModal(null);
        // Polls at most 100 times; each round sleeps 50 ms and then advances the main looper by 50
        // ms so posted callbacks run, which gives about five seconds of wall time.
        for (int i = 0; i < 100 && controller.getResult() == null && controller.getError() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // An error is rethrown as an AssertionError carrying the controller's error, so a failed
        // render reports its cause instead of failing later on a null result.
        if (controller.getError() != null) {
            throw new AssertionError(controller.getError());
        }
        assertNotNull(controller.getResult());
        return controller.getResult();
    }

    /**
     * Set in setUp in the order red, green, blue, so an item's index in this list is also the
     * index of its colour channel in the channels array below.
     */
    private List<MediaItem> items;

    /** Home is up, and three made photos: red, green and blue. */
    @Before
    public void setUp() throws Exception {
        OpenHome.start();
        items = Arrays.asList(photo("red", Color.RED), photo("green", Color.GREEN), photo("blue", Color.BLUE));
    }

    /** A sticker saved with the collage is read back with it and drawn over the cells. */
    @Test
    public void savedStickerIsDrawnOverTheCollage() throws Exception {
        // The layout is copied, the overlay is added to the copy, and the copy is set back on the
        // collage before saving. The reopened collage is then built from the properties of the
        // saved collage.
        PhotoCollage collage = new PhotoCollage(items);
        CollageLayout layout = new CollageLayout(collage.getLayout());
        PhotoCollageSticker sticker = new PhotoCollageSticker(
                new StickerSelection(R.drawable.img_stickers_emoji_1, R.string.sticker_emoji_1));
        // Position 0.25 across the 1600-wide output is x = 400, the column sampled below; position
        // 0.5 down is the sampled row at height / 2.
        sticker.setUniformScale(0.25f);
        sticker.setPositionX(0.25f);
        sticker.setPositionY(0.5f);
        layout.addOverlay(sticker);
        collage.setLayout(layout);
        collage.saveLayoutIfNeeded();
        PhotoCollage reopened = new PhotoCollage(collage.getProperties(), true);
        // The reopened collage gets its photos again one at a time; the saved layout decides which
        // slot each one fills.
        for (MediaItem item : items) {
            reopened.addItem(item);
        }

        Bitmap out = BitmapFactory.decodeFile(render(reopened).getUrl().getPath());
        // The sticker drawable's pixel at (8, 8) is the reference colour; the assertion message
        // prints it in hex.
        int art = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
                R.drawable.img_stickers_emoji_1).getPixel(8, 8);
        int height = out.getHeight();
        assertEquals(Integer.toHexString(art), art, out.getPixel(400, height / 2));
        // At 250 px right of the sampled point the colour differs, so the match at x = 400 comes
        // from the sticker and not from a cell that is all one colour.
        assertTrue(out.getPixel(400 + 250, height / 2) != art);
    }

    @Test
    public void collageOfThreePhotosPutsEachInItsCellAndRendersTheTemplateSize() throws Exception {
        PhotoCollage collage = new PhotoCollage(items);
        Bitmap out = BitmapFactory.decodeFile(render(collage).getUrl().getPath());
        // Output height is the template's aspect ratio times the 1600 px width, truncated; a ratio
        // of 0.75, for example, gives 1200.
        PhotoCollageLayout template = new PhotoCollageLayout(collage.getLayout());
        assertEquals(1600, out.getWidth());
        assertEquals((int) (template.getAspectRatio() * 1600), out.getHeight());

        CollageLayout layout = collage.getLayout();
        assertEquals(3, layout.getSlotCount());
        for (int i = 0; i < 3; i++) {
            CollageSlot slot = layout.getSlot(i);
            // Both coordinates of the slot rect are scaled by 1600, the output width. The rects
            // therefore use the width as the unit on both axes.
            int pixel = out.getPixel((int) (slot.rect.centerX() * 1600), (int) (slot.rect.centerY() * 1600));
            // expected is 0, 1 or 2 for the red, green or blue photo. For the green photo, for
            // example, channels[1] must exceed 200 while channels[2] and channels[0] stay under
            // 60, which leaves room for scaling and edge blending.
            int expected = items.indexOf(slot.item);
            int[] channels = { Color.red(pixel), Color.green(pixel), Color.blue(pixel) };
            assertTrue("cell " + i + " shows " + Integer.toHexString(pixel), channels[expected] > 200);
            assertTrue(channels[(expected + 1) % 3] < 60 && channels[(expected + 2) % 3] < 60);
        }
    }
}
