/*
 * Places cells side by side, all measured to one shared width and separated by columnSpacing. Cell
 * height comes either from cellAspectRatio (width times ratio) or, when the ratio is 0 or less,
 * from the fixed rowHeight, and the two setters keep these modes apart. A single child with
 * neither mode set is measured directly with the row's own specs. previousRow and nextRow are only
 * stored here, and cancelImageLoading forwards to children that implement ImageCancelable.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/*
 *   Row of equally wide cells in a table.
 */
public class TableRowView extends ViewGroup implements ImageCancelable {
    /**
     * Cell height is width times this ratio while positive; setRowHeight with a non-negative
     * height sets it to 0.
     */
    private float cellAspectRatio = 1.0F;        // 0 means don't use
    /**
     * -1 means unset; a positive ratio in setCellAspectRatio resets it to -1, and with both unset
     * a lone child takes the direct measuring path.
     */
    private int rowHeight = -1;                        // only valid if (cellAspectRatio <= 0)
    private TableRowView previousRow;
    private TableRowView nextRow;
    /**
     * Gap in pixels added between neighbouring cells in both measure and layout; the setter keeps
     * it non-negative.
     */
    private int columnSpacing;

    public TableRowView(Context context) {
        this(context, null);
    }

    public TableRowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TableRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
        // The row can take focus itself, but FOCUS_AFTER_DESCENDANTS lets its children take focus
        // first.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }

    @Override
    public void cancelImageLoading() {
        // Cancel image loading for all children that support it
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child instanceof ImageCancelable) {
                ((ImageCancelable) child).cancelImageLoading();
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return (p instanceof ViewGroup.LayoutParams);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Child params matter only in the single-child path, where measureChild reads them; the
        // multi-cell path measures children with exact specs instead.
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new ViewGroup.LayoutParams(p);
    }

    public float getCellAspectRatio() {
        return cellAspectRatio;
    }

    public int getColumnSpacing() {
        return this.columnSpacing;
    }

    public TableRowView getNextRow() {
        return this.nextRow;
    }

    public TableRowView getPreviousRow() {
        return this.previousRow;
    }

    public int getRowHeight() {
        return rowHeight;
    }

    /*
     *  Event when initializing the accessibility
     */
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Reports this class name to accessibility services instead of the generic ViewGroup name.
        event.setClassName(TableRowView.class.getName());
    }

    /*
     *  Event when initializing the accessibility node info
     */
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(TableRowView.class.getName());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Compute height available for each cell
        int cellHeight = Math.max(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), 0);

        // Layout each cell in its measured width
        int childCount = getChildCount();

        int cellTop = getPaddingTop();
        int cellLeft = getPaddingLeft();

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            // Each cell keeps its measured width while all cells get the same padded height, which
            // can differ from the child's measured height when the row height was capped.
            int cellWidth = child.getMeasuredWidth();

            child.layout(cellLeft, cellTop, cellLeft + cellWidth, cellTop + cellHeight);

            // With left padding 4, cell width 100 and spacing 8, cells start at 4, 112 and 220.
            cellLeft += cellWidth + columnSpacing;
        }
    }

    /*
     *  Override method: onMeasure.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Parse measure specs
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int childCount = getChildCount();
        int childWidth = 0;
        int childHeight = 0;

        // Is this a single-item row without fixed a fixed aspect ratio or height?
        // If so, measure the child directly.
        if (childCount == 1 && cellAspectRatio == 0 && rowHeight == -1) {
            View child = getChildAt(0);
            // measureChild passes the row's specs, less padding, together with the child's
            // LayoutParams to the child.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();
            int childState = child.getMeasuredState();

            int minWidth = getPaddingLeft() + childWidth + getPaddingRight();
            int minHeight = getPaddingTop() + childHeight + getPaddingBottom();

            // The child's TOO_SMALL bits are passed through, with the height bits shifted into the
            // position that resolveSizeAndState expects for height.
            setMeasuredDimension(resolveSizeAndState(minWidth, widthMeasureSpec, childState),
                               resolveSizeAndState(minHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
            return;
        }

        // Compute maximum cell width
        int spaceWidth = 0;

        if (widthMode != MeasureSpec.EXACTLY) {
            // Measure each child in no more than its desired width
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                // spaceWidth becomes the largest width reported when each child is measured
                // AT_MOST the running maximum, starting from 0, at the exact available height.
                child.measure(MeasureSpec.makeMeasureSpec(spaceWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                spaceWidth = Math.max(spaceWidth, child.getMeasuredWidth());
            }
        }
        else {
            // With an exact width, the whole spec size, padding included, is what the cells below
            // share.
            spaceWidth = MeasureSpec.getSize(widthMeasureSpec);
        }

        if (childCount > 0) {
            // Compute height based on cell dimensions
            childWidth = Math.max((spaceWidth - (getPaddingLeft() + getPaddingRight() + ((childCount - 1) * columnSpacing))) / childCount, 0);

            if (cellAspectRatio > 0) {
                // Rounded up, so width 123 at ratio 1.5 gives ceil(184.5) = 185.
                childHeight = (int)Math.ceil(childWidth * cellAspectRatio);
            }
            else {
                // Reached only when the ratio is 0 or less, so the fixed row height applies, or 0
                // when it is cleared.
                childHeight = Math.max(rowHeight, 0);
            }
        }

        // Re-measure each child based on the computed cell width
        int minWidth = getPaddingLeft();

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // Every child is forced to exactly the cell size, so the summed width counts spacing
            // only between cells: 10 + 3*123 + 2*5 + 10 = 399.
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
            int childDesiredWidth = child.getMeasuredWidth();
            minWidth += childDesiredWidth;

            if (i < childCount - 1) {
                minWidth += columnSpacing;
            }
        }

        minWidth += getPaddingRight();

        if (heightMode != MeasureSpec.EXACTLY) {
            int minHeight = getPaddingTop() + childHeight + getPaddingBottom();

            if (heightMode == MeasureSpec.AT_MOST) {
                heightSize = Math.min(minHeight, heightSize);
            }
            else {
                heightSize = minHeight;
            }
        }

        if (widthMode != MeasureSpec.EXACTLY) {
            if (widthMode == MeasureSpec.AT_MOST) {
                // Under AT_MOST, spaceWidth here is the largest first-pass child width, not the
                // spec size, and the smaller of that and minWidth is reported.
                spaceWidth = Math.min(minWidth, spaceWidth);
            }
            else {
                spaceWidth = minWidth;
            }
        }

        setMeasuredDimension(spaceWidth, heightSize);
    }

    /*
     *  Method: setCellAspectRatio.
     */
    public void setCellAspectRatio(float cellAspectRatio) {
        // Changes under 0.1 are ignored, so going from 1.0 to 1.05 keeps 1.0 and skips relayout; a
        // positive ratio clears the fixed height.
        if (Math.abs(cellAspectRatio - this.cellAspectRatio) > 0.1) {
           this.cellAspectRatio = cellAspectRatio;

           if (cellAspectRatio > 0) {
               this.rowHeight = -1;
           }

           requestLayout();
        }
    }

    /*
     *  Method: setColumnSpacing.
     */
    public void setColumnSpacing(int columnSpacing) {
        if (columnSpacing != this.columnSpacing) {
            // The check compares the raw argument, so a new negative value while spacing is
            // already 0 still stores 0 and requests layout.
            this.columnSpacing = Math.max(columnSpacing, 0);

            requestLayout();
        }
    }

    /*
     *  Method: setNextRow
     */
    public void setNextRow(TableRowView row) {
        this.nextRow = row;
    }

    /*
     *  Method: setPreviousRow
     */
    public void setPreviousRow(TableRowView row) {
        this.previousRow = row;
    }

    /*
     *  Method: setRowHeight
     */
    public void setRowHeight(int rowHeight) {
        if (this.rowHeight != rowHeight) {
            this.rowHeight = rowHeight;

            // Setting -1 leaves cellAspectRatio unchanged; if that ratio is 0, a lone child then
            // goes through the direct measuring path.
            if (this.rowHeight >= 0) {
                cellAspectRatio = 0;
            }

            requestLayout();
        }
    }

    /*
     *  Method: setRowHeightDips
     */
    public void setRowHeightDips(float rowHeightDips) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converts dips to pixels with the display density and truncates: 48 dip at density 1.5
        // gives 72 px.
        setRowHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rowHeightDips, dm));
    }
}
