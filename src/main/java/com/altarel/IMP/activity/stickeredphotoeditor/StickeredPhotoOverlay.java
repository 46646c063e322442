/*
 * Base class for items placed on top of the photo, holding a position, a scale per axis and a
 * rotation, all 0 except scale 1 by default. Type maps its one value to and from the string
 * "sticker". writeState and the ObjectInput constructor write and read the same five floats in the
 * same order.
 */
package com.altarel.IMP.activity.stickeredphotoeditor;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class StickeredPhotoOverlay {

    public enum Type {
        STICKER;

        /**
         * Returns null for any string other than "sticker", and throws NullPointerException for
         * null because it calls equals on the argument.
         */
        public static Type fromString(String value) {
            if (value.equals("sticker")) {
                return STICKER;
            }

            return null;
        }

        @Override
        public String toString() {
            String value;
            switch (this) {
                case STICKER:
                    value = "sticker";
                    break;

                default:
                    throw new AssertionError();
            }

            return value;
        }
    }

    abstract public Type getType();

    private float scaleX = 1f;
    private float scaleY = 1f;
    private float posX;
    private float posY;
    private float rotation;

    public final float getPosX() {
        return posX;
    }

    public final float getPosY() {
        return posY;
    }

    public final float getRotation() {
        return rotation;
    }

    public final float getScaleX() {
        return scaleX;
    }

    public final void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public final void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public final void setPosX(float posX) {
        this.posX = posX;
    }

    public final void setPosY(float posY) {
        this.posY = posY;
    }

    public final void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Sets both axes to the same value, keeping the overlay's proportions.
     */
    public final void setScale(float scale) {
        scaleX = scale;
        scaleY = scale;
    }

    public final float getScaleY() {
        return scaleY;
    }

    /**
     * The order posX, posY, scaleX, scaleY, rotation must match the reading constructor exactly;
     * reordering one without the other swaps values.
     */
    void writeState(ObjectOutput oo) throws IOException {
        oo.writeFloat(posX);
        oo.writeFloat(posY);
        oo.writeFloat(scaleX);
        oo.writeFloat(scaleY);
        oo.writeFloat(rotation);
    }

    StickeredPhotoOverlay(ObjectInput oi) throws IOException {
        posX = oi.readFloat();
        posY = oi.readFloat();
        scaleX = oi.readFloat();
        scaleY = oi.readFloat();
        rotation = oi.readFloat();
    }

    public StickeredPhotoOverlay() {

    }
}
