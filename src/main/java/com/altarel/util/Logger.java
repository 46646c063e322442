/*
 * Filters log messages by tag and forwards them to the Android log. Each tag has a minimum level:
 * the static block sets a default, and once an application context exists, loading replaces it a
 * single time with values stored in shared preferences. Every logging call passes through the
 * private log method. That method asks isLoggable, then picks the android.util.Log method by level
 * and by whether a Throwable was given. setLevel changes a tag's level in memory and also saves it
 * once loading has run. The many public names, such as w, warn and warning, are aliases onto the
 * same few paths.
 */
package com.altarel.util;

import android.app.ActivityThread;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Logger {

	/**
	 * Indexed by a level minus Log.VERBOSE (2); for example, WARN (5) gives index 3, "Warning".
	 */
	public static final String[] levelNames = new String[]{"Verbose", "Debug", "Info", "Warning", "Error"};

	private static FileWriter fileWriter = null;
	//
	// The tag descriptions for the UI and the log levels keyed by their tag.
	//
	private static ArrayList<Pair<String, String>> tagDescriptions = new ArrayList<Pair<String, String>>();
	/**
	 * The current minimum level for each tag; a message passes when its level is at least this
	 * value. A tag with no entry here is judged by the "RP-Other" entry.
	 */
	private static HashMap<String, Integer> tagLevels = new HashMap<String, Integer>();
	//
	// True if the log levels have been initialized.
	//
	private static boolean initialized = false;

	static {
		// Each tag starts at its default level here, and loadLevels just below may replace these
		// from storage. The order of registration is also the order of the description list.
		registerTag("DM traces", "RP-DevicesManagement", Log.ERROR);
		registerTag("Cloud Device", "RP-CloudDevice", Log.WARN);
		registerTag("Video Player", "RP-VideoPlayer", Log.ERROR);
		registerTag("Transfer Manager", "RP-Transfer", Log.ERROR);
		registerTag("Share Manager", "RP-Share", Log.ERROR);
		registerTag("Http Communication", "RP-Http", Log.ERROR);
		registerTag("Facebook", "RP-Facebook", Log.ERROR);
		registerTag("Twitter", "RP-Twitter", Log.ERROR);
		registerTag("Media Server", "RP-MediaServer", Log.ERROR);
		registerTag("Media Scanner", "RP-MediaScanner", Log.ERROR);
		registerTag("Chrome Cast", "RP-ChromeCast", Log.ERROR);
		registerTag("Media Library", "RP-MediaLibrary", Log.ERROR);
		registerTag("Application", "RP-Application", Log.INFO);
		registerTag("Referral", "RP-Referral", Log.ERROR);
		registerTag("Transcoding", "RP-Transcode", Log.ERROR);
		registerTag("Other", "RP-Other", Log.ERROR);

		// If no application exists yet while the class loads, this does nothing, and isLoggable
		// retries it on each later call.
		loadLevels();
	}

	public static int getLevel(String tag) {
		return tagLevels.get(tag);
	}

	/**
	 * Returns the list itself, not a copy; each pair holds the description first and the tag
	 * second.
	 */
	public static ArrayList<Pair<String, String>> getTagDescriptions() {
		return tagDescriptions;
	}

	private static void log(int level, String tag, String message, Throwable error) {
		//
		// Make sure this level is loggable.
		//
		if (isLoggable(tag, level)) {
			//
			// Replace null message with empty string.
			//
			if (message == null) {
				message = "";
			}
			//
			// Log to platform logger.
			//
			if (error != null) {
				// Levels outside the five handled ones fall through to verbose output.
				switch (level) {
					case Log.INFO:
						logInfo(tag, message, error);
						break;
					case Log.WARN:
						logWarning(tag, message, error);
						break;
					case Log.DEBUG:
						logDebug(tag, message, error);
						break;
					case Log.ERROR:
						logError(tag, message, error);
						break;
					case Log.VERBOSE:
					default:
						logVerbose(tag, message, error);
						break;
				}
			} else {
				switch (level) {
					case Log.INFO:
						logInfo(tag, message);
						break;
					case Log.WARN:
						logWarning(tag, message);
						break;
					case Log.DEBUG:
						logDebug(tag, message);
						break;
					case Log.ERROR:
						logError(tag, message);
						break;
					case Log.VERBOSE:
					default:
						logVerbose(tag, message);
						break;
				}
			}
		}
	}

	public static void error(String tag, String message) {
		log(Log.ERROR, tag, message, null);
	}

	/**
	 * The stack trace is printed to standard error even when the tag's level filters the message
	 * out, because this step runs after log whatever isLoggable decides.
	 */
	public static void error(String tag, String message, Throwable error) {
		log(Log.ERROR, tag, message, error);

		//Print stacktrace if error is not null
		if (error != null) {
			error.printStackTrace();
		}
	}

	private static void registerTag(String tagDescr, String tag, int defaultLevel) {
		//Add to descriptions list for UI
		tagDescriptions.add(new Pair<String, String>(tagDescr, tag));
		//Add to levels map for registering initial value
		tagLevels.put(tag, defaultLevel);
	}

	public static void warning(String tag, String message) {
		log(Log.WARN, tag, message, null);
	}

	public static void warning(String tag, String message, Throwable error) {
		log(Log.WARN, tag, message, error);
	}

	public static void info(String tag, String message) {
		log(Log.INFO, tag, message, null);
	}

	public static void debug(String tag, String message) {
		log(Log.DEBUG, tag, message, null);
	}

	public static void verbose(String tag, String message) {
		log(Log.VERBOSE, tag, message, null);
	}

	/**
	 * Public, so callers can write to the platform log directly, with no level check.
	 */
	public static void logError(String tag, String message) {
		Log.e(tag, message);
	}

	private static void logInfo(String tag, String message) {
		Log.i(tag, message);
	}

	private static void logDebug(String tag, String message) {
		Log.d(tag, message);
	}

	private static void logWarning(String tag, String message) {
		Log.w(tag, message);
	}

	private static void logVerbose(String tag, String message) {
		Log.v(tag, message);
	}

	public static void logError(String tag, String message, Throwable error) {
		Log.e(tag, message, error);
	}

	private static void logDebug(String tag, String message, Throwable error) {
		Log.d(tag, message, error);
	}

	private static void logVerbose(String tag, String message, Throwable error) {
		Log.v(tag, message, error);
	}

	private static void logInfo(String tag, String message, Throwable error) {
		Log.i(tag, message, error);
	}

	private static void logWarning(String tag, String message, Throwable error) {
		Log.w(tag, message, error);
	}

	//
	// Public Methods
	//

	public static boolean isLoggable(String tag, int level) {
		// Cheap after the first success, because loadLevels returns at once when initialized is
		// set.
		loadLevels();
		Integer levelObject = tagLevels.get(tag);
		int tagLevel;
		if (levelObject == null) {
			levelObject = tagLevels.get("RP-Other");
		}
		tagLevel = levelObject;
		// Example: "RP-Application" defaults to INFO (4), so info passes and debug (3) is dropped.
		// An unregistered tag such as "RP-Print" takes the ERROR level of "RP-Other" and shows
		// only errors.
		return (tagLevel <= level);
	}

	public static String getLevelName(String tag) {
		return levelNames[getLevel(tag) - 2];
	}

	private static void loadLevels() {
		if (!initialized) {
			// The application is looked up directly so that logging does not depend on App.
			Context context = ActivityThread.currentApplication();
			if (context != null) {
				//App instance exists, load the values
				Iterator<String> it = tagLevels.keySet().iterator();
				int lev;
				while (it.hasNext()) {
					String curTag = it.next();
					// The stored value is read as a long keyed by the tag, with the in-memory
					// level as the fallback, then clamped from VERBOSE to ERROR: a stored 9
					// becomes 6, and a stored 0 becomes 2.
					lev = (int) preferences(context).getLong(curTag, tagLevels.get(curTag));
					if (lev < Log.VERBOSE) {
						lev = Log.VERBOSE;
					}
					if (lev > Log.ERROR) {
						lev = Log.ERROR;
					}
					tagLevels.put(curTag, lev);
				}
				// Set only inside the context check, so a failed attempt leaves the load to be
				// tried again.
				initialized = true;
			}
		}
	}

	public static void setLevel(String tag, int level) {
		tagLevels.put(tag, level);
		// Before loading, the level stays in memory only, and the later load keeps it only where
		// no value is stored for the tag.
		if (initialized) {
			//Save to persistent storage only once the levels have been loaded
			preferences(ActivityThread.currentApplication()).edit().putLong(tag, level).apply();
		}
	}

	private static android.content.SharedPreferences preferences(Context context) {
		// The same file is used for reading and writing, keyed by the tag itself.
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	public static int getLogLevel(String tag) {
		return getLevel(tag);
	}

	public static void warn(String tag, String message) {
		warning(tag, message);
	}

	public static void warn(String tag, String message, Throwable error) {
		log(Log.WARN, tag, message, error);
	}

	public static void log(String tag, String message) {
		log(Log.INFO, tag, message, null);
	}

	public static void log(String tag, String message, Throwable error) {
		log(Log.INFO, tag, message, error);
	}

	public static void notice(String tag, String message) {
		log(Log.INFO, tag, message, null);
	}

	public static void trace(String tag, String message) {
		log(Log.VERBOSE, tag, message, null);
	}

	public static void debug(String tag, String message, Throwable error) {
		log(Log.DEBUG, tag, message, error);
	}

	public static void info(String tag, String message, Throwable error) {
		log(Log.INFO, tag, message, error);
	}

	public static void verbose(String tag, String message, Throwable error) {
		log(Log.VERBOSE, tag, message, error);
	}

	public static void d(String tag, String message) {
		debug(tag, message);
	}

	public static void d(String tag, String message, Throwable error) {
		log(Log.DEBUG, tag, message, error);
	}

	public static void i(String tag, String message) {
		info(tag, message);
	}

	public static void i(String tag, String message, Throwable error) {
		log(Log.INFO, tag, message, error);
	}

	public static void v(String tag, String message) {
		verbose(tag, message);
	}

	public static void w(String tag, String message) {
		warn(tag, message);
	}

	public static void w(String tag, String message, Throwable error) {
		warn(tag, message, error);
	}

	public static void e(String tag, String message) {
		error(tag, message);
	}

	public static void e(String tag, String message, Throwable error) {
		error(tag, message, error);
	}

	/**
	 * Like error, this method and logException also print the stack trace; debugException below
	 * does not.
	 */
	public static void exception(String tag, String message, Throwable error) {
		error(tag, message, error);
	}

	public static void logException(String tag, String message, Throwable error) {
		error(tag, message, error);
	}

	public static void debugException(String tag, String message, Throwable error) {
		debug(tag, message, error);
	}
}
