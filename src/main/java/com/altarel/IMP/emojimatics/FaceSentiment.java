package com.altarel.IMP.emojimatics;

import com.altarel.RealPlayerCloud.R;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * FaceSentiment
 * The {@link FaceSentiment} class is designed to contain information about a
 * single face in an image.
 *  <li/>{@link #getId()} returns an int identifier of the face.
 *  <li/>{@link #getOffsetX} returns the normalized x-axis starting position of the face box on the image as a float
 *  <li/>{@link #getOffsetY} returns the normalized y-axis starting position of the face box on the image as a float
 *  <li/>{@link #getWidth} returns the normalized face box width on the image
 *  <li/>{@link #getHeight} returns the normalized face box Height on the image
 *  <li/>{@link #getEmojiResourceId} returns an int reference to the resource id of the emoji appropriate to the face
 */
public class FaceSentiment implements Serializable {

    /**
     * Face box as normalized offsets and sizes
     */
    private int mId;
    private float mWidth;
    private float mHeight;
    private float mOffsetX;
    private float mOffsetY;
    private int mEmojiResourceId;
    
    /**
     * Written first by writeTo and checked by the ObjectInput constructor; both sides must change
     * together if the field layout changes.
     */
    private final int VERSION_CURRENT = 1;
    
    public FaceSentiment(int aFaceId, float aWidth, float aHeight, float aOffsetX, float aOffsetY, int aEmojiResourceId) {
        
        mId = aFaceId;
        mWidth = aWidth;
        mHeight = aHeight;
        mOffsetX = aOffsetX;
        mOffsetY = aOffsetY;
        mEmojiResourceId = aEmojiResourceId;
        
    }

    /**
     * List of current emoji's used
     */
    private static Integer[] emojiResourceIds = new Integer[]{
        R.drawable.img_stickers_emoji_remove,
        R.drawable.img_stickers_emoji_1,
        R.drawable.img_stickers_emoji_2,
        R.drawable.img_stickers_emoji_5,
        R.drawable.img_stickers_emoji_13,
        R.drawable.img_stickers_emoji_15,
        R.drawable.img_stickers_emoji_18
    };

    /**
     * Maps a score to a sticker; index 0, the remove sticker, is never chosen. Below -0.5 gives
     * [6], [-0.5,-0.15) gives [5], [-0.15,0.2) gives [4], [0.2,0.4) gives [3] and [0.4,0.7) gives
     * [2]. 0.7 or more gives [1], as does NaN, which fails every comparison.
     */
    public static int selectEmoji(float score) {
 
        final double negativeSuperExtreme = -0.5;
        final double negativeExtreme = -0.15;
        final double negativeFairlyNegative = 0.2;
        final double positiveFairlyNegative = 0.4;
        final double positiveFairlyPositive = 0.7;

        if (score < negativeSuperExtreme) {
            return emojiResourceIds[6];
        } else if (negativeSuperExtreme <= score && score < negativeExtreme) {
            return emojiResourceIds[5];
        } else if (negativeExtreme <= score && score < negativeFairlyNegative) {
            return emojiResourceIds[4];
        } else if (negativeFairlyNegative <= score && score < positiveFairlyNegative) {
            return emojiResourceIds[3];
        } else if (positiveFairlyNegative <= score && score < positiveFairlyPositive) {
            return emojiResourceIds[2];
        } else {
            return emojiResourceIds[1];
        }
    }
    
    public static List<Integer> getEmojiResourceIds() {
        // Read-only view backed by the static array; callers cannot add, remove or replace
        // entries.
        return Collections.unmodifiableList(Arrays.asList(emojiResourceIds));
    }
    
    public int getId() {
        return mId;
    }

    public float getOffsetX() {
        return mOffsetX;
    }

    public float getOffsetY() {
        return mOffsetY;
    }

    /**
     * @return an int with a resource Id
     */
    public int getEmojiResourceId() {
        return mEmojiResourceId;
    }

    public float getWidth() {
        return mWidth;
    }

    @Override
    public String toString() {
        return "FaceSentiment{" +
                "Id=" + mId +
                ", Width=" + mWidth +
                ", Height=" + mHeight +
                ", OffsetX=" + mOffsetX +
                ", OffsetY=" + mOffsetY +
                ", EmojiResourceId=" + mEmojiResourceId +
                '}';
    }

    public float getHeight() {
        return mHeight;
    }

    public void setEmojiResourceId(int aResourceId) {
        mEmojiResourceId = aResourceId;
    }
    
    public FaceSentiment(ObjectInput aInput) throws IOException {
        
        int version = aInput.readInt();
        // Any other version is rejected outright; no older layout is read.
        if (version != VERSION_CURRENT) {
            throw new IOException("FaceSentiment unknown version");
        }
        
        // Field order must match writeTo exactly: id, emoji resource id, width, height, offsetX,
        // offsetY.
        mId = aInput.readInt();
        // Stored as a raw resource id, which is only meaningful to a build with the same generated
        // R values.
        mEmojiResourceId = aInput.readInt();
        mWidth = aInput.readFloat();
        mHeight = aInput.readFloat();
        mOffsetX = aInput.readFloat();
        mOffsetY = aInput.readFloat();
   }
   
    public void writeTo(ObjectOutputStream aObjectToSave) throws IOException {
        aObjectToSave.writeInt(VERSION_CURRENT);
        
        aObjectToSave.writeInt(mId);
        aObjectToSave.writeInt(mEmojiResourceId);
        
        aObjectToSave.writeFloat(mWidth);
        aObjectToSave.writeFloat(mHeight);
        aObjectToSave.writeFloat(mOffsetX);
        aObjectToSave.writeFloat(mOffsetY);
    }
}
