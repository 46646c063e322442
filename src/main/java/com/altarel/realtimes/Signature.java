package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.SignatureProxy;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A signature of a photo or a frame of a video, which has a similarity metric so that two different frames can be compared
 */
public class Signature implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Holds exactly 8 bytes when built through the checking constructor. The caller's array is
     * kept as is, not copied.
     */
    private byte[] mBytes;
    private String mCompactString;
    private boolean mIsDummySignature;

    // Constructor not visible outside of package
    Signature(byte[] bytes, boolean isDummySignature) {
        // Rejects null and any length but 8, because countDifferentBits reads bytes 0 to 7 of both
        // arrays.
        if (bytes == null || bytes.length != 8) {
            throw new IllegalArgumentException();
        }
        mBytes = bytes;
        mIsDummySignature = isDummySignature;
    }

    /////////////////////////////////////////////////////////////////////////
    // Public methods
    /////////////////////////////////////////////////////////////////////////

    /**
     * Computes whether one signature is similar to another.
     *
     * @param otherSignature The other signature.
     * @param assetFileSize The size of the asset.
     * @return {@code true} if <code>othersignature</code> is similar to this asset.
     */
    public boolean isSimilarTo(Signature otherSignature, long assetFileSize) {
        // Also returns false for a null argument.
        if (!(otherSignature instanceof Signature)) {
            return false;
        }
        // Dummy or all-zero signatures never count as similar, not even to themselves. Similar
        // means the Hamming distance over the 64 bits is strictly below the size-based threshold.
        return (!otherSignature.mIsDummySignature  &&
                !mIsDummySignature &&
                !isAllZero(mBytes) &&
                !isAllZero(otherSignature.mBytes) &&
                countDifferentBits(mBytes, otherSignature.mBytes) < thresholdFor(assetFileSize));
    }

    /**
     * Compares this signature for equality with another signature.
     *
     * @param object The object to compare the signature with.
     * @return {@code true} if and only if the other object is an instance of Signature
     * and its data is the same as the data in this signature.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Signature)) {
            return false;
        }
        final Signature other = (Signature)object;
        // Compares only the bytes and ignores the dummy flag, which matches hashCode.
        return Arrays.equals(mBytes, other.mBytes);
    }

    /**
     * Returns a hash code value for this signature.
     *
     * @return A hash code for this signature.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(mBytes);
        return result;
    }


    /**
     * Provides a simple binary representation of the signature.
     *
     * @return A simple binary representation of the signature.
     */
    @Override
    public String toString() {
        if (mBytes == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (byte b : mBytes) {
            // Masking with 0xFF keeps negative bytes positive, and the padding gives 8 digits per
            // byte: 5 becomes "00000101" and -1 becomes "11111111". Eight bytes give 64
            // characters.
            sb.append(String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0'));
        }
        return sb.toString();
    }

    private boolean isAllZero(byte[] bytes) {
        for (int i = 0; i < bytes.length; i ++) {
            if (bytes[i] != 0) {
                return false;
            }
        }
        return true;
    }

    //////////////////////////////////////////////////////////////////////////////
    // Private Methods
    //////////////////////////////////////////////////////////////////////////////


    // A threshold dependant on the file size of the asset
    private int thresholdFor(long assetFileSize) {
        // Smaller files allow more differing bits. A 5000-byte asset matches at up to 27 differing
        // bits, a 20000-byte one at up to 16, and one of 40000 bytes or more at up to 12.
        return (assetFileSize < 7000) ? 28 : ((assetFileSize < 40000) ? 17 : 13);
    }

    private static int countDifferentBits(byte[] bytes1, byte[] bytes2) {
        // convert signature to long
        long bitMap1 = 0;
        long bitMap2 = 0;
        for (int i = 0; i < 8; i ++) {
            // Packs the bytes big-endian, so byte 0 lands in the top 8 bits. The mask stops sign
            // extension, which would otherwise turn byte -1 into 64 set bits.
            bitMap1 |= (((long)bytes1[i]) & 0x00000000000000FFL) << (8 * (7 - i));
            bitMap2 |= (((long)bytes2[i]) & 0x00000000000000FFL) << (8 * (7 - i));
        }

        // Compute hamming distance as number of 1 bits in n1 XOR n2
        long xor = bitMap1 ^ bitMap2;
        return Long.bitCount(xor);
    }

    /**
     * Construct data from a byte array representation.
     *
     * @param bytes Bytes to construct data from
     */
    public Signature (byte[] bytes) {
        this(bytes, false);
    }

    public Signature(ObjectInput in) throws IOException {
        // The layout is int version 1, boolean dummy flag, int byte count, then the bytes. writeTo
        // must keep the same order.
        int version = in.readInt();
        if (version != 1) {
            throw new IOException("unknown version: " + version);
        }

        mIsDummySignature = in.readBoolean();

        int bytesLength = in.readInt();

        mBytes = new byte[bytesLength];
        in.readFully(mBytes);
    }

    /**
     * Creates a new {@link Signature} instance from the specified {@link SignatureProxy} instance.
     * @param proxy The proxy to use for creating the signature instance
     * @return A new instance of {@link Signature} built from data in the {@code proxy} param.
     */
    public static Signature fromProxy(SignatureProxy proxy) {
        // A null proxy yields null. Proxy bytes of any length other than 8 throw
        // IllegalArgumentException, and the result is never a dummy.
        if (proxy == null) {
            return null;
        }
        return new Signature(proxy.getBytes());
    }

    public void writeTo(ObjectOutput out) throws IOException {
        int version = 1;
        out.writeInt(version);

        out.writeBoolean(mIsDummySignature);

        int bytesLength = mBytes.length;
        out.writeInt(bytesLength);

        out.write(mBytes);
    }

}
