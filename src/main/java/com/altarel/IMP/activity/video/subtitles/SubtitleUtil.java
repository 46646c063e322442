/*
 * Builds display titles for subtitles and picks a parser for a subtitle file from its format.
 * Auto-matched subtitles get the language's display name in the default locale when their code
 * resolves, otherwise the file name; subtitles that are not auto-matched always use the file name.
 */
package com.altarel.IMP.activity.video.subtitles;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SubtitleUtil
{
	/**
	 * Extra codes used only when a plain Locale built from the code has no display name of its
	 * own.
	 */
	private static Map<String, Locale> additionalLocales = new HashMap<String, Locale>();
	static {
		additionalLocales.put("ger", new Locale("de"));
		additionalLocales.put("fre", new Locale("fr"));
	}

	private static String getAddedSubtitleTitle(Subtitle subtitle)
	{
		return subtitle.getFile().getName();
	}

	private static String getAutoMatchedSubtitleTitle(Subtitle subtitle)
	{
		String title = subtitle.getFile().getName();

		String lang = subtitle.getLang();
		if (lang != null) {
			Locale locale = getLocale(lang);
			if (locale != null) {
				title = locale.getDisplayLanguage(Locale.getDefault());
			}
		}

		return title;
	}

	private static Locale getLocale(String lang)
	{
		Locale locale = new Locale(lang);

		// unknown codes display as themselves; fall back to the extra mappings
		if (locale.getDisplayLanguage(Locale.getDefault()).equals(locale.getLanguage())) {
			// Codes absent from this map give null, and the caller then keeps the file name as the
			// title.
			locale = additionalLocales.get(lang);
		}

		return locale;
	}

	public static String getSubtitleTitle(Subtitle subtitle)
	{
		String title = null;

		if (subtitle.isAutoMatched()) {
			title = getAutoMatchedSubtitleTitle(subtitle);
		} else {
			title = getAddedSubtitleTitle(subtitle);
		}

		return title;
	}

	public static TimedTextParser getSubtitlesParser(File file)
	{
		// VTT and UNKNOWN reach the final branch and give null, which SubtitleTimer turns into a
		// FormatException.
		SubtitleFormat format = SubtitleFormat.fromFile(file);

		if (format.equals(SubtitleFormat.SRT)) {

			return new ParserSRT();

		} else if (format.equals(SubtitleFormat.ASS) || format.equals(SubtitleFormat.SSA)) {

			return new ParserASS();

		} else if (format.equals(SubtitleFormat.SCC)) {

			return new ParserSCC();

		} else if (format.equals(SubtitleFormat.STL)) {

			return new ParserSTL();

		} else if (format.equals(SubtitleFormat.TTML)) {

			return new ParserTTML();

		} else if (format.equals(SubtitleFormat.SUB)) {

			return new ParserSubViewer();

		} else if (format.equals(SubtitleFormat.SMI)) {

			return new ParserSAMI();

		} else
			return null;
	}
}
