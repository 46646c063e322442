/*
 * Abstract card container that stacks up to three panel children (header, content and footer) from
 * top to bottom and places up to three overlay children over them. Each child's
 * CardView.LayoutParams names its slot. After inflation, preparePanelViews maps the children to
 * fields, and getPanelView, onMeasure and onLayout then read those fields. Measuring handles
 * header, footer and content in that order, then sizes the touch and content overlays to the
 * content's box and the full overlay to the whole stacked area. Selectable and selected flags live
 * here and reach subclasses through the onSelectableChanged and onSelectedChanged hooks, which run
 * only when a flag actually changes.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.altarel.RealPlayerCloud.R;

public abstract class CardView extends ViewGroup {

    // Member variables

    private View mHeaderView;

    /**
     * Panel slot fields are filled only by preparePanelViews; each stays null when no child claims
     * its slot, and every use in this class checks for null first.
     */
    private View mContentView;

    private View mFooterView;

    private View mContentOverlayView;

    /**
     * The touch overlay is measured and placed over the content box only, and only while the
     * content view is not GONE.
     */
    private View mTouchOverlayView;

    /**
     * The full overlay is sized to the whole stacked header, content and footer area and ends up
     * drawn above every other panel.
     */
    private View mOverlayView;
    
    /**
     * Raw selectable flag; isSelectable also requires the view to be enabled before it reports
     * true.
     */
    private boolean mIsSelectable;

    /**
     * The selected state is held here because setSelected below does not call through to the
     * superclass.
     */
    private boolean mIsSelected;

    // Constructors

    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Custom method

    public void noteArtworkDidChange() {
    }
    
    // Custom property

    public View getPanelView(int panelSlot) {
        // Maps a slot constant to its field and returns null when the slot is valid but empty; any
        // value outside SLOT_HEADER to SLOT_OVERLAY, such as 6 or -1, falls through to the
        // exception.
        switch (panelSlot) {
            case LayoutParams.SLOT_HEADER:
                return mHeaderView;

            case LayoutParams.SLOT_CONTENT:
                return mContentView;

            case LayoutParams.SLOT_FOOTER:
                return mFooterView;

            case LayoutParams.SLOT_CONTENT_OVERLAY:
                return mContentOverlayView;

            case LayoutParams.SLOT_TOUCH_OVERLAY:
                return mTouchOverlayView;

            case LayoutParams.SLOT_OVERLAY:
                return mOverlayView;
        }

        // Bad panel slot type received
        throw new IllegalArgumentException();
    }

    /**
     * Returns the touch overlay only when it is a CardTouchOverlayView, and null when the slot is
     * empty or holds another view type.
     */
    public CardTouchOverlayView getTouchOverlay() {
        return (mTouchOverlayView instanceof CardTouchOverlayView) ?
                (CardTouchOverlayView) mTouchOverlayView : null;
    }

    public final boolean isSelectable() {
        // A card whose flag is set but which is disabled reports false, so subclass code that
        // consults this treats a disabled card as not selectable.
        return mIsSelectable && isEnabled();
    }

    public final void setSelectable(boolean selectable) {
        // The hook fires only on a real change, so calling setSelectable(true) twice invokes
        // onSelectableChanged once; the hook receives the raw flag, not the enabled-adjusted
        // value.
        if (selectable != mIsSelectable) {
            mIsSelectable = selectable;

            onSelectableChanged(selectable);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#isSelected()
     */
    @Override
    public final boolean isSelected() {
        return mIsSelected;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#setSelected(boolean)
     */
    @Override
    public final void setSelected(boolean selected) {
        // Same change-only rule as setSelectable; the superclass setter is never called, so the
        // state is held only in mIsSelected.
        if (selected != mIsSelected) {
            mIsSelected = selected;

            onSelectedChanged(selected);
        }
    }

    /**
     * Empty hook for subclasses, called after mIsSelectable has already been updated.
     */
    protected void onSelectableChanged(boolean selectable) {
    }
    
    /**
     * Empty hook for subclasses, called after mIsSelected has already been updated.
     */
    protected void onSelectedChanged(boolean selected) {
    }

    // Internal

    private int getMeasuredChildWidthWithMargins(View child) {
        // The cast relies on every child carrying CardView.LayoutParams, which checkLayoutParams
        // enforces. The sum is the horizontal space the child claims: a 200-wide child with
        // margins 8 and 8 gives 216.
        LayoutParams params = (LayoutParams) child.getLayoutParams();

        return child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
    }

    private int getMeasuredChildHeightWithMargins(View child) {
        // Vertical counterpart, used to add up the stacked header, footer and content heights in
        // onMeasure.
        LayoutParams params = (LayoutParams) child.getLayoutParams();

        return child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
    }

    /**
     * Scans all children once, assigns each to the field for its panelSlot, and then reorders the
     * children for drawing.
     */
    private void preparePanelViews() {
        // Re-assign panel views
        final int childCount = getChildCount();

        // All slots are cleared first so a rescan never keeps a stale reference. If two children
        // share a slot, the later index wins. A slot value outside 0 to 5 leaves that child
        // unassigned, so it is neither measured nor laid out by this class.
        mHeaderView = mContentView = mFooterView = mContentOverlayView = mTouchOverlayView = mOverlayView = null;
        View childView = null;

        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            childView = getChildAt(childIndex);

            // This cast relies on checkLayoutParams having converted any foreign params to
            // CardView.LayoutParams.
            final int panelSlot = ((LayoutParams) childView.getLayoutParams()).panelSlot;

            switch (panelSlot) {
                case LayoutParams.SLOT_HEADER:
                    mHeaderView = childView;
                    break;

                case LayoutParams.SLOT_CONTENT:
                    mContentView = childView;
                    break;

                case LayoutParams.SLOT_FOOTER:
                    mFooterView = childView;
                    break;

                case LayoutParams.SLOT_CONTENT_OVERLAY:
                    mContentOverlayView = childView;
                    break;

                case LayoutParams.SLOT_TOUCH_OVERLAY:
                    mTouchOverlayView = childView;
                    break;

                case LayoutParams.SLOT_OVERLAY:
                    mOverlayView = childView;
                    break;
            }
        }

        // Fix child views' Z order
        fixZOrderOfChildViews();
    }

    /**
     * bringToFront moves a child to the end of the child list, so the calls run from lowest to
     * highest. The footer, never moved, stays below the header, followed by content, touch overlay
     * and content overlay, with the full overlay drawn last on top. Where they overlap, the later
     * views also get touch events before the touch overlay, since ViewGroup dispatches touches
     * from the topmost child down.
     */
    private void fixZOrderOfChildViews() {
        if (null != mHeaderView) {
            mHeaderView.bringToFront();
        }

        if (null != mContentView) {
            mContentView.bringToFront();
        }

        if (null != mTouchOverlayView) {
            mTouchOverlayView.bringToFront();
        }

        if (null != mContentOverlayView) {
            mContentOverlayView.bringToFront();
        }

        if (null != mOverlayView) {
            mOverlayView.bringToFront();
        }
    }

    // ViewGroup

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params span the card's width and wrap their height; they get
        // SLOT_CONTENT and TOP|LEFT from the field initialisers.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Used during XML inflation, so the slot and gravity attributes are read from each child's
        // own tag.
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
        // Converts foreign params. The copy constructor keeps width and height, while panelSlot
        // and gravity fall back to their defaults, so a converted child lands in the content slot.
        return new LayoutParams(p);
    }
    
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Any child whose params fail this check is converted through the method above when it is
        // added, which is what makes the casts in measuring and layout hold.
        return (p instanceof LayoutParams);
    }
    
    @Override
    protected void onFinishInflate() {
        // Runs after all XML children are attached, so this is where the panel fields get
        // assigned. Nothing else in this class reassigns them, so children added or removed later
        // do not change the slot fields.
        super.onFinishInflate();

        // Prepare panel views
        preparePanelViews();
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Reports CardView as the class name for every subclass, so accessibility services see a
        // single card type.
        event.setClassName(CardView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Node info gets the same class name as the events above.
        info.setClassName(CardView.class.getName());
    }
    
    /**
     * Final, so subclasses cannot change the stacking and overlay sizing rules.
     */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Determine if content view is visible
        final boolean isContentViewVisible =
                (null != mContentView) && (View.GONE != mContentView.getVisibility());

        // Padding is added back into the overlay specs below because measureChildWithMargins
        // subtracts the parent's padding from any spec it is given.
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        int maxChildWidth = 0;
        int maxChildHeight = 0;
        // Gathers each child's too-small flags through combineMeasuredStates so the card can
        // report them along with its own size.
        int measureState = 0;

        // Measure header view
        if ((null != mHeaderView) && (View.GONE != mHeaderView.getVisibility())) {
            // The header is measured first against the full parent spec with nothing used, and its
            // height with margins starts the running total.
            measureChildWithMargins(mHeaderView, widthMeasureSpec, 0, heightMeasureSpec, 0);
            measureState =
                    View.combineMeasuredStates(measureState, mHeaderView.getMeasuredState());

            // Update maximum child width and height
            maxChildWidth = Math.max(maxChildWidth, getMeasuredChildWidthWithMargins(mHeaderView));
            maxChildHeight += getMeasuredChildHeightWithMargins(mHeaderView);
        }

        // Measure footer view
        if ((null != mFooterView) && (View.GONE != mFooterView.getVisibility())) {
            // The footer is measured before the content and is given the header's height as used
            // space. Under an AT_MOST or EXACTLY height, the content measured next therefore gets
            // only what header and footer leave.
            measureChildWithMargins(mFooterView, widthMeasureSpec, 0, heightMeasureSpec, maxChildHeight);
            measureState =
                    View.combineMeasuredStates(measureState, mFooterView.getMeasuredState());

            // Update maximum child width and height
            maxChildWidth = Math.max(maxChildWidth, getMeasuredChildWidthWithMargins(mFooterView));
            maxChildHeight += getMeasuredChildHeightWithMargins(mFooterView);
        }

        int contentOverlayWidthWithMargins = 0;
        int contentOverlayHeightWithMargins = 0;
        // Content is measured last of the stacked panels, with header plus footer height as used
        // space. Its size with margins then sets the box that the two content-bound overlays must
        // fill.
        if (isContentViewVisible) {
            // Measure content view
            measureChildWithMargins(mContentView, widthMeasureSpec, 0, heightMeasureSpec, maxChildHeight);
            measureState =
                    View.combineMeasuredStates(measureState, mContentView.getMeasuredState());

            // Store content view dimensions for the overlays
            contentOverlayWidthWithMargins = getMeasuredChildWidthWithMargins(mContentView);
            contentOverlayHeightWithMargins = getMeasuredChildHeightWithMargins(mContentView);

            // Update maximum child width and height
            maxChildWidth = Math.max(maxChildWidth, contentOverlayWidthWithMargins);
            maxChildHeight += contentOverlayHeightWithMargins;

            // Example: content plus margins 216 wide and padding 4 plus 4 give a 224 EXACTLY spec.
            // After measureChildWithMargins removes that padding, an overlay with MATCH_PARENT
            // width and no margins gets exactly 216.
            if (null != mTouchOverlayView && (View.GONE != mTouchOverlayView.getVisibility())) {
                // Measure touch overlay view
                final int touchOverlayWidthSpec =
                        MeasureSpec.makeMeasureSpec(contentOverlayWidthWithMargins + paddingWidth, MeasureSpec.EXACTLY);
                final int touchOverlayHeightSpec =
                        MeasureSpec.makeMeasureSpec(contentOverlayHeightWithMargins + paddingHeight, MeasureSpec.EXACTLY);
                measureChildWithMargins(mTouchOverlayView, touchOverlayWidthSpec, 0, touchOverlayHeightSpec, 0);
                measureState =
                        View.combineMeasuredStates(measureState, mTouchOverlayView.getMeasuredState());
            }
        }

        // The content overlay uses the same box as the touch overlay, again only while the content
        // is visible; a GONE content view leaves both overlays unmeasured.
        if (isContentViewVisible) {
            // Measure content overlay view
            final int contentOverlayWidthSpec =
                    MeasureSpec.makeMeasureSpec(contentOverlayWidthWithMargins + paddingWidth, MeasureSpec.EXACTLY);
            final int contentOverlayHeightSpec =
                    MeasureSpec.makeMeasureSpec(contentOverlayHeightWithMargins + paddingHeight, MeasureSpec.EXACTLY);

            if (null != mContentOverlayView && (View.GONE != mContentOverlayView.getVisibility())) {
                measureChildWithMargins(mContentOverlayView, contentOverlayWidthSpec, 0, contentOverlayHeightSpec, 0);
                measureState =
                        View.combineMeasuredStates(measureState, mContentOverlayView.getMeasuredState());
            }
        }

        // Measure overlay
        if ((null != mOverlayView) && (View.GONE != mOverlayView.getVisibility())) {
            // Sized to the widest panel by the summed panel heights. With widest 216 and heights
            // 40, 216 and 48, a MATCH_PARENT overlay with no margins gets 216 by 304 once padding
            // is removed again.
            int contentWidthSpec =
                    MeasureSpec.makeMeasureSpec(maxChildWidth + paddingWidth, MeasureSpec.EXACTLY);
            int contentHeightSpec =
                    MeasureSpec.makeMeasureSpec(maxChildHeight + paddingHeight, MeasureSpec.EXACTLY);
            measureChildWithMargins(mOverlayView, contentWidthSpec, 0, contentHeightSpec, 0);
            measureState =
                    View.combineMeasuredStates(measureState, mOverlayView.getMeasuredState());
        }

        // Overlays never add to the card's size; only padding plus the widest stacked panel
        // counts, or the suggested minimum if that is larger.
        final int selfWidth =
                Math.max(getPaddingLeft() + maxChildWidth + getPaddingRight(),
                        getSuggestedMinimumWidth());
        // getMeasuredState packs the height flag shifted down into the low bits, so the height
        // call below shifts the combined state back up to the position resolveSizeAndState
        // expects.
        final int selfHeight =
                Math.max(getPaddingTop() + maxChildHeight + getPaddingBottom(),
                        getSuggestedMinimumHeight());

        // Set self dimensions
        setMeasuredDimension(resolveSizeAndState(selfWidth, widthMeasureSpec, measureState),
                resolveSizeAndState(selfHeight, heightMeasureSpec, measureState << MEASURED_HEIGHT_STATE_SHIFT));
    }
    
    /**
     * Places header, content and footer top to bottom from the top padding, then lays the overlays
     * over them at their measured sizes. Like onMeasure, it skips null and GONE panels.
     */
    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        // Determine if header view is visible
        final boolean isHeaderViewVisible =
                (null != mHeaderView) && (View.GONE != mHeaderView.getVisibility());

        // Determine if content view is visible
        final boolean isContentViewVisible =
                (null != mContentView) && (View.GONE != mContentView.getVisibility());

        // Determine if footer view is visible
        final boolean isFooterViewVisible =
                (null != mFooterView) && (View.GONE != mFooterView.getVisibility());

        // Determine layout dimensions
        int childLeft = getPaddingLeft();
        // Right edge inside the padding, used by RIGHT and CENTER_HORIZONTAL placement.
        int childRight = getWidth() - getPaddingRight();
        int childTop = getPaddingTop();

        // Running height of the panels already placed, including their vertical margins.
        int yOffset = 0;

        // Layout header view
        if (isHeaderViewVisible) {
            LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();

            int width = mHeaderView.getMeasuredWidth();
            int height = mHeaderView.getMeasuredHeight();

            // Only horizontal gravity applies to stacked panels; a gravity with no horizontal part
            // falls to the default left placement.
            int horizontalGravity = params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;

            int gravityAdjustedChildLeft;
            switch (horizontalGravity) {
                case Gravity.LEFT:
                default:
                    gravityAdjustedChildLeft = childLeft + params.leftMargin;
                    break;

                case Gravity.RIGHT:
                    gravityAdjustedChildLeft = (childRight - params.rightMargin) - width;
                    break;

                case Gravity.CENTER_HORIZONTAL:
                    // Centres the child plus its margins in the inner width. With childLeft 4,
                    // childRight 316, width 100 and margins 10 and 10, left = 4 + (312 - 120) / 2
                    // + 10 = 110.
                    gravityAdjustedChildLeft = childLeft +
                            (((childRight - childLeft) - (params.leftMargin + width + params.rightMargin)) / 2) + params.leftMargin;
                    break;
            }

            // The top is shifted by the top margin only; yOffset then advances by the height plus
            // both margins.
            mHeaderView.layout(gravityAdjustedChildLeft, childTop + params.topMargin,
                    gravityAdjustedChildLeft + width, childTop + params.topMargin + height);

            // Advance vertical offset
            yOffset += height + params.topMargin + params.bottomMargin;
        }

        // Layout content view
        final int contentViewTop = childTop + yOffset;

        // Height of the content box including its vertical margins, later used as the range for
        // the content overlay's vertical gravity; it stays 0 when the content is GONE.
        int contentOverlayHeight = 0;
        if (isContentViewVisible) {
            LayoutParams params = (LayoutParams) mContentView.getLayoutParams();

            int width = mContentView.getMeasuredWidth();
            int height = mContentView.getMeasuredHeight();

            int horizontalGravity = params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;

            int gravityAdjustedChildLeft;
            switch (horizontalGravity) {
                case Gravity.LEFT:
                default:
                    gravityAdjustedChildLeft = childLeft + params.leftMargin;
                    break;

                case Gravity.RIGHT:
                    gravityAdjustedChildLeft = (childRight - params.rightMargin) - width;
                    break;

                case Gravity.CENTER_HORIZONTAL:
                    gravityAdjustedChildLeft = childLeft +
                            (((childRight - childLeft) - (params.leftMargin + width + params.rightMargin)) / 2) + params.leftMargin;
                    break;
            }

            mContentView.layout(gravityAdjustedChildLeft, contentViewTop + params.topMargin,
                    gravityAdjustedChildLeft + width, contentViewTop + params.topMargin + height);

            // Advance vertical offset
            contentOverlayHeight += params.topMargin + height + params.bottomMargin;
            yOffset += contentOverlayHeight;
        }

        // Layout footer view
        if (isFooterViewVisible) {
            LayoutParams params = (LayoutParams) mFooterView.getLayoutParams();

            int width = mFooterView.getMeasuredWidth();
            int height = mFooterView.getMeasuredHeight();

            int horizontalGravity = params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;

            int gravityAdjustedChildLeft;
            switch (horizontalGravity) {
                case Gravity.LEFT:
                default:
                    gravityAdjustedChildLeft = childLeft + params.leftMargin;
                    break;

                case Gravity.RIGHT:
                    gravityAdjustedChildLeft = (childRight - params.rightMargin) - width;
                    break;

                case Gravity.CENTER_HORIZONTAL:
                    gravityAdjustedChildLeft = childLeft +
                            (((childRight - childLeft) - (params.leftMargin + width + params.rightMargin)) / 2) + params.leftMargin;
                    break;
            }

            // The footer is placed below everything stacked so far, after the content, even though
            // onMeasure measured it before the content.
            mFooterView.layout(gravityAdjustedChildLeft, childTop + yOffset + params.topMargin,
                    gravityAdjustedChildLeft + width, childTop + yOffset + params.topMargin + height);

            // Advance vertical offset
            yOffset += params.topMargin + height + params.bottomMargin;
        }

        // The touch overlay ignores gravity and is pinned to the content's top and to the left
        // padding plus its own margins, matching the box it was measured for.
        if (isContentViewVisible && (null != mTouchOverlayView) && (View.GONE != mTouchOverlayView.getVisibility())) {
            LayoutParams params = (LayoutParams) mTouchOverlayView.getLayoutParams();

            final int width = mTouchOverlayView.getMeasuredWidth();
            final int height = mTouchOverlayView.getMeasuredHeight();

            // Lay out touch overlay view
            mTouchOverlayView.layout(childLeft + params.leftMargin, contentViewTop + params.topMargin,
                    childLeft + params.leftMargin + width, contentViewTop + params.topMargin + height);
        }

        if (isContentViewVisible && (null != mContentOverlayView) && (View.GONE != mContentOverlayView.getVisibility())) {
            LayoutParams params = (LayoutParams) mContentOverlayView.getLayoutParams();

            int width = mContentOverlayView.getMeasuredWidth();
            int height = mContentOverlayView.getMeasuredHeight();

            // Vertical gravity is resolved within the content box, not within the whole card.
            int verticalGravity = params.gravity & Gravity.VERTICAL_GRAVITY_MASK;

            int gravityAdjustedChildTop;
            switch (verticalGravity) {
                case Gravity.BOTTOM:
                    // Bottom-aligns within the content box. With contentViewTop 50,
                    // contentOverlayHeight 216, bottom margin 4 and height 40, top = 50 + 216 - 4
                    // - 40 = 222.
                    gravityAdjustedChildTop =
                            (contentViewTop + contentOverlayHeight) - params.bottomMargin - height;
                    break;

                case Gravity.CENTER_VERTICAL:
                    gravityAdjustedChildTop = contentViewTop +
                            ((contentOverlayHeight - (params.topMargin + height + params.bottomMargin)) / 2) + params.topMargin;
                    break;

                case Gravity.TOP:
                default:
                    gravityAdjustedChildTop = contentViewTop + params.topMargin;
                    break;
            }

            // Horizontal gravity uses the full inner width, the same as the stacked panels.
            int horizontalGravity = params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;

            int gravityAdjustedChildLeft;
            switch (horizontalGravity) {
                case Gravity.RIGHT:
                    gravityAdjustedChildLeft = (childRight - params.rightMargin) - width;
                    break;

                case Gravity.CENTER_HORIZONTAL:
                    gravityAdjustedChildLeft = childLeft +
                            (((childRight - childLeft) - (params.leftMargin + width + params.rightMargin)) / 2) + params.leftMargin;
                    break;

                case Gravity.LEFT:
                default:
                    gravityAdjustedChildLeft = childLeft + params.leftMargin;
                    break;
            }

            // Lay out content overlay view
            mContentOverlayView.layout(gravityAdjustedChildLeft, gravityAdjustedChildTop,
                    gravityAdjustedChildLeft + width, gravityAdjustedChildTop + height);
        }

        // The full overlay starts at the top-left padding plus its margins, covering the region it
        // was measured for.
        if ((null != mOverlayView) && (View.GONE != mOverlayView.getVisibility())) {
            LayoutParams params = (LayoutParams) mOverlayView.getLayoutParams();

            int width = mOverlayView.getMeasuredWidth();
            int height = mOverlayView.getMeasuredHeight();

            // Lay out overlay view
            mOverlayView.layout(childLeft + params.leftMargin, childTop + params.topMargin,
                    childLeft + params.leftMargin + width, childTop + params.topMargin + height);
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // False tells the framework this is not a scrolling container, so pressed feedback on
        // children shows at once instead of after a tap delay.
        return false;
    }

    // LayoutParams

    /**
     * Holds layout parameters for the card's panel views.
     */
    public static class LayoutParams extends MarginLayoutParams {

        /** Specifies that this view should be positioned at the header area. */
        public static final int SLOT_HEADER = 0;

        /** Specifies that this view should be positioned at the content area. */
        public static final int SLOT_CONTENT = 1;

        /** Specifies that this view should be positioned at the footer area. */
        public static final int SLOT_FOOTER = 2;

        /** Specifies that this view should be positioned at the content overlay area. */
        public static final int SLOT_CONTENT_OVERLAY = 3;

        /** Specifies that this view should be positioned at the touch overlay area. */
        public static final int SLOT_TOUCH_OVERLAY = 4;

        /** Specifies that this view should be positioned at the overlay area. */
        public static final int SLOT_OVERLAY = 5;

        /**
         * Defines the panel slot that this physical view maps to. It may be one of
         * {@link #SLOT_HEADER}, {@link #SLOT_CONTENT}, {@link #SLOT_FOOTER},
         * {@link #SLOT_CONTENT_OVERLAY}, {@link #SLOT_TOUCH_OVERLAY} or
         * {@link #SLOT_OVERLAY}.
         */
        public int panelSlot = SLOT_CONTENT;

        /**
         * Defines how a view should be laid out. It may be one of
         * {@link Gravity#LEFT}, {@link Gravity#CENTER_HORIZONTAL},
         * {@link Gravity#RIGHT}, {@link Gravity#TOP},
         * {@link Gravity#CENTER_VERTICAL}, and {@link Gravity#BOTTOM}.
         */
        public int gravity = Gravity.TOP | Gravity.LEFT;

        /**
         * Construct an instance of layout parameters from {@code android.view.ViewGroup.LayoutParams} object.
         * 
         * @param source
         *            the source value
         */
        public LayoutParams(android.view.ViewGroup.LayoutParams source) {
            super(source);
        }

        /**
         * Construct an instance of layout parameters from an attribute set.
         * 
         * @param context
         *            the content
         * @param attrs
         *            the attribute set
         */
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);

            // Local
            TypedArray a;

            // Retrieve attributes
            a = context.obtainStyledAttributes(attrs, R.styleable.CardView);
            // Attributes the child does not set keep the field defaults, SLOT_CONTENT and
            // TOP|LEFT.
            this.panelSlot = a.getInt(14, this.panelSlot);
            this.gravity = a.getInt(13, this.gravity);
            // The TypedArray must be recycled once its values are read.
            a.recycle();
        }

        /**
         * Construct an instance of layout parameters with the given width and height.
         * 
         * @param width
         *            the width
         * @param height
         *            the height
         */
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

}
