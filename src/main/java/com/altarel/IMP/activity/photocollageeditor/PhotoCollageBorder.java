/*
 * Holds a collage border's style: plain color or texture, a width, an index and a texture pattern.
 * A new border starts as COLOR with width 0.01, index -1 and the default texture. writeState and
 * the ObjectInput constructor are a pair that must keep the same field order: type tag, width,
 * index, pattern name.
 */
package com.altarel.IMP.activity.photocollageeditor;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class PhotoCollageBorder {

    private Type type;

    private float width;

    private int index;

    private PhotoCollageTexture pattern;

    public void setType(Type type) {
        this.type = type;
    }

    public PhotoCollageTexture getPattern() {
        return pattern;
    }


    public enum Type {
        COLOR, TEXTURE
    }

    public PhotoCollageBorder() {
        this.type = Type.COLOR;
        this.width = 0.01f;
        this.index = -1;
        this.pattern = PhotoCollageTexture.getDefault();
    }

    public Type getType() {
        return type;
    }

    public float getWidth() {
        return this.width;
    }

    public void setWidth(float width) {
        // Negative widths are stored as 0; setWidth(-0.5f) leaves width at 0.
        this.width = Math.max(width, 0.0f);
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPattern(PhotoCollageTexture texture) {
        this.pattern = texture;
    }

    public PhotoCollageBorder(PhotoCollageBorder copyFrom) {
        this.width = copyFrom.width;
        this.index = copyFrom.index;
        this.pattern = copyFrom.pattern;
        this.type = copyFrom.type;
    }

    void writeState(ObjectOutput out) throws IOException {
        // The type goes out as a one-letter tag, "c" or "t", not the enum name.
        switch (this.type) {
            case COLOR:
                out.writeUTF("c");
                break;

            case TEXTURE:
                out.writeUTF("t");
                break;

            default:
                throw new IllegalStateException();
        }

        out.writeFloat(this.width);
        out.writeInt(this.index);
        out.writeUTF(this.pattern.getName());
    }

    PhotoCollageBorder(ObjectInput in) throws IOException {
        final String border = in.readUTF();
        // An unknown tag falls back to COLOR instead of failing.
        if (border.equals("c"))
            this.type = PhotoCollageBorder.Type.COLOR;
        else if (border.equals("t"))
            this.type = PhotoCollageBorder.Type.TEXTURE;
        else
            this.type = PhotoCollageBorder.Type.COLOR;
        this.width = in.readFloat();
        this.index = in.readInt();

        this.pattern = PhotoCollageTexture.fromName(in.readUTF());
        // If fromName gives null for the stored name, the default texture is used.
        if (this.pattern == null)
            this.pattern = PhotoCollageTexture.getDefault();
    }
}
