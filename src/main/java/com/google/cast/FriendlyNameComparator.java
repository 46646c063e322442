package com.google.cast;

import java.util.Comparator;

/**
 * Compares two {@link CastDevice}s according to their friendly names, ignoring case
 */
final class FriendlyNameComparator implements Comparator<CastDevice> {
  /**
   * Compare two {@link CastDevice}s according to their friendly names, ignoring case
   */
  public int compare(CastDevice device1, CastDevice device2) {
    // Both devices must have a friendly name; a null name on either side throws
    // NullPointerException.
    return device1.getFriendlyName().compareToIgnoreCase(device2.getFriendlyName());
  }
}
