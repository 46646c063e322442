/*
 * Holds curation data for an asset and serializes it by hand in three cumulative layouts: base
 * fields, then a version string, then a non-personal flag. writeObject always writes layout 3;
 * readObject picks the reader from the leading int, and each reader calls the previous one before
 * adding its field, mirroring the writers.
 */
package com.altarel.realtimes.sdksupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CurationInfoProxy implements Serializable {
    private static final long serialVersionUID = 1L;


    private SignatureProxy mSignature;
    private float mScore;
    private VideoSegmentScoreProxy[] mSceneScores;
    private float mSharpness;
    private float mFacesScore;
    private String mVersion;
    private boolean mNonPersonal;

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        // Version 1 gets only the base fields, 2 adds the version string, and any other number,
        // including 3 or an unexpected value, is read as the full layout.
        if (version == 1) {
            readBase(in);
        } else if (version == 2) {
            readWithVersion(in);
        } else {
            readFull(in);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        int version = 3;
        out.writeInt(version);
        writeFull(out);
    }

    public float getFacesScore() {
        return mFacesScore;
    }

    public float getScore() {
        return mScore;
    }

    public float getSharpness() {
        return mSharpness;
    }

    public SignatureProxy getSignature() {
        return mSignature;
    }

    public String getVersion() {
        return mVersion;
    }

    /**
     * Streams without the later fields keep these defaults; readWithVersion and readFull overwrite
     * mVersion and mNonPersonal when those fields are present.
     */
    private void readBase(ObjectInputStream in) throws IOException, ClassNotFoundException {
        mSignature = (SignatureProxy) in.readObject();
        mScore = in.readFloat();
        mSceneScores = (VideoSegmentScoreProxy[]) in.readObject();
        mSharpness = in.readFloat();
        mFacesScore = in.readFloat();
        mVersion = "1c";
        mNonPersonal = false;
    }

    private void readWithVersion(ObjectInputStream in) throws IOException, ClassNotFoundException {
        readBase(in);
        mVersion = (String) in.readObject();
    }

    private void readFull(ObjectInputStream in) throws IOException, ClassNotFoundException {
        readWithVersion(in);
        mNonPersonal = in.readBoolean();
    }

    private void writeWithVersion(ObjectOutputStream out) throws IOException {
        writeBase(out);
        out.writeObject(mVersion);
    }

    private void writeFull(ObjectOutputStream out) throws IOException {
        writeWithVersion(out);
        out.writeBoolean(mNonPersonal);
    }

    /**
     * Field order here must match readBase exactly, since the stream carries no field names.
     */
    private void writeBase(ObjectOutputStream out) throws IOException {
        out.writeObject(mSignature);
        out.writeFloat(mScore);
        out.writeObject(mSceneScores);
        out.writeFloat(mSharpness);
        out.writeFloat(mFacesScore);
    }

}
