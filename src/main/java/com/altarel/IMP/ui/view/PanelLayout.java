package com.altarel.IMP.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.altarel.RealPlayerCloud.R;

/******************************************************************************
 * PanelLayout.java - Defines a ViewGroup that arranges a main content view and
 * related views in a specific top-to-bottom layout, where the header below the
 * main content may be hidden, optionally with an animation.
 *****************************************************************************/
public final class PanelLayout extends ViewGroup {
    // slots
    private static final int SLOT_CONTENT = 0;
    private static final int SLOT_HEADER = 1;
    private static final int SLOT_SECONDARY = 2;
    private static final int SLOT_TERTIARY = 3;
    private static final int SLOT_FOOTER = 4;
    private static final int SLOT_OVERLAY = 5;
    
    // the column width in pixels; values above 1 snap the width to whole columns
    private int columnCount;
    
    // specifies the maximum number of desired columns
    private int maxColumns = 100;
    
    // specifies the minimum number of desired columns
    private int minColumns = 1;
    
    // the drop shadow resource id
    private int shadowResId;
    
    // a value indicating whether the drop shadow is visible
    private boolean showsDropShadow;
    
    // how far the header is obscured (0 = fully visible, 1 = hidden)
    private float contentHeaderObscureFactor;
    
    // the animator responsible for building the content-header effect
    private Animator animator;
    
    private View contentView;
    private View headerView;
    private View secondaryView;
    private View tertiaryView;
    private View footerView;
    private View overlayView;
    private View shadowView;
    
    /**
     * Defines panel layout parameters.
     */
    public static class PanelLayoutParams extends MarginLayoutParams {
        // the slot
        public int slot;
        
        /**
         * Initializes an instance.
         * @param context The context.
         * @param atts The attributes.
         */
        public PanelLayoutParams(Context context, AttributeSet atts) {
            super(context, atts);
            // Children that give no slot attribute, or are added in code, go into the secondary
            // slot.
            slot = SLOT_SECONDARY;
            
            TypedArray slotAttrs = context.obtainStyledAttributes(atts, R.styleable.PanelLayout);
            slot = slotAttrs.getInt(1, slot);
            slotAttrs.recycle();
        }
        
        /**
         * Initializes an instance.
         * @param width They layout width.
         * @param height The layout height.
         */
        public PanelLayoutParams(int width, int height) {
            super(width, height);
            slot = SLOT_SECONDARY;
        }
        
        /**
         * Initializes an instance.
         * @param src The source layout parameters.
         */
        public PanelLayoutParams(LayoutParams src) {
            super(src);
            slot = SLOT_SECONDARY;
        }
    }
    
    /**
     * Creates an instance with the specified parameters.
     * @param context The context in which the view is used.
     */
    public PanelLayout(Context context) {
        this(context, null);
    }
    
    /**
     * Creates an instance with the specified parameters.
     * @param context The context.
     * @param attrs The attributes with which the view is defined.
     */
    public PanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Creates an instance with the specified parameters.
     * @param context The context.
     * @param attrs The attributes with which the view is defined.
     * @param defStyle The style that contains the attributes.
     */
    public PanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray panelAttrs = context.obtainStyledAttributes(attrs, R.styleable.PanelLayout);
            try {
                columnCount = panelAttrs.getDimensionPixelSize(5, columnCount);
                minColumns = panelAttrs.getInt(3, minColumns);
                maxColumns = panelAttrs.getInt(2, maxColumns);
                shadowResId = panelAttrs.getResourceId(0, 0);
                // The drop shadow defaults to on only when a shadow resource is given.
                setShowsDropShadow(panelAttrs.getBoolean(4, shadowResId != 0));
            }
            finally {
                panelAttrs.recycle();
            }
        }
    }
    
    /**
     * Creates a child shadow view.
     * @return The created shadow view.
     */
    private View createShadowView() {
        View shadowView = new View(getContext());
        shadowView.setBackgroundResource(shadowResId);
        return shadowView;
    }
    
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }
    
    /**
     * Requeries all children.
     */
    private void refreshChildren() {
        // Keeps one view per slot. If several children share a slot, the last one wins, and slots
        // outside 0 to 5 are ignored. This runs once after inflation.
        int childCount = getChildCount();
        contentView = null;
        headerView = null;
        secondaryView = null;
        tertiaryView = null;
        footerView = null;
        overlayView = null;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            switch (((PanelLayoutParams)child.getLayoutParams()).slot) {
                case SLOT_CONTENT:
                    contentView = child;
                    break;
                    
                case SLOT_HEADER:
                    headerView = child;
                    break;
                    
                case SLOT_SECONDARY:
                    secondaryView = child;
                    break;
                    
                case SLOT_TERTIARY:
                    tertiaryView = child;
                    break;
                    
                case SLOT_FOOTER:
                    footerView = child;
                    break;
                    
                case SLOT_OVERLAY:
                    overlayView = child;
                    break;
            }
        }
        // The shadow is added after the scan. Its default params carry the secondary slot, so a
        // second scan would take it as the secondary view.
        if (shadowResId != 0) {
            shadowView = createShadowView();
            addView(shadowView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        bringChildrenToFront();
    }
    
    /**
     * Brings the panel views to the front in order, so that later ones draw on top.
     */
    private void bringChildrenToFront() {
        // Each bringToFront moves a view to the end of the draw order. The final stacking, bottom
        // to top, is header, secondary, content, shadow, footer, overlay. This lets the secondary
        // view cover the header as it slides up.
        if (headerView != null) {
            headerView.bringToFront();
        }
        if (secondaryView != null) {
            secondaryView.bringToFront();
        }
        if (contentView != null) {
            contentView.bringToFront();
        }
        if (shadowView != null) {
            shadowView.bringToFront();
        }
        if (footerView != null) {
            footerView.bringToFront();
        }
        if (overlayView != null) {
            overlayView.bringToFront();
        }
    }
    
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof PanelLayoutParams;
    }
    
    /**
     * A number between 0.0 to 1.0, where 1.0 means that the header is not
     * visible. A smaller value means that the header is more visible, 0.0
     * being that the header is completely visible.
     * @return The header obscure factor.
     */
    public float getContentHeaderObscureFactor() {
        // Reports 1 for a missing header or one that is not VISIBLE. An INVISIBLE header still
        // takes space in layout, but the secondary view is then shifted up over all of it.
        return headerView != null && headerView.getVisibility() == View.VISIBLE ? contentHeaderObscureFactor : 1;
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshChildren();
    }
    
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(PanelLayout.class.getName());
    }
    
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(PanelLayout.class.getName());
    }
    
    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        // Stacks the children top to bottom in this order: content, header, secondary, tertiary.
        // The footer starts at the content bottom, and the overlay starts at the top padding.
        boolean hasContent = contentView != null && contentView.getVisibility() != View.GONE;
        boolean hasHeader = headerView != null && headerView.getVisibility() != View.GONE;
        float
            obscuredFactor = getContentHeaderObscureFactor();
        int
            currentY = getPaddingTop(),
            spaceLeft = getPaddingLeft(),
            headerHeight = 0;
        
        // layout the content
        if (hasContent) {
            PanelLayoutParams layoutParams = (PanelLayoutParams)contentView.getLayoutParams();
            int
                contentWidth = contentView.getMeasuredWidth(),
                contentHeight = contentView.getMeasuredHeight();
            
            contentView.layout(spaceLeft + layoutParams.leftMargin,
                currentY + layoutParams.topMargin, spaceLeft + layoutParams.leftMargin + contentWidth,
                currentY + layoutParams.topMargin + contentHeight);
            currentY += layoutParams.topMargin + contentHeight + layoutParams.bottomMargin;
        }
        
        // the footer is placed directly below the content
        int contentBottom = currentY;
        
        // layout the header
        if (hasHeader) {
            PanelLayoutParams layoutParams = (PanelLayoutParams)headerView.getLayoutParams();
            int
                headerWidth = headerView.getMeasuredWidth(),
                headerContainerHeight = layoutParams.topMargin + headerView.getMeasuredHeight() +
                    layoutParams.bottomMargin;
            
            headerHeight = headerContainerHeight;
            headerView.layout(spaceLeft + layoutParams.leftMargin,
                currentY + layoutParams.topMargin, spaceLeft + layoutParams.leftMargin + headerWidth,
                currentY + layoutParams.topMargin + headerView.getMeasuredHeight());
            currentY += headerHeight;
        }
        
        // layout the shadow
        int obscuredHeaderHeight = (int)Math.floor(obscuredFactor * headerHeight);
        if (shadowView != null && showsDropShadow) {
            PanelLayoutParams layoutParams = (PanelLayoutParams)shadowView.getLayoutParams();
            int
                shadowWidth = shadowView.getMeasuredWidth(),
                shadowHeight = shadowView.getMeasuredHeight(),
                shadowMarker,
                shadowBottom;
            
            // The shadow hangs below the header, or below the content when there is no header, and
            // rises with the obscured header part.
            View previousView = hasHeader ? headerView : hasContent ? contentView : null;
            
            if (previousView != null) {
                shadowMarker = previousView.getLeft();
                shadowBottom = previousView.getBottom();
            }
            else {
                // With neither view present, the shadow is placed at the bottom-right corner of
                // this layout.
                shadowMarker = getWidth();
                shadowBottom = getHeight();
            }
            shadowView.layout(shadowMarker + layoutParams.leftMargin,
                shadowBottom - obscuredHeaderHeight,
                shadowMarker + layoutParams.leftMargin + shadowWidth,
                shadowBottom - obscuredHeaderHeight + shadowHeight);
        }
        
        // layout the secondary view
        if (secondaryView != null && secondaryView.getVisibility() != View.GONE) {
            PanelLayoutParams layoutParams = (PanelLayoutParams)secondaryView.getLayoutParams();
            int
                secondaryWidth = secondaryView.getMeasuredWidth(),
                secondaryHeight = secondaryView.getMeasuredHeight();
            
            // Shifts the view up by the obscured part of the header. With a header of 120 px and a
            // factor of 0.25, floor(30) moves it 30 px up over the header.
            secondaryView.layout(spaceLeft + layoutParams.leftMargin,
                currentY + layoutParams.topMargin - obscuredHeaderHeight,
                spaceLeft + layoutParams.leftMargin + secondaryWidth,
                currentY + layoutParams.topMargin - obscuredHeaderHeight + secondaryHeight);
            // Subtracting the shift here keeps the tertiary view directly under the moved
            // secondary view.
            currentY += layoutParams.topMargin + secondaryHeight + layoutParams.bottomMargin - obscuredHeaderHeight;
        }
        
        // layout the tertiary view
        if (tertiaryView != null && tertiaryView.getVisibility() != View.GONE) {
            PanelLayoutParams layoutParams = (PanelLayoutParams)tertiaryView.getLayoutParams();
            int
                tertiaryWidth = tertiaryView.getMeasuredWidth(),
                tertiaryHeight = tertiaryView.getMeasuredHeight();
            
            tertiaryView.layout(spaceLeft + layoutParams.leftMargin,
                currentY + layoutParams.topMargin, spaceLeft + layoutParams.leftMargin + tertiaryWidth,
                currentY + layoutParams.topMargin + tertiaryHeight);
        }
        
        // layout the footer
        if (footerView != null && footerView.getVisibility() != View.GONE) {
            PanelLayoutParams layoutParams = (PanelLayoutParams)footerView.getLayoutParams();
            int
                footerWidth = footerView.getMeasuredWidth(),
                footerHeight = footerView.getMeasuredHeight();
            
            // Uses contentBottom rather than currentY, so the footer covers the header, secondary
            // and tertiary area measured for it.
            footerView.layout(spaceLeft + layoutParams.leftMargin,
                contentBottom + layoutParams.topMargin, spaceLeft + layoutParams.leftMargin + footerWidth,
                contentBottom + layoutParams.topMargin + footerHeight);
        }
        
        // layout the overlay
        if (overlayView != null && overlayView.getVisibility() != View.GONE) {
            PanelLayoutParams layoutParams = (PanelLayoutParams)overlayView.getLayoutParams();
            int
                overlayWidth = overlayView.getMeasuredWidth(),
                overlayHeight = overlayView.getMeasuredHeight();
            
            // The overlay is measured to the whole stacked height and starts at the top, so it
            // covers every other panel.
            overlayView.layout(spaceLeft + layoutParams.leftMargin,
                getPaddingTop() + layoutParams.topMargin, spaceLeft + layoutParams.leftMargin + overlayWidth,
                getPaddingTop() + layoutParams.topMargin + overlayHeight);
        }
    }
    
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass finds the natural width. A second, EXACTLY pass follows whenever a
        // visible child does not match the available width or column snapping is on.
        measureContent(widthMeasureSpec, heightMeasureSpec);
        
        // remeasure if a visible child does not fill the available width
        int
            paddingWidth = getPaddingLeft() + getPaddingRight(),
            width = Math.max(getMeasuredWidth() - paddingWidth, 0);
        boolean
            changed = false;
        
        // see whether any visible child differs from the available width
        if (contentView != null && contentView.getVisibility() != GONE && contentView.getMeasuredWidth() != width) {
            changed = true;
        }
        if (headerView != null && headerView.getVisibility() != GONE && headerView.getMeasuredWidth() != width) {
            changed = true;
        }
        if (secondaryView != null && secondaryView.getVisibility() != GONE && secondaryView.getMeasuredWidth() != width) {
            changed = true;
        }
        if (tertiaryView != null && tertiaryView.getVisibility() != GONE && tertiaryView.getMeasuredWidth() != width) {
            changed = true;
        }
        
        // snap the width to a whole number of columns
        if (columnCount > 1) {
            // Column snapping always forces the second pass.
            changed = true;
            
            // get the width metrics
            int
                widthMode = MeasureSpec.getMode(widthMeasureSpec),
                widthSize = MeasureSpec.getSize(widthMeasureSpec),
                columnWidth = (int)(Math.ceil(width / (float)columnCount) * (double)columnCount);
            
            // Rounds up to whole columns, then clamps to the column limits. Width 1000 with
            // columnCount 96 gives ceil(10.42) = 11, which is 1056, kept within 96 and maxColumns
            // * 96.
            columnWidth = Math.max(Math.min(columnWidth, maxColumns * columnCount), minColumns * columnCount);
            
            // determine the width of column
            switch (widthMode) {
                case MeasureSpec.AT_MOST:
                case MeasureSpec.EXACTLY:
                    width = Math.max(widthSize - paddingWidth, 0);
                    // With a bounded spec the parent size caps the snapped width.
                    width = Math.min(width, columnWidth);

                    // ensure we are at most the maximum number of columns
                    width = Math.min(width, maxColumns * columnCount);
                    break;
                    
                case MeasureSpec.UNSPECIFIED:
                default:
                    // use the column-aligned width
                    width = columnWidth;
                    break;
            }
        }
        
        // remeasure with the adjusted width
        if (changed) {
            // EXACTLY makes each child fill the chosen width in the second pass.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width + paddingWidth, MeasureSpec.EXACTLY);
            measureContent(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
    // measures all content views
    private void measureContent(int widthMeasureSpec, int heightMeasureSpec) {
        boolean hasContent = contentView != null && contentView.getVisibility() != GONE;
        int
            measuredHeight = 0,
            measuredWidth = 0,
            childState = 0,
            maxWidth = 0,
            contentHeight = 0,
            tertiaryHeight = 0,
            headerHeight = 0;
        float
            obscureFactor = getContentHeaderObscureFactor();
        
        // measure the content
        if (hasContent) {
            measureChildWithMargins(contentView, widthMeasureSpec, 0, heightMeasureSpec, 0);
            childState = combineMeasuredStates(childState, contentView.getMeasuredState());
            contentHeight = getOuterHeight(contentView);
            measuredWidth = contentView.getMeasuredWidth();
            maxWidth = Math.max(maxWidth, getOuterWidth(contentView));
            measuredHeight += contentHeight;
        }
        
        // measure the header
        if (headerView != null && headerView.getVisibility() != GONE) {
            // heightUsed is the content height, so the header gets only the space below the
            // content.
            measureChildWithMargins(headerView, widthMeasureSpec, 0, heightMeasureSpec, measuredHeight);
            childState = combineMeasuredStates(childState, headerView.getMeasuredState());
            headerHeight = getOuterHeight(headerView);
            measuredWidth = Math.max(measuredWidth, headerView.getMeasuredWidth());
            maxWidth = Math.max(maxWidth, getOuterWidth(headerView));
            measuredHeight += headerHeight;
        }
        
        // measure the tertiary view
        if (tertiaryView != null && tertiaryView.getVisibility() != GONE) {
            measureChildWithMargins(tertiaryView, widthMeasureSpec, 0, heightMeasureSpec, measuredHeight);
            childState = combineMeasuredStates(childState, tertiaryView.getMeasuredState());
            tertiaryHeight = getOuterHeight(tertiaryView);
            maxWidth = Math.max(maxWidth, getOuterWidth(tertiaryView));
            measuredHeight += tertiaryHeight;
        }
        
        // measure secondary view
        if (secondaryView != null && secondaryView.getVisibility() != GONE) {
            // Only the visible part of the header counts as used height, so the secondary view can
            // grow as the header is obscured. Header 120 px at factor 0.25 uses ceil(90) = 90 px.
            measureChildWithMargins(secondaryView, widthMeasureSpec, 0, heightMeasureSpec,
                (int)Math.ceil(headerHeight * (1f - obscureFactor)) + contentHeight + tertiaryHeight);
            childState = combineMeasuredStates(childState, secondaryView.getMeasuredState());
            maxWidth = Math.max(maxWidth, getOuterWidth(secondaryView));
            measuredHeight += getOuterHeight(secondaryView);
        }
        
        // measure footer 
        if (footerView != null && footerView.getVisibility() != GONE) {
            // The footer is forced to the widest outer child width and to the stack height minus
            // the content height.
            measureChildWithMargins(footerView,
                MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                0,
                MeasureSpec.makeMeasureSpec(Math.max(measuredHeight - contentHeight, 0), 
                    MeasureSpec.EXACTLY),
                0);
            childState = combineMeasuredStates(childState, footerView.getMeasuredState());
        }
        
        // measure overlay
        if (overlayView != null && overlayView.getVisibility() != GONE) {
            measureChildWithMargins(overlayView, MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                0, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY), 0);
            childState = combineMeasuredStates(childState, overlayView.getMeasuredState());
        }
        
        // measure shadow
        if (shadowView != null && showsDropShadow) {
            // Mode 0 is UNSPECIFIED, so the shadow takes its background's minimum height, while
            // its width matches the widest content or header.
            measureChildWithMargins(shadowView, MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                0, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
        }
        
        // we're done
        maxWidth += getPaddingLeft() + getPaddingRight();
        measuredHeight += getPaddingTop() + getPaddingBottom();
        measuredWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
        measuredHeight = Math.max(measuredHeight, getSuggestedMinimumHeight());
        // The height state bits must be shifted into place before resolveSizeAndState will accept
        // them.
        setMeasuredDimension(resolveSizeAndState(measuredWidth, widthMeasureSpec, childState),
            resolveSizeAndState(measuredHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
    }
    
    /**
     * Sets a value that indicates whether the header shadow is to be
     * displayed.
     * @param value <code>true</code> to show the shadow; otherwise,
     * <code>false</code>.
     */
    public void setShowsDropShadow(boolean value) {
        if (showsDropShadow != value) {
            showsDropShadow = value;
            requestLayout();
        }
    }
    
    public void setContentHeaderObscureFactor(float value) {
        // ObjectAnimator drives this setter through the property name
        // "contentHeaderObscureFactor", so renaming it breaks the header animation.
        if (value != contentHeaderObscureFactor) {
            contentHeaderObscureFactor = value;
            requestLayout();
        }
    }
    
    /**
     * Generates the default layout parameters.
     * @return The default layout parameters.
     */
    @Override
    protected PanelLayoutParams generateDefaultLayoutParams() {
        return new PanelLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
    
    @Override
    public PanelLayoutParams generateLayoutParams(AttributeSet atts) {
        return new PanelLayoutParams(getContext(), atts);
    }
    
    @Override
    protected PanelLayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return new PanelLayoutParams(lp);
    }
    
    /**
     * Sets the visibility of the header.
     * @param visible Specify <code>true</code> to display the header; otherwise, <code>false</code>.
     * @param duration If a positive value, specifies the duration of the animation; otherwise, the
     * state changes immediately.
     */
    public void setHeaderVisible(final boolean visible, long duration) {
        setHeaderVisibleAnimated(visible, duration, null);
    }
    
    /**
     * Sets the visibility of the header.
     * @param visible Specify <code>true</code> to display the header; otherwise, <code>false</code>.
     * @param duration If a positive value, specifies the duration of the animation; otherwise, the
     * state changes immediately.
     * @param endAction A runnable to run when the animation ends.
     */
    public void setHeaderVisibleAnimated(final boolean visible, long duration, final Runnable endAction) {
        // ignore the request if our state is the same..
        if (headerView == null || visible && (getContentHeaderObscureFactor() == 0f)) {
            return;
        }
        // The getter reports 1 for a missing or non-visible header. Hiding such a header returns
        // here at once, while showing it always goes on.
        if (!visible && (getContentHeaderObscureFactor() == 1f)) {
            return;
        }
        
        // build the animation if we are to animate the change
        ObjectAnimator newAnimator = null;
        // The animation starts from the current factor, so a request that reverses a running
        // animation continues from where it is.
        if (duration > 0) {
            if (visible) {
                newAnimator = ObjectAnimator.ofFloat(this, "contentHeaderObscureFactor",
                    getContentHeaderObscureFactor(), 0);
            }
            else {
                newAnimator = ObjectAnimator.ofFloat(this, "contentHeaderObscureFactor",
                    getContentHeaderObscureFactor(), 1);
            }
        }
        
        // cancel any previous animator
        if (animator != null) {
            // Cancelling also fires the old end listener. That listener sets animator to null and
            // may make the header GONE, so it must run before the new animator is stored and
            // before the header is made VISIBLE.
            animator.cancel();
            animator = null;
        }
        
        // see if we are to animate
        if (newAnimator != null) {
            // assign the new animator
            if (visible) {
                // The header is made VISIBLE first, because the getter returns the animated factor
                // only for a VISIBLE header.
                headerView.setVisibility(View.VISIBLE);
            }
            animator = newAnimator;
            animator.setDuration(duration);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    animator = null;
                }
                
                @Override
                public void onAnimationEnd(Animator animation) {
                    animator = null;
                    // The header stays VISIBLE throughout a hide animation so that the slide can
                    // be seen, and it becomes GONE only at the end.
                    if (!visible) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (endAction != null) {
                        endAction.run();
                    }
                }
                
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
                
                @Override
                public void onAnimationStart(Animator animation) {
                }
            });
            animator.start();
        }
        else {
            // A duration of zero or less skips animation and sets the final state and factor at
            // once.
            headerView.setVisibility(visible ? View.VISIBLE : View.GONE);
            contentHeaderObscureFactor = visible ? 0 : 1;
            if (endAction != null) {
                endAction.run();
            }
        }
    }
    
    // gets a value that corresponds to the width
    private int getOuterWidth(View child) {
        MarginLayoutParams lp = (PanelLayoutParams)child.getLayoutParams();
        return child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }
    
    private int getOuterHeight(View child) {
        MarginLayoutParams lp = (PanelLayoutParams)child.getLayoutParams();
        return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }
}
