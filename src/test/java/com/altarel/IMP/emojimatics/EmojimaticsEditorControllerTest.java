package com.altarel.IMP.emojimatics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;

import com.altarel.IMP.medialibrary.PropertyKey;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.RealPlayerCloud.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Emoji on faces: two faces close together get emojis above or below them that overlap neither
 * each other nor a face, and an emoji the user gives a face is kept in the emojimatic.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmojimaticsEditorControllerTest {
    private Activity activity;
    private EmojimaticSource source;
    private EmojimaticsEditorController editor;
    private EmojimaticsView view;

    @Before
    public void setUp() throws Exception {
        // the editor runs over Home, as the gallery's emoji button opens it
        activity = OpenHome.start();

        // Two faces as the detector stores them (shares of the photo): B sits just below and to
        // the right of A, so the place above B is taken by A.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(buffer);
        out.writeInt(2);
        new FaceSentiment(0, 0.15f, 0.15f, 0.30f, 0.40f, FaceSentiment.selectEmoji(0.9f)).writeTo(out);
        new FaceSentiment(1, 0.15f, 0.15f, 0.38f, 0.58f, FaceSentiment.selectEmoji(0.9f)).writeTo(out);
        out.close();
        Map<PropertyKey, Object> properties = new HashMap<PropertyKey, Object>();
        properties.put(EmojimaticSource.facesKey, buffer.toByteArray());
        source = new EmojimaticSource(properties, true);

        editor = new EmojimaticsEditorController();
        editor.setSource(source);
        editor.createView(LayoutInflater.from(activity), null, null);
        view = editor.getEmojimaticsView();
        Bitmap photo = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        view.setImage(new com.altarel.IMP.imagemanager.Image(photo));
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 800);
        view.draw(new Canvas(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void twoFacesCloseTogetherGetEmojisThatDoNotOverlap() {
        EmojiPlacement a = view.getFaceAndEmojiRectangles().get(0);
        EmojiPlacement b = view.getFaceAndEmojiRectangles().get(1);
        assertNotNull(a.getEmojiRect());
        assertNotNull(b.getEmojiRect());

        assertFalse(Rect.intersects(a.getEmojiRect(), b.getEmojiRect()));
        for (EmojiPlacement emoji : new EmojiPlacement[] { a, b }) {
            assertFalse(Rect.intersects(emoji.getEmojiRect(), a.getFaceRect()));
            assertFalse(Rect.intersects(emoji.getEmojiRect(), b.getFaceRect()));
        }
        // A's emoji is above A; above B is A's face, so B's emoji goes below B
        assertTrue(a.getEmojiRect().bottom <= a.getFaceRect().top);
        assertTrue(b.getEmojiRect().top >= b.getFaceRect().bottom);
    }

    @Test
    public void aFacesEmojiChangeIsKept() {
        Rect faceB = view.getFaceAndEmojiRectangles().get(1).getFaceRect();
        assertEquals(1, editor.selectFaceAt(faceB.centerX(), faceB.centerY()));
        editor.selectEmoji(R.drawable.img_stickers_emoji_18);
        source.saveFaces();

        EmojimaticSource reloaded = new EmojimaticSource(source.getProperties(), true);
        assertEquals(R.drawable.img_stickers_emoji_18, reloaded.getFaceSentiments().get(1).getEmojiResourceId());
        assertEquals(FaceSentiment.selectEmoji(0.9f), reloaded.getFaceSentiments().get(0).getEmojiResourceId());
    }

    @Test
    public void theSavedPhotoHasNoSelectionOutline() {
        Rect faceB = view.getFaceAndEmojiRectangles().get(1).getFaceRect();
        assertEquals(1, editor.selectFaceAt(faceB.centerX(), faceB.centerY()));
        Bitmap saved = view.renderBitmap();
        assertEquals(Color.GRAY, saved.getPixel(faceB.left, faceB.centerY()));
    }
}
