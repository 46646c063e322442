package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;
import com.altarel.RealPlayerCloud.R;

import java.util.List;

/**
 * Defines the abstract base class for media tile views. A media tile is an
 * interactive view that represents a media entity, such as a video or photo.
 * <p>
 * Subclasses bind the media entity in <code>bindContent</code>, measure and
 * lay out their content in <code>onMeasureContent</code> and
 * <code>onLayoutContent</code>, and draw within the area bounded by the
 * padding. Touches are mapped to parts of the tile through the virtual
 * <code>hitTest</code> method and reported to the click and long-press
 * handlers; changes of the touched part are reported through
 * <code>onTouchedPartChanged</code>.
 */
public abstract class MediaTileView extends ViewGroup
                                    implements View.OnTouchListener,
                                               MediaTransferObserver.Display {

    public interface ClickHandler {
        void onClick(View view, int part);
    }

    public interface LongPressHandler {
        void onLongPress(View view, int part);
    }

    /**
     * Milliseconds, as passed to Handler.postDelayed.
     */
    private static final int LONG_PRESS_DELAY = 500;

    /**
     * The largest movement on either axis before a pending long press is cancelled. It is in
     * density-independent pixels and is scaled by the display density before comparison.
     */
    private static final float LONG_PRESS_DST_THRESH_DIP = 28f;

    protected int deviceTypeMask;

    protected Device device;

    protected MediaEntity mediaEntity;

    private Drawable focusRingDrawable;

    private ClickHandler onClickHandler;

    private LongPressHandler onLongPressHandler;

    private boolean touchable;

    private boolean enabled;

    private boolean selectable;

    private boolean selected;

    private boolean landscape;

    /**
     * -1 is the same value as View.NO_ID, which means no part is touched.
     */
    private int touchedPart;

    private PointF touchDownPoint;

    /**
     * Non-null only while a long press is pending. It is created on demand and cleared when the
     * press fires or is cancelled.
     */
    private Handler pressHandler;

    private MediaTransferObserver transferObserver;

    private boolean hero;

    /*
     * Tile view creation and initialization.
     */

    public MediaTileView(Context context) {
        super(context);
        this.init(context);
    }

    private void init(Context context) {
        // This is read once here and afterwards updated only by onConfigurationChanged.
        landscape = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        transferObserver = new MediaTransferObserver();
        enabled = true;
        touchable = true;
        touchedPart = -1; // no touched part
        touchDownPoint = new PointF(); // X,Y coordinates of last touch
        setOnTouchListener(this);
        focusRingDrawable = context.getResources().getDrawable(R.drawable.focus_ring_thick_blue);
        setFocusable(true);
        // The tile takes focus as a single unit; its children never receive focus.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    /*
     * Tile view data management.
     */

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onReset() {
        /* NO-OP */
    }

    public final MediaEntity getMediaEntity() {
        return mediaEntity;
    }

    public final void setMediaEntity(MediaEntity mediaEntity) {
        this.mediaEntity = mediaEntity;
    }

    public void setHero(boolean hero) {
        this.hero = hero;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device mediaServer) {
        this.device = mediaServer;
    }

    public int getDeviceTypeMask() {
        return deviceTypeMask;
    }

    public void setDeviceTypeMask(int typeMask) {
        this.deviceTypeMask = typeMask;
    }

    /**
     * requestLayout is required because measuring depends on whether an entity is set: an unbound
     * tile measures 0 by 0. The transfer observer follows the entity only when the subclass
     * supports transfers.
     */
    public final void refresh() {
        if (mediaEntity != null) {
            bindContent(mediaEntity);
            if (supportsTransfer(mediaEntity)) {
                transferObserver.setMediaEntity(mediaEntity);
            } else {
                transferObserver.setMediaEntity(null);
            }
        } else {
            unbind();
        }
        requestLayout();
    }

    protected void unbind() {
        // Hides every child and resets image views so a reused tile shows no stale image. Nothing
        // in this class enables or makes the tile touchable again, so a later bindContent must do
        // that if input is wanted.
        for (int index = 0, count = getChildCount(); index < count; index++) {
            View child = getChildAt(index);
            child.setVisibility(GONE);

            if (child instanceof ImageView) {
                ImageView imageView = (ImageView)child;
                imageView.setBorderWidth(0);
                imageView.setMaskType(0);
                imageView.setPlaceholderImage(null);
                imageView.setImageURL(null);
            }
        }

        transferObserver.setMediaEntity(null);
        setTouchable(false);
        setEnabled(false);
    }

    /*
     * User event handling.
     */

    public ClickHandler getOnClickHandler() {
        return onClickHandler;
    }

    public void setOnClickHandler(ClickHandler onClickHandler) {
        this.onClickHandler = onClickHandler;
    }

    public LongPressHandler getOnLongPressHandler() {
        return onLongPressHandler;
    }

    public void setOnLongPressHandler(LongPressHandler onLongPressHandler) {
        this.onLongPressHandler = onLongPressHandler;
    }

    public boolean isSwipeable() {
        return false;
    }

    public boolean isNotDownloaded() {
        // Only a MediaItem with download status 0 counts. Such a tile rejects touches, clicks and
        // long clicks; other entities never block input.
        return (mediaEntity instanceof MediaItem) && (mediaEntity.getDownloadStatus() == 0);
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        // Callbacks run only on an actual change. The tile is focusable only when it is both
        // enabled and touchable. View's own enabled flag is not updated, so isEnabled reports this
        // field.
        if (enabled != this.enabled) {
            this.enabled = enabled;

            setFocusable(enabled && touchable);
            onEnabledChanged(enabled);
        }
    }

    protected void onEnabledChanged(boolean enabled) {
        invalidate();
    }

    public final void setTouchable(boolean touchable) {
        if (touchable != this.touchable) {
            this.touchable = touchable;

            setFocusable(touchable && enabled);
            onTouchableChanged(touchable);
        }
    }

    protected void onTouchableChanged(boolean touchable) {
        /* NO-OP */
    }

    @Override
    public final boolean isSelected() {
        return selected;
    }

    @Override
    public final void setSelected(boolean selected) {
        // View's own selected state is not updated, so only onSelectedChanged and isSelected
        // reflect this value.
        if (selected != this.selected) {
            this.selected = selected;
            onSelectedChanged(selected);
        }
    }

    protected void onSelectedChanged(boolean selected) {
        invalidate();
    }

    public final boolean isActivatable() {
        return selectable && enabled;
    }

    public final void setSelectable(boolean selectable) {
        if (selectable != this.selectable) {
            this.selectable = selectable;
            onSelectableChanged(selectable);
        }
    }

    protected void onSelectableChanged(boolean selectable) {
        invalidate();
    }

    /**
     * Returns true only when a handler exists to receive the click.
     */
    protected boolean handleClick(int part) {
        boolean handled = false;

        if (onClickHandler != null) {
            onClickHandler.onClick(this, part);
            handled = true;
        }

        return handled;
    }

    protected boolean handleLongPress(int part) {
        boolean handled = false;

        if (onLongPressHandler != null) {
            onLongPressHandler.onLongPress(this, part);
            handled = true;
        }

        return handled;
    }

    /**
     * Handles default click events by reporting a click on part 0.
     */
    @Override
    public boolean performClick() {
        boolean handled = false;

        // Returns true whenever input is allowed, even when no click handler is set.
        if (enabled && touchable && !isNotDownloaded()) {
            handleClick(0);
            handled = true;
        }

        return handled;
    }

    /**
     * Handles default long-click events by reporting a long press on part 0.
     */
    @Override
    public boolean performLongClick() {
        boolean handled = false;

        if (enabled && touchable && !isNotDownloaded()) {
            handleLongPress(0);
            handled = true;
        }

        return handled;
    }

    /**
     * The following method dispatches incoming touch events by delegating
     * hit-test operations to the virtual <code>hitTest</code> method and
     * reporting clicks and long presses to the handlers. Sub-classes should
     * not override this.
     * <ul>
     * <li>
     * On touch down, the touched part is set from <code>hitTest</code> and a
     * long press is scheduled.
     * </li>
     * <li>
     * On move, the long press is cancelled once the pointer moves beyond the
     * threshold, and the touched part is cleared when the pointer leaves it.
     * </li>
     * <li>
     * On touch up, the long press is cancelled, the click handler is called
     * with the touched part if there is one, and the touched part is cleared.
     * </li>
     * </ul>
     * <p>
     * This method returns <code>true</code> whenever the tile is enabled,
     * touchable and not blocked by <code>isNotDownloaded</code>.
     */
    public boolean onTouch(View view, MotionEvent event) {
        boolean handled = false;

        if (enabled && touchable && !isNotDownloaded()) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // The down position is the reference point for the movement threshold in
                    // ACTION_MOVE.
                    touchDownPoint = new PointF(event.getX(), event.getY());
                    // The default hitTest returns NO_ID, so the base class alone never reports a
                    // click or a long press.
                    setTouchedPart(hitTest(touchDownPoint.x, touchDownPoint.y));
                    scheduleLongPress();
                    break;

                case MotionEvent.ACTION_UP:
                    // finally clears the touched part even if the click handler throws.
                    try {
                        cancelPendingLongPress();

                        // A click is reported only if the pointer never left the part touched on
                        // down. It is also skipped after a long press has already fired, because
                        // firing clears the touched part.
                        if (touchedPart != View.NO_ID && onClickHandler != null) {
                            onClickHandler.onClick(this, touchedPart);
                        }
                    } finally {
                        setTouchedPart(View.NO_ID);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE: {
                    setTouchedPart(View.NO_ID);
                    cancelPendingLongPress();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    final float thresh = LONG_PRESS_DST_THRESH_DIP * getResources().getDisplayMetrics().density;

                    float dx = Math.abs(event.getX() - touchDownPoint.x);
                    float dy = Math.abs(event.getY() - touchDownPoint.y);

                    // Either axis alone is enough. At density 1, with the threshold of 28, a move
                    // of 30 to the side and 0 vertically cancels the long press.
                    if (dx > thresh || dy > thresh) {
                        cancelPendingLongPress();
                    }

                    // Once cleared, the part is not restored when the pointer comes back, because
                    // setting NO_ID again has no effect. The gesture can then no longer click.
                    if (hitTest(event.getX(), event.getY()) != touchedPart) {
                        setTouchedPart(View.NO_ID);
                    }

                    break;
                }

                default: {
                    break;
                }

            }

            // Every action is consumed, including unrecognized ones, so the tile keeps the whole
            // gesture.
            handled = true;
        }

        return handled;
    }

    protected final void scheduleLongPress() {
        if (pressHandler == null) {
            // The no-argument Handler posts to the current thread's Looper, which is the thread
            // delivering touch events.
            pressHandler = new Handler();
        }

        pressHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    if (touchedPart != View.NO_ID && onLongPressHandler != null) {
                        onLongPressHandler.onLongPress(MediaTileView.this, touchedPart);
                    }
                } finally {
                    pressHandler = null;
                    // Clearing the touched part after firing keeps the following ACTION_UP from
                    // also reporting a click.
                    setTouchedPart(View.NO_ID);
                }
            }
        }, LONG_PRESS_DELAY);
    }

    protected final void cancelPendingLongPress() {
        if (pressHandler != null) {
            // Removing everything is acceptable because this handler is private and only carries
            // the long-press runnable.
            pressHandler.removeCallbacksAndMessages(null);
            pressHandler = null;
        }
    }

    protected final int getTouchedPart() {
        return touchedPart;
    }

    protected final void setTouchedPart(int part) {
        // onTouchedPartChanged is called only on an actual change.
        if (touchedPart != part) {
            touchedPart = part;
            onTouchedPartChanged(touchedPart);
        }
    }

    protected void onTouchedPartChanged(int part) {
        invalidate();
    }

    /**
     * Subclasses may implement hit-testing logic here.
     *
     * @param x
     *            Represents X coordinate of hit-point.
     * @param y
     *            Represents Y coordinate of hit-point.
     *            <p>
     *            Returns the part hit by the point, or
     *            <code>View.NO_ID</code> if none.
     */
    protected int hitTest(float x, float y) {
        // Returning NO_ID means no parts are defined, so touches never click or long-press.
        return View.NO_ID;
    }

    /*
     * Operation status management.
     */
    protected boolean supportsTransfer(MediaEntity mediaEntity) {
        return false;
    }

    protected MediaTransferProgressView getProgressView() {
        // With no progress view, every transfer display setter below does nothing and the display
        // options read as 0.
        return null;
    }

    protected void onTransferVisibilityChanged(boolean visible, boolean animated) {
        // no-op
    }

    /*
     * MediaTransferObserver.Display implementation.
     */

    @Override
    public List<Transfer> filterTransfersForDisplay(List<Transfer> transferList) {
        return transferList;
    }

    @Override
    public void hideTransferProgress(boolean hide, boolean animate) {
        // The observer passes a hide flag; subclasses receive the opposite, a visibility flag.
        onTransferVisibilityChanged(!hide, animate);
    }

    @Override
    public void setTransferProgress(float progress, boolean animate) {
        final MediaTransferProgressView progressView = getProgressView();
        if (progressView != null) {
            progressView.setTransferProgress(progress, animate);
        }
    }

    @Override
    public void setTransferStatusText(String text) {
        final MediaTransferProgressView progressView = getProgressView();
        if (progressView != null) {
            progressView.setTransferStatusText(text);
        }
    }

    @Override
    public void setTransferInfoText(String text) {
        final MediaTransferProgressView progressView = getProgressView();
        if (progressView != null) {
            progressView.setTransferInfoText(text);
        }
    }

    @Override
    public void setTransferPercentText(String text) {
        final MediaTransferProgressView progressView = getProgressView();
        if (progressView != null) {
            progressView.setTransferPercentText(text);
        }
    }

    @Override
    public void setTransferProgressBarColor(int color) {
        final MediaTransferProgressView progressView = getProgressView();
        if (progressView != null) {
            progressView.setTransferProgressBarColor(color);
        }
    }

    @Override
    public int getTransferDisplayOptions() {
        final MediaTransferProgressView progressView = getProgressView();
        return (progressView != null ? progressView.getTransferDisplayOptions() : 0);
    }

    public void setTransferDisplayOptions(int options) {
        final MediaTransferProgressView progressView = getProgressView();
        if (progressView != null) {
            progressView.setTransferDisplayOptions(options);
        }
    }

    @Override
    public void setShouldShowCancelIcon(boolean flag) {
        final MediaTransferProgressView progressView = getProgressView();
        if (progressView != null) {
            progressView.setShowsCancelIcon(flag);
        }
    }

    /*
     * Attach/detach from window hooks.
     */

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The observer pushes transfer updates only while the tile is attached. The display is
        // cleared before super detaches.
        transferObserver.setDisplay(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        transferObserver.setDisplay(null);
        super.onDetachedFromWindow();
    }

    /*
     * Layout hooks and geometry management.
     */

    /**
     * Default layout parameters wrap the content both horizontally and
     * vertically.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Lets the subclass measure its content through
     * <code>onMeasureContent</code>, which is expected to call
     * <code>setMeasuredDimension</code> with the size of the content.
     * <p>
     * For a dimension whose mode is <code>MeasureSpec.EXACTLY</code> the
     * specified size is used. Otherwise the content size plus padding is
     * used, but at least the suggested minimum size; with
     * <code>MeasureSpec.AT_MOST</code> it is limited to the specified size.
     * Without a media entity the view measures zero by zero.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // These stay 0 when no entity is bound, so an unbound tile takes no space.
        int width = 0;
        int height = 0;
        int drawingWidth = 0;
        int drawingHeight = 0;

        if (mediaEntity != null) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            width = widthSize;
            height = heightSize;

            // onMeasureContent must call setMeasuredDimension with the content size excluding
            // padding. Those values are read back below and then overwritten by the final
            // setMeasuredDimension.
            onMeasureContent(widthMeasureSpec, heightMeasureSpec);

            drawingWidth = getMeasuredWidth();
            drawingHeight = getMeasuredHeight();

            // Example: content 100, padding 8 on each side, suggested minimum 0. AT_MOST 110 gives
            // 116 clamped to 110; UNSPECIFIED gives 116.
            if (widthMode != MeasureSpec.EXACTLY) {
                int preferredWidth = getPaddingLeft() + drawingWidth + getPaddingRight();
                width = Math.max(preferredWidth, getSuggestedMinimumWidth());
                if (widthMode == MeasureSpec.AT_MOST) {
                    width = Math.min(width, widthSize);
                }
            }

            if (heightMode != MeasureSpec.EXACTLY) {
                int preferredHeight = getPaddingTop() + drawingHeight + getPaddingBottom();
                height = Math.max(preferredHeight, getSuggestedMinimumHeight());
                if (heightMode == MeasureSpec.AT_MOST) {
                    height = Math.min(height, heightSize);
                }
            }
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mediaEntity != null) {
            int contentLeft = getPaddingLeft();
            int contentTop = getPaddingTop();
            // Clamped to 0 when the padding is larger than the view.
            int contentWidth = Math.max(getWidth() - contentLeft - getPaddingRight(), 0);
            int contentHeight = Math.max(getHeight() - contentTop - getPaddingBottom(), 0);
            onLayoutContent(contentLeft, contentTop, contentWidth, contentHeight);
        }
    }

    /*
     * Drawing hooks and geometry management.
     */

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mediaEntity != null) {
            int contentLeft = getPaddingLeft();
            int contentTop = getPaddingTop();
            int contentWidth = Math.max(getWidth() - contentLeft - getPaddingRight(), 0);
            int contentHeight = Math.max(getHeight() - contentTop - getPaddingBottom(), 0);
            drawContent(canvas, contentLeft, contentTop, contentWidth, contentHeight);
        }
    }

    protected void drawContent(Canvas canvas, int left, int top, int width, int height) {
        /* NO-OP */
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mediaEntity != null) {
            int width = getWidth();
            int height = getHeight();
            int contentLeft = getPaddingLeft();
            int contentTop = getPaddingTop();
            int contentWidth = Math.max(width - contentLeft - getPaddingRight(), 0);
            int contentHeight = Math.max(height - contentTop - getPaddingBottom(), 0);
            dispatchDrawContent(canvas, contentLeft, contentTop, contentWidth, contentHeight);
            // The focus ring is drawn after the children, over the full bounds including padding.
            drawFocusRing(canvas, 0, 0, width, height);
        }
    }

    protected void dispatchDrawContent(Canvas canvas, int left, int top, int width, int height) {
        /* NO-OP */
    }

    protected void drawFocusRing(Canvas canvas, int left, int top, int right, int bottom) {
        if (focusRingDrawable != null && isFocused()) {
            focusRingDrawable.setBounds(left, top, right, bottom);
            // The state is forced to enabled and focused so the ring draws in that state whatever
            // the view's own drawable state is.
            focusRingDrawable.setState(View.ENABLED_FOCUSED_STATE_SET);
            focusRingDrawable.draw(canvas);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        boolean gotLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        // A relayout is requested only when the orientation actually flips.
        if (gotLandscape != landscape) {
            landscape = gotLandscape;
            requestLayout();
        }
        super.onConfigurationChanged(newConfig);
    }

    protected final boolean isLandscape() {
        return landscape;
    }

    /*
     * Tile view object template methods.
     */

    protected abstract void onMeasureContent(int widthMeasureSpec, int heightMeasureSpec);

    protected abstract void onLayoutContent(int left, int top, int width, int height);

    protected abstract void bindContent(MediaEntity entity);

}
