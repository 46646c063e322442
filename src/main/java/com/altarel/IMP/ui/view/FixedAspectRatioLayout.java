/*
 * Sizes and centers one child inside the largest box of a fixed width:height ratio that fits the
 * offered space. onMeasure derives that box from the width, falls back to the height when the box
 * would be too tall, and measures the first child exactly to it. The layout takes the child's size
 * as its own, and onLayout centers the child in whatever bounds it receives. Children after the
 * first are neither measured nor laid out.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.altarel.RealPlayerCloud.R;

/**
 * Layout component that can contain a single child whose aspect ratio is automatically maintained.
 * 
 */
public class FixedAspectRatioLayout extends ViewGroup
{
    /**
     * Ratio terms, kept at 1 or more so the divisions in onMeasure never divide by zero.
     */
    private int aspectRatioWidth = 1;
    private int aspectRatioHeight = 1;
    
    /**
     * Constructor.
     * 
     * @param context the context in which this class is used.
     */
    public FixedAspectRatioLayout(Context context)
    {
        this(context, null);
    }
    
    /**
     * Constructor.
     * 
     * @param context the context in which this class is used.
     * @param attrs a collection of attributes.
     */
    public FixedAspectRatioLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    /**
     * Constructor.
     * 
     * @param context the context in which this class is used.
     * @param attrs a collection of attributes.
     */
    public FixedAspectRatioLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        if (attrs != null) 
        {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectRatioLayout);
            try 
            {
                // Read as pixel dimensions, then raised to at least 1.
                aspectRatioWidth = a.getDimensionPixelSize(1, aspectRatioWidth);
                aspectRatioWidth = Math.max(aspectRatioWidth, 1);
                
                aspectRatioHeight = a.getDimensionPixelSize(0, aspectRatioHeight);
                aspectRatioHeight = Math.max(aspectRatioHeight, 1);
            } 
            finally 
            {
                a.recycle();
            }
        }
    }
    
    @Override
    protected LayoutParams generateDefaultLayoutParams() 
    {
        // Children added without their own parameters fill the layout in both directions.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
    
    public int getAspectRatioHeight() 
    {
        return aspectRatioHeight;
    }

    public int getAspectRatioWidth() 
    {
        return aspectRatioWidth;
    }
    
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) 
    {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(FixedAspectRatioLayout.class.getName());
    }
    
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) 
    {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(FixedAspectRatioLayout.class.getName());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
        if (getChildCount() > 0) 
        {
            View child = getChildAt(0);
            int parentWidth = getWidth();
            int parentHeight = getHeight();
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            // Centering in the layout's own bounds: a 900×500 child in a 1080×500 layout sits at x
            // = 90, y = 0.
            int x = (parentWidth - width) / 2;
            int y = (parentHeight - height) / 2;
            child.layout(x, y, x + width, y + height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        
        int contentWidth = width;
        // Height follows from the full width: ratio 16:9 with width 1080 gives 9/16 × 1080 = 607.
        int contentHeight = (int)(((float)aspectRatioHeight / (float)aspectRatioWidth) * width);
        
        // If that is too tall, the height limits instead: with 500 available, width becomes 16/9 ×
        // 500 ≈ 888. A height of 0 skips this, so the width-based box stands.
        if (contentHeight > height && height > 0) 
        {
            contentHeight = height;
            contentWidth = (int)(((float)aspectRatioWidth / (float)aspectRatioHeight) * height);
        }
        
        int childWidth = 0;
        int childHeight = 0;
        int childState = 0;
        if (getChildCount() > 0) 
        {
            View child = getChildAt(0);
            measureChild(child, MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
            childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();
            childState = child.getMeasuredState();
        }
            
        // The layout reports the child's size, not the offered size; with no child it measures
        // 0×0.
        setMeasuredDimension(resolveSizeAndState(childWidth, widthMeasureSpec, childState), 
                resolveSizeAndState(childHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    @Override
    public boolean shouldDelayChildPressedState() 
    {
        // Not a scrolling container, so pressed feedback on the child need not wait.
        return false;
    }

    /**
     * Sets the aspect ratio height.
     * 
     * @param height the aspect ratio height.
     */
    public void setAspectRatioHeight(int height)
    {
        // Compared with the raw argument, then clamped; a change triggers a new measure pass.
        if(height != aspectRatioHeight)
        {
            aspectRatioHeight = Math.max(height, 1);
            requestLayout();
        }
    }
    
    /**
     * Sets the aspect ratio width.
     * 
     * @param width an aspect ratio width.
     */
    public void setAspectRatioWidth(int width)
    {
        if(width != aspectRatioWidth)
        {
            aspectRatioWidth = Math.max(width, 1);
            requestLayout();
        }
    }
}
