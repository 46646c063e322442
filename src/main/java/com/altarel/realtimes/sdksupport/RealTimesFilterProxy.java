/*
 * Wraps a RealTimesFilter for Java serialization as an int version 1 followed by the filter's name
 * string. getValueName produces the stored name and parseValue maps it back; a null value is
 * written as a null name, and readValue maps a null name back to a null value.
 */
package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.internal.SerialIo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class RealTimesFilterProxy implements Serializable {
    private static final long serialVersionUID = 1L;


    private RealTimesFilter mValue;

    public RealTimesFilterProxy(RealTimesFilter value) {
        mValue = value;
    }

    private void readObject(ObjectInputStream in) throws IOException {
        // Any version number leads to the same name read.
        int version = in.readInt();
        readValue(in);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        int version = 1;
        out.writeInt(version);
        writeValue(out);
    }

    public RealTimesFilter getValue() {
        return mValue;
    }

    public String getValueName() {
        // The null check comes before the switch, since switching on a null enum reference throws
        // NullPointerException.
        if (mValue == null) return null;
        switch (mValue) {
            case AVANTGARDE:
                return "AVANTGARDE";

            case AZURE:
                return "AZURE";

            case BLACK_AND_WHITE:
                return "BLACK_AND_WHITE";

            case NIGHT_FALL:
                return "NIGHT_FALL";

            case ORIGINAL:
                return "ORIGINAL";

            case POSTER:
                return "POSTER";

            case SEPIA:
                return "SEPIA";

            case SURREAL:
                return "SURREAL";

            case VIBRANT:
                return "VIBRANT";

            default:
                return null;
        }
    }

    /**
     * Compares names in order; ORIGINAL has no branch and is returned by the else, which also
     * catches any unrecognised name. For example, "SEPIA" gives SEPIA, while "ORIGINAL" or "Sepia"
     * both give ORIGINAL since equals is case sensitive.
     */
    static RealTimesFilter parseValue(String valueName) {
        if (valueName.equals("AVANTGARDE")) {
            return RealTimesFilter.AVANTGARDE;
        } else if (valueName.equals("AZURE")) {
            return RealTimesFilter.AZURE;
        } else if (valueName.equals("BLACK_AND_WHITE")) {
            return RealTimesFilter.BLACK_AND_WHITE;
        } else if (valueName.equals("NIGHT_FALL")) {
            return RealTimesFilter.NIGHT_FALL;
        } else if (valueName.equals("POSTER")) {
            return RealTimesFilter.POSTER;
        } else if (valueName.equals("SEPIA")) {
            return RealTimesFilter.SEPIA;
        } else if (valueName.equals("SURREAL")) {
            return RealTimesFilter.SURREAL;
        } else if (valueName.equals("VIBRANT")) {
            return RealTimesFilter.VIBRANT;
        } else {
            return RealTimesFilter.ORIGINAL;
        }
    }

    private void readValue(ObjectInputStream in) throws IOException {
        String valueName = SerialIo.readString(in);
        // The null check keeps parseValue from calling equals on null.
        mValue = valueName == null ? null : parseValue(valueName);
    }

    private void writeValue(ObjectOutputStream out) throws IOException {
        SerialIo.writeString(out, getValueName());
    }

    /**
     * Constants are stored by name, not ordinal, so reordering them keeps stored data readable; a
     * new constant needs a case in getValueName, otherwise the default returns null and it is
     * stored as a null name.
     */
    public enum RealTimesFilter {
        /**
         * No Filter
         */
        ORIGINAL,
        /**
         * Old-School Sepia Filter
         */
        SEPIA,
        /**
         * Surreal Filter
         */
        SURREAL,
        /**
         * Black and White Filter
         */
        BLACK_AND_WHITE,
        /**
         * Night Filter
         */
        NIGHT_FALL,
        /**
         * Bright & Vibrant Filter
         */
        VIBRANT,
        /**
         * Poster Filter
         */
        POSTER,
        /**
         * Black & Bright Filter
         */
        AVANTGARDE,
        /**
         * Metallic Azure Filter
         */
        AZURE
    }

}
