/*
 * Lays out its children in one row by default, or in one column when the vertical flag is set.
 * Every cell gets an equal share of the main axis after padding and spacing, and its cross-axis
 * size from cellAspectRatio. onMeasure and onLayout each pick the row or column routine from the
 * same flag, so the flag must not change between the measure and layout passes without a new
 * requestLayout, which setVertical issues. Each setter requests a layout only when its value
 * really changes.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class TileLayout extends ViewGroup {
    private boolean vertical;
    private float cellAspectRatio;
    private int columnSpacing;

    public TileLayout(Context context) {
        super(context);
        initDefaults(context);
    }

    private void initDefaults(Context context) {
        // A ratio of 1.0 makes square cells until setCellAspectRatio changes it.
        this.cellAspectRatio = 1.0f;
        setFocusable(true);
        // Children get focus first, and the layout takes it only if none does.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    private void measureHorizontal(int widthMeasureSpec, int heightMeasureSpec) {
        int cms;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int childCount = getChildCount();
        int contentWidth;
        // Without an exact width, each child is first measured with the parent's width spec and
        // the full height, and the widest child becomes the width to divide. With an exact width,
        // the spec size, including padding, is used.
        if (widthMode != MeasureSpec.EXACTLY) {
            contentWidth = 0;
            for (int k = 0; k < childCount; k++) {
                View child = getChildAt(k);
                child.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), widthMode), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                contentWidth = Math.max(contentWidth, child.getMeasuredWidth());
            }
        } else {
            contentWidth = MeasureSpec.getSize(widthMeasureSpec);
        }
        int cellHeight;
        int cellWidth;
        if (childCount > 0) {
            // Width left after padding and the gaps between cells, split evenly and floored at 0.
            // For example, 400px with 10px side padding, three children and 5px spacing gives (400
            // − 20 − 10) / 3 = 123.
            cellWidth = Math.max(((contentWidth - (getPaddingLeft() + getPaddingRight())) - ((childCount - 1) * this.columnSpacing)) / childCount, 0);
            cellHeight = (int) Math.ceil((double) (((float) cellWidth) * this.cellAspectRatio));
        } else {
            cellHeight = 0;
            cellWidth = 0;
        }
        // The loop sums left padding, each cell width and one spacing after every cell but the
        // last. In the example that is 10 + 369 + 10 = 379, and adding right padding gives 389.
        cms = getPaddingLeft() + 0;
        for (int k = 0; k < childCount; k++) {
            View child = getChildAt(k);
            child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
            int widthSpec = cms + child.getMeasuredWidth();
            if (k < childCount - 1) {
                cms = this.columnSpacing;
            } else {
                cms = 0;
            }
            cms += widthSpec;
        }
        int cms2 = cms + getPaddingRight();
        // Without an exact height, the height is one cell plus vertical padding, capped at the
        // spec size under AT_MOST.
        if (heightMode != MeasureSpec.EXACTLY) {
            cms = cellHeight + getPaddingTop() + getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST) {
                cms = Math.min(cms, heightSize);
            }
            heightSize = cms;
        }
        cms = heightSize;
        int measuredWidth;
        // AT_MOST takes the smaller of the summed row width and the widest child found earlier;
        // UNSPECIFIED takes the summed width.
        if (widthMode == MeasureSpec.EXACTLY) {
            measuredWidth = contentWidth;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            measuredWidth = Math.min(cms2, contentWidth);
        } else {
            measuredWidth = cms2;
        }
        setMeasuredDimension(measuredWidth, cms);
    }

    private void measureVertical(int widthMeasureSpec, int heightMeasureSpec) {
        int cms;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int childCount = getChildCount();
        int contentHeight;
        if (heightMode != MeasureSpec.EXACTLY) {
            contentHeight = 0;
            for (int k = 0; k < childCount; k++) {
                View child = getChildAt(k);
                child.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), heightMode));
                contentHeight = Math.max(contentHeight, child.getMeasuredHeight());
            }
        } else {
            contentHeight = MeasureSpec.getSize(heightMeasureSpec);
        }
        int cellHeight;
        int cellWidth;
        if (childCount > 0) {
            // The column version of the row split: the content height less padding and the gaps
            // between cells, shared by the children, with the width from the aspect ratio.
            cellHeight = Math.max(((contentHeight - (getPaddingTop() + getPaddingBottom())) - ((childCount - 1) * this.columnSpacing)) / childCount, 0);
            cellWidth = (int) Math.ceil((double) (this.cellAspectRatio * ((float) cellHeight)));
        } else {
            cellHeight = 0;
            cellWidth = 0;
        }
        int cms2 = getPaddingTop() + 0;
        for (int k = 0; k < childCount; k++) {
            View child = getChildAt(k);
            child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
            int heightSpec = cms2 + child.getMeasuredHeight();
            if (k < childCount - 1) {
                cms = this.columnSpacing;
            } else {
                cms = 0;
            }
            cms2 = heightSpec + cms;
        }
        cms2 += getPaddingBottom();
        if (widthMode != MeasureSpec.EXACTLY) {
            cms = cellWidth + getPaddingLeft() + getPaddingRight();
            if (widthMode == MeasureSpec.AT_MOST) {
                cms = Math.min(cms, widthSize);
            }
            widthSize = cms;
        }
        // From here cms holds the final width, and widthSize is reused for the final height.
        cms = widthSize;
        if (heightMode == MeasureSpec.EXACTLY) {
            widthSize = contentHeight;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            widthSize = Math.min(cms2, contentHeight);
        } else {
            widthSize = cms2;
        }
        setMeasuredDimension(cms, widthSize);
    }

    protected void layoutHorizontal(boolean changed, int l, int t, int r, int b) {
        // Each child is stretched to the full content height, not to its measured cell height.
        int contentHeight = Math.max(((getMeasuredHeight() - getPaddingTop()) - getPaddingBottom()) - 0, 0);
        int childCount = getChildCount();
        int cellTop = getPaddingTop() + 0;
        int cellLeft = getPaddingLeft() + 0;
        for (int k = 0; k < childCount; k++) {
            View child = getChildAt(k);
            int cellWidth = child.getMeasuredWidth();
            child.layout(cellLeft, cellTop, cellLeft + cellWidth, cellTop + contentHeight);
            // Advances by the child's measured width plus spacing, so the layout follows the
            // widths fixed in measureHorizontal.
            cellLeft = (cellLeft + cellWidth) + this.columnSpacing;
        }
    }

    protected void layoutVertical(boolean changed, int l, int t, int r, int b) {
        // Each child is stretched to the full content width, not to its measured cell width.
        int contentWidth = Math.max(((getMeasuredWidth() - getPaddingLeft()) - getPaddingRight()) - 0, 0);
        int childCount = getChildCount();
        int cellLeft = getPaddingLeft() + 0;
        int cellTop = getPaddingTop() + 0;
        for (int k = 0; k < childCount; k++) {
            View child = getChildAt(k);
            int cellHeight = child.getMeasuredHeight();
            child.layout(cellLeft, cellTop, cellLeft + contentWidth, cellTop + cellHeight);
            cellTop = (cellTop + cellHeight) + this.columnSpacing;
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // -1 is MATCH_PARENT in both directions; measuring ignores child layout params and sets
        // each child's size directly.
        return new LayoutParams(-1, -1);
    }

    public float getCellAspectRatio() {
        return this.cellAspectRatio;
    }

    public int getColumnSpacing() {
        return this.columnSpacing;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (this.vertical) {
            layoutVertical(changed, l, t, r, b);
        } else {
            layoutHorizontal(changed, l, t, r, b);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.vertical) {
            measureVertical(widthMeasureSpec, heightMeasureSpec);
        } else {
            measureHorizontal(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setCellAspectRatio(float ratio) {
        // Changes of 0.1 or less are ignored. For example, 1.0 to 1.05 keeps 1.0, while 1.0 to 1.2
        // is applied; NaN is also ignored, since the comparison is false.
        if (((double) Math.abs(ratio - this.cellAspectRatio)) > 0.1d) {
            this.cellAspectRatio = ratio;
            requestLayout();
        }
    }

    public void setColumnSpacing(int spacing) {
        // The raw value is compared before the clamp, so a negative spacing is stored as 0 and
        // each later negative call still requests a layout.
        if (spacing != this.columnSpacing) {
            this.columnSpacing = Math.max(spacing, 0);
            requestLayout();
        }
    }

    public void setVertical(boolean value) {
        if (value != this.vertical) {
            this.vertical = value;
            requestLayout();
        }
    }
}
