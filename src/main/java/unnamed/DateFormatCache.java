package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A single shared instance. Every method is synchronized because SimpleDateFormat instances are
 * not thread-safe.
 */
public final class DateFormatCache {
	/** Shared instance. */
	private static DateFormatCache instance;

	// Date-Formatting
	private SimpleDateFormat fullDateFormat, sameYearFormat, otherYearFormat;

	private DateFormatCache() {		
		initFormats(null);
	}

	public static synchronized DateFormatCache getInstance() {
		if (instance == null) {
			instance = new DateFormatCache();
		}
		return instance;
	}


	public synchronized String format(Date date) {
		if (date != null) {
			// The current year is read before setTime replaces the calendar's time.
			Calendar cal = Calendar.getInstance();

			int year = cal.get(Calendar.YEAR);
			cal.setTime(date);
			if (cal.get(Calendar.YEAR) == year) {
				return sameYearFormat.format(date);
			}
			return otherYearFormat.format(date);
		}
		// A null date formats as an empty string.
		return "";
	}

	/**
	 * Initializes the formats for the given locale, or for the default locale if it is null.
	 */
	public synchronized void initFormats(Locale locale) {
		// Calling this again switches all three formats to another locale.
		if (locale == null) {
			locale = Locale.getDefault();
		}
		// Full date-format, e.g. 1. January 1988
		fullDateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.LONG, locale);

		// Format for same year - leave out the year-number, so "1. March"
		sameYearFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.LONG, locale);

		// Leave out the year together with the separators and quoted text around it.
		String lang = locale.getLanguage();
		// Each match becomes a space in the pattern, not in formatted output.
		if (lang.equalsIgnoreCase("zh") || lang.equalsIgnoreCase("ko") || lang.equalsIgnoreCase("ja")) {
			// Those languages don't use dot or comma, so each year letter is removed with the character after it.
			sameYearFormat.applyPattern(sameYearFormat.toPattern().replaceAll("y.", " "));
		} else {
			// Removes the year letters together with adjacent spaces, dots, commas and quoted
			// literals. For example, "MMMM d, yyyy" becomes "MMMM d ".
			sameYearFormat.applyPattern(sameYearFormat.toPattern().replaceAll("('[\\w\\.]*')?([\\s\\.,]*y+[\\s\\.,]*('[\\w\\.]*')?)", " "));
		}
		// Month and year for dates in other years
		otherYearFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		// The locale's MEDIUM pattern is replaced, so only its month names and symbols remain in
		// use.
		otherYearFormat.applyPattern("MMMM yyyy");
	}

	public synchronized SimpleDateFormat getFullDateFormat() {
		return fullDateFormat;
	}
}
