package com.google.cast;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Icon metadata whose pixel width and height drive the choice made by CastDevice.getIcon.
 */
public final class CastDeviceIcon implements Parcelable {
  private Uri url;
  private int width;
  private int height;
  private int depth;

  /**
   * Constructs a {@link CastDeviceIcon} from its metadata and the URL where the icon can be downloaded
   * 
   * @param width The width of the icon
   * @param height The height of the icon
   * @param depth The color/bit-depth of the icon
   * @param url The URL where the icon can be downloaded
   */
  public CastDeviceIcon(int width, int height, int depth, Uri url) {
    this.width = width;
    this.height = height;
    this.depth = depth;
    this.url = url;
  }

  public CastDeviceIcon(Parcel parcel) {
    // Read order mirrors writeToParcel: width, height, depth, then the URL string.
    width = parcel.readInt();
    height = parcel.readInt();
    depth = parcel.readInt();
    String uriString = (String) parcel.readValue(null);
    // A null string, written when the URL was unset, leaves url null.
    if (uriString != null) {
      url = Uri.parse(uriString);
    }
  }

  public static final Parcelable.Creator<CastDeviceIcon> CREATOR
    = new CastDeviceIconCreator();

  public int describeContents() {
    return 0;
  }

  /**
   * The color depth of the icon
   */
  public int getDepth() {
    return depth;
  }

  /**
   * The height of the icon in pixels
   */
  public int getHeight() {
    return height;
  }

  /**
   * The URL where the icon can be downloaded
   */
  public Uri getUrl() {
    return url;
  }

  /**
   * The width of the icon in pixels
   */
  public int getWidth() {
    return width;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(width);
    dest.writeInt(height);
    dest.writeInt(depth);
    // The Uri travels as its string form, or null when unset, and is rebuilt with Uri.parse when
    // read.
    dest.writeValue((url != null) ? url.toString() : null);
  }
}
