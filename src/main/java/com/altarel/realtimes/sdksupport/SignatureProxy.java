/*
 * Carries a signature's raw bytes through Java serialization as an int version 1 followed by a
 * byte array written with SerialIo.
 */
package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.internal.SerialIo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SignatureProxy implements Serializable {
    private static final long serialVersionUID = 1L;


    /**
     * Set only by readBytes, as the class has no constructor taking bytes; Signature.fromProxy
     * passes this array to a constructor that rejects anything but 8 bytes.
     */
    private byte[] mBytes;

    private void readObject(ObjectInputStream in) throws IOException {
        int version = in.readInt();
        readBytes(in);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        int version = 1;
        out.writeInt(version);
        writeBytes(out);
    }

    public byte[] getBytes() {
        return mBytes;
    }

    private void readBytes(ObjectInputStream in) throws IOException {
        mBytes = SerialIo.readBytes(in);
    }

    private void writeBytes(ObjectOutputStream out) throws IOException {
        SerialIo.writeBytes(out, mBytes);
    }

}
