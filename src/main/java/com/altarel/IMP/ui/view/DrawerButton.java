package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.altarel.RealPlayerCloud.R;

/**
 * Layout component that displays an icon allowing the user to navigate back to a previous screen.
 * 
 */
public final class DrawerButton extends ViewGroup
{
    /**
     * Defaults to false, matching the initial GONE visibility.
     */
    private boolean showsBackIcon;
    private Drawable backIcon;

    /**
     * Constructor.
     * 
     * @param context the context in which this class is used.
     */
    public DrawerButton(Context context) 
    {
        this(context, null);
    }

    /**
     * Constructor.
     * 
     * @param context the context in which this class is used.
     * @param attrs a collection of attributes.
     */
    public DrawerButton(Context context, AttributeSet attrs) 
    {
        this(context, attrs, 0);
    }

    /**
     * Constructor.
     * 
     * @param context the context in which this class is used.
     * @param attrs a collection of attributes.
     */
    public DrawerButton(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        
        if (attrs != null) 
        {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrawerButton);
            try 
            {
                showsBackIcon = a.getBoolean(0, showsBackIcon);
            } 
            finally 
            {
                a.recycle();
            }
        }
        
        // The icon is loaded whether or not attrs is given.
        backIcon = context.getResources().getDrawable(R.drawable.icn_up_dark);
        if (backIcon != null) 
        {
            // Lets invalidations of the drawable redraw this view.
            backIcon.setCallback(this);
        }
        
        // The view starts GONE unless the attribute asks for the icon.
        setVisibility(showsBackIcon ? VISIBLE : GONE);
        
        // ViewGroups skip onDraw by default. The icon is drawn in onDraw.
        setWillNotDraw(false);
    }

    /**
     * Returns whether the back icon is displayed.
     * 
     * @return <code>true</code> if the back icon is displayed; <code>false</code> otherwise.
     */
    public boolean getShowsBackIcon() 
    {
        return showsBackIcon;
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) 
    {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() 
    {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) 
    {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) 
    {
        return new LayoutParams(p);
    }

    @Override
    protected void onDraw(Canvas canvas) 
    {
        if (backIcon != null) 
        {
            int left = getPaddingLeft();
            int top = getPaddingTop();
            int availableWidth = Math.max(getWidth() - left - getPaddingRight(), 0);
            int availableHeight = Math.max(getHeight() - top - getPaddingBottom(), 0);
            int iconWidth = backIcon.getIntrinsicWidth();
            int iconHeight = backIcon.getIntrinsicHeight();
            // A negative intrinsic size, as with drawables that have none, makes the icon fill the
            // available space.
            if (iconWidth < 0) 
            {
                iconWidth = availableWidth;
            }
            if (iconHeight < 0) 
            {
                iconHeight = availableHeight;
            }
            // Centers the icon. For example, 48 available and a 24 icon give an offset of 12.
            left += (availableWidth - iconWidth) / 2;
            top += (availableHeight - iconHeight) / 2;
            backIcon.setBounds(left, top, left + iconWidth, top + iconHeight);
            backIcon.draw(canvas);
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) 
    {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(DrawerButton.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) 
    {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(DrawerButton.class.getName());
    }
    
    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) 
    {
        // There are no children to place, so layout only triggers a redraw.
        invalidate();
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        int width = 0;
        int height = 0;
        
        if (backIcon != null) 
        {
            int iconWidth = backIcon.getIntrinsicWidth();
            int iconHeight = backIcon.getIntrinsicHeight();
            // A negative intrinsic size counts as 0.
            width = Math.max(Math.max(width, iconWidth), 0);
            height = Math.max(Math.max(height, iconHeight), 0);
        }
        
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        width = resolveSize(width, widthMeasureSpec);
        height = resolveSize(height, heightMeasureSpec);
   
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean shouldDelayChildPressedState() 
    {
        return false;
    }

    /**
     * Sets whether the back icon is displayed.
     * 
     * @param showsBackIcon <code>true</code> to display the back icon; <code>false</code> otherwise.
     */
    public void setShowsBackIcon(boolean showsBackIcon) 
    {
        if (showsBackIcon != this.showsBackIcon) 
        {
            setVisibility(showsBackIcon ? VISIBLE : GONE);
            this.showsBackIcon = showsBackIcon;
            invalidate();
        }
    }
}
