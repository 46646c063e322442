/*
 * Bottom-aligned image span that stands for one participant in text. It keeps a snapshot of the
 * participant's title, trimmed display text and times, along with a selection flag and an optional
 * replacement text.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.style.ImageSpan;

class ParticipantSpan extends ImageSpan {
    private final CharSequence title;
    private final CharSequence displayText;
    private final long startTime;
    private final long endTime;
    private CharSequence customText;
    private CloudItem participant;
    private boolean selected = false;

    public ParticipantSpan(Drawable imageDrawable, CloudItem participant, int transferStart) {
        super(imageDrawable, ALIGN_BOTTOM);
        title = participant.getTitle();
        // This throws if the participant's display text is null, and later changes to the
        // participant are not seen by the stored fields.
        displayText = participant.getDisplayText().trim();
        startTime = participant.getStartTime();
        endTime = participant.getEndTime();
        this.participant = participant;
    }

    public void setCustomText(String text) {
        // Null and empty text are kept as given, and anything else is trimmed.
        customText = !TextUtils.isEmpty(text) ? text.trim() : text;
    }

    public void setSelected(boolean sel) {
        selected = sel;
    }

    public boolean isSelected() {
        return selected;
    }

    public CharSequence getDisplayText() {
        return displayText;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public CloudItem getParticipant() {
        return participant;
    }

    public CharSequence getText() {
        // Empty custom text falls back to the participant's current display text, read live and
        // untrimmed.
        return !TextUtils.isEmpty(customText) ? customText : participant.getDisplayText();
    }
}
