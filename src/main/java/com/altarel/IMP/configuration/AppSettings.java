package com.altarel.IMP.configuration;

import android.app.ActivityThread;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Base64;

import com.altarel.util.FeatureFlags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Persistent application settings: a static store over the application's default
 * SharedPreferences file (package name + "_preferences", the file the older AppUtils preference
 * helpers use too). Objects are kept as Base64 of their Java serialization, string lists as a JSON
 * array. Numbers written as int or long read back through either getter.
 *
 * The instance returned by getInstance() answers questions about the device class (phone, tablet,
 * TV) and the display settings that depend on it.
 */
public class AppSettings {

	private static AppSettings instance;

	protected AppSettings() {
	}

	public static synchronized AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
		}
		return instance;
	}

	/**
	 * The application context of this process: the Application the manifest names, which exists
	 * before any activity, service or receiver runs.
	 */
	protected static Context getContext() {
		return ActivityThread.currentApplication();
	}

	private static SharedPreferences getPreferences() {
		Context context = getContext();
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	public static boolean contains(String key) {
		return getPreferences().contains(key);
	}

	public static void remove(String key) {
		getPreferences().edit().remove(key).apply();
	}

	/* Boolean */

	public static boolean getBoolean(String key, boolean defaultValue) {
		return getPreferences().getBoolean(key, defaultValue);
	}

	public static void putBoolean(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).apply();
	}

	public static void setBoolean(String key, boolean value) {
		putBoolean(key, value);
	}

	/* Int and Long: both getters accept a value stored by either setter */

	public static int getInt(String key, int defaultValue) {
		return (int) getLong(key, defaultValue);
	}

	public static void putInt(String key, int value) {
		getPreferences().edit().putInt(key, value).apply();
	}

	public static long getLong(String key, long defaultValue) {
		Object value = getPreferences().getAll().get(key);
		return (value instanceof Number) ? ((Number) value).longValue() : defaultValue;
	}

	public static void putLong(String key, long value) {
		getPreferences().edit().putLong(key, value).apply();
	}

	public static void setLong(String key, long value) {
		putLong(key, value);
	}

	/* String */

	public static String getString(String key, String defaultValue) {
		return getPreferences().getString(key, defaultValue);
	}

	public static void putString(String key, String value) {
		getPreferences().edit().putString(key, value).apply();
	}

	public static void setString(String key, String value) {
		putString(key, value);
	}

	/**
	 * Never null: a missing key gives an empty list, which the caller may change and put back.
	 */
	public static List<String> getStringList(String key) {
		List<String> list = new ArrayList<String>();
		String stored = getString(key, null);

		if (stored != null) {
			try {
				JSONArray array = new JSONArray(stored);
				for (int i = 0; i < array.length(); i++) {
					list.add(array.getString(i));
				}
			} catch (JSONException e) {
				android.util.Log.e("RP-Settings", "Unreadable list under " + key, e);
			}
		}
		return list;
	}

	public static void putStringList(String key, List<String> values) {
		putString(key, new JSONArray(values).toString());
	}

	/* Object: Java serialization, so the value must be Serializable */

	public static Object getObject(String key, Object defaultValue) {
		String stored = getString(key, null);

		if (stored == null) {
			return defaultValue;
		}

		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// A value written by an older class version no longer reads back: it counts as unset.
			android.util.Log.e("RP-Settings", "Unreadable object under " + key, e);
			return defaultValue;
		}
	}

	public static void putObject(String key, Object value) {
		if (value == null) {
			remove(key);
			return;
		}

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject((Serializable) value);
			out.close();
			putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
		} catch (Exception e) {
			android.util.Log.e("RP-Settings", "Object under " + key + " could not be stored", e);
		}
	}

	/* get/set/put by the type of the value */

	public static boolean get(String key, boolean defaultValue) {
		return getBoolean(key, defaultValue);
	}

	public static int get(String key, int defaultValue) {
		return getInt(key, defaultValue);
	}

	public static long get(String key, long defaultValue) {
		return getLong(key, defaultValue);
	}

	public static String get(String key, String defaultValue) {
		return getString(key, defaultValue);
	}

	public static Object get(String key, Object defaultValue) {
		return getObject(key, defaultValue);
	}

	public static void set(String key, boolean value) {
		putBoolean(key, value);
	}

	public static void set(String key, int value) {
		putInt(key, value);
	}

	public static void set(String key, long value) {
		putLong(key, value);
	}

	public static void set(String key, String value) {
		putString(key, value);
	}

	public static void set(String key, Object value) {
		putObject(key, value);
	}

	public static void put(String key, boolean value) {
		putBoolean(key, value);
	}

	public static void put(String key, int value) {
		putInt(key, value);
	}

	public static void put(String key, long value) {
		putLong(key, value);
	}

	public static void put(String key, String value) {
		putString(key, value);
	}

	public static void put(String key, Object value) {
		putObject(key, value);
	}

	/* Device class */

	public boolean isTv() {
		UiModeManager uiModeManager = (UiModeManager) getContext().getSystemService(Context.UI_MODE_SERVICE);
		return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	/**
	 * A screen whose shorter side is at least 600dp; a TV is never a tablet.
	 */
	public boolean isTablet() {
		return !isTv() && getContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public boolean isPhone() {
		return !isTv() && !isTablet();
	}

	/* Display and behaviour settings */

	public boolean isLiteMode() {
		return getBoolean("lite_mode", false);
	}

	public boolean useInlineTitle() {
		return getBoolean("inline_title", false);
	}

	/**
	 * Focus (D-pad) navigation is on by default only on a TV.
	 */
	public boolean isFocusNavigationEnabled() {
		return getBoolean("focus_navigation", isTv());
	}

	public boolean isOrientationLockRequired() {
		return getBoolean("orientation_lock", false);
	}

	public boolean isNoteOnNewLine() {
		return getBoolean("note_on_new_line", false);
	}

	public boolean isHlsSpecialEngineEnabled() {
		return getBoolean("hls_special_engine", false);
	}

	public boolean isChromecastEnabled() {
		return FeatureFlags.chromecastEnabled && getBoolean("chromecast_enabled", true);
	}
}
