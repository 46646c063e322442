/*
 * Shows a content view in its own application panel window over an anchor view's window. The
 * content is either aligned to the anchor (showAt) or placed beside it with an arrow
 * (showWithArrow, showAroundAnchor). Each show stores the anchor and placement settings and puts
 * the content into the inner PopoverContainer. updateBounds then measures it and computes a screen
 * rectangle clamped to the anchor window's visible frame, and attachWindow adds the window and
 * listens to the anchor. Anchor layout changes rerun updateLayout, while the back key, outside
 * touches or the parent view detaching call dismiss. Content must be set before showing, and show
 * calls are ignored while already showing.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.altarel.RealPlayerCloud.R;

import java.lang.ref.WeakReference;

/**
 * Implements both listener interfaces so it can register itself on the anchor: layout changes
 * reposition the window, and detaching the stored parent view dismisses it.
 */
public class Popover implements View.OnLayoutChangeListener, View.OnAttachStateChangeListener
{
    // Placement of the popover relative to its anchor, also used as arrow direction
    private static final int DIRECTION_LEFT = 0;
    private static final int DIRECTION_TOP = 1;
    private static final int DIRECTION_RIGHT = 2;
    private static final int DIRECTION_BOTTOM = 3;

    /**
     * Called from dismiss() after the window is removed and isShowing() is false, but while
     * getAnchor() still returns the anchor.
     */
    public interface OnDismissListener
    {
        void onDismiss();
    }

    /**
     * Single-child ViewGroup that is the root of the popover window. It lays the content inside
     * its background's padding, draws the arrow in that padding, and turns back key presses and
     * outside touches into dismiss() calls on the outer Popover.
     */
    private final class PopoverContainer extends ViewGroup
    {
        /**
         * One of the DIRECTION_ constants, or -1 for no arrow; onDraw skips drawing on -1.
         */
        private int arrowDirection;
        /**
         * Minimum gap, 2dp, kept between the arrow's edge and the padding corners when clamping
         * its position.
         */
        private int arrowInset;
        private Drawable arrowDrawable;
        private int backgroundRes;
        private View content;
        /**
         * Arrow centre along the edge facing the anchor, in container pixels: x for top and bottom
         * placements, y for left and right ones. onDraw clamps it.
         */
        private int arrowOffset;

        public PopoverContainer(Context context)
        {
            super(context);
            
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            arrowInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                2, dm);
        }

        /**
         * Replaces the only child. Passing the same view again does nothing, and null just removes
         * the current child, as dismiss() does so the content can be added again later.
         */
        public void setContent(View content)
        {
            if (this.content != content)
            {
                if (this.content != null)
                    removeView(this.content);

                this.content = content;

                if (this.content != null)
                    addView(this.content);
            }
        }

        public void setArrowOffset(int offset)
        {
            if (arrowOffset != offset)
            {
                this.arrowOffset = offset;
                invalidate();
            }
        }

        /**
         * A ViewGroup skips onDraw while willNotDraw is set, so drawing is enabled only when there
         * is an arrow to paint; a resid of 0 removes the arrow.
         */
        public void setArrowResource(int resid)
        {
            if (resid != 0)
                arrowDrawable = getContext().getResources().getDrawable(resid);
            else
                arrowDrawable = null;
            setWillNotDraw(arrowDrawable == null);
            invalidate();
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event)
        {
            // With consumeBackKey the back key is swallowed and nothing is dismissed. Otherwise
            // the down press is tracked, and dismiss() runs only on the matching up event that was
            // not canceled, so a back press that began elsewhere does not close the popover.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                if (consumeBackKey)
                    return true;
                else if (getKeyDispatcherState() == null)
                    return super.dispatchKeyEvent(event);
                else if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getRepeatCount() == 0)
                {
                    // Only the first down event (repeat count 0) starts tracking; returning true
                    // claims it so the up event comes back here.
                    KeyEvent.DispatcherState state = getKeyDispatcherState();
                    if (state != null)
                        state.startTracking(event, this);
                    return true;
                }
                else if (event.getAction() == KeyEvent.ACTION_UP)
                {
                    KeyEvent.DispatcherState state = getKeyDispatcherState();
                    if (state != null && state.isTracking(event) &&
                        !event.isCanceled())
                    {
                        dismiss();
                        return true;
                    }
                }
                return super.dispatchKeyEvent(event);
            }
            else
                return super.dispatchKeyEvent(event);
        }

        /**
         * addView() uses these WRAP_CONTENT params for content that has none, so the child
         * measured in onMeasure has layout params.
         */
        @Override
        protected LayoutParams generateDefaultLayoutParams()
        {
            return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            // Nothing to draw without a drawable or while the arrow is hidden (-1, as set at the
            // start of every show).
            if (arrowDrawable == null || arrowDirection == -1)
                return;

            int arrowWidth = arrowDrawable.getIntrinsicWidth();
            int arrowHeight = arrowDrawable.getIntrinsicHeight();
            
            int halfArrowWidth = arrowWidth / 2;
            int halfArrowHeight = arrowHeight / 2;
            
            int xc, yc;
            // Top and bottom placements put the arrow on a horizontal edge, with x clamped so the
            // whole arrow stays inside the padding plus arrowInset. For example, width 200, side
            // paddings 10, inset 2 and an arrow 20 wide give a range of 22..178, so an offset of
            // 250 draws at 178. Placement below the anchor (3) centres the arrow on the top
            // padding edge, and placement above (1) on the bottom one.
            if (arrowDirection == 1 || arrowDirection == 3)
            {
                int minX = getPaddingLeft() + arrowInset + halfArrowWidth;
                int maxX = getPaddingRight() + arrowInset + halfArrowWidth;
                xc = Math.max(Math.min(arrowOffset, getWidth() - maxX), minX);
                if (arrowDirection == 3)
                    yc = getPaddingTop() - halfArrowHeight;
                else
                    yc = getHeight() - getPaddingBottom() + halfArrowHeight;
            }
            else
            {
                // Left and right placements mirror this on a vertical edge: to the anchor's right
                // (2) the arrow sits on the left padding edge, to its left (0) on the right edge,
                // with y clamped like x above.
                int minY = getPaddingTop() + arrowInset + halfArrowHeight;
                int maxY = getPaddingBottom() + arrowInset + halfArrowHeight;
                if (arrowDirection == 2)
                    xc = getPaddingLeft() - halfArrowWidth;
                else
                    xc = getWidth() - getPaddingRight() + halfArrowWidth;
                yc = Math.max(Math.min(arrowOffset, getHeight() - maxY), minY);
            }
            
            // The drawable is drawn unrotated for the below-anchor placement. The other placements
            // rotate the canvas about the arrow centre by 90, 180 or 270 degrees, and save/restore
            // keeps that rotation from affecting later drawing.
            canvas.save();

            switch (arrowDirection)
            {
            case DIRECTION_LEFT:
                canvas.rotate(270.0f, xc, yc);
                arrowDrawable.setBounds(xc - halfArrowWidth, yc - halfArrowHeight,
                    xc - halfArrowWidth + arrowWidth, yc - halfArrowHeight + arrowHeight);
                arrowDrawable.draw(canvas);
                break;
                
            case DIRECTION_TOP:
                canvas.rotate(180.0f, xc, yc);
                arrowDrawable.setBounds(xc - halfArrowWidth, yc - halfArrowHeight,
                    xc - halfArrowWidth + arrowWidth, yc - halfArrowHeight + arrowHeight);
                arrowDrawable.draw(canvas);
                break;
                
            case DIRECTION_RIGHT:
                canvas.rotate(90.0f, xc, yc);
                arrowDrawable.setBounds(xc - halfArrowWidth, yc - halfArrowHeight,
                    xc - halfArrowWidth + arrowWidth, yc - halfArrowHeight + arrowHeight);
                arrowDrawable.draw(canvas);
                break;

            case DIRECTION_BOTTOM:
                arrowDrawable.setBounds(xc - halfArrowWidth, yc - halfArrowHeight,
                    xc - halfArrowWidth + arrowWidth, yc - halfArrowHeight + arrowHeight);
                arrowDrawable.draw(canvas);                
                break;
            }

            canvas.restore();
        }

        @Override
        public void onInitializeAccessibilityEvent(AccessibilityEvent event)
        {
            super.onInitializeAccessibilityEvent(event);
            // Both accessibility hooks report FixedAspectRatioLayout's class name rather than this
            // class's.
            event.setClassName(FixedAspectRatioLayout.class.getName());
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
        {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName(FixedAspectRatioLayout.class.getName());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            // Places the content at the padding origin at its measured size, ignoring the given
            // position; the padding around it is where the arrow is drawn.
            if (content != null)
            {
                left = getPaddingLeft();
                top = getPaddingTop();
                right = left + content.getMeasuredWidth();
                bottom = top + content.getMeasuredHeight();
                content.layout(left, top, right, bottom);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int width = 0;
            int height = 0;
            int childState = 0;

            if (content != null)
            {
                // Content size follows its layout params within the parent spec minus padding. The
                // container is padding plus content, with the child's measured state merged into
                // both dimensions (height state shifted into place).
                LayoutParams lp = content.getLayoutParams();
                int hSpacing = getPaddingLeft() + getPaddingRight();
                int vSpacing = getPaddingTop() + getPaddingBottom();
                int hSpec = getChildMeasureSpec(widthMeasureSpec, hSpacing, lp.width);
                int vSpec = getChildMeasureSpec(heightMeasureSpec, vSpacing, lp.height);
                content.measure(hSpec, vSpec);
                childState = content.getMeasuredState();
                width += hSpacing + content.getMeasuredWidth();
                height += vSpacing + content.getMeasuredHeight();
            }

            setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, childState),
                resolveSizeAndState(height, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            int x = (int) event.getX();
            int y = (int) event.getY();
            
            // A down event outside the container's own area dismisses unless ignoreOutsideTouch is
            // set, and is consumed either way.
            if (event.getAction() == MotionEvent.ACTION_DOWN &&
                (x < 0 || x >= getWidth() || y < 0 || y >= getHeight()))
            {
                if (!ignoreOutsideTouch)
                    dismiss();
                return true;
            }
            else if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
            {
                // ACTION_OUTSIDE arrives because the window sets FLAG_WATCH_OUTSIDE_TOUCH; it
                // dismisses even when ignoreOutsideTouch is set.
                dismiss();
                return true;
            }
            else
                return super.onTouchEvent(event);
        }

        @Override
        public void sendAccessibilityEvent(int eventType)
        {
            // Accessibility events are sent from the content when there is one, so they describe
            // it rather than the wrapper.
            if (content != null)
                content.sendAccessibilityEvent(eventType);
            else
                super.sendAccessibilityEvent(eventType);
        }

        @Override
        public void setBackgroundResource(int resid)
        {
            // A new background resource first resets padding to zero, so padding from the previous
            // background does not remain when the new drawable supplies none. container is this
            // same view, assigned before the constructor's first call. The resulting padding is
            // the space onDraw puts the arrow in.
            if (backgroundRes != resid)
                container.setPadding(0, 0, 0, 0);

            backgroundRes = resid;
            super.setBackgroundResource(resid);
        }

        /**
         * Accepts a DIRECTION_ constant or -1, and repaints only on change.
         */
        public void setArrowDirection(int direction)
        {
            if (arrowDirection != direction)
            {
                arrowDirection = direction;
                invalidate();
            }
        }

        @Override
        public boolean shouldDelayChildPressedState()
        {
            // Pressed state is shown on children at once instead of after the scroll-container
            // delay.
            return false;
        }
    }

    private Context context;
    private PopoverContainer container;
    /**
     * The content view shown in the container, set through setContent; show calls return early
     * while it is null.
     */
    private View anchorView;
    /**
     * View the popover is placed against, held weakly and cleared in dismiss().
     */
    private WeakReference<View> anchor;
    /**
     * Set only by showWithArrow; when this view detaches while it carries the registered listener,
     * the popover is dismissed.
     */
    private WeakReference<View> parentView;
    /**
     * Tag of a view inside the content; showAt aligns that view's gravity point with the anchor
     * instead of the whole content's.
     */
    private Object anchorTag;
    /**
     * Space, 24dp by default, kept between the popover and the visible display frame;
     * computeDisplayFrame drops it on sides where the anchor itself reaches into it.
     */
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;
    private OnDismissListener dismissListener;
    private int animationStyle;
    /**
     * Replaces a margin on sides the anchor overlaps; 0dp here.
     */
    private int edgeInset;
    /**
     * 48dp trimmed from a showAt rectangle that had to be clipped to the frame.
     */
    private int arrowSize;
    /**
     * When true the back key is swallowed and never dismisses.
     */
    private boolean consumeBackKey = false;
    private int xOffset;
    private int yOffset;
    private int gravity;
    /**
     * Candidate placements for showWithArrow in trial order; null when not showing.
     */
    private byte[] directions;
    /**
     * Token of the anchor's window, kept so updateLayout can rebuild the layout params.
     */
    private IBinder windowToken;
    private WindowManager windowManager;
    /**
     * Exact content width when positive; otherwise the content measures unconstrained.
     */
    private int maxWidth;
    private boolean showing;
    /**
     * 0 for showAt's aligned placement, 1 for showWithArrow's direction search.
     */
    private int layoutMode;
    /**
     * Last screen rectangle from updateBounds, used as the window's position and size.
     */
    private Rect bounds;
    private boolean ignoreOutsideTouch = false;

    public Popover(Context context)
    {
        this.context = context;

        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

        container = new PopoverContainer(context);
        // createLayoutParams reads the background's opacity for the window format, so a background
        // is installed from the start.
        container.setBackgroundResource(R.drawable.popover_white);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        marginLeft = marginTop = marginRight = marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            24, dm);
        arrowSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            48, dm);
        edgeInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            0, dm);

        bounds = new Rect();
    }

    /**
     * Picks the placement by layoutMode, then collapses an inverted rectangle to zero size, so the
     * window never gets a negative width or height. For example, left 100 with right 80 becomes an
     * empty rect at left 100.
     */
    private void updateBounds()
    {
        Rect bounds;
        
        if (layoutMode == 0)
            bounds = computeFixedBounds();
        else
            bounds = computeFlexibleBounds();
        
        if (bounds.left > bounds.right)
            bounds.right = bounds.left;
        if (bounds.top > bounds.bottom)
            bounds.bottom = bounds.top;

        this.bounds = bounds;
    }
    
    /**
     * showAt placement: measures the container at the origin and lays it out so child offsets are
     * valid for computeAnchorPoint. It then moves the container so the content's gravity point
     * lands on the anchor's matching gravity point plus the offsets.
     */
    private Rect computeFixedBounds()
    {
        View anchor = getAnchor();
        Rect bounds = new Rect();
        int[] arrowOffset = new int[1];
        
        measureContent(bounds);
        container.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        
        Point anchorPoint = new Point();
        computeAnchorPoint(anchorTag, gravity, anchorPoint);

        Rect anchorBounds = new Rect();
        getVisibleScreenRect(anchor, anchorBounds);

        Rect displayFrame = new Rect();
        computeDisplayFrame(anchor, anchorBounds, displayFrame);

        int dx, dy;
        
        // For example, with CENTER_HORIZONTAL, anchor left 100 and width 60, xOffset 0 and content
        // point x 40: dx = 100 + 30 - 40 = 90, so the point sits at 130, the anchor's centre.
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL)
            dx = anchorBounds.left + anchorBounds.width() / 2 + xOffset - anchorPoint.x;
        else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT)
            dx = anchorBounds.right + xOffset - anchorPoint.x;
        else
            dx = anchorBounds.left + xOffset - anchorPoint.x;
        
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL)
            dy = anchorBounds.top + anchorBounds.height() / 2 + yOffset - anchorPoint.y;
        else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
            dy = anchorBounds.bottom + yOffset - anchorPoint.y;
        else
            dy = anchorBounds.top + yOffset - anchorPoint.y;
                
        bounds.offsetTo(dx, dy);

        // Shifts the rectangle into the frame. If it still overflows, arrowSize is cut from the
        // clipped height, or else from the clipped width, and the container is measured again at
        // exactly that size so its content fits it.
        int adjustment = fitToBounds(bounds, displayFrame, arrowOffset);

        if ((adjustment & 1) != 0)
            bounds.bottom -= arrowSize;
        else if ((adjustment & 2) != 0)
            bounds.right -= arrowSize;

        if (adjustment != 0)
        {
            container.measure(
                MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY));
        }
        
        return bounds;
    }
    
    /**
     * showWithArrow placement: tries each entry of directions in order and returns the first that
     * fits without being clipped or pushed along its placement axis. Otherwise it keeps the
     * candidate with the largest area (the earliest wins a tie) and remeasures the container to
     * the room it has.
     */
    private Rect computeFlexibleBounds()
    {
        View anchor = getAnchor();
        Rect bounds = new Rect();
        int[] arrowOffset = new int[1];
        
        measureContent(bounds);
        container.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        
        Point anchorPoint = new Point();
        computeAnchorPoint(anchorTag, gravity, anchorPoint);

        Rect anchorBounds = new Rect();
        getVisibleScreenRect(anchor, anchorBounds);

        Rect displayFrame = new Rect();
        computeDisplayFrame(anchor, anchorBounds, displayFrame);

        int bestArrowOffset = 0;
        int bestDirection = -1;
        int bestAdjustment = 0;
        int bestArea = 0;
        Rect bestBounds = new Rect();
        
        for (int i = 0; i < directions.length; ++i)
        {
            int dx, dy;
            Rect dstBounds = new Rect(bounds);
            int direction = directions[i];
            
            // Puts the popover against the anchor on the chosen side; for example, LEFT makes its
            // right edge the anchor's left edge. The offsets apply only on this axis because the
            // cross axis is reset below.
            switch (direction)
            {
            case DIRECTION_LEFT:
                dy = 0;
                dx = anchorBounds.left - dstBounds.width() + xOffset;
                break;
            case DIRECTION_RIGHT:
                dx = anchorBounds.right + xOffset;
                dy = 0;
                break;
            case DIRECTION_TOP:
            default:
                dx = 0;
                dy = anchorBounds.top - dstBounds.height() + yOffset;
                break;
            case DIRECTION_BOTTOM:
                dx = 0;
                dy = anchorBounds.bottom + yOffset;
                break;
            }

            // Along the cross axis the gravity aligns popover and anchor edges or centres.
            // arrowOffset starts at the matching point of the popover, which is also the anchor's,
            // for example width / 2 when centred.
            if (direction == DIRECTION_TOP || direction == DIRECTION_BOTTOM)
            {
                if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL)
                {
                    dx = anchorBounds.left + (anchorBounds.width() - dstBounds.width()) / 2;
                    arrowOffset[0] = dstBounds.width() / 2;
                }
                else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT)
                {
                    dx = anchorBounds.right - dstBounds.width();
                    arrowOffset[0] = dstBounds.width();
                }
                else
                {
                    dx = anchorBounds.left;
                    arrowOffset[0] = 0;
                }
            }
            else
            {
                if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL)
                {
                    dy = anchorBounds.top + (anchorBounds.height() - dstBounds.height()) / 2;
                    arrowOffset[0] = dstBounds.height() / 2;
                }
                else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
                {
                    dy = anchorBounds.bottom - dstBounds.height();
                    arrowOffset[0] = dstBounds.height();
                }
                else
                {
                    dy = anchorBounds.top;
                    arrowOffset[0] = 0;
                }
            }

            dstBounds.offset(dx, dy);

            // fitToBounds adds every shift it makes to arrowOffset, and the next line takes back
            // the shift along the placement axis, so only cross-axis moves steer the arrow. For
            // example, BOTTOM, centred, width 200, anchor 20 wide at x 900, frame right 1000: left
            // 810 is pushed to 800 and the offset grows from 100 to 110, still at x 910, the
            // anchor's centre.
            Rect placed = new Rect(dstBounds);
            int adjustment = fitToBounds(dstBounds, displayFrame, arrowOffset);
            boolean vertical = direction == DIRECTION_TOP || direction == DIRECTION_BOTTOM;
            arrowOffset[0] += vertical ? dstBounds.top - placed.top : dstBounds.left - placed.left;
            // A shift along the placement axis would push the popover onto the anchor, so such a
            // fit is not accepted outright.
            if (adjustment == 0 && (vertical ? dstBounds.top == placed.top : dstBounds.left == placed.left))
            {
                container.setArrowDirection(direction);
                container.setArrowOffset(arrowOffset[0]);
                return dstBounds;
            }

            // Strictly greater keeps the earlier direction on ties. If every area is 0,
            // bestDirection stays -1 and an empty rectangle at the origin is returned with no
            // arrow.
            int area = dstBounds.width() * dstBounds.height();
            if (area > bestArea)
            {
                bestArea = area;
                bestBounds.set(dstBounds);
                bestAdjustment = adjustment;
                bestDirection = direction;
                bestArrowOffset = arrowOffset[0];
            }
        }
        
        bounds = bestBounds;
        
        // A clipped dimension is remeasured exactly at its clipped size; the other gets AT_MOST
        // the room on the chosen side. For example, LEFT may use the width from the frame's left
        // edge to the popover's right edge. The bounds then take the new measured size.
        if (bestAdjustment != 0)
        {
            int widthSpec;
            
            if ((bestAdjustment & 2) != 0)
                widthSpec = MeasureSpec.makeMeasureSpec(bestBounds.width(), MeasureSpec.EXACTLY);
            else
            {
                int width;

                switch (bestDirection)
                {
                case DIRECTION_LEFT:
                    width = bestBounds.right - displayFrame.left;
                    break;
                case DIRECTION_RIGHT:
                    width = displayFrame.right - bestBounds.left;
                    break;
                case DIRECTION_TOP:
                case DIRECTION_BOTTOM:
                default:
                    width = displayFrame.right - displayFrame.left;
                    break;
                }

                widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            }
            
            int heightSpec;
            
            if ((bestAdjustment & 1) != 0)
                heightSpec = MeasureSpec.makeMeasureSpec(bestBounds.height(), MeasureSpec.EXACTLY);
            else
            {
                int height;

                switch (bestDirection)
                {
                case DIRECTION_LEFT:
                case DIRECTION_RIGHT:
                    height = displayFrame.bottom - displayFrame.top;
                    break;
                case DIRECTION_BOTTOM:
                    height = displayFrame.bottom - bestBounds.top;
                    break;
                case DIRECTION_TOP:
                default:
                    height = bestBounds.bottom - displayFrame.top;
                    break;
                }

                heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            }

            container.measure(widthSpec, heightSpec);
            bounds.right = bounds.left + container.getMeasuredWidth();
            bounds.bottom = bounds.top + container.getMeasuredHeight();
        }
        
        container.setArrowDirection(bestDirection);
        container.setArrowOffset(bestArrowOffset);
        
        return bounds;
    }

    /**
     * Updates the existing window, so it is only run while showing: onLayoutChange is registered
     * only then, and setContent checks showing.
     */
    private void updateLayout()
    {
        updateBounds();
        windowManager.updateViewLayout(container, createLayoutParams(windowToken, bounds));
    }
    
    public Context getContext()
    {
        return context;
    }

    /**
     * Takes effect at the next measurement; a value of 0 or less removes the limit.
     */
    public void setMaxWidth(int value)
    {
        maxWidth = value;
    }

    public boolean isShowing()
    {
        return showing;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // Only layout changes of the current anchor reposition the window.
        if (v == getAnchor())
            updateLayout();
    }

    @Override
    public void onViewAttachedToWindow(View view)
    {
    }

    @Override
    public void onViewDetachedFromWindow(View v)
    {
        // The listener is registered on the anchor, so this dismisses when the anchor is also the
        // parent view, as showAroundAnchor sets up; showAt sets no parent view.
        if (v == getParentView())
            dismiss();
    }

    /**
     * New margins are used at the next bounds computation; a showing popover is not moved.
     */
    public void setMargins(int left, int top, int right, int bottom)
    {
        this.marginLeft = left;
        this.marginTop = top;
        this.marginRight = right;
        this.marginBottom = bottom;
    }

    public void setIgnoreOutsideTouch(boolean value)
    {
        this.ignoreOutsideTouch = value;
    }

    public void setBackgroundRes(int res)
    {
        container.setBackgroundResource(res);
    }

    /**
     * Inflates the layout as new content, keeping the current anchor tag.
     */
    public void showLayoutResource(int layoutResID)
    {
        inflateContent(layoutResID, anchorTag);
    }

    public View getParentView()
    {
        return parentView != null ? parentView.get() : null;
    }

    /**
     * The value is passed on as the arrow drawable's resource id; 0 removes the arrow.
     */
    public void setArrowPosition(int direction)
    {
        container.setArrowResource(direction);
    }

    public View getAnchorView()
    {
        return anchorView;
    }

    private void setParentView(View view)
    {
        parentView = new WeakReference<View>(view);
    }

    public View getAnchor()
    {
        return anchor != null ? anchor.get() : null;
    }

    private void setAnchor(View view)
    {
        anchor = new WeakReference<View>(view);
    }
    
    /**
     * The panel window is added with the anchor window's token. showing is set before adding, and
     * the listeners registered here are removed again in dismiss().
     */
    private void attachWindow(View anchor, Rect bounds)
    {
        IBinder windowToken = anchor.getWindowToken();
        WindowManager.LayoutParams lp = createLayoutParams(windowToken, bounds);
        
        showing = true;
        this.windowToken = windowToken;
        
        container.setFitsSystemWindows(false);
        
        windowManager.addView(container, lp);

        anchor.addOnLayoutChangeListener(this);
        anchor.addOnAttachStateChangeListener(this);
    }

    public void setConsumeBackKey(boolean value)
    {
        consumeBackKey = value;
    }

    public void setAnimationStyle(int resid)
    {
        animationStyle = resid;
    }

    /**
     * Inflated against the container so the root's layout attributes become layout params, but not
     * attached; setContent decides when it enters the container.
     */
    public void inflateContent(int layoutResID, Object tag)
    {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View contentView = inflater.inflate(layoutResID, container, false);
        setContent(contentView, tag);
    }

    public void setContentView(View contentView)
    {
        setContent(contentView, anchorTag);
    }

    /**
     * Stores tag and content. The content enters the container only while showing (otherwise the
     * next show puts it there), and a change to either one lays out a showing window again.
     */
    public void setContent(View contentView, Object tag)
    {
        boolean modified = false;
        
        if (anchorTag != tag)
        {
            anchorTag = tag;
            modified = true;
        }
        if (anchorView != contentView)
        {
            anchorView = contentView;
            if (showing)
            {
                container.setContent(contentView);
                modified = true;
            }
        }
        
        if (modified && showing)
            updateLayout();
    }

    public void setOnDismissListener(OnDismissListener listener)
    {
        this.dismissListener = listener;
    }

    /**
     * Throws IllegalArgumentException for a null anchor, and returns without effect while showing
     * or without content. Uses the aligned placement with no arrow.
     */
    public void showAt(View anchor, int xOffset, int yOffset, int gravity, Object tag)
    {
        if (anchor == null)
            throw new IllegalArgumentException();

        if (isShowing() || anchorView == null)
            return;

        setAnchor(anchor);

        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.gravity = gravity;
        anchorTag = tag;
        layoutMode = 0;

        container.setArrowDirection(-1);
        container.setContent(anchorView);
        
        updateBounds();
        attachWindow(anchor, bounds);
    }

    public void showAroundAnchor(View anchor, int direction, int xOffset, int yOffset, int gravity)
    {
        showWithArrow(anchor, anchor, direction, xOffset, yOffset, gravity);
    }

    public void showWithArrow(View anchor, View parentView, int direction, int xOffset, int yOffset, int gravity)
    {
        if (anchor == null)
            throw new IllegalArgumentException();

        if (isShowing() || anchorView == null)
            return;

        setAnchor(anchor);
        setParentView(parentView);

        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.gravity = gravity;
        this.layoutMode = 1;
        
        // Trial order is the requested side, its opposite, then the two cross-axis sides; for
        // example, TOP gives TOP, BOTTOM, LEFT, RIGHT.
        directions = new byte[4];
        directions[0] = (byte) direction;
        directions[1] = (byte) getOppositeDirection(direction);
        directions[2] = (byte) getCrossAxisDirection(direction);
        directions[3] = (byte) getOppositeDirection(directions[2]);

        container.setArrowDirection(-1);
        container.setContent(anchorView);

        updateBounds();
        attachWindow(anchor, bounds);
    }

    /**
     * Does nothing when not showing. Cleanup runs in finally, so the state is reset, the content
     * released and the listener told even if removing the window throws. The listener runs before
     * the anchor reference is cleared.
     */
    public void dismiss()
    {
        View anchor;
        
        if (showing)
        {
            anchor = getAnchor();

            try
            {
                windowManager.removeViewImmediate(container);
            }
            finally
            {
                showing = false;
                windowToken = null;
                directions = null;

                // Releasing the content lets the same view be added to the container again on the
                // next show.
                container.setContent(null);

                if (anchor != null)
                {
                    anchor.removeOnLayoutChangeListener(this);
                    anchor.removeOnAttachStateChangeListener(this);
                }

                if (dismissListener != null)
                    dismissListener.onDismiss();

                this.anchor = null;
                parentView = null;
            }
        }
    }

    /**
     * START|TOP gravity makes x and y the left and top of bounds in screen pixels; a panel type
     * needs the anchor window's token.
     */
    private WindowManager.LayoutParams createLayoutParams(IBinder token, Rect bounds)
    {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.x = bounds.left;
        lp.y = bounds.top;
        lp.width = bounds.width();
        lp.height = bounds.height();
        // The pixel format follows the background's opacity, so a translucent background can show
        // what lies beneath.
        lp.format = container.getBackground().getOpacity();
        lp.flags = adjustWindowFlags(lp.flags);
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        lp.token = token;
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
        lp.setTitle("Popup:" + Integer.toHexString(hashCode()));
        lp.windowAnimations = animationStyle;
        lp.packageName = context.getPackageName();
        return lp;
    }
    
    /**
     * On each axis it first moves up (left) when past the far edge, then down (right) when past
     * the near edge, so the near edge wins. What still overflows is cut off and flagged: bit 1 for
     * height, bit 2 for width. Every move is added to offset[0] with the sign that keeps a point
     * fixed on screen. For example, frame 50..500 and bounds 100..700: up 200, down 150, bottom
     * cut to 500, bit 1 set, offset +50.
     */
    private int fitToBounds(Rect bounds, Rect displayFrame, int[] offset)
    {
        int x, y;
        int adjustment = 0;

        if (bounds.bottom > displayFrame.bottom)
        {
            y = bounds.bottom - displayFrame.bottom;
            bounds.offset(0, -y);
            offset[0] += y;
        }
        if (bounds.top < displayFrame.top)
        {
            y = displayFrame.top - bounds.top;
            bounds.offset(0, y);
            offset[0] -= y;
        }
        if (bounds.bottom > displayFrame.bottom)
        {
            bounds.bottom = displayFrame.bottom;
            adjustment |= 1;
        }
        
        if (bounds.right > displayFrame.right)
        {
            x = bounds.right - displayFrame.right;
            bounds.offset(-x, 0);
            offset[0] += x;
        }
        if (bounds.left < displayFrame.left)
        {
            x = displayFrame.left - bounds.left;
            bounds.offset(x, 0);
            offset[0] -= x;
        }
        if (bounds.right > displayFrame.right)
        {
            bounds.right = displayFrame.right;
            adjustment |= 2;
        }
        
        return adjustment;
    }
    
    /**
     * Measures the container at the origin: exact maxWidth when positive, otherwise unlimited, and
     * always unlimited height, giving the popover's natural size.
     */
    private void measureContent(Rect rect)
    {
        int width, height;
        
        if (maxWidth > 0)
            width = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
        else
            width = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        
        container.measure(width, height);
        width = container.getMeasuredWidth();
        height = container.getMeasuredHeight();
        
        rect.top = 0;
        rect.left = 0;
        rect.right = rect.left + width;
        rect.bottom = rect.top + height;
    }

    /**
     * Finds the gravity point of the tagged view (or of the whole content when tag is null) in
     * container coordinates by adding each ancestor's left and top up to the container. It
     * requires the content to be in the laid-out container, as computeFixedBounds ensures.
     */
    private void computeAnchorPoint(Object tag, int gravity, Point outPoint)
    {
        View view = tag != null ? anchorView.findViewWithTag(tag) : anchorView;
        
        int x = 0, y = 0;

        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL)
            x = view.getWidth() / 2;
        else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT)
            x = view.getWidth();
        
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL)
            y = view.getHeight() / 2;
        else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
            y = view.getHeight();

        while (view != container)
        {
            x += view.getLeft();
            y += view.getTop();
            view = (View) view.getParent();
        }

        outPoint.x = x;
        outPoint.y = y;
    }

    /**
     * getGlobalVisibleRect gives the visible part in the root view's window; adding the root's
     * screen location moves it into screen coordinates for comparison with the display frame.
     */
    private void getVisibleScreenRect(View view, Rect rect)
    {
        view.getGlobalVisibleRect(rect);
        
        View rootView = view.getRootView();
        int[] loc = new int[2];
        rootView.getLocationOnScreen(loc);
        rect.offset(loc[0], loc[1]);
    }

    /**
     * The anchor window's visible frame is shrunk by the margins; on any side where the anchor
     * itself lies within the margin, that side uses edgeInset instead. For example, with margin 24
     * and frame top 0 the top becomes 24, but an anchor top of 10 sets it back to 0 + edgeInset.
     * An inverted frame collapses to zero size.
     */
    private void computeDisplayFrame(View anchor, Rect anchorBounds, Rect outDisplayFrame)
    {
        anchor.getWindowVisibleDisplayFrame(outDisplayFrame);

        outDisplayFrame.top += marginTop;
        outDisplayFrame.left += marginLeft;
        outDisplayFrame.bottom -= marginBottom;
        outDisplayFrame.right -= marginRight;
        
        if (outDisplayFrame.top > anchorBounds.top)
            outDisplayFrame.top = outDisplayFrame.top - marginTop + edgeInset;
        if (outDisplayFrame.left > anchorBounds.left)
            outDisplayFrame.left = outDisplayFrame.left - marginLeft + edgeInset;
        if (outDisplayFrame.right < anchorBounds.right)
            outDisplayFrame.right = outDisplayFrame.right + marginRight - edgeInset;
        if (outDisplayFrame.bottom < anchorBounds.bottom)
            outDisplayFrame.bottom = outDisplayFrame.bottom + marginBottom - edgeInset;
        if (outDisplayFrame.bottom < outDisplayFrame.top)
            outDisplayFrame.bottom = outDisplayFrame.top;
        if (outDisplayFrame.right < outDisplayFrame.left)
            outDisplayFrame.right = outDisplayFrame.left;
    }

    /**
     * Clears these flags first, then watches outside touches for ACTION_OUTSIDE dismissal and lets
     * the window be placed freely in screen coordinates. FLAG_NOT_FOCUSABLE stays clear, so the
     * window takes key focus and receives the back key.
     */
    private int adjustWindowFlags(int flags)
    {
        flags &= ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
            WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
        flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        return flags;
    }
    
    /**
     * TOP and any unknown value map to BOTTOM.
     */
    private int getOppositeDirection(int direction)
    {
        switch (direction)
        {
        case DIRECTION_LEFT:
            return DIRECTION_RIGHT;
        case DIRECTION_RIGHT:
            return DIRECTION_LEFT;
        case DIRECTION_BOTTOM:
            return DIRECTION_TOP;
        default:
            return DIRECTION_BOTTOM;
        }
    }
    
    /**
     * Either vertical placement yields LEFT and anything else yields TOP; the caller adds the
     * opposite as the fourth choice.
     */
    private int getCrossAxisDirection(int direction)
    {
        switch (direction)
        {
        case DIRECTION_TOP:
        case DIRECTION_BOTTOM:
            return DIRECTION_LEFT;
        default:
            return DIRECTION_TOP;
        }
    }
}
