/*
 * Draws a sticker emoji beside each detected face on top of the photo that PhotoView shows, and
 * can bake the same stickers into a full-size copy of the photo. setEmojimatic supplies the faces
 * as FaceSentiment boxes normalized to the image. drawFaces turns those boxes into pixel
 * rectangles, finds a free spot for each emoji with findEmojiRect, and draws the emoji scaled and
 * tilted. Per-face placements are kept in faceRects by face id across redraws, while placedRects
 * is rebuilt on every draw to keep emojis off faces and off one another. selectFace and
 * setSelectedEmoji let the caller highlight a face and change its emoji, each forcing a redraw.
 */
package com.altarel.IMP.emojimatics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.ui.view.PhotoView;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class EmojimaticsView extends PhotoView {

    /**
     * Faces to decorate, in normalized image coordinates; replaced wholesale by setEmojimatic.
     */
    private List<FaceSentiment> faceSentiments = new ArrayList<FaceSentiment>(1);
    /**
     * Rectangles already taken during the current drawFaces pass: all face boxes first, then each
     * emoji as it is placed; findEmojiRect rejects any candidate that intersects one of these.
     */
    private List<Rect>      placedRects         = new ArrayList<Rect>(1);
    /**
     * Placement per face id, created the first time a face is drawn and kept afterwards, so
     * rotation and the stored emoji rect survive redraws; renderBitmap swaps this map out for one
     * draw.
     */
    private Map<Integer, EmojiPlacement> faceRects           = new HashMap<Integer, EmojiPlacement>(1);
    private EmojimaticSource emojimaticSource;
    /**
     * The placement highlighted on screen, or null when the selected id has no placement yet.
     */
    private EmojiPlacement   selectedRect;
    private int              selectedFaceId;
    private Paint            facePaint = new Paint();
    private Paint            selectionPaint = new Paint();
    private Random           random = new Random();
    
    /**
     * Reused buffer for the nine image-matrix values, so no array is allocated on each draw.
     */
    private float[]         matrixValues = new float[9];
    
    // Settings
    private boolean showFaceOutlines = AppSettings.getBoolean("setting_show_emojimatics_faces_on_image", false);
    
    public EmojimaticsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        
        this.setDefaultGestureHandlingEnabled(false);
        
        this.facePaint.setColor(Color.RED);
        this.facePaint.setStyle(Paint.Style.STROKE);
        this.facePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        
        this.selectionPaint.setColor(Color.WHITE);
        this.selectionPaint.setStyle(Paint.Style.STROKE);
        this.selectionPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
    }
    
    /**
     * With drawImageWithFaces true, PhotoView has already drawn the photo and face boxes are
     * shifted by the screen translation; with false, this method draws the bitmap itself at the
     * origin and works in bitmap pixels, as renderBitmap needs.
     */
    private void drawFaces(final Canvas canvas, final boolean drawImageWithFaces) {
        int countEmoji = 0;
        // Cleared even when there are no faces, so rectangles from an earlier pass never block
        // placement.
        this.placedRects.clear();
        if (!this.faceSentiments.isEmpty())
        {
            int bitmapWidth = 0, bitmapHeight = 0;
            
            this.imageMatrix.getValues(this.matrixValues);
            
            int x = 0;
            int y = 0;
            // The displayed image size is taken as the view size minus the translation on both
            // sides, which assumes the image is centered with equal margins.
            if (drawImageWithFaces) {
                x = (int)this.matrixValues[Matrix.MTRANS_X];
                y = (int)this.matrixValues[Matrix.MTRANS_Y];
                bitmapWidth = this.getWidth() - (int)(this.matrixValues[Matrix.MTRANS_X] * 2);
                bitmapHeight = this.getHeight() - (int)(this.matrixValues[Matrix.MTRANS_Y] * 2);
            } else {
                bitmapWidth = this.getBitmapForDrawing().getWidth();
                bitmapHeight = this.getBitmapForDrawing().getHeight();
                canvas.drawBitmap(this.getBitmapForDrawing(), 0, 0, null);
            }
            
            // Image bounds, used by findEmojiRect to decide whether an emoji fits above or below a
            // face.
            Rect rcImage = new Rect(x, y, x + bitmapWidth, y + bitmapHeight);
            
            int[] emojiResIds = new int[this.faceSentiments.size()];
            int[] faceIds = new int[this.faceSentiments.size()];
            
            List<Rect>faceRectangles = new ArrayList<Rect>(this.faceSentiments.size());

            int resIndex = 0;
            // Example: bitmapWidth 1000, x 40, offsetX 0.2 and width 0.1 give left 240 and right
            // 340. The arrays and list filled here stay index-aligned with faceSentiments.
            for (final FaceSentiment faceSentiment : this.faceSentiments)
            {
                //Convert the faces offsets to Rectangles that can be drawn
                final int left = x + (int)(bitmapWidth * faceSentiment.getOffsetX());
                final int top = y + (int)(bitmapHeight * faceSentiment.getOffsetY());
                final int right = left + (int)(bitmapWidth * faceSentiment.getWidth());
                final int bottom = top + (int)(bitmapHeight * faceSentiment.getHeight());
                
                final Rect face = new Rect(left, top, right, bottom);
                
                faceRectangles.add(face);
                
                int faceKey = faceSentiment.getId();
                
                // Only the first pass creates a placement, so later screen positions do not
                // replace it.
                if (this.faceRects.get(faceKey) == null) {
                    this.faceRects.put(faceKey, EmojiPlacement.forFace(face));
                }
                
                emojiResIds[resIndex] = faceSentiment.getEmojiResourceId();
                faceIds[resIndex] = faceKey;
                resIndex++;
            }
            
            // Every face is registered before any emoji is fitted, so each emoji avoids all faces,
            // not only those handled earlier.
            this.placedRects.addAll(faceRectangles);
            
            for (final Rect faceRectangle : faceRectangles) {
                // Computed fresh on each pass and added to placedRects, so later faces in this
                // loop steer around it.
                Rect emojiRectangle = this.fitEmojiRect(faceRectangle, rcImage);
                
                EmojiPlacement emojiPlacement = this.faceRects.get(faceIds[faceRectangles.indexOf(faceRectangle)]);
                
                // The stored emoji rect is kept from the first pass; the drawing below uses the
                // fresh one.
                if (emojiPlacement.getEmojiRect() == null) {
                    emojiPlacement.setEmojiRect(emojiRectangle);
                }
                
                // The remove resource means no emoji for this face, so nothing is drawn or
                // counted.
                if (emojiResIds[faceRectangles.indexOf(faceRectangle)] != R.drawable.img_stickers_emoji_remove) {
                    Bitmap srcBitmap = BitmapFactory.decodeResource(EmojimaticsView.this.getResources(), emojiResIds[faceRectangles.indexOf(faceRectangle)]);
            
                    Matrix matrix = new Matrix();
        
                    int emojiWidth = emojiRectangle.right - emojiRectangle.left;
                    int emojiHeight = emojiRectangle.bottom - emojiRectangle.top;
        
                    float scaleWidth = ((float)emojiWidth) / srcBitmap.getWidth();
                    float scaleHeight = ((float)emojiHeight) / srcBitmap.getHeight();
                    
                    // Keeps the source aspect ratio inside the target box. Example: a 100x100 box
                    // and a 200x100 source give scales 0.5 and 1.0; ratio 2 cuts the height scale
                    // to 0.5, so the emoji is 100x50. A 100x200 source has its width scale halved
                    // instead, giving 50x100.
                    float scale = (float) srcBitmap.getWidth() / (float) srcBitmap.getHeight();
                    if (scale < 1.0f)
                    {
                        scaleWidth *= scale;
                    }
                    else
                    {
                        scaleHeight /= scale;
                    }
                    matrix.postScale(scaleWidth, scaleHeight);
                    
                    // A rotation of -1 marks one not yet chosen; a value from 0 to 44 is picked
                    // once and kept, so the tilt stays the same across redraws.
                    if (emojiPlacement.getRotation() == -1.0f) {
                        emojiPlacement.setRotation(this.random.nextInt(45));
                    }
                    
                    // Turns the stored 0 to 44 into an angle from 25 down to -19 degrees.
                    matrix.postRotate(25.0f - emojiPlacement.getRotation());
        
                    // The rotated bitmap's bounds can grow past the emoji rect, and it is drawn
                    // from the rect's top-left corner.
                    Bitmap bmp = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
                    
                    canvas.drawBitmap(bmp, emojiRectangle.left, emojiRectangle.top, null);
                    countEmoji++;
                }
                
                // The highlight appears only on screen, never in renderBitmap output.
                if (drawImageWithFaces && this.selectedRect != null) {
                    canvas.drawRect(this.selectedRect.getFaceRect(), this.selectionPaint);
                    canvas.drawRect(this.selectedRect.getEmojiRect(), this.selectionPaint);
                }
                
                if (this.showFaceOutlines) {
                    canvas.drawRect(faceRectangle, this.facePaint);
                }
            }
        }
        
        // Reports the number of emojis drawn on every call, including zero when there are no
        // faces, for renderBitmap as well as onDraw.
        EventTracker.getInstance().trackEmojimaticsStickers(countEmoji);
    }
    
    /**
     * Records the id for setSelectedEmoji and looks up its placement for highlighting; the redraw
     * shows it.
     */
    public void selectFace(int faceId)
    {
        this.selectedFaceId = faceId;
        this.selectedRect = this.faceRects.get(faceId);
        this.invalidate();
    }
    
    /**
     * The photo at its own size with the emojis drawn on it, for saving and sharing. Placements
     * are worked out afresh in photo pixels and those of the screen are kept.
     */
    public Bitmap renderBitmap() {
        Bitmap photo = this.getBitmapForDrawing();
        Bitmap result = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        // The screen placements are set aside and a fresh map in photo pixels is used for this one
        // draw, then put back at the end.
        Map<Integer, EmojiPlacement> shown = this.faceRects;
        this.faceRects = new HashMap<Integer, EmojiPlacement>(1);
        for (final FaceSentiment faceSentiment : this.faceSentiments) {
            EmojiPlacement seen = shown.get(faceSentiment.getId());
            // Only faces that already have a screen placement get one here, carrying over its
            // rotation so the saved tilt matches the screen; other faces get new placements inside
            // drawFaces.
            if (seen != null) {
                int left = (int)(photo.getWidth() * faceSentiment.getOffsetX());
                int top = (int)(photo.getHeight() * faceSentiment.getOffsetY());
                EmojiPlacement placement = EmojiPlacement.forFace(new Rect(left, top, left + (int)(photo.getWidth() * faceSentiment.getWidth()), top + (int)(photo.getHeight() * faceSentiment.getHeight())));
                placement.setRotation((int) seen.getRotation());
                this.faceRects.put(faceSentiment.getId(), placement);
            }
        }
        // With false, drawFaces paints the photo itself into result before the emojis.
        this.drawFaces(new Canvas(result), false);
        this.faceRects = shown;
        return result;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<Integer, EmojiPlacement> getFaceAndEmojiRectangles() {
        return this.faceRects;
    }
    
    @Override
    protected void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);
        
        // Emojis are drawn only once PhotoView has a bitmap, after super has drawn the photo.
        if (this.getBitmapForDrawing() != null) {
            this.drawFaces(canvas, true);
        }
    }
    
    public void setEmojimatic(EmojimaticSource emojimaticSource)
    {
        //Set the member so calculations using the photo can be done
        this.emojimaticSource = emojimaticSource;
        // Copies the list, so later changes to the source's list don't alter this view's faces;
        // the FaceSentiment objects are shared, so setSelectedEmoji changes them for the source
        // too.
        this.faceSentiments = new ArrayList<FaceSentiment>(this.emojimaticSource.getFaceSentiments());
    }


    /**
     * Starts at full size and records the chosen rect, so the next emoji avoids it.
     */
    private Rect fitEmojiRect(final Rect face, final Rect image) {
        Rect emojiRect = this.findEmojiRect(face, image, 1.0f);
        this.placedRects.add(emojiRect);
        return emojiRect;
    }
    
    private Rect findEmojiRect(final Rect face, final Rect image, float sizeCoefficient)
    {
        // Each failed attempt calls again with 0.1 less, so the recursion ends once the
        // coefficient drops below 0.5.
        if (sizeCoefficient > 1.0f || sizeCoefficient < 0.0f) {
            throw new IllegalArgumentException("sizeCoefficient must be between 1.0 and 0.0");
        }
        
        final int faceWidth  = face.right - face.left;
        final int faceHeight = face.bottom - face.top;
        
        int faceCenterW = (int)(face.left + faceWidth  * 0.5f);
        int faceCenterH = (int)(face.top  + faceHeight * 0.5f);
        
        int minEdgeSize = Math.min(faceWidth, faceHeight);
        
        // Fallback when no spot above or below is free: a square with the face's shorter side,
        // centered on the face and placed without an overlap check.
        if (sizeCoefficient < 0.5f) {
            float halfEdgeSize = minEdgeSize * 0.5f;
            
            return new Rect((int)(faceCenterW - halfEdgeSize), (int)(faceCenterH - halfEdgeSize), 
                            (int)(faceCenterW + halfEdgeSize), (int)(faceCenterH + halfEdgeSize));
        }
        
        float emojiSize = minEdgeSize * sizeCoefficient;
        // Example: a 200x100 face at coefficient 1.0 gives a 100-pixel emoji with 20 pixels of
        // padding.
        int emojiPadding = (int)(emojiSize * 0.2f);
        
        // The emoji fits above only if its top edge stays strictly inside the image; above is
        // tried first, then below.
        boolean fitTop = (face.top - emojiSize - emojiPadding) > image.top;
        boolean fitBottom = (face.bottom + emojiSize + emojiPadding) < image.bottom;
        
        Rect topEmoji;
        Rect bottomEmoji;
        
        if (fitTop) {
            topEmoji = new Rect((int)(faceCenterW - emojiSize * 0.5), (int)(face.top - emojiSize - emojiPadding), (int)(faceCenterW + emojiSize * 0.5), face.top - emojiPadding);
            
            if (!this.overlapsAny(topEmoji, this.placedRects)) {
                return topEmoji;
            }
        }
        
        if (fitBottom) {
            bottomEmoji = new Rect((int)(faceCenterW - emojiSize * 0.5), face.bottom + emojiPadding, (int)(faceCenterW + emojiSize * 0.5), (int)(face.bottom + emojiPadding + emojiSize));
            
            if (!this.overlapsAny(bottomEmoji, this.placedRects)) {
                return bottomEmoji;
            }
        }
        
        return this.findEmojiRect(face, image, sizeCoefficient - 0.1f);
    }
    
    private boolean overlapsAny(Rect source, List<Rect> others) {
        for (final Rect rect : others) {
            // Android's Rect.intersect shrinks source to the overlap when it returns true, which
            // only happens to a candidate that is being rejected.
            if (source.intersect(rect)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Changes the emoji of the first face whose id equals the last selected id (0 before any
     * selectFace) and redraws; an id with no match changes nothing.
     */
    public void setSelectedEmoji(int resId) {
        for (final FaceSentiment faceSentiment : this.faceSentiments) {
            if (faceSentiment.getId() == this.selectedFaceId) {
                faceSentiment.setEmojiResourceId(resId);
                this.invalidate();
                break;
            }
        }
    }
}
