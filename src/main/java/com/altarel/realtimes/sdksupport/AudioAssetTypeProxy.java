/*
 * Wraps an AudioAssetType so it can be Java-serialized as an int version followed by the
 * constant's name string rather than as an enum. writeObject writes version 1 and the name from
 * getValueName; readObject reads the version, then the name, which parseValue turns back into a
 * constant.
 */
package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.internal.SerialIo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class AudioAssetTypeProxy implements Serializable {
    private static final long serialVersionUID = 1L;


    private AudioAssetType mValue;

    public AudioAssetTypeProxy(AudioAssetType value) {
        mValue = value;
    }

    /**
     * The version is read only to move past it; any version leads to the same name read.
     */
    private void readObject(ObjectInputStream in) throws IOException {
        int version = in.readInt();
        readValue(in);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        int version = 1;
        out.writeInt(version);
        writeValue(out);
    }

    public AudioAssetType getValue() {
        return mValue;
    }

    /**
     * Maps each constant to its own name; this string is what writeValue stores, so changing a
     * returned name changes the serialized form and must be matched in parseValue.
     */
    public String getValueName() {
        switch (mValue) {
            case ASSET_TYPE_MUSIC:
                return "ASSET_TYPE_MUSIC";

            case ASSET_TYPE_FEATURED_TRACK:
                return "ASSET_TYPE_FEATURED_TRACK";

            case ASSET_TYPE_NARRATION:
                return "ASSET_TYPE_NARRATION";

            case ASSET_TYPE_VIDEO:
                return "ASSET_TYPE_VIDEO";

            case ASSET_TYPE_BUNDLED_TRACK:
                return "ASSET_TYPE_BUNDLED_TRACK";

            case ASSET_TYPE_LOCAL_TRACK:
                return "ASSET_TYPE_LOCAL_TRACK";

            default:
                return null;
        }
    }

    /**
     * Matches the stored names one by one; ASSET_TYPE_VIDEO has no branch of its own and, like any
     * unrecognised name, falls to the else. For example, "ASSET_TYPE_NARRATION" returns
     * ASSET_TYPE_NARRATION, while "music" returns ASSET_TYPE_VIDEO because equals is case
     * sensitive.
     */
    static AudioAssetType parseValue(String valueName) {
        if (valueName.equals("ASSET_TYPE_MUSIC")) {
            return AudioAssetType.ASSET_TYPE_MUSIC;
        } else if (valueName.equals("ASSET_TYPE_FEATURED_TRACK")) {
            return AudioAssetType.ASSET_TYPE_FEATURED_TRACK;
        } else if (valueName.equals("ASSET_TYPE_NARRATION")) {
            return AudioAssetType.ASSET_TYPE_NARRATION;
        } else if (valueName.equals("ASSET_TYPE_BUNDLED_TRACK")) {
            return AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;
        } else if (valueName.equals("ASSET_TYPE_LOCAL_TRACK")) {
            return AudioAssetType.ASSET_TYPE_LOCAL_TRACK;
        } else {
            return AudioAssetType.ASSET_TYPE_VIDEO;
        }
    }

    /**
     * Reads the name with the same SerialIo helper that writeValue uses, keeping the two formats
     * in step.
     */
    private void readValue(ObjectInputStream in) throws IOException {
        String valueName = SerialIo.readString(in);
        mValue = parseValue(valueName);
    }

    private void writeValue(ObjectOutputStream out) throws IOException {
        SerialIo.writeString(out, getValueName());
    }

    /**
     * <p>
     * Defines the type of audio assets
     * </p>
     *
     */
    public enum AudioAssetType {
        /**
         * Music
         */
        ASSET_TYPE_MUSIC,
        /**
         * Featured track
         */
        ASSET_TYPE_FEATURED_TRACK,
        /**
         * Narration
         */
        ASSET_TYPE_NARRATION,
        /**
         * Embedded
         */
        ASSET_TYPE_VIDEO,
        /**
         * Bundled music track
         */
        ASSET_TYPE_BUNDLED_TRACK,
        /**
         * Local track music
         */
        ASSET_TYPE_LOCAL_TRACK
    }

}
