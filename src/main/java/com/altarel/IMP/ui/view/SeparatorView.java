/*
 * A view with no content of its own. It takes its size from its suggested minimum dimensions
 * within the parent's measure specs and redraws after every layout pass.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class SeparatorView extends View
{
    public SeparatorView(Context context)
    {
        this(context, null);
    }

    public SeparatorView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public SeparatorView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        this.invalidate();
    }
    
    /**
     * resolveSize keeps the minimum unless the spec is EXACTLY, or AT_MOST with a smaller limit.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        this.setMeasuredDimension(
                resolveSize(this.getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(this.getSuggestedMinimumHeight(), heightMeasureSpec));
    }
}
