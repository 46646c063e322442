/*
 * Holds the version name and number as mutable static fields.
 */
package com.zaldevel.ndkplayer;

public class HXConstants {
	public static String mVersionName = "1.0.20 (06/03/2012)";
	public static int mVersionCode = 20;
}
