package com.altarel.IMP.ui.viewcontroller.search;

import com.altarel.IMP.medialibrary.MediaEntity;

/**
 * One row of the suggestions. A section header has only text. matchedText is the whole text the
 * query matched in, wordIndex the word of it where the match starts, data what the row sorts by
 * (the text, or the Date for date matches).
 */
class SuggestionItem implements Comparable<SuggestionItem> {
    CharSequence text;
    String matchedText;
    int wordIndex;
    Object data;
    MediaEntity entity;

    /** Earlier matched word first, then by matched text. */
    @Override
    public int compareTo(SuggestionItem another) {
        if (this.wordIndex != another.wordIndex) {
            return this.wordIndex < another.wordIndex ? -1 : 1;
        }
        return this.matchedText.compareTo(another.matchedText);
    }
}
