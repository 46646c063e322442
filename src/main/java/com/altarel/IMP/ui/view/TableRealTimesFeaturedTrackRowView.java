/*
 * Lays out a row whose first child fills the padded area. onMeasure sizes that child at a chosen
 * width with free height and derives the row height from the child plus vertical padding; onLayout
 * then stretches the child over the padded bounds.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.view.View;

/*
 *   Customized table row view.
 */
public class TableRealTimesFeaturedTrackRowView extends TableRowView {
    /*
     *   Constructor.
     */
    public TableRealTimesFeaturedTrackRowView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Clamped at zero so padding larger than the measured size gives an empty box rather than
        // negative bounds.
        int rowHeight = Math.max(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), 0);
        int rowWidth = Math.max(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), 0);
        int xMin = getPaddingLeft();
        int yMin = getPaddingTop();

        if (getChildCount() == 0) {
            return;
        }

        View trackView = getChildAt(0);
        trackView.layout(xMin, yMin, xMin + rowWidth, yMin + rowHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int unspecifiedMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int minWidth = 0;
        int minHeight = 0;

        View trackContainerView = getChildAt(0);

        if (widthMode != MeasureSpec.EXACTLY) {
            trackContainerView.measure(MeasureSpec.makeMeasureSpec(minWidth, MeasureSpec.AT_MOST), unspecifiedMeasureSpec);
            minWidth = Math.max(minWidth, trackContainerView.getMeasuredWidth());
        }
        else {
            minWidth = MeasureSpec.getSize(widthMeasureSpec);
        }

        // The second pass fixes the child at the chosen width with free height, so its measured
        // height is what it needs at that width.
        trackContainerView.measure(MeasureSpec.makeMeasureSpec(minWidth, MeasureSpec.EXACTLY), unspecifiedMeasureSpec);
        minHeight = trackContainerView.getMeasuredHeight();

        int paddedWidth = minWidth + getPaddingLeft() + getPaddingRight();

        if (widthMode != MeasureSpec.EXACTLY) {
            // Width adds horizontal padding and is capped only under AT_MOST: a child 200 wide
            // with padding 10+10 gives 220, or 150 under AT_MOST 150.
            minWidth = widthMode == MeasureSpec.AT_MOST ? Math.min(paddedWidth, MeasureSpec.getSize(widthMeasureSpec)) : paddedWidth;
        }

        if (heightMode != MeasureSpec.EXACTLY) {
            // Same rule vertically: a child 80 high with padding 8+8 needs 96, reported as 90
            // under AT_MOST 90.
            minHeight += getPaddingTop() + getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST) {
                heightSize = Math.min(minHeight, heightSize);
            }
            else {
                heightSize = minHeight;
            }
        }

        setMeasuredDimension(minWidth, heightSize);
    }
}
