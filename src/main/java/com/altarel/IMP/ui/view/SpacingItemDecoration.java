package com.altarel.IMP.ui.view;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces the items of a RecyclerView along its layout direction: the first item is inset by
 * leadingSpacing, each following item by itemSpacing, and the last item gets trailingSpacing
 * after it.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int leadingSpacing;
    private final int itemSpacing;
    private final int trailingSpacing;

    public SpacingItemDecoration(int leadingSpacing, int itemSpacing, int trailingSpacing) {
        this.leadingSpacing = leadingSpacing;
        this.itemSpacing = itemSpacing;
        this.trailingSpacing = trailingSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        int before = position == 0 ? leadingSpacing : itemSpacing;
        int after = (position == count - 1) ? trailingSpacing : 0;

        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        boolean horizontal = manager instanceof LinearLayoutManager
                && ((LinearLayoutManager) manager).getOrientation() == LinearLayoutManager.HORIZONTAL;
        if (horizontal) {
            outRect.set(before, 0, after, 0);
        } else {
            outRect.set(0, before, 0, after);
        }
    }
}
