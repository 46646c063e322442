package com.altarel.IMP.activity.photocollageeditor;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Scroller;

import com.altarel.IMP.ui.view.ImageCancelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Photo Collage View.
 */
public final class PhotoCollageView extends ViewGroup implements View.OnDragListener, ImageCancelable
{
    /**
     * The data source for collage data.
     */
    public interface PhotoCollageDataSource
    {
        /**
         * Returns the number of cells in the collage.
         * 
         * @param view the PhotoCollageView.
         */
        public int getCellCount(PhotoCollageView view);
        
        /**
         * Returns the data for the cell at the given index.
         * 
         * @param view the PhotoCollageView which contains the cell.
         * @param index the zero-based index of the cell.
         */
        public CellSpec getCell(PhotoCollageView view, int index);
        
        /**
         * Returns the overlays to be added to the collage.
         * 
         * @param view the PhotoCollageView which contains the cell.
         */
        public List<PhotoCollageOverlay> getOverlays(PhotoCollageView view);
        
        /**
         * Returns the cell spacing of the collage in pixels.
         * 
         * @param view the PhotoCollageView which contains the cell.
         */
        public float getSpacing(PhotoCollageView view);
        
        /**
         * Returns the corner radius of the collage in pixels.
         * 
         * @param view the PhotoCollageView which contains the cell.
         */
        public float getCornerRadius(PhotoCollageView view);
        
        /**
         * Returns the border of the collage.
         * 
         * @param view the PhotoCollageView which contains the cell.
         */
        public PhotoCollageBorder getBorder(PhotoCollageView view);
    }
    
    /**
     * The delegate for collage events.
     */
    public interface PhotoCollageDelegate
    {
        /**
         * Called when dragging a cell has ended.
         * 
         * @param view the PhotoCollageView which contains the cell.
         * @param index the zero-based index of the dragged cell.
         * @param dropResult the result of the drop.
         */
        public void onCellSelectionChanged(PhotoCollageView view, int index, boolean dropResult);
        
        /**
         * Notifies when a cell has been started dragging.
         * 
         * @param view the PhotoCollageView which contains the cell.
         */
        public void onDragStarted(PhotoCollageView view);
        
        /**
         * Returns a list of views that should listen for drags.
         * 
         * @param view the PhotoCollageView which contains the cell.
         */
        public List<View> getDragViews(PhotoCollageView view);
        
        /**
         * Called when a dragged cell is dropped on a view other than a cell.
         * 
         * @param view the PhotoCollageView which contains the cell.
         * @param sourceIndex the zero-based index of the dragged cell.
         * @param event the drop event.
         * @param dragView the view the cell was dropped on.
         * @return true if the drag was handled.
         */
        public boolean onDragOutside(PhotoCollageView view, int sourceIndex, DragEvent event, View dragView);
        
        /**
         * Called when a cell has been dropped.
         * 
         * @param view the PhotoCollageView which contains the cells.
         * @param sourceIndex the zero-based index of the dragged cell.
         * @param targetIndex the zero-based index of the target cell.
         * @return true if the drop was handled.
         */
        public boolean onCellDropped(PhotoCollageView view, int sourceIndex, int targetIndex);
        
        /**
         * Called when the view's cell scale factor changes.
         * 
         * @param v the PhotoCollageView which contains the cell.
         * @param index the zero-based index of the cell.
         * @param zoom the new zoom factor.
         */
        public void onCellScaleChanged(PhotoCollageView v, int index, float zoom);
        
        /**
         * Called when the view's cell pan position changes.
         * 
         * @param v the PhotoCollageView which contains the cell.
         * @param index the zero-based index of the cell.
         * @param panX the new horizontal pan position.
         * @param panY the new vertical pan position.
         */
        public void onCellPanChanged(PhotoCollageView v, int index, float panX, float panY);
    }
    
    // Layout data.
    private PhotoCollageLayout layout;
    private OverlayProvider overlays;
    
    // Collage data.
    private PhotoCollageDataSource dataSource;
    private PhotoCollageDelegate delegate;
    
    // Drag state.
    private ArrayList<View> dragViews;
    /**
     * A value of -1 means no drag is running. dragIndex and dragSourceIndex are set together in
     * startDragCell and reset together on ACTION_DRAG_ENDED.
     */
    private int dragIndex = -1;
    private int dragSourceIndex = -1;
    /**
     * Index of the cell currently drawn as a drop target, or -1 when none is.
     */
    private int hoverIndex = -1;
    
    /**
     * During a fling the animator supplies frames and the scroller computes positions. Both are
     * null when no fling is running.
     */
    private ValueAnimator animator;
    private Scroller scroller;
    
    // Views.
    private PhotoCollageFrameView frameView;
    private PhotoCollageCellView[] cellViews;
    private PhotoCollageOverlayView overlayView;
    
    /** Initializes the view. */
    public PhotoCollageView(Context context)
    {
        this(context, null);
    }
    
    /** Initializes the view. */
    public PhotoCollageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    /** Initializes the view. */
    public PhotoCollageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        
        // Initialize the frame view.
        frameView = new PhotoCollageFrameView(context);
        // Children draw in the order they are added: the frame at the bottom, then the cells, then
        // the overlay on top.
        addView(frameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        // Initialize cell views (at most 9 cells).
        cellViews = new PhotoCollageCellView[9];
        for (int i = 0; i < cellViews.length; i++)
        {
            PhotoCollageCellView cellView = new PhotoCollageCellView(context);
            cellView.setBackgroundColor(Color.TRANSPARENT);
            // Each cell listens for drags, so drops on a cell reach onDrag with that cell as the
            // view.
            cellView.setOnDragListener(this);
            // Cells stay GONE until reload() assigns them a spec. onMeasure and onLayout skip
            // views that are not VISIBLE.
            cellView.setVisibility(View.GONE);
            addView(cellView);
            cellViews[i] = cellView;
        }
        
        // Initialize the overlay view.
        overlayView = new PhotoCollageOverlayView(context);
        addView(overlayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
    
    /** Returns the collage data provider. */
    public PhotoCollageDataSource getDataSource()
    {
        return dataSource;
    }
    
    /** Sets the collage data provider. */
    public void setDataSource(PhotoCollageDataSource dataSource)
    {
        this.dataSource = dataSource;
    }
    
    /** Returns the collage delegate. */
    public PhotoCollageDelegate getDelegate()
    {
        return delegate;
    }
    
    /** Sets the collage delegate. */
    public void setDelegate(PhotoCollageDelegate delegate)
    {
        this.delegate = delegate;
    }
    
    /** Generates a default LayoutParams. */
    @Override
    protected LayoutParams generateDefaultLayoutParams()
    {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
    
    /** Checks the layout parameters. */
    @Override
    protected boolean checkLayoutParams(LayoutParams p)
    {
        return p instanceof LayoutParams;
    }
    
    /** Generates a LayoutParams from the given attributeset. */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return new LayoutParams(getContext(), attrs);
    }
    
    /** Generates a LayoutParams from the given LayoutParams object. */
    @Override
    protected LayoutParams generateLayoutParams(LayoutParams lp)
    {
        return new LayoutParams(lp);
    }
    
    /** Cancels pending image loading. */
    @Override
    public void cancelImageLoading()
    {
        for (int i = 0; i < cellViews.length; i++)
        {
            PhotoCollageCellView cellView = cellViews[i];
            cellView.cancelImageRequest();
        }
    }
    
    /** Returns the number of cell views in the collage. */
    public int getCellCount()
    {
        // This is the pool size (nine), not the cell count reported by the data source.
        return cellViews.length;
    }
    
    /** Reloads all data from the data source. */
    public void reload()
    {
        // Drop the existing layout and provider.
        for (int i = 0; i < cellViews.length; i++)
        {
            cellViews[i].setVisibility(View.GONE);
            cellViews[i].cancelImageRequest();
            cellViews[i].setCornerRadius(0);
            cellViews[i].setCell(null);
        }
        layout = null;
        overlays = null;
        frameView.setBorder(null);
        overlayView.setLayout(null);
        
        // Get what we need to build a layout.
        int count = dataSource != null ? dataSource.getCellCount(this) : 0;
        // With no data source or zero cells, layout stays null. Measuring then yields only padding
        // and the minimum size, and index lookups return -1 or null.
        if (count == 0)
        {
            // Still need to re-layout even if there are no cells.
            requestLayout();
            return;
        }
        
        float spacing = dataSource.getSpacing(this);
        // One border object, built from the data source's border, is shared by the layout and the
        // frame view.
        PhotoCollageBorder border = new PhotoCollageBorder(dataSource.getBorder(this));
        float cornerRadius = dataSource.getCornerRadius(this);
        
        List<CellSpec> cells = new ArrayList<CellSpec>(count);
        for (int i = 0; i < count; i++)
            cells.add(dataSource.getCell(this, i));
        
        // Create the layout.
        layout = new PhotoCollageLayout(cells, spacing);
        layout.setBorder(border);
        layout.setCornerRadius(cornerRadius);
        frameView.setBorder(border);
        
        // Load overlay provider.
        List<PhotoCollageOverlay> osl = dataSource.getOverlays(this);
        if (osl != null)
        {
            overlays = new OverlayProvider(osl);
            overlayView.setLayout(overlays);
        }
        
        // Update and display cells.
        for (int i = 0; i < count; i++)
        {
            PhotoCollageCellView cellView = cellViews[i];
            // The tag carries the cell index. cellIndexAt and indexOfCell unbox it, so every cell
            // that can be hit needs an Integer tag.
            cellView.setTag(Integer.valueOf(i));
            cellView.setCell(layout.getCellSpec(i));
            // The scale factor is the current collage width, which can still be zero before the
            // first layout. onLayout applies the radius again once sizes are known.
            cellView.setCornerRadius(CollageRenderUtil.scaleCornerRadius(cornerRadius, getScaleFactor()));
            cellView.setDrawMode(PhotoCollageCellView.DrawMode.NORMAL);
            cellView.setVisibility(View.VISIBLE);
        }
        
        requestLayout();
    }
    
    /** Updates the view hierarchy cell border. */
    public void refreshBorder()
    {
        // Get some useful things.
        if (dataSource == null || layout == null)
            return;
        // The old border is read before it is replaced so a width change can be detected. Only a
        // width change affects measurement and triggers a new layout.
        PhotoCollageBorder oldBorder = layout.getBorder();
        PhotoCollageBorder newBorder = new PhotoCollageBorder(dataSource.getBorder(this));
        
        // Update layout and frame view border.
        layout.setBorder(newBorder);
        frameView.setBorder(newBorder);
        
        if (oldBorder.getWidth() != newBorder.getWidth())
            requestLayout();
    }
    
    /** Updates the view hierarchy cell corner radius. */
    public void updateCornerRadius()
    {
        if (dataSource == null || layout == null)
            return;
        float cornerRadius = dataSource.getCornerRadius(this);
        layout.setCornerRadius(cornerRadius);
        
        // Update all cell views.
        float scaleFactor = getScaleFactor();
        for (int i = 0; i < cellViews.length; i++)
            cellViews[i].setCornerRadius(CollageRenderUtil.scaleCornerRadius(cornerRadius, scaleFactor));
    }
    
    /** Returns the scale factor of the collage. */
    private float getScaleFactor()
    {
        // Cell rects and the corner radius are scaled by the collage's inner width in pixels. The
        // factor is 1 only when there is no layout.
        return layout != null ? getCollageWidth() : 1.0f;
    }
    
    /** Reloads the cell at the given index from the data source. */
    public void reloadCell(int cellIndex)
    {
        // Get the original spec and update the matching cell spec.
        if (dataSource != null)
        {
            // The new values are copied into the layout's existing spec object. This requires a
            // prior reload() with at least one cell and an index below the cell count.
            CellSpec original = dataSource.getCell(this, cellIndex);
            CellSpec spec = layout.getCellSpec(cellIndex);
            spec.copyFrom(original);
            getCellView(cellIndex).setCell(spec);
        }
    }
    
    /** Returns the width of the collage. */
    public int getCollageWidth()
    {
        // Clamped at zero for when padding exceeds the view's width.
        return Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
    }
    
    /** Returns the height of the collage. */
    public int getCollageHeight()
    {
        return Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);
    }
    
    /** Measures the view. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Calculate the size of our subviews.
        int maxWidth = 0;
        int maxHeight = 0;
        int maxMeasuredState = 0;
        
        if (layout != null)
        {
            // Calculate the max avail width and height.
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            // EXACTLY and AT_MOST use the spec size but never less than the suggested minimum.
            // UNSPECIFIED falls back to the minimum alone.
            int widthSize = widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST ?
                    Math.max(MeasureSpec.getSize(widthMeasureSpec), getSuggestedMinimumWidth()) : getSuggestedMinimumWidth();
            int heightSize = heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST ?
                    Math.max(MeasureSpec.getSize(heightMeasureSpec), getSuggestedMinimumHeight()) : getSuggestedMinimumHeight();
            
            // Scale the width and height to fit our collage aspect ratio.
            float width = widthSize;
            // The height follows from the width and the layout's aspect ratio, and the result is
            // scaled down to fit the available height. For example, widthSize 1000, ratio 0.75 and
            // heightSize 600 give height 750, a scale of 0.8 and a collage of 800 by 600.
            float height = width * layout.getAspectRatio();
            float widthScale = width > 0 ? width / width : 0;
            float heightScale = height > 0 ? heightSize / height : 0;
            float scale = Math.min(widthScale, heightScale);
            maxWidth = (int)(width * scale);
            maxHeight = (int)(height * scale);
            
            // Measure the margin view based on the collage width and height.
            measureChild(frameView, MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
            maxMeasuredState = combineMeasuredStates(maxMeasuredState, frameView.getMeasuredState());
            
            measureChild(overlayView, MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
            maxMeasuredState = combineMeasuredStates(maxMeasuredState, overlayView.getMeasuredState());
            
            // Measure each cell based on its size within the collage.
            RectF cellRect = new RectF();
            for (int i = 0; i < cellViews.length; i++)
            {
                View cellView = cellViews[i];
                if (cellView.getVisibility() == View.VISIBLE)
                {
                    // Cell sizes are layout rects scaled by the collage width and truncated to
                    // whole pixels.
                    layout.getCellRect(i, cellRect);
                    CollageRenderUtil.scaleRect(cellRect, maxWidth);
                    
                    measureChild(cellView, MeasureSpec.makeMeasureSpec((int)cellRect.width(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)cellRect.height(), MeasureSpec.EXACTLY));
                    maxMeasuredState = combineMeasuredStates(maxMeasuredState, cellView.getMeasuredState());
                }
            }
        }
        
        // Calculate the size of the collage view.
        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        // The height state is shifted as resolveSizeAndState expects for the height dimension.
        setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, maxMeasuredState),
                resolveSizeAndState(maxHeight, heightMeasureSpec, maxMeasuredState << MEASURED_HEIGHT_STATE_SHIFT));
    }
    
    /** Layout the views. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Position each managed cell based on the size of the collage
        // and each cell's spec within the collage.
        if (layout != null)
        {
            int cl = getPaddingLeft();
            int ct = getPaddingTop();
            
            // Layout the border view.
            int mw = frameView.getMeasuredWidth();
            int mh = frameView.getMeasuredHeight();
            // The frame and overlay sit at the padding origin with their measured sizes.
            frameView.layout(cl, ct, cl + mw, ct + mh);
            
            // Layout the overlay view.
            mw = overlayView.getMeasuredWidth();
            mh = overlayView.getMeasuredHeight();
            overlayView.layout(cl, ct, cl + mw, ct + mh);
            
            float cornerRadius = layout.getCornerRadius();
            float scaleFactor = getScaleFactor();
            
            // Layout each cell view.
            RectF cellRect = new RectF();
            for (int i = 0; i < cellViews.length; i++)
            {
                PhotoCollageCellView cellView = cellViews[i];
                if (cellView.getVisibility() == View.VISIBLE)
                {
                    mw = cellView.getMeasuredWidth();
                    mh = cellView.getMeasuredHeight();
                    layout.getCellRect(i, cellRect);
                    CollageRenderUtil.scaleRect(cellRect, scaleFactor);
                    
                    // A cell's position comes from its layout rect. Its size comes from onMeasure,
                    // so both depend on the same scaled rect.
                    cellView.layout((int)cellRect.left + cl, (int)cellRect.top + ct,
                            (int)cellRect.left + cl + mw, (int)cellRect.top + ct + mh);
                    // The radius is reapplied on every layout because the scale factor tracks the
                    // current width.
                    cellView.setCornerRadius(CollageRenderUtil.scaleCornerRadius(cornerRadius, scaleFactor));
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Any running fling is stopped so its animator does not keep panning a detached view.
        stopScroll();
        
        super.onDetachedFromWindow();
    }
    
    /** Returns zero-based index of cell at point (x, y), otherwise -1. */
    public int cellIndexAt(int x, int y)
    {
        // Early-out if there's no layout.
        if (layout == null)
            return -1;
        
        // Find the cell containing the point.
        int[] loc = new int[2];
        // Coordinates are screen pixels. "a" is half the border width rounded up, e.g. 3 for a
        // width of 5. Each box starts a pixels left of and above the cell and keeps the cell's
        // right and bottom edges.
        int a = (int)Math.ceil(layout.getBorder().getWidth() / 2.0f);
        for (int i = 0; i < cellViews.length; i++)
        {
            View targetView = cellViews[i];
            if (targetView.getVisibility() != View.VISIBLE)
                continue;
            targetView.getLocationOnScreen(loc);
            int dropLeft = loc[0] - a;
            int dropTop = loc[1] - a;
            int dropRight = dropLeft + targetView.getWidth() + a;
            int dropBottom = dropTop + targetView.getHeight() + a;
            // The first matching view in pool order wins.
            if (x >= dropLeft && x < dropRight && y >= dropTop && y < dropBottom)
                return (Integer)targetView.getTag();
        }
        return -1;
    }
    
    /** Returns the zero-based index of the cell at the given event. */
    public int indexOfCell(MotionEvent event)
    {
        // Raw coordinates are screen-relative, matching getLocationOnScreen in cellIndexAt.
        int x = (int)event.getRawX();
        int y = (int)event.getRawY();
        return cellIndexAt(x, y);
    }
    
    /** Returns the zero-based index of the given cell view. */
    public int indexOfCell(PhotoCollageCellView cellView)
    {
        return layout != null ? (Integer)cellView.getTag() : -1;
    }
    
    /** Returns the given cell view. */
    public PhotoCollageCellView getCellView(int cellIndex)
    {
        // Returns null while there is no layout. cellIndex must be 0 to 8.
        return layout != null ? cellViews[cellIndex] : null;
    }

    /** Fits a zoomed cell back to its view and stores the result. */
    public boolean commitZoom(int cellIndex)
    {
        // Update the collage data.
        PhotoCollageCellView cellView = getCellView(cellIndex);
        // A zoom within 0.001 of 1 counts as unzoomed. Nothing is committed then and the method
        // returns false.
        final double epsilon = 0.001;
        if (cellView != null && Math.abs(cellView.getZoomFactor() - 1) > epsilon)
        {
            // After fitting, zoom and pan are copied from the cell view's spec into the layout's
            // spec. The delegate then hears the scale change before the pan change.
            cellView.fitToView(true);
            CellSpec spec = layout.getCellSpec(cellIndex);
            CellSpec cellSpec = cellView.getCell();
            spec.zoom = cellSpec.zoom;
            spec.panX = cellSpec.panX;
            spec.panY = cellSpec.panY;
            if (delegate != null)
            {
                delegate.onCellScaleChanged(this, cellIndex, spec.zoom);
                delegate.onCellPanChanged(this, cellIndex, spec.panX, spec.panY);
            }
            return true;
        }
        return false;
    }
    
    /** Pans the cell by the given offset. */
    public boolean panCell(int cellIndex, float dx, float dy)
    {
        // Update the collage data.
        PhotoCollageCellView cellView = getCellView(cellIndex);
        if (cellView != null)
        {
            // The layout spec and the delegate are updated even when setPanPosition returns false.
            // The result is only passed back to the caller.
            boolean res = cellView.setPanPosition(cellView.getPanPositionX() + dx, cellView.getPanPositionY() + dy);
            CellSpec spec = layout.getCellSpec(cellIndex);
            CellSpec cellSpec = cellView.getCell();
            spec.panX = cellSpec.panX;
            spec.panY = cellSpec.panY;
            if (delegate != null)
                delegate.onCellPanChanged(this, cellIndex, spec.panX, spec.panY);
            return res;
        }
        return false;
    }
    
    /** Tells the view to stop scrolling. */
    public void stopScroll()
    {
        if (animator != null)
        {
            animator.cancel();
            animator = null;
        }
        if (scroller != null)
        {
            scroller.forceFinished(true);
            scroller = null;
        }
    }
    
    /**
     * Flings a cell.
     * 
     * @param cellIndex the cell index.
     * @param velocityX the X fling velocity.
     * @param velocityY the Y fling velocity.
     * @return true if the cell is scrollable.
     */
    public boolean flingCell(final int cellIndex, float velocityX, float velocityY)
    {
        final PhotoCollageCellView cellView = getCellView(cellIndex);
        if (cellView != null)
        {
            // Get the current and max cell values.
            final int maxX = (int)cellView.getMaxPanPositionX();
            final int maxY = (int)cellView.getMaxPanPositionY();
            int startX = (int)(maxX - cellView.getPanPositionX());
            int startY = (int)(maxY - cellView.getPanPositionY());
    
            // Start a fling operation.
            stopScroll();
            scroller = new Scroller(getContext(), null, true);
            // The fling velocity is halved.
            scroller.fling(startX, startY, (int)(velocityX / 2), (int)(velocityY / 2),
                    0, maxX, 0, maxY);
            animator = ValueAnimator.ofFloat(0, 1);
            // The animator values are unused; it only paces frames. The 5000 ms duration is an
            // upper bound, and the update listener cancels the animator as soon as the scroller
            // finishes.
            animator.setDuration(5000);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator)
                {
                    if (!scroller.isFinished())
                    {
                        scroller.computeScrollOffset();
                        float x = maxX - scroller.getCurrX();
                        float y = maxY - scroller.getCurrY();
                        cellView.setPanPosition(x, y);
                        
                        CellSpec spec = layout.getCellSpec(cellIndex);
                        CellSpec cellSpec = cellView.getCell();
                        spec.panX = cellSpec.panX;
                        spec.panY = cellSpec.panY;

                        if (delegate != null)
                            delegate.onCellPanChanged(PhotoCollageView.this, cellIndex, spec.panX, spec.panY);
                    }
                    else
                    {
                        // Both fields are cleared here, as in stopScroll, once the fling
                        // completes.
                        animator.cancel();
                        animator = null;
                        scroller = null;
                    }
                }
            });
            animator.start();
            return true;
        }
        return false;
    }
    
    /** Zooms a cell. */
    public boolean zoomCell(int cellIndex, float scaleChange, float focusX, float focusY)
    {
        // Update the collage data.
        PhotoCollageCellView cellView = getCellView(cellIndex);
        if (cellView != null)
        {
            // scaleChange is relative to the current zoom, e.g. zoom 2 with a change of 1.5 gives
            // 3.
            float zoom = cellView.getZoomFactor() * scaleChange;
            cellView.zoomAt(zoom, focusX, focusY, false);
            CellSpec spec = layout.getCellSpec(cellIndex);
            CellSpec cellSpec = cellView.getCell();
            spec.zoom = cellSpec.zoom;
            spec.panX = cellSpec.panX;
            spec.panY = cellSpec.panY;
            if (delegate != null)
            {
                delegate.onCellScaleChanged(this, cellIndex, spec.zoom);
                delegate.onCellPanChanged(this, cellIndex, spec.panX, spec.panY);
            }
            return true;
        }
        return false;
    }
    
    /** Starts dragging the given cell. */
    public void startDragCell(int cellIndex, MotionEvent e)
    {
        // Notify the delegate that drag is starting.
        if (delegate == null)
            return;
        delegate.onDragStarted(this);
        
        // Initialize views that should listen for drag events.
        List<View> l = delegate.getDragViews(this);
        // A private copy is kept so the same views have their listeners removed on
        // ACTION_DRAG_ENDED. A null list means no extra views.
        dragViews = l != null ? new ArrayList<View>(l) : new ArrayList<View>(0);
        for (View v : dragViews)
            v.setOnDragListener(this);
        
        // Get the target view.
        PhotoCollageCellView targetView = getCellView(cellIndex);
        
        // Create data describing drag offset.
        int ox = 0;
        int oy = 0;
        // The offset of the touch from the cell centre in screen pixels is passed to the shadow. A
        // null event gives a zero offset.
        if (e != null)
        {
            int[] loc = new int[2];
            targetView.getLocationOnScreen(loc);
            int cx = loc[0] + targetView.getWidth() / 2;
            int cy = loc[1] + targetView.getHeight() / 2;
            int ex = (int)e.getRawX();
            int ey = (int)e.getRawY();
            ox = ex - cx;
            oy = ey - cy;
        }
        
        // Start drag.
        ClipData cd = ClipData.newPlainText("", "");
        DragShadowBuilder shadow = new PhotoCollageDragShadow(this, layout, cellIndex, ox, oy);
        // Both indices are set before the drag begins, since onDrag reads them.
        dragIndex = dragSourceIndex = cellIndex;
        // The source cell draws empty while its shadow is dragged. ACTION_DRAG_ENDED restores it.
        targetView.setDrawMode(PhotoCollageCellView.DrawMode.EMPTY);
        startDrag(cd, shadow, null, 0);
        
        // Trigger haptic feedback.
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }
    
    /** Not delayed. */
    @Override
    public boolean shouldDelayChildPressedState()
    {
        // We don't want to delay presses.
        return false;
    }
    
    /** Called when a drag event is dispatched to a view. */
    @Override
    public boolean onDrag(View view, DragEvent event)
    {
        switch (event.getAction())
        {
        // Returning true here keeps this listener receiving the rest of the drag, including the
        // drop.
        case DragEvent.ACTION_DRAG_STARTED:
            return true;
        case DragEvent.ACTION_DRAG_LOCATION:
            return true;
        case DragEvent.ACTION_DROP:
            if (view instanceof PhotoCollageCellView)
                return delegate.onCellDropped(this, dragIndex, indexOfCell((PhotoCollageCellView)view));
            else
                return delegate.onDragOutside(this, dragIndex, event, view);
        case DragEvent.ACTION_DRAG_ENDED:
            // ACTION_DRAG_ENDED reaches every registered listener. Resetting dragIndex makes the
            // cleanup and the delegate call happen only once.
            if (hoverIndex != -1)
            {
                getCellView(hoverIndex).setDrawMode(PhotoCollageCellView.DrawMode.NORMAL);
                hoverIndex = -1;
            }
            if (dragIndex != -1)
            {
                for (View v : dragViews)
                    v.setOnDragListener(null);
                // The delegate learns whether the drop was reported as handled.
                delegate.onCellSelectionChanged(this, dragIndex, event.getResult());
                getCellView(dragSourceIndex).setDrawMode(PhotoCollageCellView.DrawMode.NORMAL);
                dragViews = null;
                dragIndex = dragSourceIndex = -1;
            }
            return true;
        case DragEvent.ACTION_DRAG_ENTERED:
            // The source cell is never marked as a drop target. Entering it leaves hoverIndex
            // unchanged.
            int i = dragIndexAt(event, view);
            if (i != dragSourceIndex)
            {
                hoverIndex = i;
                if (hoverIndex != -1)
                    getCellView(hoverIndex).setDrawMode(PhotoCollageCellView.DrawMode.DROP_TARGET);
            }
            return true;
        case DragEvent.ACTION_DRAG_EXITED:
            // Only the appearance is restored here. hoverIndex is cleared on ACTION_DRAG_ENDED.
            if (hoverIndex != -1)
                getCellView(hoverIndex).setDrawMode(PhotoCollageCellView.DrawMode.NORMAL);
            return true;
        }
        return false;
    }
    
    /** Returns the zero-based index of the cell under the drag event's location, otherwise -1. */
    private int dragIndexAt(DragEvent event, View v)
    {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        // Event coordinates are relative to the view, so the view's screen position is added
        // before the lookup.
        return cellIndexAt(loc[0] + (int)event.getX(), loc[1] + (int)event.getY());
    }
    
    /** Initializes an AccessibilityEvent with information about this View. */
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event)
    {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(PhotoCollageView.class.getName());
    }

    /** Initializes an AccessibilityNodeInfo with information about this View. */
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
    {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(PhotoCollageView.class.getName());
    }
}
