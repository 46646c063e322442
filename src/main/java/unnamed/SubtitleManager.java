/*
 * Keeps, in a lazily created singleton, the subtitle tracks found for media items and the track
 * the user selected. getSubtitles scans the storage directory and, for local items, the item's own
 * folder. Files whose name contains the item's name join the sorted chosen list and the byKey
 * index, and the rest go to the unmatched list. chooseDefault picks from chosen using the saved
 * language preference, and setSelected writes the show and language preferences. reset clears the
 * selection and both lists but keeps byKey.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class SubtitleManager {
    private static SubtitleManager instance;
    private SubtitleTrack selected;
    /**
     * Grows across getSubtitles calls until reset, and uses contains to avoid duplicates.
     */
    private List<SubtitleTrack> chosen;
    /**
     * Maps cacheKey to a track. reset leaves it intact, so keys handed out earlier still resolve.
     */
    private Map<String, SubtitleTrack> byKey;
    private List<SubtitleTrack> unmatched;

    private SubtitleManager() {
        this.chosen = new ArrayList<SubtitleTrack>();
        this.byKey = new TreeMap<String, SubtitleTrack>();
        this.unmatched = new ArrayList<SubtitleTrack>();
    }

    /**
     * Returns the matched tracks keyed by cacheKey, and appends unmatched tracks to the field as a
     * side effect before sorting them. A directory whose listFiles returns null is skipped.
     */
    private Map<String, SubtitleTrack> scanDirectories(final List<File> list, final String name) {
        final Map<String, SubtitleTrack> map = new TreeMap<String, SubtitleTrack>();
        for (final File file : list) {
            final File[] listFiles = file.listFiles();
            if (listFiles == null) {
                continue;
            }
            for (final File candidate : listFiles) {
                if (!candidate.isFile() || !this.isSubtitleFile(candidate)) {
                    continue;
                }
                final SubtitleTrack subtitleTrack = new SubtitleTrack(candidate, SubtitleMessage.getLanguageFromFileName(candidate));
                boolean matched = false;
                // A dotted name is matched without its extension
                if (name.contains(".")) {
                    // For example, the name "movie.mkv" becomes "movie", so "movie.en.srt"
                    // matches.
                    if (candidate.getName().contains(name.substring(0, name.lastIndexOf('.')))) {
                        matched = true;
                    } else {
                        matched = false;
                    }
                } else if (candidate.getName().contains(name)) {
                    matched = true;
                }
                if (matched) {
                    subtitleTrack.setSelected(true);
                    // If the same cacheKey appears in two directories, the later file replaces the
                    // earlier one in this map.
                    map.put(subtitleTrack.cacheKey(), subtitleTrack);
                }
                if (!matched && !this.unmatched.contains(subtitleTrack)) {
                    subtitleTrack.setSelected(false);
                    this.unmatched.add(subtitleTrack);
                }
                subtitleTrack.setTitle(SubtitleHelper.describe(subtitleTrack));
            }
        }
        Collections.sort(this.unmatched);
        return map;
    }

    public static SubtitleManager getInstance() {
        if (SubtitleManager.instance == null) {
            SubtitleManager.instance = new SubtitleManager();
        }
        return SubtitleManager.instance;
    }

    private boolean isSubtitleFile(final File file) {
        final String name = file.getName();
        // While Chrome playback is active, vtt files are accepted too. Only the case-insensitive
        // ending of the name is checked.
        if (ChromeController.getInstance().isPlaybackActive()) {
            return this.hasSubtitleOrVttExtension(name);
        }
        return this.hasSubtitleExtension(name);
    }

    private boolean hasSubtitleExtension(final String s) {
        final String lower = s.toLowerCase(Locale.ROOT);
        return lower.endsWith("scc") || lower.endsWith("ssa") || lower.endsWith("ass") || lower.endsWith("srt") || lower.endsWith("sub") || lower.endsWith("smi");
    }

    private String getSearchName(final MediaItem mediaItem) {
        // Local items (bits 0x3) are searched by file name, and the rest by title.
        if ((mediaItem.getDeviceTypeMask() & 0x3) != 0x0) {
            return mediaItem.getFileName();
        }
        return mediaItem.getTitle();
    }

    private boolean hasSubtitleOrVttExtension(final String s) {
        return this.hasSubtitleExtension(s) || s.toLowerCase(Locale.ROOT).endsWith("vtt");
    }

    private List<File> getSearchDirectories(final MediaItem mediaItem) {
        final ArrayList<File> list = new ArrayList<File>();
        // The storage directory comes first, and local items then add the parent folder of their
        // asset file.
        final File storageDir = DeviceManager.getInstance().getLocalDevice().findStorageDir(false);
        if (storageDir != null) {
            list.add(storageDir);
        }
        if ((mediaItem.getDeviceTypeMask() & 0x3) != 0x0) {
            list.add(mediaItem.getAssetUrl().getFile().getParentFile());
        }
        return list;
    }

    public List<SubtitleTrack> getSubtitles(final MediaItem mediaItem) {
        // A null item skips the scan but still returns the current sorted list. The live internal
        // list is returned, not a copy.
        if (mediaItem != null) {
            final String searchName = this.getSearchName(mediaItem);
            final Map<String, SubtitleTrack> found = this.scanDirectories(this.getSearchDirectories(mediaItem), searchName);
            for (final String s : found.keySet()) {
                final SubtitleTrack subtitleTrack = found.get(s);
                // byKey keeps the first track stored under a key. Here chosen gets the track only
                // if it is not already present.
                if (!this.byKey.containsKey(subtitleTrack.cacheKey())) {
                    this.byKey.put(subtitleTrack.cacheKey(), subtitleTrack);
                }
                if (this.chosen.contains(subtitleTrack)) {
                    continue;
                }
                this.chosen.add(subtitleTrack);
            }
        }
        Collections.sort(this.chosen);
        return this.chosen;
    }

    public SubtitleTrack getSubtitleByKey(final String s) {
        return this.byKey.get(s);
    }

    /**
     * Removals run first. Removing the selected track goes through setSelected(null), which also
     * turns the show-subtitles preference off. Added tracks overwrite their byKey entries.
     */
    public void updateSubtitles(final List<SubtitleTrack> toAdd, final List<SubtitleTrack> toRemove) {
        for (final SubtitleTrack subtitleTrack : toRemove) {
            if (this.chosen.contains(subtitleTrack)) {
                this.chosen.remove(subtitleTrack);
                if (!subtitleTrack.equals(this.selected)) {
                    continue;
                }
                this.setSelected(null);
            }
        }
        for (final SubtitleTrack added : toAdd) {
            if (this.chosen.contains(added)) {
                continue;
            }
            this.chosen.add(added);
            this.byKey.put(added.cacheKey(), added);
        }
    }

    public void setSelected(final SubtitleTrack selected) {
        // Null means subtitles are off. A track stores its language, which chooseDefault later
        // prefers.
        if (selected == null) {
            AppUtils.setBooleanPreference("prefs_show_subtitles", false);
        }
        else {
            AppUtils.setBooleanPreference("prefs_show_subtitles", true);
            AppUtils.setStringPreference("prefs_preferred_subtitles_language", selected.getLanguage());
        }
        this.selected = selected;
    }

    public SubtitleTrack getSelected() {
        return this.selected;
    }

    public SubtitleTrack chooseDefault(final MediaItem mediaItem) {
        // Acts only while showing is enabled (the default is true) and nothing is selected. It
        // returns a track without selecting it. With no saved language it returns the first sorted
        // track; with one, it returns the first track in that language, or null if none matches.
        if (AppUtils.getBooleanPreference("prefs_show_subtitles", true) && this.selected == null) {
            final List<SubtitleTrack> subtitles = this.getSubtitles(mediaItem);
            final String preferredLanguage = AppUtils.getStringPreference("prefs_preferred_subtitles_language", null);
            for (final SubtitleTrack subtitleTrack : subtitles) {
                if (preferredLanguage != null) {
                    if (!preferredLanguage.equals(subtitleTrack.getLanguage())) {
                        continue;
                    }
                    return subtitleTrack;
                }
                else {
                    return subtitleTrack;
                }
            }
        }
        return null;
    }

    public void reset() {
        // byKey is left intact.
        this.selected = null;
        this.chosen.clear();
        this.unmatched.clear();
    }

    public List<SubtitleTrack> getUnmatched() {
        return this.unmatched;
    }
}
