/*
 * Describes one subtitle file by its language, selection flag and title, and orders tracks for
 * display. equals and hashCode both use cacheKey, so two tracks with the same path and language
 * are equal whatever their selection or title.
 */
package unnamed;

import java.io.File;

import org.eclipse.jetty.util.security.Credential;

public class SubtitleTrack implements Comparable {
    private File file;
    private String language;
    private boolean selected;
    private String title;

    public SubtitleTrack (File file, String language) {
        this.file = file;
        this.language = language;
    }

    /**
     * Compare this with another subtitle: selected subtitles come first, two selected ones are ordered by title,
     * all others by file
     */
    public int compareOrder(SubtitleTrack track) {
        // E.g. selected against unselected returns -1 and the reverse returns 1; file order
        // decides only when neither track is selected.
        if (selected && !track.isSelected()) return -1;
        else if (!selected && track.isSelected()) return 1;
        else if (selected && track.isSelected()) return title.compareTo(track.getTitle());
        return file.compareTo(track.getFile());
    }

    /**
     * Keys to store this subtitle, based on both file and language
     */
    public String cacheKey() {
        String md5 = Credential.MD5.digest(getFile().getAbsolutePath());
        // Drops the digest text up to and including the first colon; with no colon, indexOf
        // returns -1, so the whole digest is kept.
        return getLanguage() + "-" + md5.substring(md5.indexOf((int)':') + 1);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public File getFile() {
        return file;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public int compareTo(Object o) {
        return compareOrder((SubtitleTrack)o);
    }

    public boolean isSelected() {
        return this.selected;
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        SubtitleTrack track = (SubtitleTrack) obj;
        return cacheKey().equals(track.cacheKey());
    }

    @Override
    public int hashCode() {
        return cacheKey().hashCode();
    }
}
