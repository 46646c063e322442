/*
 * Wraps a MediaType for Java serialization as an int version 1 followed by the constant's name,
 * which readObject turns back into a constant through parseValue.
 */
package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.internal.SerialIo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MediaTypeProxy implements Serializable {
    private static final long serialVersionUID = 1L;


    private MediaType mValue;

    public MediaTypeProxy(MediaType value) {
        mValue = value;
    }

    private void readObject(ObjectInputStream in) throws IOException {
        // The version is read to move past it; it does not change how the name is read.
        int version = in.readInt();
        readValue(in);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        int version = 1;
        out.writeInt(version);
        writeValue(out);
    }

    public MediaType getValue() {
        return mValue;
    }

    public String getValueName() {
        // The returned name is the serialized form, so it must stay in step with parseValue.
        switch (mValue) {
            case PHOTO:
                return "PHOTO";

            case VIDEO:
                return "VIDEO";

            default:
                return null;
        }
    }

    /**
     * Only the exact string "VIDEO" yields VIDEO; "PHOTO" and every other name, such as "video",
     * give PHOTO.
     */
    static MediaType parseValue(String valueName) {
        if (valueName.equals("VIDEO")) {
            return MediaType.VIDEO;
        } else {
            return MediaType.PHOTO;
        }
    }

    private void readValue(ObjectInputStream in) throws IOException {
        String valueName = SerialIo.readString(in);
        mValue = parseValue(valueName);
    }

    private void writeValue(ObjectOutputStream out) throws IOException {
        SerialIo.writeString(out, getValueName());
    }

}
