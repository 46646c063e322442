package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/** The chip span a SpannableHost puts over one recipient's text. */
class SpanMarker extends ParticipantSpan {
    SpanMarker(Drawable drawable, CloudItem participant) {
        super(drawable, participant, -1);
    }

    /** The chip, with the recipient's name on it in dark text. */
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        super.draw(canvas, text, start, end, x, top, y, bottom, paint);
        int color = paint.getColor();
        paint.setColor(0xFF222222);
        canvas.drawText(getDisplayText().toString(), x + 8, y, paint);
        paint.setColor(color);
    }
}
