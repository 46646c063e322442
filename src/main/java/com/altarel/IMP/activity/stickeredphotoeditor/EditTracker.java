package com.altarel.IMP.activity.stickeredphotoeditor;

import android.text.TextUtils;

import java.util.Set;
import java.util.TreeSet;

/**
 * What one session of the sticker editor did, for the "Stickered_Photo" event: where the editor
 * was opened from, which template (Suggested, Saved or Ad_Hoc) it started on, whether the sticker
 * picker was shown, which stickers were added and whether the edit was kept.
 */
public final class EditTracker {
    private int source;
    private String template;
    private boolean changed;
    private boolean edited;
    private boolean presenting;
    private final Set<String> stickerNames = new TreeSet<String>();
    private int addedStickerCount;

    public void reset() {
        template = null;
        changed = false;
        edited = false;
        presenting = false;
        stickerNames.clear();
        addedStickerCount = 0;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getSource() {
        return source;
    }

    public void recordTemplate(String template) {
        this.template = template;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /** A project the user had not saved before: anything but the Saved template. */
    public boolean isNewEdit() {
        return !"Saved".equals(template);
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public void setPresenting(boolean presenting) {
        this.presenting = presenting;
    }

    public void setStickerNames(Set<String> names) {
        stickerNames.clear();
        stickerNames.addAll(names);
    }

    public void setAddedStickerCount(int count) {
        addedStickerCount = count;
    }

    public boolean isSaved() {
        return edited;
    }

    public boolean getStickerSelector() {
        return presenting;
    }

    public boolean getStickerAdded() {
        return addedStickerCount > 0;
    }

    /** The names of the added stickers, comma separated; null when none was added. */
    public String getStickerGroup() {
        return stickerNames.isEmpty() ? null : TextUtils.join(",", stickerNames);
    }

    public int getStickerCount() {
        return addedStickerCount;
    }
}
