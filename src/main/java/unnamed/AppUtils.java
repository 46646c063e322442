/*
 * Static helpers used across the app: they read and write one shared preferences file, pick
 * locale-specific web pages, format durations, turn media URIs into file paths, and check threads,
 * intents, e-mail addresses and country codes. Several helpers depend on each other through that
 * preferences file. getEnvironment supplies the host for buildCloudUrl and getUsersUrl, the key
 * and token getters read their overrides from it, and the saved-locale helpers keep the last seen
 * locale there. Every helper that needs a context gets it from App.getInstance, so the application
 * object must exist before any of them runs.
 */
package unnamed;

import com.altarel.util.URL;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.altarel.IMP.ui.application.App;

import java.io.File;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class AppUtils {
     /**
      * Both URIs point at the same store listing: the first opens the store app's scheme, the
      * second opens it in a browser.
      */
     public static final Uri MARKET_URI = Uri.parse("market://details?id=com.altarel.RealPlayerCloud");
    public static final Uri PLAY_STORE_URI  = Uri.parse("https://play.google.com/store/apps/details?id=com.altarel.RealPlayerCloud");

	// Support URLs
	private static final URL SUPPORT_URL_DEFAULT = new URL("http://support.vendor.example/app/android/");
	private static final URL SUPPORT_URL_FR = new URL("http://support.vendor.example/app/android/fr");
	private static final URL SUPPORT_URL_DE = new URL("http://support.vendor.example/app/android/de");
	private static final URL SUPPORT_URL_ES = new URL("http://support.vendor.example/app/android/es");
	private static final URL SUPPORT_URL_JA = new URL("http://support.vendor.example/app/android/ja");
	private static final URL SUPPORT_URL_PT = new URL("http://support.vendor.example/app/android/pt");
	private static final URL SUPPORT_URL_IT = new URL("http://support.vendor.example/app/android/it");
	private static final URL SUPPORT_URL_KO = new URL("http://support.vendor.example/app/android/ko");
	/**
	 * getLocalizedUrl picks this entry only for zh_TW and zh_HK locales.
	 */
	private static final URL SUPPORT_URL_CN = new URL("http://support.vendor.example/app/android/cnt");

	/**
	 * Every preference helper here builds the same file name from the package name plus
	 * "_preferences", so values written by the setters are read back here. A missing key returns
	 * defaultValue, and a key holding a non-long value makes SharedPreferences throw
	 * ClassCastException.
	 */
	public static long getLongPreference(String key, long defaultValue) {
		Context context = App.getInstance();
		String prefName = context.getPackageName() + "_preferences";
		SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		return prefs.getLong(key, defaultValue);
	}

	/**
	 * iWhich selects the page: 1 is the support page, 2 is a page on a fixed host with a
	 * languagecode query parameter, and 3 is the legal path on the cloud host. The language comes
	 * from the default Locale, so on a de_DE device case 1 gives the German support URL and case 2
	 * ends in "languagecode=de".
	 */
	public static URL getLocalizedUrl(int iWhich) {
		URL localizedUrl = null;

		Locale locale = Locale.getDefault();
		String sLanguage = locale.getLanguage();

		// "DEFAULT" is a sentinel that every case below maps to English.
		if (sLanguage == null) {
			sLanguage = "DEFAULT";
		}

		switch (iWhich) {
			case 1:
				if (sLanguage.equalsIgnoreCase("en") || sLanguage.equalsIgnoreCase("DEFAULT")) {
					localizedUrl = SUPPORT_URL_DEFAULT;
				} else if (sLanguage.equalsIgnoreCase("es")) {
					localizedUrl = SUPPORT_URL_ES;
				} else if (sLanguage.equalsIgnoreCase("de")) {
					localizedUrl = SUPPORT_URL_DE;
				} else if (sLanguage.equalsIgnoreCase("fr")) {
					localizedUrl = SUPPORT_URL_FR;
				} else if (sLanguage.equalsIgnoreCase("ja")) {
					localizedUrl = SUPPORT_URL_JA;
				} else if (sLanguage.equalsIgnoreCase("pt")) {
					// Portuguese gets its own page only when Locale.toString matches pt_BR,
					// ignoring case. pt_PT leaves the URL null and falls back to the default
					// below.
					if (locale.toString().equalsIgnoreCase("pt_br")) {
						localizedUrl = SUPPORT_URL_PT;
					}
				} else if (sLanguage.equalsIgnoreCase("it")) {
					localizedUrl = SUPPORT_URL_IT;
				} else if (sLanguage.equalsIgnoreCase("ko")) {
					localizedUrl = SUPPORT_URL_KO;
				} else {
					// Any language not listed above gets the Chinese page only for the Taiwan and
					// Hong Kong locales, so zh_CN or ru ends on the default page.
					if (locale.toString().equalsIgnoreCase("zh_tw")
							|| locale.toString().equalsIgnoreCase("zh_hk")) {
						localizedUrl = SUPPORT_URL_CN;
					}
				}

				//
				// Use default if a localized url was not found.
				//
				if (localizedUrl == null) {
					localizedUrl = SUPPORT_URL_DEFAULT;
				}

				break;
			case 2:
				if (sLanguage.equalsIgnoreCase("DEFAULT")) {
					localizedUrl = new URL("https://forgot.vendor.example/realplayer?dest=app&languagecode=en");
				} else {
					// The raw language code is appended as it is, so a Korean device gets
					// "languagecode=ko".
					localizedUrl = new URL("https://forgot.vendor.example/realplayer?dest=app&languagecode=" + sLanguage);
				}

				break;
			case 3:
				if (sLanguage.equalsIgnoreCase("DEFAULT")) {
					// Routing through buildCloudUrl makes the legal page follow the stored
					// environment preference.
					localizedUrl = buildCloudUrl("legal?dest=app&lang=en");
				} else {
					localizedUrl = buildCloudUrl("legal?dest=app&lang=" + sLanguage);
				}

				break;
			default:
				// An unknown tag is only logged, and the method then returns null.
				AppLog.error("RP-Application", "Do not have a localized URL for this tag!");
				break;
		}

		return localizedUrl;
	}

	/**
	 * Pretty print a duration.
	 *
	 * @param durationMillis duration millis
	 * @return the formatted string representing this duration. E.g. 4:04 or 1:04:04
	 */
	public static String formatDuration(long durationMillis) {
		String formattedString;
		// Zero and negative durations both print "0:00".
		if (durationMillis <= 0) {
			formattedString = "0:00";
		} else {
			// Integer division drops leftover milliseconds. For example, 3,844,999 ms becomes 3844
			// s, which gives 1 hour, 4 minutes and 4 seconds, printed as "1:04:04".
			long seconds = (durationMillis / 1000) % 60;
			long minutes = ((durationMillis / 1000) / 60) % 60;
			long hours = (((durationMillis / 1000) / 60) / 60);

			StringBuilder sb = new StringBuilder();

			//
			// Format.
			//
			if (hours > 0) {
				sb.append(hours).append(':');
			}

			// Minutes are padded with a zero only when an hour field comes before them, so 244,000
			// ms prints "4:04", not "04:04".
			if (hours > 0 && minutes < 10) {
				sb.append('0');
			}

			sb.append(minutes).append(':');

			if (seconds < 10) {
				sb.append('0');
			}

			sb.append(seconds);

			formattedString = sb.toString();
		}

		return formattedString;
	}

	/**
	 * First asks the content provider for the DATA column through managedQuery, which ties the
	 * cursor to the Activity, and uses the first row. If that yields nothing, it falls back to the
	 * canonical form of the URI path. It returns null when both fail, and an exception from
	 * canonicalisation is printed and swallowed.
	 */
	public static String getFilePathFromUri(Activity a, Uri uri) {
		String uriPath = uri.getPath();
		String[] proj = {MediaStore.Video.Media.DATA};
		Cursor cursor = a.managedQuery(uri, proj, null, null, null);
		String sDownloadPath = null;

		if (null != cursor) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
			if (cursor.moveToFirst()) {
				sDownloadPath = cursor.getString(column_index);
			}
		}

		if (null == sDownloadPath) {
			try {
				if (null != uriPath) {
					final File f = new File(uriPath);
					String filePath = f.getCanonicalPath().toString();
					// /sdcard is canonicalised too, so that the prefix is compared against a path
					// resolved the same way.
					String prefixToExclude = new File("/sdcard").getCanonicalPath();

					if (filePath.startsWith(prefixToExclude)) {
						sDownloadPath = filePath.replaceFirst(prefixToExclude, Environment.getExternalStorageDirectory().getPath());
					} else {
						sDownloadPath = filePath;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return sDownloadPath;
	}

	public static String getStringPreference(String key, String defaultValue) {
		Context context = App.getInstance();
		String prefName = context.getPackageName() + "_preferences";
		SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		return prefs.getString(key, defaultValue);
	}

	/**
	 * apply() updates the in-memory preferences at once and writes them to disk asynchronously.
	 */
	public static void removePreference(String key) {
		Context context = App.getInstance();
		String prefName = context.getPackageName() + "_preferences";
		SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		editor.apply();
	}

	public static boolean isOnMainThread() {
		return (Looper.getMainLooper().getThread() == Thread.currentThread());
	}

	/**
	 * A null intent is rejected up front. MATCH_DEFAULT_ONLY counts only activities that accept
	 * CATEGORY_DEFAULT, which are the ones an implicit startActivity can launch.
	 */
	public static boolean isIntentResolvable(Intent intent) {
		if (intent == null) {
			throw new IllegalArgumentException("Intent can't be null!");
		}

		List<ResolveInfo> list = App.getInstance().getPackageManager().
				queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean getBooleanPreference(String key, boolean defaultValue) {
		Context context = App.getInstance();
		String prefName = context.getPackageName() + "_preferences";
		SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		return prefs.getBoolean(key, defaultValue);
	}

	/**
	 * The scheme is always http, and the host is "cloud." followed by the current environment.
	 */
	public static URL buildCloudUrl(String path) {
		return new URL("http", "cloud." + getEnvironment(), path);
	}

	/**
	 * A non-empty "environment" preference overrides the default; a missing or empty one falls
	 * back to the first entry of AppConfig.cloudUrlSetting.
	 */
	public static synchronized String getEnvironment() {
		String[] settings = AppConfig.cloudUrlSetting;
		String environment = AppUtils.getStringPreference("environment", "");

		if (environment == null || environment.isEmpty()) {
			environment = settings[0];
		}

		return environment;
	}

	public static void setLongPreference(String key, long value) {
		Context context = App.getInstance();
		String prefName = context.getPackageName() + "_preferences";
		SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.apply();
	}

	public static void setStringPreference(String key, String value) {
		Context context = App.getInstance();
		String prefName = context.getPackageName() + "_preferences";
		SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.apply();
	}

	public static void setBooleanPreference(String key, boolean value) {
		Context context = App.getInstance();
		String prefName = context.getPackageName() + "_preferences";
		SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	/**
	 * Returns a plain string rather than a URL: https, with "users." in front of the same
	 * environment.
	 */
	public static String getUsersUrl() {
		return "https://users." + getEnvironment();
	}

	/**
	 * Lowercases using the default locale, then NFD splits accented letters into a base letter
	 * plus combining marks, and the regex removes the marks. For example, "Éclair" becomes
	 * "eclair". Null input gives "".
	 */
	public static String removeDiacritics(String str) {
		return null != str ? Normalizer.normalize(str.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "") : "";
	}

	public static void copyToClipboard(String label, String text) {
		App app = App.getInstance();

		// The copy is handed to App.runOnActivity as a ClipboardCopyTask instead of touching the
		// clipboard here.
		app.runOnActivity(new ClipboardCopyTask(label, text));
	}

	/**
	 * Debuggable builds choose from the alternate key array. A non-empty stored preference always
	 * wins. Without one, a debuggable build that is not a pre-release uses the array's last entry,
	 * and every other build uses entry 0. So a debuggable pre-release build with nothing stored
	 * gets the alternate array's first key.
	 */
	public static synchronized String getMixpanelKey() {
		String[] keys;

		if (AppUtils.isDebuggable()) {
			keys = AppConfig.mixpanelAccountAlt;
		} else {
			keys = AppConfig.mixpanelAccount;
		}

		String key = AppUtils.getStringPreference("mixpanel", "");

		if (key == null || key.isEmpty()) {
			if (!AppConfig.preReleaseBuild && AppUtils.isDebuggable()) {
				key = keys[keys.length - 1];
			} else {
				key = keys[0];
			}
		}

		return key;
	}

	/**
	 * Only the length is checked, so "US", "USA" and "12" all pass, while "" and "ABCD" fail.
	 */
	public static boolean isValidCountryCode(String countryCode) {
		if (countryCode == null) {
			return false;
		}

		switch (countryCode.length()) {
			case 2:
			case 3:
				return true;
			default:
				return false;

		}
	}

	/**
	 * Uses the same selection rules as getMixpanelKey, with its own arrays and preference key.
	 */
	public static synchronized String getMixpanelToken() {
		String[] tokens;

		if (AppUtils.isDebuggable()) {
			tokens = AppConfig.mixpanelTokenAlt;
		} else {
			tokens = AppConfig.mixpanelToken;
		}

		String token = AppUtils.getStringPreference("mixpanel_token", "");

		if (token == null || token.isEmpty()) {
			if (!AppConfig.preReleaseBuild && AppUtils.isDebuggable()) {
				token = tokens[tokens.length - 1];
			} else {
				token = tokens[0];
			}
		}

		return token;
	}

	public static boolean isValidEmail(String email) {
		return Pattern
				.compile(".+@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+")
				.matcher(email).matches();
	}

	/**
	 * Reads FLAG_DEBUGGABLE from the running app's ApplicationInfo.
	 */
	public static boolean isDebuggable() {
		return (0 != (App.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}

	public static String getLocaleTag() {
		final Locale locale = Locale.getDefault();
		final String language = locale.getLanguage();
		final String country = locale.getCountry();
		final StringBuilder sb = new StringBuilder(6);

		if (language != null) {
			sb.append(language);

			// The hyphen is added only when a country exists, so en_US gives "en-US" and a
			// language-only locale such as fr gives "fr".
			if (country != null && country.length() > 0) {
				sb.append('-');
			}

			sb.append(country);
		}

		return sb.toString();
	}

	/**
	 * On the first call this stores the current default locale, so the saved value exists from
	 * then on.
	 */
	public static String getSavedLocale() {
		// fetch the locale
		String savedLocale = AppUtils.getStringPreference("locale", null);

		// if we didn't find a saved locale, use the default locale
		if (savedLocale == null) {
			final Locale locale = Locale.getDefault();

			savedLocale = locale.toString();

			// store the default locale
			AppUtils.setStringPreference("locale", savedLocale);
		}

		return savedLocale;
	}

	/**
	 * On the very first run getSavedLocale stores the current locale before the comparison, so
	 * this returns false.
	 */
	public static boolean checkLocaleChanged() {
		String newLocale = Locale.getDefault().toString();
		String currentLocale = AppUtils.getSavedLocale();
		boolean changed = false;

		// Compares Locale.toString forms. Switching from en_US to fr_FR stores fr_FR and returns
		// true once; later calls return false until the locale changes again.
		if (!currentLocale.equals(newLocale)) {
			// store the new locale
			AppUtils.setStringPreference("locale", Locale.getDefault().toString());

			changed = true;
		}

		return changed;
	}

	/** Opens the localized support page in the web dialog. */
	public static void showHelp() {
		new WebDialogFragment().showUrl(getLocalizedUrl(1), null);
	}

	/** Opens the legal page (terms and privacy) in the web dialog. */
	public static void showTermsAndPrivacy() {
		new WebDialogFragment().showUrl(getLocalizedUrl(3), null);
	}
}
