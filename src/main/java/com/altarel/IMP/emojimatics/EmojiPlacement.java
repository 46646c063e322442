package com.altarel.IMP.emojimatics;

import android.graphics.Rect;

/**
 * Where the emoji of one face goes: the face's box, the emoji's box once placed, and the emoji's
 * tilt (-1 until chosen).
 */
public class EmojiPlacement {
    private final Rect faceRect;
    private Rect emojiRect;
    private float rotation = -1.0f;

    private EmojiPlacement(Rect faceRect) {
        this.faceRect = faceRect;
    }

    public static EmojiPlacement forFace(Rect face) {
        return new EmojiPlacement(new Rect(face));
    }

    public Rect getFaceRect() {
        return faceRect;
    }

    public Rect getEmojiRect() {
        return emojiRect;
    }

    public void setEmojiRect(Rect emojiRect) {
        this.emojiRect = emojiRect != null ? new Rect(emojiRect) : null;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}
