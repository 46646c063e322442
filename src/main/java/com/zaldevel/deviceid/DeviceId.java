/*
 * Loads the deviceid_jni native library once, when the class is initialized, and exposes a device
 * ID from it. getDeviceIdSafe returns null instead of calling native code if loading failed.
 */
package com.zaldevel.deviceid;

import android.util.Log;

public class DeviceId {

    /**
     * Set only after both loadLibrary and native_init succeed. It stays false when either throws
     * UnsatisfiedLinkError.
     */
    public static boolean mInitialized = false;

    static {
        try {
            System.loadLibrary("deviceid_jni");
            native_init();
            mInitialized = true;
            Log.d("HXHLSNDK-DeviceId","Library loaded successfully.");
        } catch (UnsatisfiedLinkError e) {
            Log.w("HXHLSNDK-DeviceId", "Cannot load deviceid_jni.so " + e.getMessage());
        }
    }

    /*
     * Initialize native device ID service.
     */
    private static final native void native_init();

    /*
     * Get Device ID.
     */
    public static native String getDeviceId();

    public static String getDeviceIdSafe() {
        if (mInitialized) {
            return getDeviceId();
        } else {
            return null;
        }
    }
}
