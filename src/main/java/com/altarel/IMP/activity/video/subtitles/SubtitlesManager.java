package com.altarel.IMP.activity.video.subtitles;

import com.altarel.IMP.chromecast.ChromecastManager;
import com.altarel.IMP.chromecast.SubtitleLanguageResolver;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.FeatureFlags;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class SubtitlesManager
{
	// settings keys
	public static final String PREFS_SHOW_SUBTITLES = "prefs_show_subtitles";

	public static final String PREFS_PREFERRED_SUBTITLES_LANGUAGE = "prefs_preferred_subtitles_language";

	public interface SubtitleObtainHandler
	{
		/**
		 * The handler method called when the user have obtained a new subtitle.
		 * 
		 * @param subtitle
		 *            - the newly obtained subtitle
		 */
		public void onSubtitleObtained(Subtitle subtitle);
	}

	/**
	 * The instance is created lazily in getInstance without locking. Its lists persist across
	 * videos until cleanupOnVideoEnded.
	 */
	private static SubtitlesManager INSTANCE;

	private List<Subtitle> mAvailableSubtitles = new ArrayList<Subtitle>();

	/**
	 * Keyed by Subtitle.getId() for getSubtitleById. cleanupOnVideoEnded never clears it, so
	 * subtitles from earlier videos stay resolvable.
	 */
	private Map<String, Subtitle> mOfferedSubtitles = new TreeMap<String, Subtitle>();

	private Subtitle mSelectedSubtitles;

	/**
	 * Accumulates across calls, with no duplicates by id, until cleanupOnVideoEnded.
	 */
	private List<Subtitle> mPotentialSubtitles = new ArrayList<Subtitle>();

	private SubtitlesManager()
	{}

	/**
	 * Finds all subtitle files matching the given video title in the specified folders and fills the list with
	 * potential, but not matching.
	 * 
	 * @param searchDirectories
	 *            - list of possible parent directories for the given video
	 * @param videoTitle
	 *            - the title of the video for which subtitle match candidates are searched
	 * @return the matched subtitles
	 */
	private Map<String, Subtitle> findMatchingFillPotentialSubtitles(List<File> searchDirectories, String videoTitle)
	{
		Map<String, Subtitle> result = new TreeMap<String, Subtitle>();
		for (File subtitlesDir : searchDirectories) {
			File[] files = subtitlesDir.listFiles();
			if (files == null)
				continue;

			for (final File file : files) {
				if (file.isFile() && isSupportedSubtitlesExtension(file)) {
					String lang = SubtitleLanguageResolver.resolveLanguage(file);

					Subtitle subtitle = new Subtitle(file, lang);

					boolean matched = false;
					// match against the title without its extension
					if (!videoTitle.equals("") && videoTitle.contains(".")) {
						if (file.getName().contains(videoTitle.substring(0, videoTitle.lastIndexOf('.')))) {
							matched = true;
							subtitle.setIsAutoMatched(true);

							result.put(subtitle.getId(), subtitle);
						}
					} else if (!videoTitle.equals("") && file.getName().contains(videoTitle)) {
						matched = true;
						subtitle.setIsAutoMatched(true);

						result.put(subtitle.getId(), subtitle);
					}

					// A file already listed as potential is dropped, and the existing entry keeps
					// its title.
					if (!matched && !mPotentialSubtitles.contains(subtitle)) {
						subtitle.setIsAutoMatched(false);

						mPotentialSubtitles.add(subtitle);
					}

					// The title is set only after the flag is final, because the title depends on
					// it. The sorts compare auto-matched subtitles by title.
					subtitle.setTitle(SubtitleUtil.getSubtitleTitle(subtitle));
				}
			}
		}

		Collections.sort(mPotentialSubtitles);

		return result;
	}

	public static SubtitlesManager getInstance()
	{
		if (INSTANCE == null)
			INSTANCE = new SubtitlesManager();

		return INSTANCE;
	}

	private List<File> getSubtitlesSearchDirectories(MediaItem item)
	{
		List<File> result = new ArrayList<File>();

		LocalDevice device = (LocalDevice) DeviceManager.getInstance().getDevice(1);
		if (device == null) {
			return result;
		}

		File deviceMediaRoot = device.getMediaRootDirectory(false);
		if (deviceMediaRoot != null) {
			result.add(deviceMediaRoot);
		}

		// items with any of these flags also search next to their own file
		if ((item.getLocationFlags() & 0x8003) != 0) {
			File fileListDirectory = item.getAssetUrl().getFile().getParentFile();
			result.add(fileListDirectory);
		}

		return result;
	}

	private String getTitleToMatchAgainstSubtitles(MediaItem item)
	{
		// Uses the same mask as getSubtitlesSearchDirectories. These items match on their file
		// name; all others match on their title.
		if ((item.getLocationFlags() & 0x8003) != 0) {
			return item.getFileName();
		} else {
			return item.getTitle();
		}
	}

	/**
	 * A plain suffix test that ignores the dot; the caller lower-cases the name, so "A.SRT" is
	 * accepted. stl and ttml are not listed, so files found here never reach those parsers.
	 */
	private boolean isSubtitleFormatSupportedLocally(String nameString)
	{
		return ((nameString.endsWith("scc") || nameString.endsWith("ssa") || nameString.endsWith("ass")
				|| nameString.endsWith("srt") || nameString.endsWith("sub") || nameString.endsWith("smi")));
	}

	private boolean isSubtitleFormatSupportedOnChromecast(String nameString)
	{
		return isSubtitleFormatSupportedLocally(nameString)
						|| nameString.endsWith("vtt");
	}

	private boolean isSupportedSubtitlesExtension(File file)
	{
		String nameString = file.getName().toLowerCase(Locale.ROOT);
		// While casting, vtt files are accepted as well.
		if (FeatureFlags.chromecastEnabled && ChromecastManager.getInstance().isConnected()) {
			return isSubtitleFormatSupportedOnChromecast(nameString);
		}

		return isSubtitleFormatSupportedLocally(nameString);
	}

	public void chooseSubtitles(Subtitle subtitle)
	{
		if (subtitle == null) {
			AppSettings.setBoolean(PREFS_SHOW_SUBTITLES, false);
		} else {
			AppSettings.setBoolean(PREFS_SHOW_SUBTITLES, true);

			if (subtitle.getLang() != null)
				AppSettings.setString(PREFS_PREFERRED_SUBTITLES_LANGUAGE, subtitle.getLang());
		}

		mSelectedSubtitles = subtitle;
	}

	public void cleanupOnVideoEnded()
	{
		mSelectedSubtitles = null;
		mAvailableSubtitles.clear();
		mPotentialSubtitles.clear();
	}

	/**
	 * Loads the list of available subtitle files for the given video MediaItem.
	 * 
	 * @param item
	 *            - the video item to find subs for
	 * @return all available subs for the passed video
	 */
	public List<Subtitle> getAvailableSubtitles(MediaItem item)
	{
		// A null item skips the search and only re-sorts the current list. The internal list is
		// returned, so callers see later changes.
		if (item != null) {
			String title = getTitleToMatchAgainstSubtitles(item);

			List<File> searchDirectories = getSubtitlesSearchDirectories(item);

			Map<String, Subtitle> matchedSubtitles = findMatchingFillPotentialSubtitles(searchDirectories, title);

			for (String key : matchedSubtitles.keySet()) {
				Subtitle subtitle = matchedSubtitles.get(key);

				// The first subtitle seen for an id stays in the map, whereas updateSubtitleList
				// replaces the entry.
				if (!mOfferedSubtitles.containsKey(subtitle.getId())) {
					mOfferedSubtitles.put(subtitle.getId(), subtitle);
				}

				if (!mAvailableSubtitles.contains(subtitle)) {
					mAvailableSubtitles.add(subtitle);
				}
			}
		}

		Collections.sort(mAvailableSubtitles);

		return mAvailableSubtitles;
	}

	public Subtitle getDefaultSubtitle(MediaItem item)
	{
		// Runs only when showing is enabled (default true) and nothing is chosen yet. Sorting puts
		// auto-matched subtitles first, so the first one in the preferred language wins, or the
		// first overall when there is no preference.
		if (AppSettings.getBoolean(PREFS_SHOW_SUBTITLES, true) && mSelectedSubtitles == null) {
			List<Subtitle> availableSubtitles = getAvailableSubtitles(item);

			String preferredLanguage = AppSettings.getString(PREFS_PREFERRED_SUBTITLES_LANGUAGE, null);

			for (Subtitle subtitlesFile : availableSubtitles) {
				if ((preferredLanguage != null && !preferredLanguage.equals(subtitlesFile.getLang()))) {
					continue;
				}

				return subtitlesFile;
			}
		}

		return null;
	}

	public List<Subtitle> getPotentialSubtitles()
	{
		return mPotentialSubtitles;
	}

	public Subtitle getSelectedSubtitle()
	{
		return mSelectedSubtitles;
	}

	public Subtitle getSubtitleById(String id)
	{
		return mOfferedSubtitles.get(id);
	}

	public void updateSubtitleList(List<Subtitle> addedSubtitles, List<Subtitle> removedSubtitles)
	{
		// Removals run before additions, so a subtitle in both lists ends up present. Removing the
		// selected subtitle also turns showing off.
		for (Subtitle subtitleRemoved : removedSubtitles) {
			if (mAvailableSubtitles.contains(subtitleRemoved)) {
				mAvailableSubtitles.remove(subtitleRemoved);

				if (subtitleRemoved.equals(mSelectedSubtitles))
					chooseSubtitles(null);
			}
		}

		for (Subtitle subtitleAdded : addedSubtitles) {
			if (!mAvailableSubtitles.contains(subtitleAdded)) {
				mAvailableSubtitles.add(subtitleAdded);

				mOfferedSubtitles.put(subtitleAdded.getId(), subtitleAdded);
			}
		}
	}
}
