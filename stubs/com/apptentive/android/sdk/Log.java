/*
 * Stand-in for the Apptentive SDK's logger (not served, like the rest of that SDK, see
 * Apptentive.java): it hands on to the platform log under the SDK's tag.
 */
package com.apptentive.android.sdk;

public final class Log
{
    private static final String TAG = "Apptentive";

    private Log()
    {
    }

    public static void d(String message, Object... args)
    {
        android.util.Log.d(TAG, args.length == 0 ? message : message + " " + java.util.Arrays.toString(args));
    }
}
