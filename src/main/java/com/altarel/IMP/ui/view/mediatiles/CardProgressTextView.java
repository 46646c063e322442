/*
 * Draws three strings on one text line: a status string at the left, a percent string just after
 * it with a gap, and an info string right-aligned. Each setter stores its string and redraws.
 * onDraw fits them into the padded width in a fixed order: it first shrinks the gap, then drops
 * the info string, and then middle-ellipsizes the status. onMeasure asks for the width of all
 * three strings at full size plus padding, and for the height of the text size. The paint comes
 * from resources, and XML attributes on the view override its color and size.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;


import com.altarel.RealPlayerCloud.R;

final class CardProgressTextView extends View {
    private String infoText;
    private TextPaint paint;
    private String percentText;
    private float secondTextX;
    private String statusText;
    private Rect textBounds = new Rect();

    public CardProgressTextView(final Context context) {
        this(context, null);
    }

    public void setInfoText(final String infoText) {
        // Compares references, so a different String object with the same text still triggers a
        // redraw.
        if (infoText != this.infoText) {
            this.infoText = infoText;
            invalidate();
        }
    }

    public void setPercentText(final String percentText) {
        if (percentText != this.percentText) {
            this.percentText = percentText;
            invalidate();
        }
    }

    public void setStatusText(final String statusText) {
        if (statusText != this.statusText) {
            this.statusText = statusText;
            invalidate();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Basic layout metrics
        final float maxTextHeight = paint.getTextSize();

        // Padding
        final float pl = getPaddingLeft();
        // The left padding also sets the status-to-percent gap, which is half of it.
        final float pr = getPaddingRight();
        final float pt = getPaddingTop();
        final float pb = getPaddingBottom();

        // Available height for text
        final float availableVertical = Math.max(getHeight() - pt - pb, 0.0f);

        // Available width for text
        final float availableHorizontal = Math.max(getWidth() - pl - pr, 0.0f);

        // The status text is left-justified
        final String originalStatusText = statusText;
        final float originalWidthStatus = (originalStatusText != null) ? paint.measureText(originalStatusText) : 0.0f;

        // The percentage text is left-justified, following the status text
        final float originalWidthPercent = (percentText != null) ? paint.measureText(percentText) : 0.0f;

        // The detail text is right-justified
        final float originalWidthDetail = (infoText != null) ? paint.measureText(infoText) : 0.0f;

        // We want to leave a bit of room between the status and percentage texts
        final float ideaGapLeft = (originalWidthStatus > 0 && originalWidthPercent > 0) ? pl / 2.0f : 0.0f;

        // Compute how far over we are for the three texts in order to decide
        // what to do
        final float percentCutoff = originalWidthStatus + ideaGapLeft + originalWidthPercent;
        // The full width needed: status, gap, percent, then info.
        final float detailCutoff = percentCutoff + originalWidthDetail;

        // How much does the detail text push on the available space?
        final float detailOffset = Math.max(detailCutoff - availableHorizontal, 0.0f);
        float trimmedGap;
        // Only a small overflow, less than half the gap, is absorbed by shrinking the gap. For
        // example, with pl 16 the gap is 8, and an overflow of 3 gives floor(8 - 3) = 5, so all
        // three strings fit. An overflow of 4 or more leaves the gap at 8.
        if (detailOffset > 0.0f && detailOffset < (ideaGapLeft + 0.0f) / 2.0f) {
            trimmedGap = (float) Math.floor(ideaGapLeft - detailOffset);
        } else {
            trimmedGap = ideaGapLeft;
        }
        final float gapLeft = trimmedGap;

        // Update cutoffs because the gap might have changed
        final float postTrimPercentEnd = originalWidthStatus + gapLeft + originalWidthPercent;
        final float detailSequeezeWidth = postTrimPercentEnd + originalWidthDetail - availableHorizontal;
        // If the strings still overflow after the gap is trimmed, the info string is dropped
        // entirely rather than truncated. For example, an overflow of 6 with a gap of 8 hides the
        // info string.
        final float adjustedOriginalWidthDetail = (detailSequeezeWidth > 0.0f) ? 0.0f : originalWidthDetail;

        final float maxDetail = adjustedOriginalWidthDetail;
        final float maxPercent = originalWidthPercent;

        final float postTrimDetailEnd = postTrimPercentEnd + adjustedOriginalWidthDetail;
        // The overflow that remains without the info string can be taken only from the status
        // string; the percent string is never shortened.
        final float statusSequeezeWidth = postTrimDetailEnd - availableHorizontal;

        // The status width is reduced by exactly the remaining overflow and clamped at 0, with the
        // ellipsis in the middle so both ends stay readable.
        final String tentativeStatus
                = statusSequeezeWidth > 0.0f ? TextUtils.ellipsize(originalStatusText, paint, Math.max(originalWidthStatus - statusSequeezeWidth, 0.0f), TextUtils.TruncateAt.MIDDLE).toString() : originalStatusText;
        // Re-measured because the ellipsized string may be narrower than the width it was allowed.
        final float adjustedWidthStatus = statusSequeezeWidth > 0.0f ? paint.measureText(tentativeStatus) : originalWidthStatus;

        // Do the draw
        if (adjustedWidthStatus > 0.0f) {
            drawText(canvas, tentativeStatus, pl);
        }
        if (maxPercent > 0.0f) {
            // The percent string starts where the possibly shortened status ends, plus the gap, so
            // shortening the status moves it left.
            secondTextX = pl + adjustedWidthStatus + gapLeft;
            drawText(canvas, percentText, secondTextX);
        }
        if (maxDetail > 0.0f) {
            // Right-aligned: drawn so that it ends at the right padding edge.
            drawText(canvas, infoText, (pl + availableHorizontal) - maxDetail);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        invalidate();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Compute our desired width and height
        final float w = statusText != null ? paint.measureText(statusText) : 0.0f;
        final float p = percentText != null ? paint.measureText(percentText) : 0.0f;
        // Integer division of the left padding, so an odd padding of 15 gives a gap of 7, while
        // onDraw uses 7.5.
        final float ideaGapLeft = w > 0 && p > 0 ? getPaddingLeft() / 2 : 0.0f;
        final float i = infoText != null ? paint.measureText(infoText) : 0.0f;
        final int desiredWidth = (int) (w + ideaGapLeft + p + i + getPaddingLeft() + getPaddingRight());
        // The height is only the text size; vertical padding is not added.
        final int desiredHeight = (int) paint.getTextSize();

        // Instruct the base class how big we want to be
        setMeasuredDimension(resolveSizeAndState(desiredWidth, widthMeasureSpec, 0),
                resolveSizeAndState(desiredHeight, heightMeasureSpec, 0));
    }

    public CardProgressTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardProgressTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Resources
        final Resources res = getResources();

        // Paint
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setColor(res.getColor(R.color.text_body1_on_dark));
        paint.setTextSize(res.getDimensionPixelSize(R.dimen.text_size_caption));

        // Attributes
        if (attrs != null) {
            final TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.CardProgressTextView);
            try {
                // Indices 0 and 1 are read as the color and text size within the
                // CardProgressTextView styleable; the resource defaults set above stay when an
                // attribute is absent.
                final int styleableColor = 0;
                paint.setColor(arr.getColor(styleableColor, paint.getColor()));

                final int styleableTextSize = 1;
                paint.setTextSize(arr.getDimensionPixelSize(styleableTextSize, (int) paint.getTextSize()));
            } finally {
                // In finally so the TypedArray is recycled even if reading an attribute throws.
                arr.recycle();
            }
        }
    }

    /**
     * Puts the center of the string's glyph bounds on the view's vertical midline: a baseline at
     * half the height minus exactCenterY.
     */
    private void drawText(final Canvas canvas, final String str, final float left) {
        // Get top and height of the text
        paint.getTextBounds(str, 0, str.length(), textBounds);

        // Draw text centered
        canvas.drawText(str, left, getHeight() / 2 - textBounds.exactCenterY(), paint);
    }
}
