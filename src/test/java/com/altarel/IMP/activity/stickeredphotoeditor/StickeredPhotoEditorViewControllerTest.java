/*
 * Drives StickeredPhotoEditorViewController through its dialogs under Robolectric with native
 * graphics, then decodes the files it writes and checks their pixels. The first test opens the
 * editor directly on a white 120x90 photo, picks the first sticker, shares, and checks the shared
 * file's size and its centre colour. The second opens the editor from the gallery on a blue
 * 400x300 photo and lets the picker appear by itself. It then saves through the overflow menu and
 * checks the file in the app's Pictures folder. After each click the main looper is idled, so the
 * next dialog is active before the test reads it.
 */
package com.altarel.IMP.activity.stickeredphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.activity.gallery.GalleryViewControllerTest;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.AppStart;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The sticker editor as the gallery opens it on a photo: a sticker picked from the picker lands
 * in the middle of the photo, and Share exports a photo file with the sticker drawn in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickeredPhotoEditorViewControllerTest {
    /**
     * A fresh directory for each test's source PNG, deleted when the test ends.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void pickedStickerIsDrawnIntoTheSharedPhoto() throws Exception {
        OpenHome.start();

        File file = dir.newFile("white.png");
        // A 120x90 all-white lossless PNG; any non-white pixel in the output must therefore come
        // from the sticker.
        Bitmap white = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        FileOutputStream out = new FileOutputStream(file);
        white.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        MediaItem photo = new MediaItem();
        photo.setPersistentId("white");
        photo.setTitle("white");
        photo.setMediaType(0x10000);
        photo.setReleaseDate(new Date(1000L));
        photo.setAssetUrl(URL.fromFile(file));
        photo.setArtworkUrl(photo.getAssetUrl());
        // the library knows a photo's size
        photo.setVideoWidth(120);
        // These values give the 4:3 aspect that the assertions on the shared file's size expect.
        photo.setVideoHeight(90);

        // as MediaPresenterPage.handleStickersButton opens it
        StickeredPhotoEditorViewController editor = new StickeredPhotoEditorViewController();
        editor.setEditSource(8);
        editor.setProject(new EditorModel(photo));
        editor.showModal(null);
        // Idling runs the work posted by showModal, so the dialog's content view exists before
        // findViewById.
        shadowOf(Looper.getMainLooper()).idle();
        View content = ViewController.getActiveDialog().getContentView();

        content.findViewById(R.id.stickers_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the stickers button, the active dialog is the picker. Its first child view is the
        // first sticker on offer, and clicking it picks that sticker.
        StickerPickerViewController picker = (StickerPickerViewController) ViewController.getActiveDialog();
        ((ViewGroup) picker.getContentView()).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        content.findViewById(R.id.share_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShareViewController share = (ShareViewController) ViewController.getActiveDialog();
        // Polls up to 100 rounds of 50 ms sleep plus 50 ms of looper time, until the share
        // controller has an item or an error.
        for (int i = 0; i < 100 && share.getItem() == null && share.getError() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        if (share.getError() != null) {
            throw new AssertionError(share.getError());
        }
        assertNotNull(share.getItem());

        Bitmap shared = BitmapFactory.decodeFile(share.getItem().getUrl().getPath());
        // The export is 1600 px high, and its width follows the photo's aspect: 1600 * 120 / 90 =
        // 2133 in integer arithmetic, with 2 px of tolerance for rounding.
        assertEquals(1600, shared.getHeight());
        assertEquals(1600 * 120 / 90, shared.getWidth(), 2);
        int stickerColor = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
                R.drawable.img_stickers_emoji_1).getPixel(8, 8);
        // Row 800 is half of the 1600 px height, so this samples the exact middle, where a picked
        // sticker lands. Each channel may differ from the reference by up to 23, which allows for
        // scaling and filtering.
        int centre = shared.getPixel(shared.getWidth() / 2, 800);
        assertTrue(Integer.toHexString(centre), Math.abs(Color.red(centre) - Color.red(stickerColor)) < 24
                && Math.abs(Color.green(centre) - Color.green(stickerColor)) < 24
                && Math.abs(Color.blue(centre) - Color.blue(stickerColor)) < 24);
        // the photo still shows beside the sticker
        assertEquals(Color.WHITE, shared.getPixel(40, 40) | 0x0f0f0f);
    }

    /**
     * Opened from the gallery's photo page on a 400x300 photo, with a sticker picked, "Save as
     * photo" writes a landscape file at the photo's aspect, the photo filling it.
     */
    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void savedAsPhotoKeepsThePhotosAspect() throws Exception {
        // A 400x300 all-blue photo, so the edge pixels can show whether the photo reaches the
        // file's borders.
        File file = dir.newFile("blue.png");
        Bitmap blue = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(file);
        blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Built by the gallery test's helper from the file, a name and a media type. Artwork and
        // size are then set here to match the file.
        MediaItem photo = GalleryViewControllerTest.item(file, "blue", 0x10000);
        photo.setArtworkUrl(photo.getAssetUrl());
        photo.setVideoWidth(400);
        photo.setVideoHeight(300);
        View gallery = GalleryViewControllerTest.openGallery(photo);

        gallery.findViewById(R.id.stickers_button).performClick();
        // Half a second of main-looper time, so the editor dialog opens and becomes the active
        // dialog.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        StickeredPhotoEditorViewController editor = (StickeredPhotoEditorViewController) ViewController.getActiveDialog();
        View content = editor.getContentView();
        // a new project opens the sticker picker by itself
        for (int i = 0; i < 60 && !(ViewController.getActiveDialog() instanceof StickerPickerViewController); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        ((ViewGroup) ViewController.getActiveDialog().getContentView()).getChildAt(0).performClick();
        // A fixed 20 rounds lets the picker close and the sticker settle, after which the editor
        // must again be the active dialog.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(ViewController.getActiveDialog() == editor);
        AppStart.screenshot(editor.getActivity(), "sticker_editor.png");

        content.findViewById(R.id.app_bar_overflow_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The overflow menu is shown in its own window. The last root in WindowManagerGlobal is
        // taken to be that popup, and findMenuItem searches it for the save entry.
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        String[] roots = windows.getViewRootNames();
        View save = findMenuItem(windows.getRootView(roots[roots.length - 1]));
        save.performClick();
        File pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File[] saved = null;
        // Polls up to 100 rounds for a file starting with "Stickered_" in the Pictures folder
        // under the app's external files directory.
        for (int i = 0; i < 100 && (saved == null || saved.length == 0); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            saved = pictures.listFiles((d, name) -> name.startsWith("Stickered_"));
        }
        Bitmap written = BitmapFactory.decodeFile(saved[0].getPath());
        // Height 1600 and width 1600 * 4 / 3 = 2133, within 2 px, keep the 400x300 photo's
        // landscape aspect.
        assertEquals(1600, written.getHeight());
        assertEquals(1600 * 4 / 3, written.getWidth(), 2);
        // the photo fills the file to its edges
        for (int pixel : new int[] {written.getPixel(4, 4), written.getPixel(written.getWidth() - 5, 1595)}) {
            assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 40 && Color.green(pixel) < 40);
        }
        // Closes the gallery presentation that openGallery started.
        GalleryViewController.endPresentation();
    }

    /**
     * Depth-first, pre-order search: the view itself is tested before its children, and children
     * in index order. It returns the first view tagged with a MenuItem at level 1, or null if the
     * subtree has none.
     */
    private static View findMenuItem(View view) {
        if (view.getTag() instanceof MenuItem && ((MenuItem) view.getTag()).getLevel() == 1) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findMenuItem(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
