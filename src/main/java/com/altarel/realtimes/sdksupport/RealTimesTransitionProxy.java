/*
 * Wraps a RealTimesTransition so it is serialized as an int version 1 and then the transition's
 * name string, and rebuilt from that name when read. getValueName produces the stored name,
 * readValue turns it back via parseValue, and a null value gives a null name that readValue
 * restores as null.
 */
package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.internal.SerialIo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class RealTimesTransitionProxy implements Serializable {
    private static final long serialVersionUID = 1L;


    private RealTimesTransition mValue;

    public RealTimesTransitionProxy(RealTimesTransition value) {
        mValue = value;
    }

    private void readObject(ObjectInputStream in) throws IOException {
        // The version is read only to reach the name; it does not change what follows.
        int version = in.readInt();
        readValue(in);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        int version = 1;
        out.writeInt(version);
        writeValue(out);
    }

    public RealTimesTransition getValue() {
        return mValue;
    }

    public String getValueName() {
        // Returning early for null avoids the NullPointerException a switch on a null enum
        // reference would throw.
        if (mValue == null) return null;
        switch (mValue) {
            case ACTION:
                return "ACTION";

            case ALPHA_FADE_IN:
                return "ALPHA_FADE_IN";

            case ALPHA_FADE_OUT:
                return "ALPHA_FADE_OUT";

            case BAR_SWIPE:
                return "BAR_SWIPE";

            case BLEND:
                return "BLEND";

            case CUT:
                return "CUT";

            case FLASH:
                return "FLASH";

            case PASS_THROUGH:
                return "PASS_THROUGH";

            case SQUARES:
                return "SQUARES";

            case SWIPE:
                return "SWIPE";

            default:
                return null;
        }
    }

    /**
     * Checks each known name in turn; PASS_THROUGH has no branch and comes from the else, as does
     * any name not listed. For example, "BLEND" gives BLEND, while "PASS_THROUGH" and "fade" both
     * give PASS_THROUGH.
     */
    static RealTimesTransition parseValue(String valueName) {
        if (valueName.equals("ALPHA_FADE_IN")) {
            return RealTimesTransition.ALPHA_FADE_IN;
        } else if (valueName.equals("ALPHA_FADE_OUT")) {
            return RealTimesTransition.ALPHA_FADE_OUT;
        } else if (valueName.equals("CUT")) {
            return RealTimesTransition.CUT;
        } else if (valueName.equals("BLEND")) {
            return RealTimesTransition.BLEND;
        } else if (valueName.equals("SWIPE")) {
            return RealTimesTransition.SWIPE;
        } else if (valueName.equals("BAR_SWIPE")) {
            return RealTimesTransition.BAR_SWIPE;
        } else if (valueName.equals("SQUARES")) {
            return RealTimesTransition.SQUARES;
        } else if (valueName.equals("FLASH")) {
            return RealTimesTransition.FLASH;
        } else if (valueName.equals("ACTION")) {
            return RealTimesTransition.ACTION;
        } else {
            return RealTimesTransition.PASS_THROUGH;
        }
    }

    private void readValue(ObjectInputStream in) throws IOException {
        String valueName = SerialIo.readString(in);
        // A null name stays null instead of reaching parseValue, which would call equals on it.
        mValue = valueName == null ? null : parseValue(valueName);
    }

    private void writeValue(ObjectOutputStream out) throws IOException {
        SerialIo.writeString(out, getValueName());
    }

    /**
     * Stored by name rather than ordinal, so constants can be reordered safely for stored data; a
     * new constant needs a case in getValueName and a branch in parseValue, or it is written as a
     * null name or read back as PASS_THROUGH.
     */
    public enum RealTimesTransition {
        /**
         * Fade-In
         */
        ALPHA_FADE_IN,
        /**
         * Fade-Out
         */
        ALPHA_FADE_OUT,
        /**
         * Passthrough (no transition)
         */
        PASS_THROUGH,
        /**
         * Cut Transition
         */
        CUT,
        /**
         * Image Blending Transition
         */
        BLEND,
        /**
         * Directional Swipe
         */
        SWIPE,
        /**
         * Horizontal Swipe with a Bar
         */
        BAR_SWIPE,
        /**
         * Squares
         */
        SQUARES,
        /**
         * Flash
         */
        FLASH,
        /**
         * Action
         */
        ACTION
    }

}
