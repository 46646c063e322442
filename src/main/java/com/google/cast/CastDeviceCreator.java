/*
 * Builds CastDevice objects for CastDevice.CREATOR; createFromParcel and newArray only delegate to
 * createDevice and newDeviceArray, which call the parcel constructor and allocate an empty array.
 */
package com.google.cast;

import android.os.Parcel;
import android.os.Parcelable;

final class CastDeviceCreator implements Parcelable.Creator<CastDevice> {
  public CastDevice createDevice(Parcel parcel) {
    return new CastDevice(parcel);
  }

  public CastDevice[] newDeviceArray(int size) {
    return new CastDevice[size];
  }

  @Override
  public CastDevice createFromParcel(Parcel parcel) {
    return createDevice(parcel);
  }

  @Override
  public CastDevice[] newArray(int size) {
    return newDeviceArray(size);
  }
}
