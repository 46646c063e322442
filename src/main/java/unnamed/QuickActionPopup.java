/*
 * A popup window that hosts a caller's view in an inflated frame with an optional arrow strip. It
 * sizes that view against the available area and places the popup below an anchor view or at the
 * centre of the window. showAnchored records the anchor's screen rectangle and sets the arrow
 * visibility. reposition then runs computeBounds to measure and clamp the popup rectangle, and
 * applySize to set the window size and arrow offset, before showing. setWidthMode, setContentView
 * and anchor layout changes call reposition(true), which updates the shown window in place.
 * Insets, min and max width, the arrow flag and anchor tracking are read only on the next
 * reposition or show.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.security.InvalidParameterException;

public final class QuickActionPopup extends PopupWindow implements View.OnLayoutChangeListener {
    /**
     * Set by showAnchored and cleared by dismiss; onLayoutChange ignores any view but this one.
     */
    private View anchorView;
    /**
     * The anchor's bounds in screen coordinates, or null when shown unanchored; computeBounds
     * places the popup relative to it.
     */
    private Rect anchorRect;
    private Context context;
    private ViewGroup arrowContainer;
    private ViewGroup contentContainer;
    /**
     * -3 lets the content choose its width, -1 matches the anchor's width, -2 fills the available
     * width, and any other value is a pixel limit on the width.
     */
    private int widthMode;
    private boolean showArrow;
    /**
     * Background offset plus arrow width; applySize subtracts it to centre the arrow strip on a
     * target point.
     */
    private int arrowOffset;
    private int minWidth;
    private int maxWidth;
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;
    private boolean anchored;
    /**
     * When null, computeBounds reads the current size of the app activity's content view on each
     * call.
     */
    private Point availableSize;
    /**
     * Takes effect only in showAnchored, which registers the layout listener only if this flag is
     * already set.
     */
    private boolean trackAnchorLayout;

    public QuickActionPopup(Context context, int windowWidth) {
        super(context);
        this.context = context;
        this.widthMode = windowWidth;

        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        // With clipping off, the window may extend past the screen edges; computeBounds does its
        // own clamping.
        setClippingEnabled(false);
        // A transparent background lets the window dismiss on outside touches, since
        // setOutsideTouchable is on.
        setBackgroundDrawable(new ColorDrawable(0));

        View root = LayoutInflater.from(context).inflate(R.layout.quick_action_window, null);
        // Calls the superclass because the overridden setContentView fills contentContainer, which
        // is not yet assigned here; the inflated root stays the window's real content.
        super.setContentView(root);
        contentContainer = (ViewGroup) root.findViewById(R.id.content_placeholder);
        arrowContainer = (ViewGroup) root.findViewById(R.id.pointer_placeholder_up);

        arrowOffset = context.getResources().getDimensionPixelSize(R.dimen.quick_action_bkg_offset) + context.getResources().getDimensionPixelSize(R.dimen.popover_arrow_width);
        minWidth = 0;
        maxWidth = Integer.MAX_VALUE;
    }

    private void reposition(boolean update) {
        int[] screenPos;
        int deltaX;
        int deltaY;
        View content = getContentView();
        // computeBounds measures the content, so applySize must run after it to size the window
        // from the measured bounds.
        Rect bounds = computeBounds(anchorRect, content);
        applySize(bounds, anchorRect);
        if (anchored) {
            screenPos = new int[2];
            int[] windowPos = new int[2];
            anchorView.getLocationOnScreen(screenPos);
            anchorView.getLocationInWindow(windowPos);
            // Screen position minus window position is the anchor window's own offset on screen.
            // For example, an anchor at screen y 300 and window y 250 gives deltaY 50, so the
            // bounds move up 50 into that window's coordinates.
            deltaX = screenPos[0] - windowPos[0];
            deltaY = screenPos[1] - windowPos[1];
            bounds.offset(-deltaX, -deltaY);
            if (update) {
                update(bounds.left, bounds.top, bounds.width(), bounds.height());
            } else {
                // Gravity 0 means the x and y values are absolute offsets from the window's
                // top-left.
                showAtLocation(anchorView, 0, bounds.left, bounds.top);
            }
        } else if (update) {
            // Without an anchor, an update changes only the size and keeps the centred position.
            update(bounds.width(), bounds.height());
        } else {
            // Gravity 17 is CENTER, so the popup is centred and the bounds' position is not used.
            showAtLocation(anchorView, 17, 0, 0);
        }
    }

    protected Rect computeBounds(Rect anchorBounds, View contentView) {
        Rect refBounds = new Rect();
        Point dims;
        if (this.availableSize == null) {
            Activity act = App.getInstance().getActivity();
            Window wnd = act.getWindow();
            View dv = wnd.getDecorView();
            View cv = dv.findViewById(android.R.id.content);
            // Before the content view has been laid out this size is 0 by 0, which collapses the
            // bounds to an empty area.
            dims = new Point(cv.getWidth(), cv.getHeight());
        } else {
            dims = this.availableSize;
        }
        Rect logicalViewBounds = new Rect();
        logicalViewBounds.left = this.insetLeft;
        logicalViewBounds.top = this.insetTop;
        logicalViewBounds.right = dims.x - this.insetRight;
        logicalViewBounds.bottom = dims.y - this.insetBottom;
        // Insets larger than the area give zero width or height instead of a negative size.
        if (logicalViewBounds.right < logicalViewBounds.left) {
            logicalViewBounds.right = logicalViewBounds.left;
        }
        if (logicalViewBounds.bottom < logicalViewBounds.top) {
            logicalViewBounds.bottom = logicalViewBounds.top;
        }
        int widthSpecMode;
        int measureWidthSpec;
        switch (this.widthMode) {
            case -3:
                widthSpecMode = View.MeasureSpec.UNSPECIFIED;
                measureWidthSpec = logicalViewBounds.width();
                break;
            case -1:
                if (anchorBounds != null) {
                    widthSpecMode = View.MeasureSpec.EXACTLY;
                    // The overlap of the anchor's span with the area. For example, an anchor from
                    // −20 to 150 in an area from 16 to 344 gives 150 − 16 = 134.
                    measureWidthSpec = anchorBounds.right < logicalViewBounds.right ? anchorBounds.right : logicalViewBounds.right;
                    measureWidthSpec -= anchorBounds.left > logicalViewBounds.left ? anchorBounds.left : logicalViewBounds.left;
                    break;
                }
                // without an anchor, fall through to the full available width
            case -2:
                widthSpecMode = View.MeasureSpec.EXACTLY;
                measureWidthSpec = logicalViewBounds.width();
                break;
            default:
                measureWidthSpec = logicalViewBounds.width();
                // The smaller of the area width and the widthMode value; for example, a 400 limit
                // in a 320px area gives 320.
                measureWidthSpec = measureWidthSpec > this.widthMode ? this.widthMode : measureWidthSpec;
                widthSpecMode = View.MeasureSpec.EXACTLY;
                break;
        }
        int heightSpec = logicalViewBounds.height();
        // WRAP_CONTENT is set only while measuring; after measuring, the content gets MATCH_PARENT
        // so it fills the popup frame.
        contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        contentView.measure(View.MeasureSpec.makeMeasureSpec(measureWidthSpec, widthSpecMode), View.MeasureSpec.makeMeasureSpec(heightSpec, View.MeasureSpec.UNSPECIFIED));
        measureWidthSpec = contentView.getMeasuredWidth();
        int measuredHeight = contentView.getMeasuredHeight();
        // Clamps to maxWidth and then to minWidth, so minWidth wins when the two conflict.
        int cutOffWidth = measureWidthSpec > this.maxWidth ? this.maxWidth : measureWidthSpec;
        if (cutOffWidth < this.minWidth) {
            cutOffWidth = this.minWidth;
        }
        // Measures again only if clamping changed the width and the first pass was not
        // UNSPECIFIED; in UNSPECIFIED mode the clamped width sizes the window, but the content
        // keeps its own measured width.
        if (!(cutOffWidth == measureWidthSpec || widthSpecMode == View.MeasureSpec.UNSPECIFIED)) {
            contentView.measure(View.MeasureSpec.makeMeasureSpec(cutOffWidth, widthSpecMode), View.MeasureSpec.makeMeasureSpec(heightSpec, View.MeasureSpec.UNSPECIFIED));
            cutOffWidth = contentView.getMeasuredWidth();
            measuredHeight = contentView.getMeasuredHeight();
        }
        if (this.showArrow) {
            // Added whenever the arrow flag is set, to make room for the arrow strip above the
            // content.
            measuredHeight += this.context.getResources().getDimensionPixelSize(R.dimen.popover_arrow_height);
        }
        // Anchored popups start at the anchor's left edge just below it; without an anchor they
        // start at 0,0.
        if (anchorBounds != null) {
            refBounds.left = anchorBounds.left;
            refBounds.top = anchorBounds.bottom;
        }
        refBounds.right = refBounds.left + cutOffWidth;
        refBounds.bottom = refBounds.top + measuredHeight;
        // Slides left to fit the right edge. For example, a 200px popup at x 300 in a 360px area
        // moves by −140 to 160..360.
        if (refBounds.right > logicalViewBounds.right) {
            refBounds.offset(logicalViewBounds.right - refBounds.right, 0);
        }
        if (refBounds.bottom > logicalViewBounds.bottom) {
            // Below an anchor, the popup is cut at the bottom edge so it stays under the anchor;
            // otherwise it is moved up.
            if (anchorBounds != null) {
                refBounds.bottom = logicalViewBounds.bottom;
            } else {
                refBounds.offset(0, logicalViewBounds.bottom - refBounds.bottom);
            }
        }
        // The left and top shifts run after the right and bottom ones, so a popup larger than the
        // area keeps its top-left in view. The intersect then trims the rest.
        if (refBounds.left < logicalViewBounds.left) {
            refBounds.offset(logicalViewBounds.left - refBounds.left, 0);
        }
        if (refBounds.top < logicalViewBounds.top) {
            refBounds.offset(0, logicalViewBounds.top - refBounds.top);
        }
        refBounds.intersect(logicalViewBounds);
        contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return refBounds;
    }

    public void setMinWidth(int width) {
        this.minWidth = width;
    }

    public void setInsets(int left, int top, int right, int bottom) {
        this.insetLeft = left;
        this.insetTop = top;
        this.insetRight = right;
        this.insetBottom = bottom;
    }

    public void setWidthMode(int mode, Point availableSize) {
        this.widthMode = mode;
        this.availableSize = availableSize;
        if (isShowing()) {
            reposition(true);
        }
    }

    protected void applySize(Rect bounds, Rect anchorBounds) {
        int width = bounds.width();
        // Zero modes make the window use the explicit width and height set next.
        setWindowLayoutMode(0, 0);
        setWidth(width);
        setHeight(bounds.height());
        if (anchorBounds != null && this.showArrow) {
            int arrowX;
            // An anchor wider than the popup has no point inside the popup to aim at, so the arrow
            // is centred in the popup instead.
            if (width < anchorBounds.width()) {
                arrowX = (width - this.arrowOffset) / 2;
            } else {
                // Distance from the popup's left edge to the anchor, plus half the anchor width,
                // minus half arrowOffset. For example, popup left 160, anchor 300..340 and offset
                // 20 give 140 + 20 − 10 = 150.
                arrowX = Math.max(anchorBounds.left - bounds.left, 0) + (anchorBounds.centerX() - anchorBounds.left) - (this.arrowOffset / 2);
            }
            this.arrowContainer.setPadding(arrowX, 0, 0, 0);
        }
    }

    public void setContentBackground(Drawable drawable) {
        this.contentContainer.setBackgroundDrawable(drawable);
    }

    public void show(View anchor) {
        showAnchored(anchor, true);
    }

    public void showAnchored(View anchor, boolean anchored) {
        // The content view is the root set in the constructor, so a null anchor is the case this
        // check rejects in practice.
        if (getContentView() == null || anchor == null) {
            throw new InvalidParameterException("QuickActionView: Missing content or anchor view.");
        }
        this.anchorView = anchor;
        this.anchored = anchored;
        if (this.anchored) {
            int[] pos = new int[2];
            this.anchorView.getLocationOnScreen(pos);
            this.anchorRect = new Rect();
            // Stored in screen coordinates; reposition later converts the computed bounds into the
            // anchor window's coordinates.
            this.anchorRect.set(pos[0], pos[1], pos[0] + this.anchorView.getWidth(), pos[1] + this.anchorView.getHeight());
            if (this.trackAnchorLayout) {
                this.anchorView.addOnLayoutChangeListener(this);
            }
        } else {
            this.anchorRect = null;
        }
        // The arrow strip is shown only when there is an anchor to point at and the arrow flag is
        // set.
        if (this.anchorRect == null || !this.showArrow) {
            this.arrowContainer.setVisibility(View.GONE);
        } else {
            this.arrowContainer.setVisibility(View.VISIBLE);
        }
        reposition(false);
    }

    public void setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setTrackAnchorLayout(boolean value) {
        this.trackAnchorLayout = value;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (this.anchorView != null) {
            // Unregistering here stops anchor layout changes from updating a dismissed window.
            this.anchorView.removeOnLayoutChangeListener(this);
            this.anchorView = null;
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (v == this.anchorView) {
            int[] pos = new int[2];
            this.anchorView.getLocationOnScreen(pos);
            // anchorRect is non-null here because the listener is registered only on the anchored
            // path; the rectangle is updated in place, then the window is moved to match.
            this.anchorRect.set(pos[0], pos[1], pos[0] + this.anchorView.getWidth(), pos[1] + this.anchorView.getHeight());
            reposition(true);
        }
    }

    @Override
    public void setContentView(View contentView) {
        // Replaces whatever the frame held, so only one content view is hosted at a time.
        this.contentContainer.removeAllViews();
        this.contentContainer.addView(contentView);
        if (isShowing()) {
            reposition(true);
        }
    }
}
