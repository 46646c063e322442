/*
 * Writes a presence marker before each nullable value so a reader can tell null from empty; every
 * read must mirror its write in the same stream order.
 */
package com.altarel.realtimes.internal;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Null-safe string and byte-array fields for the SDK proxies' custom serialization: a presence
 * flag, then the value.
 */
public final class SerialIo {

    private SerialIo() {
    }

    public static void writeString(ObjectOutputStream out, String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }

    public static String readString(ObjectInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    public static void writeBytes(ObjectOutputStream out, byte[] value) throws IOException {
        // -1 marks null, so an empty array writes 0 and reads back as an empty array, not null.
        out.writeInt(value != null ? value.length : -1);
        if (value != null) {
            out.write(value);
        }
    }

    public static byte[] readBytes(ObjectInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] value = new byte[length];
        // readFully waits for all length bytes and throws EOFException if the stream ends first.
        in.readFully(value);
        return value;
    }
}
