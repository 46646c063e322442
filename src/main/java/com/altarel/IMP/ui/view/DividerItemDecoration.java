/*
 * getItemOffsets reserves a gap under each item as tall as the divider's intrinsic height, and
 * onDraw paints the divider into that gap across the parent's width inside its padding. Both skip
 * the item at the adapter's last position, so the two stay in step. A null drawable reserves no
 * gap and draws nothing.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a divider drawable below every item of a vertical RecyclerView but the last.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    public DividerItemDecoration(Context context, int dividerResId) {
        this.divider = ContextCompat.getDrawable(context, dividerResId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // The check uses the adapter's item count, not the children on screen: with 5 items, only
        // position 4 gets no gap.
        boolean last = position == state.getItemCount() - 1;
        // A null divider gives a zero offset, matching onDraw, which then returns at once.
        outRect.set(0, 0, 0, last || divider == null ? 0 : divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            // This skips the same last position that getItemOffsets leaves without a gap.
            if (parent.getChildAdapterPosition(child) == state.getItemCount() - 1) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The reserved gap starts below the child's bottom margin, so the divider's top goes
            // there and not at the child's bottom edge.
            int top = child.getBottom() + params.bottomMargin;
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
