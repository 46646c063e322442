package unnamed;

import android.graphics.drawable.Drawable;

/** The chip span a SpannableHost puts over one recipient's text. */
class SpanMarker extends ParticipantSpan {
    SpanMarker(Drawable drawable, CloudItem participant) {
        super(drawable, participant, -1);
    }
}
