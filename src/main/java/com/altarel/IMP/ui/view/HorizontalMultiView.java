/*
 * Scrolls one horizontal row of views: every constructor wraps a single LinearLayout as the scroll
 * view's only child, and the child methods forward to that row. setCenter scrolls so a chosen
 * child's center meets the view's center, and setListMetrics pads both ends of the row by half the
 * space left beside a child of targetChildWidth.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/***
 * HorizontalMultiVIew is a View Container that contains more than one View horizontally
 * among which you can scroll.
 *
 */
public class HorizontalMultiView extends HorizontalScrollView {

    /**
     * The single scrolling row; being the first child, setCenter reaches it through getChildAt(0).
     */
    private LinearLayout contentLayout;
    /**
     * Width of one child used for end padding; 0 is checked in onSizeChanged.
     */
    private float targetChildWidth;

    public HorizontalMultiView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initContentLayout(context);
    }

    public HorizontalMultiView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initContentLayout(context);
    }

    public HorizontalMultiView(Context context) {
        super(context);

        initContentLayout(context);
    }

    private void initContentLayout(Context context) {
        contentLayout = new LinearLayout(context);
        addView(contentLayout);
    }

    private void setListMetrics(int panelWidth) {
        // Half the spare width on each side, e.g. panel 1080 and target 600 give 240 px of padding
        // per side.
        int horPadding = (int) ((panelWidth - targetChildWidth) / 2f);
        contentLayout.setPadding(horPadding, contentLayout.getPaddingTop(), horPadding, contentLayout.getPaddingBottom());
        contentLayout.requestLayout();
    }

    public void addChildView(View view) {
        contentLayout.addView(view);
    }

    public void removeChildView(View view) {
        contentLayout.removeView(view);
    }

    public void addChildViewAt(View view, int index) {
        contentLayout.addView(view, index);
    }

    public void removeChildViewAt(int index) {
        contentLayout.removeViewAt(index);
    }

    public int getChildrenCount() {
        return contentLayout.getChildCount();
    }

    public View getContentChild(int index) {
        return contentLayout.getChildAt(index);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // only handle horizontal changes
        if (targetChildWidth != 0 && w != oldw) {
            post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };

    /**
     * Centers the HorizontalMultiView to the specified child view.
     *
     * @param child the child view to center on.
     */
    public void setCenter(View child) {
        // Only children of the row can be centered; anything else is ignored.
        if ((((LinearLayout) getChildAt(0)).indexOfChild(child) == -1)) {
            return;
        }

        final int myCenter = getWidth() / 2;
        // Aligns the child's center with the view's center: view 1000 wide, child left 1200 and
        // width 400 gives scrollTo(1200 + 200 - 500) = 900.
        scrollTo(child.getLeft() + child.getWidth() / 2 - myCenter, 0);
    }

    public void setTargetChildWidth(float targetChildWidth) {
        this.targetChildWidth = targetChildWidth;
    }
}
