package com.altarel.IMP.activity.stickeredphotoeditor;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Scroller;

import com.altarel.IMP.activity.photocollageeditor.CollageRenderUtil;
import com.altarel.IMP.ui.view.ImageCancelable;

import java.util.List;

/**
 * A view that maintains state of photo being stickered.
 *
 */
public final class StickeredPhotoView extends ViewGroup implements ImageCancelable, StickeredPhotoCellView.AspectRatioListener {

    /**
     * Delegates StickeredPhotoView events.
     */
    public interface Delegate {

        /**
         * Photo zoom factor has changed.
         *
         * @param stickeredPhotoView  StickeredPhotoView that zoom factor has changed.
         * @param zoomFactor          New zoom factor.
         */
        void onZoomChanged(StickeredPhotoView stickeredPhotoView, float zoomFactor);

        /**
         * Photo pan position has changed.
         *
         * @param stickeredPhotoView  StickeredPhotoView that pan position has changed.
         * @param panPositionX        New pan position X.
         * @param panPositionY        New pan position Y.
         */
        void onPanChanged(StickeredPhotoView stickeredPhotoView, float panPositionX, float panPositionY);
    }

    /**
     * Provides StickeredPhotoView data.
     */
    public interface DataSource {

        /**
         * Initial cell for the specified StickeredPhotoView.
         *
         * @param stickeredPhotoView  StickeredPhotoView whose initial cell is requested.
         *
         * @return Initial cell for the specified StickeredPhotoView.
         */
        CellTransform getInitialCell(StickeredPhotoView stickeredPhotoView);

        /**
         * Overlays to be used for the specified StickeredPhotoView.
         *
         * @param stickeredPhotoView  StickeredPhotoView whose overlays are requested.
         * @return Overlays to be used for the specified StickeredPhotoView.
         */
        List<StickeredPhotoOverlay> getOverlays(StickeredPhotoView stickeredPhotoView);

        /**
         * Aspect ratio.
         */
        float getAspectRatio(StickeredPhotoView stickeredPhotoView);
    }

    /**
     * StickeredPhotoView delegate.
     */
    private Delegate delegate;

    /**
     * StickeredPhotoView data source.
     */
    private DataSource dataSource;

    /**
     * the one that displays image
     */
    private StickeredPhotoCellView cellView;

    /**
     * photo state
     */
    private PhotoState photoState;

    /**
     * overlays
     */
    private OverlayLayout overlayLayout;

    /**
     * Always a child, stretched over the padded content area; reload swaps only the layout it
     * shows.
     */
    private OverlayContainer overlayContainer;

    /**
     * Scroller to be used during panning
     */
    private Scroller scroller;

    /**
     * Interpolates between 0 and 1 over given duration.
     * Used during panning animation to keep track if scroller has completed the scroll.
     */
    private ValueAnimator animator;

    /**
     * Construct StickeredPhotoView with default attributes that programmatically sets the views.
     *
     * @param context  Context
     */
    public StickeredPhotoView(Context context) {
        this(context, null);
    }

    /**
     * Construct StickeredPhotoView with default style attributes that programmatically sets the views.
     *
     * @param context  Context
     * @param attrs A collection of attributes, as found associated with a tag in an XML
     *              document. Often this is supplied as <code>attrs</code> parameter
     *              received in a constructor accepting a <code>attrs</code> parameter. May
     *              be null.
     */
    public StickeredPhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Construct StickeredPhotoView that programmatically sets the views.
     *
     * @param context  Context
     * @param attrs A collection of attribute, as found associated with a tag in an XML
     *              document. Often this is supplied as <code>attrs</code> parameter
     *              received in a constructor accepting a <code>attrs</code> parameter. May
     *              be null.
     * @param defStyle Default style attribute.
     */
    public StickeredPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The cell view starts GONE, so measure and layout skip it until reload gives it a cell.
        cellView = new StickeredPhotoCellView(context);
        cellView.setBackgroundColor(Color.TRANSPARENT);
        cellView.setVisibility(View.GONE);
        addView(cellView);
        // Aspect-ratio callbacks can arrive before reload; onAspectRatioChanged ignores them while
        // photoState is null.
        cellView.setImageAspectRatioChangeListener(this);

        overlayContainer = new OverlayContainer(context);
        addView(overlayContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Cancels image loading.
     */
    @Override
    public void cancelImageLoading() {
        cellView.releaseImageRequest();
    }

    /**
     * Any non-null ViewGroup.LayoutParams passes; only null fails the instanceof test.
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Aspect ratio.
     */
    public float getAspectRatio() {

        return null != cellView ? cellView.getImageAspectRatio() : 1.0f;
    }

    /**
     * @return StickeredPhotoCellView displaying the photo.
     */
    public StickeredPhotoCellView getCellViewForCellId() {
        return cellView;
    }

    /**
     * StickeredPhotoView data source.
     */
    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * StickeredPhotoView delegate.
     */
    public Delegate getDelegate() {
        return delegate;
    }

    /**
     * Internal helper to compute stickered photo height.
     */
    public int getStickeredPhotoHeight() {

        // Clamped so oversized padding yields 0, e.g. height 100 with padding 60 and 60 gives 0,
        // not -20.
        return Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);
    }

    /**
     * Internal helper to compute stickered photo width.
     */
    public int getStickeredPhotoWidth() {

        return Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
    }

    /**
     * Internal helper used to compute scale factor between the sticker layout space and UI space.
     */
    private float getScaleFactor() {

        // Sticker-space bounds are multiplied by the content width in pixels; before reload the
        // factor is 1.
        return photoState != null ? getStickeredPhotoWidth() : 1;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stop the fling first so the animator no longer pans a view that is leaving the window.
        stopFling();
        super.onDetachedFromWindow();
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Report this class rather than the generic ViewGroup to accessibility services.
        event.setClassName(StickeredPhotoView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(StickeredPhotoView.class.getName());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Before the first reload nothing is positioned; children keep whatever layout they had.
        if (photoState == null) {
            return;
        }

        int leftPadding = getPaddingLeft();
        int topPadding = getPaddingTop();

        // These hold the overlay's measured width and height; it is placed at the padding origin.
        int overlayLeft = overlayContainer.getMeasuredWidth();
        int overlayTop = overlayContainer.getMeasuredHeight();
        overlayContainer.layout(leftPadding, topPadding,
                overlayLeft + leftPadding, overlayTop + topPadding
        );

        float scaleFactor = getScaleFactor();

        RectF bounds = new RectF();

        // A GONE cell was not measured, so it must not be laid out either.
        if (cellView.getVisibility() == View.VISIBLE) {

            int cellWidth = cellView.getMeasuredWidth();
            int cellHeight = cellView.getMeasuredHeight();
            photoState.getBounds(bounds);
            CollageRenderUtil.scaleRect(bounds, scaleFactor);

            // The position comes from the photo state bounds scaled to pixels plus padding; the
            // size comes from measurement.
            cellView.layout(
                    leftPadding + (int)bounds.left,
                    topPadding  + (int)bounds.top,
                    leftPadding + (int)bounds.left + cellWidth,
                    topPadding  + (int)bounds.top + cellHeight
            );
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = 0;
        int height = 0;
        int measuredState = 0;

        // With no photo state the content size stays 0, so only padding and the suggested minimum
        // count.
        if (photoState != null) {

            int w;
            int h;

            int specModeW = MeasureSpec.getMode(widthMeasureSpec);
            int specModeH = MeasureSpec.getMode(heightMeasureSpec);

            // Under UNSPECIFIED only the suggested minimum is used, never the spec size.
            if (specModeW == MeasureSpec.EXACTLY || specModeW == MeasureSpec.AT_MOST) {

                w = Math.max(MeasureSpec.getSize(widthMeasureSpec), getSuggestedMinimumWidth());

            } else {

                w = getSuggestedMinimumWidth();
            }

            if (specModeH == MeasureSpec.EXACTLY || specModeH == MeasureSpec.AT_MOST) {

                h = Math.max(MeasureSpec.getSize(heightMeasureSpec), getSuggestedMinimumHeight());

            } else {

                h = getSuggestedMinimumHeight();
            }

            // The photo's bounds (1 wide, 1 / aspect ratio high) are scaled to fit the room, so
            // the content keeps the photo's aspect; a 0 size forces both sides to 0 through min().
            RectF content = new RectF();
            photoState.getBounds(content);
            float wScale = w > 0.0f ? 1.0f * w / content.width() : 0.0f;
            float hScale = h > 0.0f ? 1.0f * h / content.height() : 0.0f;
            float scale = Math.min(wScale, hScale);

            w = (int)(content.width() * scale);
            h = (int)(content.height() * scale);

            // Both children get the same exact content size.
            measureChild(
                    overlayContainer,
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
            );

            // Merge child states so a too-small flag from either child reaches
            // resolveSizeAndState.
            measuredState = combineMeasuredStates(measuredState, overlayContainer.getMeasuredState());

            if (cellView.getVisibility() == View.VISIBLE) {

                measureChild(
                        cellView,
                        MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
                );

                measuredState = combineMeasuredStates(measuredState, cellView.getMeasuredState());
            }

            width = w;
            height = h;
        }

        // Padding is added after the content size, then the result is clamped to the suggested
        // minimum.
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();

        width = Math.max(width, getSuggestedMinimumWidth());
        height = Math.max(height, getSuggestedMinimumHeight());

        // Per the View contract, height state bits must be shifted into the height position.
        setMeasuredDimension(
                resolveSizeAndState(width, widthMeasureSpec, measuredState),
                resolveSizeAndState(height, heightMeasureSpec, measuredState << MEASURED_HEIGHT_STATE_SHIFT)
        );
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Not a scrolling container, so child pressed states show at once.
        return false;
    }

    /**
     * StickeredPhotoView data source.
     *
     * @param dataSource New data source value.
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * StickeredPhotoView delegate.
     *
     * @param delegate New delegate value.
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Reloads StickeredPhotoView.
     */
    public void reload() {

        // The old image request is released and the cell cleared before the new state is built.
        cellView.setVisibility(View.GONE);
        cellView.releaseImageRequest();
        cellView.setCell(null);

        photoState = null;
        overlayLayout = null;
        overlayContainer.setLayout(null);

        // A data source must be set before reload; both getters are called unconditionally.
        float aspectRatio = dataSource.getAspectRatio(this);
        photoState = new PhotoState(dataSource.getInitialCell(this), aspectRatio);

        // overlays
        List<StickeredPhotoOverlay> overlays = dataSource.getOverlays(this);
        // A null overlay list leaves the container with no layout.
        if (null != overlays) {
            overlayLayout = new OverlayLayout(overlays);
            overlayContainer.setLayout(overlayLayout);
        }

        // Tag 0 is the id getCellIdAt returns; it must stay an Integer because getCellIdAt casts
        // it.
        cellView.setTag(0);
        cellView.setCell(photoState.getCell());
        cellView.setDrawMode(StickeredPhotoCellView.DrawMode.NORMAL);
        cellView.setVisibility(View.VISIBLE);

        requestLayout();
    }

    /**
     * x and y are screen coordinates, compared with getLocationOnScreen. Returns 0 inside the cell
     * and -1 outside or before reload; right and bottom edges are exclusive.
     */
    public int getCellIdAt(int x, int y) {

        // cell
        if (photoState != null) {

            // get absolute view bounds
            int[] pos = new int[2];
            cellView.getLocationOnScreen(pos);

            int l = pos[0] - 0;
            int t = pos[1] - 0;
            int r = l + cellView.getWidth() - 0;
            int b = t + cellView.getHeight() - 0;

            if (x >= l && x < r && y >= t && y < b) {

                return (Integer) cellView.getTag();
            }
        }

        return -1;
    }

    /**
     * Resets zoom to 1.
     *
     * @return True if view is not already zoomed to 1; false otherwise.
     */
    public boolean resetZoom() {

        StickeredPhotoCellView cellView = getCellViewForCellId();

        if (null != cellView) {

            // The 0.001 tolerance treats float noise as already reset, e.g. 1.0004 returns false.
            if (Math.abs(cellView.getZoomFactor() - 1.0f) > 0.001) {

                cellView.resetZoom(true);

                // The cell view owns the live transform; photo state mirrors it after every
                // change, and the delegate receives the mirrored values.
                CellTransform pcell = photoState.getCell();
                CellTransform ccell = cellView.getCell();
                pcell.zoom = ccell.zoom;
                pcell.normX = ccell.normX;
                pcell.normY = ccell.normY;

                if (null != delegate) {
                    delegate.onZoomChanged(this, pcell.zoom);
                    delegate.onPanChanged(this, pcell.normX, pcell.normY);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Pans by given x and y.
     *
     * @param x X coordinate in UI space to pan by.
     * @param y Y coordinate in UI space to pan by.
     *
     * @return True if pan is applied, false otherwise.
     */
    public boolean panBy(float x, float y) {

        boolean handled = false;

        StickeredPhotoCellView cellView = getCellViewForCellId();

        if (null != cellView) {

            // State is copied back and the delegate notified even when panTo reports nothing
            // handled.
            handled = cellView.panTo(cellView.getPanPositionX() + x, cellView.getPanPositionY() + y);

            CellTransform pcell = photoState.getCell();
            CellTransform ccell = cellView.getCell();
            pcell.normX = ccell.normX;
            pcell.normY = ccell.normY;

            if (null != delegate) {
                delegate.onPanChanged(this, pcell.normX, pcell.normY);
            }
        }

        return handled;
    }

    /**
     * A fling in x and y.
     */
    public boolean fling(float x, float y) {

        final StickeredPhotoCellView c = getCellViewForCellId();

        if (null == c) {
            return false;
        }

        // The scroller runs in inverted coordinates within 0..max. Example: max 300 and pan 100
        // give a start of 200; a scroller value of 250 maps back to pan 50.
        final int maxx = (int)c.getMaxPanPositionX();
        final int maxy = (int)c.getMaxPanPositionY();

        int startx = (int)(maxx - c.getPanPositionX());
        int starty = (int)(maxy - c.getPanPositionY());

        stopFling();
        scroller = new Scroller(getContext(), null, true);
        // Velocity is halved before the fling starts.
        scroller.fling(startx, starty, (int)(x / 2.0f), (int)(y / 2.0f), 0, maxx, 0, maxy);

        // Interpolates from 0 to 1 over given duration.
        final long duration = 5000L;
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                if(!scroller.isFinished()) {

                    scroller.computeScrollOffset();
                    float dx = maxx - scroller.getCurrX();
                    float dy = maxy - scroller.getCurrY();
                    c.panTo(dx, dy);

                    CellTransform pcell = photoState.getCell();
                    CellTransform ccell = c.getCell();
                    pcell.normX = ccell.normX;
                    pcell.normY = ccell.normY;

                    if(null != delegate) {

                        delegate.onPanChanged(StickeredPhotoView.this, pcell.normX, pcell.normY);
                    }

                } else {

                    // On finish both fields are cleared, so stopFling then does nothing.
                    animator.cancel();
                    animator = null;
                    scroller = null;
                }
            }
        });

        animator.start();

        return true;
    }

    /**
     * Stops a fling.
     */
    public void stopFling() {

        // stop animation
        if (animator != null) {

            animator.cancel();
            animator = null;
        }

        // stop scroller
        if (scroller != null) {

            scroller.forceFinished(true);
            scroller = null;
        }
    }

    /**
     * Zooms by given factor and focus position.
     *
     * @param factor  Zoom factor to multiply current zoom.
     * @param x       X coordinate in UI space to zoom at.
     * @param y       Y coordinate in UI space to zoom at.
     *
     * @return True if a cell view is present, false otherwise.
     */
    public boolean zoomBy(float factor, float x, float y) {

        StickeredPhotoCellView cellView = getCellViewForCellId();

        if (null != cellView) {

            // The factor multiplies the current zoom, e.g. zoom 2 with factor 1.5 requests 3.
            cellView.zoomAt(cellView.getZoomFactor() * factor, x, y, false);

            CellTransform pcell = photoState.getCell();
            CellTransform ccell = cellView.getCell();
            pcell.zoom = ccell.zoom;
            pcell.normX = ccell.normX;
            pcell.normY = ccell.normY;

            if (null != delegate) {
                delegate.onZoomChanged(this, pcell.zoom);
                delegate.onPanChanged(this, pcell.normX, pcell.normY);
            }

            return true;
        }

        return false;
    }

    @Override
    public void onAspectRatioChanged(float ratio) {

        // Ignored before reload; afterwards the ratio is written into the shared cell transform.
        if(null != photoState) {

            photoState.getCell().aspectRatio = ratio;
        }
    }

    public int getCellCount() {

        // Always a single cell, matching tag 0.
        return 1;
    }
}
