/*
 * Serializes a geographic location by hand: an int version, then longitude, latitude and four
 * place-name strings. readFields and writeFields must list the fields in the same order, as the
 * stream holds no names.
 */
package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.internal.SerialIo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class LocationProxy implements Serializable {
    private static final long serialVersionUID = 1L;


    private double mLongitude;
    private double  mLatitude;
    private String mCountry;
    private String mRegion;
    private String mCity;
    private String mPlacename;

    private void readFields(ObjectInputStream in) throws IOException {
        mLongitude = in.readDouble();
        mLatitude = in.readDouble();
        // Strings go through SerialIo, the same helper writeFields uses, so both sides agree on
        // the string format.
        mCountry = SerialIo.readString(in);
        mRegion = SerialIo.readString(in);
        mCity = SerialIo.readString(in);
        mPlacename = SerialIo.readString(in);
    }

    private void readObject(ObjectInputStream in) throws IOException {
        // The version is consumed but not checked; every version is read with the same field
        // layout.
        int version = in.readInt();
        readFields(in);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        int version = 1;
        out.writeInt(version);
        writeFields(out);
    }

    private void writeFields(ObjectOutputStream out) throws IOException {
        out.writeDouble(mLongitude);
        out.writeDouble(mLatitude);
        SerialIo.writeString(out, mCountry);
        SerialIo.writeString(out, mRegion);
        SerialIo.writeString(out, mCity);
        SerialIo.writeString(out, mPlacename);
    }

}
