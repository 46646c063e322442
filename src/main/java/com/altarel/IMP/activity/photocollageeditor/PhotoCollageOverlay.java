/*
 * Abstract base for items laid over a collage, holding position, a scale per axis and rotation,
 * while subclasses report their kind through getType. Scale starts at 1 on both axes and position
 * and rotation at 0. writeState and the ObjectInput constructor write and read the same five
 * floats in the same order: position X, position Y, scale X, scale Y, rotation.
 */
package com.altarel.IMP.activity.photocollageeditor;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class PhotoCollageOverlay {

    private float positionX;

    private float positionY;

    private float scaleX;

    private float scaleY;

    private float rotation;

    public PhotoCollageOverlay() {
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
    }

    public abstract Type getType();

    public final float getPositionX() {
        return this.positionX;
    }

    public final float getPositionY() {
        return this.positionY;
    }

    public final float getRotation() {
        return this.rotation;
    }

    public final float getScaleX() {
        return this.scaleX;
    }

    public final void setScaleX(float scale) {
        this.scaleX = scale;
    }

    public final void setScaleY(float scale) {
        this.scaleY = scale;
    }

    public final void setPositionX(float positionX) {
        this.positionX = positionX;
    }

    public final void setPositionY(float positionY) {
        this.positionY = positionY;
    }

    public final void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Both axes get the same value, so getScaleX and getScaleY agree afterwards.
     */
    public final void setUniformScale(float scale) {
        this.scaleX = this.scaleY = scale;
    }

    public final float getScaleY() {
        return this.scaleY;
    }

    /**
     * The visual types of PhotoCollageOverlay that are understood by the system
     */
    public enum Type {
        /**
         * A graphical sticker
         */
        STICKER;

        /**
         * Only the exact lowercase "sticker" matches; any other string gives null, and a null
         * argument throws NullPointerException.
         */
        public static Type fromString(String nameValue) {
            if (nameValue.equals("sticker"))
                return STICKER;
            else
                return null;
        }


        @Override
        public String toString() {
            // Returns the lowercase form that fromString accepts, so the two round-trip.
            switch (this) {
                case STICKER:
                    return "sticker";
                default:
                    throw new AssertionError();
            }
        }
    }

    void writeState(ObjectOutput out) throws IOException {
        out.writeFloat(this.positionX);
        out.writeFloat(this.positionY);

        out.writeFloat(this.scaleX);
        out.writeFloat(this.scaleY);
        out.writeFloat(this.rotation);
    }

    /**
     * Values are taken as read with no checks, so a stored scale of 0 or a negative one is kept as
     * is.
     */
    PhotoCollageOverlay(ObjectInput in) throws IOException {
        this.positionX = in.readFloat();
        this.positionY = in.readFloat();
        this.scaleX = in.readFloat();
        this.scaleY = in.readFloat();
        this.rotation = in.readFloat();
    }
}
