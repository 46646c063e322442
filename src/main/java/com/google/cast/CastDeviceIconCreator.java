/*
 * Builds CastDeviceIcon objects for CastDeviceIcon.CREATOR; createFromParcel and newArray only
 * delegate to createIcon and newIconArray, which call the parcel constructor (reading width,
 * height, depth and URL in write order) and allocate an empty array.
 */
package com.google.cast;

import android.os.Parcel;
import android.os.Parcelable;

final class CastDeviceIconCreator implements Parcelable.Creator<CastDeviceIcon> {
  public CastDeviceIcon createIcon(Parcel parcel) {
    return new CastDeviceIcon(parcel);
  }

  public CastDeviceIcon[] newIconArray(int size) {
    return new CastDeviceIcon[size];
  }

  @Override
  public CastDeviceIcon createFromParcel(Parcel parcel) {
    return createIcon(parcel);
  }

  @Override
  public CastDeviceIcon[] newArray(int size) {
    return newIconArray(size);
  }
}
