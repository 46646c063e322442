/*
 * Lays out alert buttons in one right-aligned row, or stacks them in a right-aligned column when
 * the row is wider than the width it is offered. onMeasure first measures a row with unlimited
 * width, then picks the mode and records it in stacked. onLayout reads that flag to choose
 * layoutHorizontal or layoutVertical, so a measure must come before each layout for the two to
 * agree. applyButtonHeights sets each child's height and text gravity for the chosen mode before
 * that mode is measured. Both layout passes walk children from last to first, so the last child
 * sits rightmost in a row and topmost in a stack, and GONE children take no space.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.altarel.RealPlayerCloud.R;

public final class AlertButtonsLayout extends ViewGroup
{
    /**
     * Pixel gap added between row neighbours during measuring and layout; stays 0 when the view is
     * built without attributes.
     */
    private int horizontalSpacing;
    /**
     * Pixel gap between stacked buttons, used only by the vertical measure and layout passes; also
     * 0 without attributes.
     */
    private int verticalSpacing;

    /**
     * Mode chosen by the last onMeasure and read by onLayout; false until the first measure.
     */
    private boolean stacked;

    /**
     * Returning false lets children show their pressed state at once instead of after a delay, as
     * this layout does not scroll.
     */
    @Override
    public boolean shouldDelayChildPressedState()
    {
        return false;
    }

    public AlertButtonsLayout(Context context) {
        this(context, null);
    }

    /**
     * Every child, GONE ones included, gets the stacked or row height from resources; text
     * children get right-aligned, vertically centred text when stacked, or fully centred text in a
     * row. Requires every child's params to be MarginLayoutParams, which checkLayoutParams and the
     * generate methods provide.
     */
    private void applyButtonHeights(boolean stacked) {
        Resources res = getResources();
        boolean vertical = stacked;

        int heightResId =
                vertical ? R.dimen.alert_vertical_button_height :
                        R.dimen.alert_button_height;

        int height = res.getDimensionPixelSize(heightResId);
        int gravity = vertical ? Gravity.CENTER_VERTICAL | Gravity.RIGHT :
                Gravity.CENTER;

        for (int i = getChildCount() - 1; i >= 0; --i) {
            View childView = getChildAt(i);
            MarginLayoutParams childLayoutParams =
                    (MarginLayoutParams) childView.getLayoutParams();

            childLayoutParams.height = height;

            if (childView instanceof TextView) {
                TextView textView = (TextView) childView;
                textView.setGravity(gravity);
            }
        }
    }

    /**
     * Measures a column: each visible child is offered the width spec, with the height already
     * used by the children above (originY) taken from the height spec. The column width is the
     * widest child with margins. Example: two buttons 40px high with 2px margins and a spacing of
     * 6 give originY 44 + 6 + 44 = 94, before padding.
     */
    private void measureVertical(int widthMeasureSpec,
            int heightMeasureSpec) {
        int maximumChildWidth = 0;
        int originY = 0;
        int childCount = getChildCount();

        for (int i = 0; i < childCount; ++i) {
            View childView = getChildAt(i);

            if (childView.getVisibility() != View.GONE) {
                measureChildWithMargins(childView, widthMeasureSpec, 0,
                        heightMeasureSpec, originY);

                originY += getChildHeightWithMargins(childView);
                maximumChildWidth = Math.max(
                        getChildWidthWithMargins(childView),
                        maximumChildWidth);

                // Spacing follows every visible child except the one at the last index, so no gap
                // is added after the final button.
                if (i < childCount - 1) {
                    originY += verticalSpacing;
                }
            }
        }

        // Padding goes around the content and the result is never below the suggested minimum;
        // resolveSizeAndState then fits it to the parent's spec.
        int containerWidth = Math.max(
                getPaddingLeft() + maximumChildWidth + getPaddingRight(),
                getSuggestedMinimumWidth());

        int containerHeight = Math.max(
                getPaddingTop() + originY + getPaddingBottom(),
                getSuggestedMinimumHeight());

        setMeasuredDimension(
                resolveSizeAndState(containerWidth,
                        widthMeasureSpec, 0),
                        resolveSizeAndState(
                                containerHeight, heightMeasureSpec, 0));
    }

    /**
     * Only MarginLayoutParams are accepted; other params are converted through
     * generateLayoutParams(LayoutParams), and every margin cast in this class depends on that.
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(
            AttributeSet attributeSet)
    {
        return new MarginLayoutParams(getContext(), attributeSet);
    }

    /**
     * Both accessibility hooks report the PanelLayout class name in place of this class's own
     * name.
     */
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event)
    {
        super.onInitializeAccessibilityEvent(event);

        event.setClassName(PanelLayout.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(
            AccessibilityNodeInfo info)
    {
        super.onInitializeAccessibilityNodeInfo(info);

        info.setClassName(PanelLayout.class.getName());
    }

    /**
     * Chooses the pass from the stacked flag set by the preceding onMeasure; the bounds arguments
     * are not used, as both passes read getWidth() instead.
     */
    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if (stacked) {
            layoutVertical();
        } else {
            layoutHorizontal();
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
        // The first pass measures a row with an UNSPECIFIED width, so the measured width is the
        // row's natural width and is not clamped to the parent.
        applyButtonHeights(false);

        measureHorizontal(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                heightMeasureSpec);

        // Example: buttons 150px and 200px wide with spacing 8 and no padding need 358px; offered
        // AT_MOST 300 the layout stacks, while offered 400 it measures the row again within that
        // width.
        stacked = false;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        // With an UNSPECIFIED width spec the row from the first pass is kept as it is.
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);

            if (getMeasuredWidth() > widthSize) {
                applyButtonHeights(true);
                measureVertical(widthMeasureSpec, heightMeasureSpec);
                stacked = true;
            } else {
                measureHorizontal(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    public AlertButtonsLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    @Override
    protected LayoutParams generateLayoutParams(
            LayoutParams layoutParams)
    {
        return new MarginLayoutParams(layoutParams);
    }

    /**
     * Without an attribute set both spacings keep their 0 defaults; with one, any missing
     * attribute falls back to the current field value. The TypedArray is recycled in finally even
     * if a lookup throws.
     */
    public AlertButtonsLayout(Context context,
            AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        if (attributeSet != null) {
            TypedArray attrs = context.obtainStyledAttributes(
                    attributeSet,
                    R.styleable.AlertButtonsLayout);

            try {
                // Index 0: horizontal spacing, index 1: vertical spacing
                horizontalSpacing = attrs.getDimensionPixelSize(
                        0,
                        horizontalSpacing);

                verticalSpacing = attrs.getDimensionPixelSize(
                        1,
                        verticalSpacing);
            } finally {
                attrs.recycle();
            }
        }
    }

    /**
     * Measures a row: each child is offered the width spec minus the width used by earlier
     * siblings (originX), so later buttons get less room under a bounded spec. The row height is
     * the tallest child with margins.
     */
    private void measureHorizontal(int widthMeasureSpec,
            int heightMeasureSpec) {
        int maximumChildHeight = 0;
        int originX = 0;
        int childCount = getChildCount();

        for (int i = 0; i < childCount; ++i) {
            View childView = getChildAt(i);

            if (childView.getVisibility() != View.GONE) {
                measureChildWithMargins(childView, widthMeasureSpec,
                        originX, heightMeasureSpec, 0);

                maximumChildHeight = Math.max(
                        getChildHeightWithMargins(childView),
                        maximumChildHeight);

                originX += getChildWidthWithMargins(childView);

                if (i < childCount - 1) {
                    originX += horizontalSpacing;
                }
            }
        }

        int containerWidth = Math.max(
                getPaddingLeft() + originX + getPaddingRight(),
                getSuggestedMinimumWidth());

        int containerHeight = Math.max(
                getPaddingTop() + maximumChildHeight + getPaddingBottom(),
                getSuggestedMinimumHeight());

        setMeasuredDimension(
                resolveSizeAndState(containerWidth, widthMeasureSpec, 0),
                resolveSizeAndState(containerHeight, heightMeasureSpec, 0));
    }

    /**
     * Measured width plus the horizontal margins; it feeds the row sum and the column maximum.
     */
    private int getChildWidthWithMargins(View childView) {
        MarginLayoutParams childLayoutParams =
                (MarginLayoutParams) childView.getLayoutParams();

        return childView.getMeasuredWidth() +
                childLayoutParams.leftMargin +
                childLayoutParams.rightMargin;
    }

    /**
     * Places the stack from the top padding down, each child aligned to the right padding edge
     * minus its right margin; left margins are ignored. Example: width 300, right padding 16 and a
     * 120px child with right margin 4 give right 280 and left 160.
     */
    private void layoutVertical() {
        int childCount = getChildCount();
        final int maximumX = getWidth() - getPaddingRight();
        int originY = getPaddingTop();

        // Laying out children from last to first, stacked top to bottom.
        for (int i = childCount - 1; i >= 0; --i) {
            View childView = getChildAt(i);
            if (childView.getVisibility() == View.GONE) continue;
            MarginLayoutParams childLayoutParams =
                    (MarginLayoutParams) childView.getLayoutParams();

            int childWidth = childView.getMeasuredWidth();
            int childHeight = childView.getMeasuredHeight();

            int childRight = maximumX - childLayoutParams.rightMargin;
            int childTop = originY + childLayoutParams.topMargin;
            int childBottom = childTop + childHeight;
            int childLeft = childRight - childWidth;

            childView.layout(childLeft, childTop, childRight, childBottom);

            // The next child starts below this one's bottom margin plus the spacing.
            originY = childBottom + childLayoutParams.bottomMargin +
                    verticalSpacing;
        }
    }

    /**
     * Measured height plus the vertical margins; it feeds the column sum and the row maximum.
     */
    private int getChildHeightWithMargins(View childView) {
        MarginLayoutParams childLayoutParams =
                (MarginLayoutParams) childView.getLayoutParams();

        return childView.getMeasuredHeight() +
                childLayoutParams.topMargin +
                childLayoutParams.bottomMargin;
    }

    /**
     * Places the row at the top padding, starting at the right padding edge and moving left; all
     * children share that top, each offset only by its own top margin.
     */
    private void layoutHorizontal() {
        int childCount = getChildCount();
        int maximumX = getWidth() - getPaddingRight();
        int originY = getPaddingTop();

        // Laying out children from last to first, right to left.
        for (int i = childCount - 1; i >= 0; --i) {
            View childView = getChildAt(i);
            if (childView.getVisibility() == View.GONE) continue;
            MarginLayoutParams childLayoutParams =
                    (MarginLayoutParams) childView.getLayoutParams();

            int childWidth = childView.getMeasuredWidth();
            int childHeight = childView.getMeasuredHeight();

            int childRight = maximumX - childLayoutParams.rightMargin;
            int childLeft = childRight - childWidth;
            int childTop = originY + childLayoutParams.topMargin;
            int childBottom = childTop + childHeight;

            childView.layout(childLeft, childTop, childRight, childBottom);

            // Example: a child placed from 160 to 280 with left margin 4 and spacing 8 leaves
            // maximumX at 148 for the next child to its left.
            maximumX = childLeft - childLayoutParams.leftMargin -
                    horizontalSpacing;
        }
    }
}
