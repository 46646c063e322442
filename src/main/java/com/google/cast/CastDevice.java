package com.google.cast;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A data structure for a Cast-enabled device. A CastDevice is {@link Parcelable}.
 * <p>
 * <strong>Note:</strong> Use {@link CastDevice#FRIENDLY_NAME_COMPARATOR} to sort discovered devices
 * by their friendly name.
 */
public class CastDevice implements Parcelable {
  /**
   * Static comparator to compare two {@code CastDevice}s based on their friendly names
   */
  public static final Comparator<CastDevice> FRIENDLY_NAME_COMPARATOR = new FriendlyNameComparator();

  private String deviceId;

  private InetAddress ipAddress;

  private String friendlyName;

  private String manufacturer;

  private String modelName;

  private ArrayList<CastDeviceIcon> icons;

  private Uri applicationUrl;

  public static final Parcelable.Creator<CastDevice> CREATOR
      = new CastDeviceCreator();

  /**
   * Constructs a CastDevice from a given parcel
   */
  public CastDevice(Parcel parcel) {
    // Fields are read in exactly the order writeToParcel writes them. Reordering either side
    // breaks every later field.
    deviceId = (String) parcel.readValue(null);
    String ipString = (String) parcel.readValue(null);
    if (ipString != null) {
      try {
        InetAddress inetAddress = InetAddress.getByName(ipString);
        // Only an IPv4 result is kept. Any other address, or a null string, leaves ipAddress null,
        // the same as the IPv4-only constructor allows.
        if (inetAddress instanceof Inet4Address) {
          ipAddress = inetAddress;
        }
      } catch (UnknownHostException e) {
        // an unresolvable address leaves the IP address unset
      }
    }
    friendlyName = (String) parcel.readValue(null);
    manufacturer = (String) parcel.readValue(null);
    modelName = (String) parcel.readValue(null);
    applicationUrl = Uri.CREATOR.createFromParcel(parcel);
    icons = new ArrayList<CastDeviceIcon>(1);
    // Icons written by writeList are read back through this package's class loader so
    // CastDeviceIcon can be found.
    parcel.readList(icons, CastDevice.class.getClassLoader());
  }

  /**
   * Creates a {@code CastDevice} based on an IPv4 address
   */
  public CastDevice(Inet4Address ipAddress) {
    this.ipAddress = ipAddress;
    // Starts with an empty list so getIcon, getIcons and hasIcons work before setIcons is called.
    icons = new ArrayList<CastDeviceIcon>(0);
  }

  /**
   * Describes the kinds of special objects contained in the Parcelable's marshaled representation.
   * 
   * @return 0 because no special objects are present
   */
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    if (!(obj instanceof CastDevice)) {
      return false;
    }

    CastDevice that = (CastDevice) obj;

    // Identity is the device ID alone. Two devices with null IDs are equal, consistent with
    // hashCode returning 0 for both.
    return (getDeviceId() == null) ? that.getDeviceId() == null : getDeviceId().equals(
        that.getDeviceId());
  }

  /**
   * Returns the Application URL hosted on Cast enabled device.
   */
  public Uri getApplicationUrl() {
    return applicationUrl;
  }

  /**
   * Returns the unique device ID
   */
  public String getDeviceId() {
    return deviceId;
  }

  /**
   * Return the human-friendly name of the device
   */
  public String getFriendlyName() {
    return friendlyName;
  }

  /**
   * Returns the icon that is appropriate to the request dimensions. The current algorithm to search
   * for the most appropriate icon is:
   * <p>
   * <ol>
   * <li>Among the icons at least as large as the requested size, use the smallest one
   * <li>If none, among the icons smaller than the requested size in both dimensions, use the
   * largest one
   * <li>If still not found, use the first icon in the list
   * <li>If there's no icon in the list, return null
   * </ol>
   * <p>
   * When either requested dimension is not positive, it will return the first icon in the list.
   * 
   * @return A {@code CastDeviceIcon} that is best fit for the request, or null if no icon is
   *         available.
   */
  public CastDeviceIcon getIcon(int width, int height) {
    // Example: with icons 32x32, 64x64 and 128x128, a request for 48x48 gives 64x64 and a request
    // for 200x200 gives 128x128.
    CastDeviceIcon icon = null;
    if (!icons.isEmpty()) {
      if (width <= 0 || height <= 0) {
        icon = icons.get(0);
      } else {
        CastDeviceIcon tempIcon = null;
        for (CastDeviceIcon thisIcon : icons) {
          int w = thisIcon.getWidth();
          int h = thisIcon.getHeight();
          if (w >= width && h >= height) {
            // Replaces the pick only when the new icon is strictly smaller in both dimensions.
            // Equal or mixed sizes keep the earlier icon.
            if (icon == null || icon.getWidth() > w && icon.getHeight() > h) {
              icon = thisIcon;
            }
          } else if ((w < width && h < height)
              && (tempIcon == null || tempIcon.getWidth() < w && tempIcon.getHeight() < h)) {
            tempIcon = thisIcon;
          }
        }

        if (icon == null) {
          icon = (tempIcon != null) ? tempIcon : icons.get(0);
        }
      }
    }

    return icon;
  }

  /**
   * Returns the list of icons associated with the device.
   * 
   * @return An unmodifiable list of {@link CastDeviceIcon} or an empty list if the device has no
   *         icon
   */
  public List<CastDeviceIcon> getIcons() {
    // This is a read-only view, not a copy. Changes to the list passed to setIcons show through
    // it.
    return Collections.unmodifiableList(icons);
  }

  /**
   * Returns the IPv4 address of the device
   */
  public InetAddress getIpAddress() {
    return ipAddress;
  }

  /**
   * Returns the manufacturer of the device
   */
  public String getManufacturer() {
    return manufacturer;
  }

  /**
   * Returns the model name of the device
   */
  public String getModelName() {
    return modelName;
  }

  /**
   * Returns {@code true} if the device has at least one icon
   */
  public boolean hasIcons() {
    return !icons.isEmpty();
  }

  @Override
  public int hashCode() {
    return (deviceId == null) ? 0 : deviceId.hashCode();
  }

  public void setApplicationUrl(Uri applicationUrl) {
    this.applicationUrl = applicationUrl;
  }

  /**
   * Sets the unique device ID
   */
  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  /**
   * Set the friendly name of the device
   */
  public void setFriendlyName(String friendlyName) {
    this.friendlyName = friendlyName;
  }

  /**
   * Sets a list of {@link CastDeviceIcon}s for the device
   */
  public void setIcons(ArrayList<CastDeviceIcon> icons) {
    // The list is stored as given and must not be null, since getIcon, getIcons and hasIcons call
    // into it.
    this.icons = icons;
  }

  /**
   * Sets the manufacturer of the device
   */
  public void setManufacturer(String manufacturer) {
    this.manufacturer = manufacturer;
  }

  /**
   * Sets the model name of the device
   */
  public void setModelName(String modelName) {
    this.modelName = modelName;
  }

  /**
   * Returns the friendly name followed by the device ID
   */
  @Override
  public String toString() {
    return friendlyName + " (" + deviceId + ")";
  }

  /**
   * Writes the contents of the device into a given parcel
   */
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeValue(deviceId);
    // The address travels as its text form and is parsed back with InetAddress.getByName when
    // read.
    parcel.writeValue(ipAddress != null ? ipAddress.getHostAddress() : null);
    parcel.writeValue(friendlyName);
    parcel.writeValue(manufacturer);
    parcel.writeValue(modelName);
    Uri.writeToParcel(parcel, applicationUrl);
    parcel.writeList(icons);
  }
}
