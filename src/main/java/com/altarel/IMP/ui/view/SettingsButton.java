/*
 * Builds a settings row by inflating a layout into itself and filling its title, subtitle, border
 * visibility and text colors from XML attributes; setters change the title and subtitle later.
 * Every constructor runs applyAttributes, so the child views exist before any setter is called.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;


/**
 * Simple button view that shows a text label with optional subtitle and a top and/or bottom
 * border.
 */
public class SettingsButton extends FrameLayout
{
    private TextView titleView;
    private TextView subtitleView;

    public SettingsButton(Context context)
    {
        super(context);
        
        this.applyAttributes(context, null);
    }

    public SettingsButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        this.applyAttributes(context, attrs);
    }

    public SettingsButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        this.applyAttributes(context, attrs);
    }
    
    /**
     * A null title is ignored and the current text stays.
     */
    public void setTitle(String title)
    {
        if (this.titleView != null && title != null) {
            this.titleView.setText(title);
        }
    }
    
    public void setTitle(int titleResId)
    {
        if (this.titleView != null) {
            this.titleView.setText(titleResId);
        }
    }
    
    /**
     * An empty or null subtitle hides the view and clears its text; any other value shows it.
     */
    public void setSubtitle(String subtitle)
    {
        if (this.subtitleView != null) {
            if (IMPUtil.isNotEmpty(subtitle)) {
                this.subtitleView.setVisibility(View.VISIBLE);
                this.subtitleView.setText(subtitle);
            } else {
                this.subtitleView.setVisibility(View.GONE);
                this.subtitleView.setText("");
            }
        }
    }
    
    /**
     * A resource id always shows the subtitle, even when it points to an empty string.
     */
    public void setSubtitle(int subtitleResId)
    {
        if (this.subtitleView != null) {
            this.subtitleView.setVisibility(View.VISIBLE);
            this.subtitleView.setText(subtitleResId);
        }
    }
    
    private void applyAttributes(Context context, AttributeSet attrs)
    {
        // These defaults hold when there are no attributes, as with the one-argument constructor:
        // both borders shown, empty title, no subtitle, and colors left to the layout.
        boolean showTopBorder = true;
        boolean showBottomBorder = true;
        String titleString = "";
        String subtitleString = null;
        int titleTextColor = 0;
        int subtitleTextColor = 0;
        if (attrs != null) {
            // Positions 0 to 5 index R.styleable.SettingsButton. The array is always
            // recycled, even if reading throws.
            TypedArray values = context.obtainStyledAttributes(attrs,
                    R.styleable.SettingsButton);
            try {
                showTopBorder = values.getBoolean(5, true);
                showBottomBorder = values.getBoolean(4, true);
                titleString = values.getString(1);
                subtitleString = values.getString(0);
                titleTextColor = values.getColor(3, 0);
                subtitleTextColor = values.getColor(2, 0);
            } finally {
                values.recycle();
            }
        }
        // The layout is attached to this view, so its children are looked up on this view
        // directly.
        LayoutInflater.from(context).inflate(R.layout.settings_button, this, true);
        this.findViewById(R.id.top_border).setVisibility(
                showTopBorder ? View.VISIBLE : View.GONE);
        this.findViewById(R.id.bottom_border).setVisibility(
                showBottomBorder ? View.VISIBLE : View.GONE);
        this.titleView = (TextView) this.findViewById(R.id.title);
        this.titleView.setText(titleString);
        // A color of 0 counts as unset and keeps the layout's color, so fully transparent black
        // can't be set here.
        if (titleTextColor != 0) {
            this.titleView.setTextColor(titleTextColor);
        }
        this.subtitleView = (TextView) this.findViewById(R.id.subtitle);
        // The subtitle is shown only when the attribute was given; otherwise it keeps the
        // visibility set in the layout.
        if (subtitleString != null) {
            this.subtitleView.setText(subtitleString);
            this.subtitleView.setVisibility(View.VISIBLE);
            if (subtitleTextColor != 0) {
                this.subtitleView.setTextColor(subtitleTextColor);
            }
        }
    }
}
