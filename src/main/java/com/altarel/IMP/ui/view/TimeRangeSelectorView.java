/*
 * A horizontal timeline view for choosing a start and stop time inside a total duration. It draws
 * thumbnail cells supplied by a delegate, dims the area outside the chosen range, and shows a
 * current-time marker and, while the range is pressed or dragged, a floating time label. Times are
 * scaled to timeline pixel positions by factors computed in ensureLayout and multiplied by a zoom
 * factor between 1 and 2, then shifted to screen x by the scroll offset viewportOffset. Touch
 * events flow from onTouch into down, move and up handlers that run a small state machine, with
 * delayed Handler callbacks for the label, a long-press zoom and single or double tap detection.
 * Dragging edits timeRangeStart and timeRangeStop directly and reports to the delegate in
 * will-begin, did-change, did-end order, while property animators drive the handle radius, label
 * alpha and zoom through public setters found by name.
 */
package com.altarel.IMP.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Registered as its own touch listener in the constructor, and as listener of the three animators
 * it starts; only the end and cancel callbacks do any work.
 */
public class TimeRangeSelectorView extends View implements View.OnTouchListener, Animator.AnimatorListener
{
    /**
     * Milliseconds, used for the label fade and the zoom animation.
     */
    private static final int ANIM_DURATION = 300;
    private static final int DELAY_MICROSECONDS = 1000000;    // one second

    /**
     * Milliseconds between a touch-down on the range or a handle and the label starting to fade
     * in; a move past the touch slop or a lift cancels it first.
     */
    private static final int FLOATER_DELAY = 330;
    /**
     * Sentinel for no current time; onDraw draws the marker only for values of zero or more, and
     * timeForMode returns this for DRAG_NONE.
     */
    private static final int NO_TIME = -1;

    /**
     * Milliseconds without a drag update before the long-press callback ends the drag and, on a
     * handle, zooms in; each drag update restarts this wait.
     */
    private static final int PRESS_DELAY = 1000;

    /**
     * UNDECIDED lasts until the finger moves past the touch slop, DRAGGING follows that move,
     * TAPPING is set only while the tap callback runs, and IGNORE is set once a long press has
     * fired and lasts until the next lift or a new drag.
     */
    private static final byte TOUCH_UNDECIDED = 0;
    private static final byte TOUCH_DRAGGING = 1;
    private static final byte TOUCH_TAPPING = 2;
    private static final byte TOUCH_IGNORE = 3;

    /**
     * Milliseconds after the first lift during which further lifts are counted; two lifts in this
     * window toggle the snapshot, one reports a tap.
     */
    private static final int TAP_DELAY = 250;

    /**
     * Cleared by onAnimationEnd when its animation stops; a non-null value means a zoom animation
     * is running.
     */
    private Animator zoomAnimator;

    /**
     * Results of hitTest, telling which edge, the whole range or nothing a gesture moves.
     */
    private static final byte DRAG_NONE = 0;
    private static final byte DRAG_START_TIME = 1;
    private static final byte DRAG_STOP_TIME = 2;
    private static final byte DRAG_WHOLE_TIME = 3;

    /**
     * Milliseconds for the handle radius animation.
     */
    private static final int TRIMMER_ANIM_DURATION = 300;

    // Private members

    /** View delegate */
    private Delegate delegate;

    /** Stroke width of range selection part of time slider */
    private int strokeWidth;

    /** Half of the stroke width */
    private int halfStrokeWidth;

    /** Handle width of time slider */
    private int handleWidth;

    /** Radius of time slider handles */
    private int trimmerHandleRadius;

    /** Color of time slider range rectangle */
    private int floaterColor;

    /** Color of the timeline background */
    private int timelineBackgroundColor;

    /** Color of the dimmed part outside the time range */
    private int rangeColor;

    /**
     * In microseconds; the constructor sets 3 seconds, and zero lets the start and stop handles
     * meet and cross.
     */
    private long minimumTimeRangeDuration;

    /** Total duration */
    private long maximumDuration;

    /**
     * Corner radius of the label box; drawFloater also keeps the arrow this far inside each
     * viewport edge.
     */
    private float cornerRadius;

    /** Horizontal separation between floater box and content */
    private int floaterPadding;

    /**
     * Gap between the bottom of the label box and the stroke above the timeline.
     */
    private int labelMargin;
    /**
     * Vertical padding inside the label box; it also sets the arrow size in ensureLayout.
     */
    private int labelPadding;
    private TextPaint labelPaint;
    /**
     * Height of the tallest digit, colon or dot glyph, measured in ensureLayout.
     */
    private int labelHeight;
    /**
     * Widest such glyph times the character count of the formatted total duration, so the label
     * box fits any time up to that length.
     */
    private int labelWidth;

    /**
     * Marker bar width in pixels; setCurrentTimeMark also uses it as the horizontal invalidation
     * margin.
     */
    private int markerWidth;
    private int markerColor;

    /**
     * Shared by every draw helper, each of which sets the color and style it needs before drawing.
     */
    private Paint paint;

    /**
     * Distance from the touch x to the dragged edge at drag start, so the edge keeps its position
     * under the finger instead of jumping to it.
     */
    private int dragOffset;

    /**
     * Range before the current drag began, copied from the requested range in beginDrag; a double
     * tap restores it.
     */
    private long savedStart;
    private long savedStop;
    /**
     * Range that a second double tap returns to, stored when the first double tap restored the
     * saved range.
     */
    private long snapshotStart;
    private long snapshotStop;
    /**
     * Exactly one of snapshotActive and snapshotPending is set once a drag has begun;
     * snapshotActive means the saved range is showing, snapshotPending means the dragged range is
     * showing.
     */
    private boolean snapshotActive;
    private boolean snapshotPending;

    /**
     * Scratch objects overwritten by each measuring or drawing call that uses them.
     */
    private Rect labelBounds;
    private RectF shapeBounds;
    /**
     * Thumbnails requested from the delegate but not yet answered, keyed by time; requestThumbnail
     * never lets it grow past two entries.
     */
    private LongSparseArray<Thumbnail> thumbnailRequests;
    /**
     * Loaded thumbnails in ascending time order, an order kept by onThumbnailLoaded and relied on
     * by findThumbnail.
     */
    private ArrayList<Thumbnail> thumbnails;
    /**
     * Times for which the delegate answered with no bitmap; requestThumbnail skips them from then
     * on.
     */
    private Set<Long> unavailableThumbnails;
    /**
     * True from touch-down to lift, so no new thumbnail requests are sent during a gesture.
     */
    private boolean thumbnailsSuppressed;
    /**
     * One-element out parameter through which findThumbnail returns the time of the bitmap it
     * picked.
     */
    private long[] thumbnailTimeOut;

    /**
     * Handle radius at rest, three quarters of handleWidth; showFloater grows handles to
     * handleWidth and hideFloater returns them here.
     */
    private int defaultTrimmerRadius;
    /**
     * Dark gradients drawn over the viewport edges when the zoomed timeline extends beyond that
     * side.
     */
    private GradientDrawable leftShadow;
    private GradientDrawable rightShadow;
    /**
     * Size of the triangular arrow under the label box, both zero when ensureLayout finds it too
     * small to draw.
     */
    private float floaterWidth;
    private float floaterHeight;
    private Path floaterPath;
    /**
     * Cleared by resetLayout; ensureLayout recomputes all geometry only while it is false.
     */
    private boolean layoutValid;

    /** Viewport offset as number of time slider pixels */
    private int viewportOffset;

    /** Viewport screen coordinates */
    private int viewportLeft;

    /**
     * Equals viewportLeft plus the unzoomed timeline length, so at zoom 1 the whole duration fits
     * between the two.
     */
    private int viewportRight;

    /** Viewport timeline y coordinates */
    private int timelineTop;

    /**
     * Lower bound of the thumbnail strip and of touches that hitTest accepts.
     */
    private int timelineBottom;

    /** Thumbnail cell width in pixels */
    private int thumbnailWidth;

    /** Current time mark in microseconds */
    private long currentTimeMark = NO_TIME;

    /** Time range in microseconds */
    private long timeRangeStart;
    /**
     * timeRangeStart and timeRangeStop change both through the public setters and through
     * dragging, which writes them directly.
     */
    private long timeRangeStop;

    /** Time range as requested by user */
    private long requestedStart;
    /**
     * Set only by the public setters, never by dragging; beginDrag copies them as the range to
     * restore on a double tap.
     */
    private long requestedStop;

    /** Duration per pixel */
    private double durationPerPixel;

    /** Pixels per unit of duration */
    private double pixelsPerMillisecond;

    /** Touch event handling: first touch X coordinate */
    private int touchDownX;

    /** Cell aspect ratio: height/width */
    private float cellAspectRatio = 1f;

    /** Animation managers */
    private Animator trimmerRadiusAnimator;
    /**
     * Animator for timeFloaterAlpha; the label is drawn only while that alpha is above zero.
     */
    private Animator timeFloaterAnimator;
    /**
     * Label opacity from 0 to 255, changed through setTimeFloaterAlpha by the animator.
     */
    private int timeFloaterAlpha;
    /**
     * Set by hideTrimmers; while true the handles get no enlarged touch zones and the label
     * animations leave the radius alone.
     */
    private boolean timelineHidden;

    // Thumbnail reuse params
    private long thumbnailInterval;
    /**
     * Time around which drawTicks aligns thumbnail cells; reset to zero by ensureLayout and moved
     * to the zoom anchor by zoomAt.
     */
    private long viewportAnchor;
    /**
     * Between 1 and 2 as clamped by zoomAt; multiplies timeline positions and divides times
     * derived from positions.
     */
    private float zoomFactor = 1f;
    /**
     * Time that zoomAt keeps fixed on screen while the zoom animator calls setDragZoomFactor.
     */
    private long zoomAnchor;

    // State management params for time slider interaction with touch
    private byte touchState;
    /**
     * Chosen by hitTest at touch-down and changed during a drag only when one handle crosses the
     * other.
     */
    private byte dragMode = DRAG_NONE;
    /**
     * About 8 dp, rounded up; horizontal movement within this distance of touchDownX still counts
     * as a tap or press.
     */
    private int touchSlop;
    /**
     * Width of each edge shadow, 25 dp rounded up.
     */
    private int shadowWidth;

    /**
     * Each of these Handlers is created when its callback is scheduled and set back to null when
     * cancelled or when its callback finishes, so a non-null value marks a pending callback.
     */
    private Handler floaterHandler;
    private Handler pressHandler;
    private Handler tapHandler;
    /**
     * Lifts counted while a tap callback is pending; only the first lift schedules the callback.
     */
    private byte tapCount;
    /**
     * 120 dp rounded up; scrollTimeline turns it into pixels per 30 ms step.
     */
    private int scrollStep;
    private Handler scrollHandler;
    /**
     * 30 dp rounded up; a dragged edge within this distance of a viewport edge starts
     * auto-scrolling.
     */
    private int edgeThreshold;

    /**
     * Tells the delegate to drop each pending request, then forgets them; loaded thumbnails and
     * known unavailable times stay.
     */
    private void cancelThumbnailRequests()
    {
        if (delegate != null) {
            for (int i = 0, count = thumbnailRequests.size(); i < count; i++) {
                Thumbnail thumbnail = thumbnailRequests.valueAt(i);
                delegate.timeRangeSelectorViewCancelThumbnailRequest(this, thumbnail);
            }
        }

        thumbnailRequests.clear();
    }

    /**
     * Example with a 928 pixel viewport starting at x 36, 60,000,000 total, zoom 1 and no scroll:
     * time 30,000,000 gives position 464 and screen x 500.
     */
    private int timeToScreenX(long time)
    {
        return positionToScreenX(timeToPosition(time));
    }

    /**
     * Inverse of positionToScreenX; positions count from the start of the zoomed timeline, not
     * from the view edge.
     */
    private int screenXToPosition(int screenX)
    {
        return screenX - viewportLeft + viewportOffset;
    }

    /**
     * Truncates toward zero, so nearby times can share a pixel; at zoom 2 every position doubles.
     */
    private int timeToPosition(long time)
    {
        return (int) (time * pixelsPerMillisecond * zoomFactor);
    }

    /**
     * Converts a timeline position to a screen X coordinate
     */
    private int positionToScreenX(int position)
    {
        // With viewportOffset 464 after zooming in, position 928 maps to viewportLeft plus 464.
        return position - viewportOffset + viewportLeft;
    }

    @Override
    public void onAnimationCancel(Animator animation)
    {
        // Cancelled animators clear their field the same way finished ones do.
        onAnimationEnd(animation);
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        // Compares by identity, so a late callback from a replaced animator leaves the field of
        // its successor untouched.
        if (animation == trimmerRadiusAnimator) {
            trimmerRadiusAnimator = null;
        } else if (animation == timeFloaterAnimator) {
            timeFloaterAnimator = null;
        } else if (animation == zoomAnimator) {
            zoomAnimator = null;
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {

    }

    @Override
    public void onAnimationStart(Animator animation)
    {

    }

    /**
     * The first argument must be the object this view passed to
     * timeRangeSelectorViewRequestThumbnailAtTime, since it is cast back to Thumbnail; a null
     * bitmap marks that time as unavailable.
     */
    public void onThumbnailLoaded(Object thumbnailObj, Bitmap thumbnail)
    {
        Thumbnail tn = (Thumbnail) thumbnailObj;
        long thumbnailTime = tn.time;
        int count = thumbnails.size();
        boolean found = false;
        int index = 0;

        // Removing the pending entry first frees one of the two request slots, whether the load
        // worked or not.
        thumbnailRequests.remove(thumbnailTime);

        if (thumbnail != null) {
            // Determine insertion or replacement index
            for (index = 0; index < count; index++) {
                long time = thumbnails.get(index).time;
                if (time == thumbnailTime) {
                    found = true;
                    break;
                }

                if (time > thumbnailTime) {
                    break;
                }
            }

            tn.bitmap = thumbnail;
            if (found) {
                thumbnails.set(index, tn);
            } else {
                thumbnails.add(index, tn);
            }
        } else {
            // Stops requestThumbnail from asking for this time again.
            unavailableThumbnails.add(thumbnailTime);
        }

        invalidate();
    }

    /**
     * Skips the request when there is no delegate, during a touch, for a time known to have no
     * bitmap, for a time already pending, or when two requests are outstanding; otherwise records
     * it and asks the delegate.
     */
    private void requestThumbnail(long time, int count, int cellWidth, int cellHeight)
    {
        if (delegate == null) {
            return;
        }

        if (thumbnailsSuppressed) {
            return;
        }

        if (unavailableThumbnails.contains(time)) {
            return;
        }

        if (thumbnailRequests.get(time, null) != null) {
            return;
        }

        // With two requests pending, later cells are drawn from nearby bitmaps and ask again on
        // the next draw.
        if (thumbnailRequests.size() >= 2) {
            return;
        }

        Thumbnail thumbnail = new Thumbnail(time, count, null);
        thumbnailRequests.put(time, thumbnail);
        delegate.timeRangeSelectorViewRequestThumbnailAtTime(this, thumbnail, time, cellWidth, cellHeight);
    }

    /**
     * Parameters come in left, top, bottom, right order, unlike drawRect.
     */
    private void drawDimmedRange(Canvas canvas, int left, int top, int bottom, int right)
    {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(rangeColor);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * Returns the bitmap at the exact time, or else the nearest loaded one before it, and writes
     * the chosen time to thumbnailTime[0]. With loaded times 0 and 10,000,000, a request for
     * 4,000,000 picks 0; a request before every loaded time finds none. A request after every
     * loaded time also finds none here, because the scan never meets a later entry.
     */
    private Bitmap findThumbnail(long time, long[] thumbnailTime, int count)
    {
        Bitmap thumbnail = null;
        Thumbnail tn;
        int index = -1;

        for (int i = 0, c = thumbnails.size(); i < c; i++) {
            long t = thumbnails.get(i).time;
            if (time == t) {
                index = i;
                break;
            }

            if (t > time) {
                if (i > 0) {
                    index = i - 1;
                }

                break;
            }
        }

        // With one cell per interval and nothing matched, the earliest loaded thumbnail stands in
        // rather than leaving the cell empty.
        if (index == -1 && count == 1 && thumbnails.size() > 0) {
            index = 0;
        }

        if (index >= 0) {
            tn = thumbnails.get(index);
            thumbnail = tn.bitmap;
            thumbnailTime[0] = tn.time;
        } else {
            // Marks that nothing was found; the caller compares this to the wanted time and,
            // seeing a mismatch, requests it.
            thumbnailTime[0] = Long.MIN_VALUE;
        }

        return thumbnail;
    }

    /**
     * Drops a pending single or double tap callback and resets the tap count.
     */
    private void cancelTapCallbacks()
    {
        if (tapHandler != null) {
            tapCount = 0;
            tapHandler.removeCallbacksAndMessages(null);
            tapHandler = null;
        }
    }

    /**
     * Inverse of timeToPosition, truncating; at zoom 2 each pixel covers half as much time.
     */
    private long positionToTime(int position)
    {
        return (long) (position * durationPerPixel / zoomFactor);
    }

    /**
     * Starts each gesture: resets the touch state, remembers the start x for the slop test, and
     * picks the drag target.
     */
    private void handleTouchDown(int x, int y)
    {
        // Reset variables
        touchState = TOUCH_UNDECIDED;

        // Store touch start X coordinate to detect dragging
        touchDownX = x;

        // Detect touch location
        dragMode = hitTest(x, y);
        // Thumbnail requests stay off until handleTouchUp, so drawing during a gesture uses only
        // bitmaps already loaded.
        thumbnailsSuppressed = true;

        // Touches outside the range and handles get no label and no long-press timer, but can
        // still count as taps.
        if (dragMode != DRAG_NONE) {
            scheduleFloaterShow();
            schedulePressTimeout(x, y);
        }
    }

    /**
     * Shows the label after FLOATER_DELAY unless a move or lift cancels it first; beginDrag shows
     * it at once on a real drag.
     */
    private void scheduleFloaterShow()
    {
        // Schedule floater to appear after a delay
        floaterHandler = new Handler();
        floaterHandler.postDelayed(new Runnable() {
            @Override public void run()
            {
                showFloater();
            }
        }, FLOATER_DELAY);
    }

    /**
     * Cancels the delayed label show scheduled by scheduleFloaterShow; the label fade-out itself
     * is started by hideFloater.
     */
    private void cancelFloaterHide()
    {
        if (floaterHandler != null) {
            floaterHandler.removeCallbacksAndMessages(null);
            floaterHandler = null;
        }
    }

    private void cancelPressHandler()
    {
        if (pressHandler != null) {
            pressHandler.removeCallbacksAndMessages(null);
            pressHandler = null;
        }
    }

    /**
     * The callback uses the coordinates captured here. On a handle, a press held PRESS_DELAY
     * without drag updates ends any drag, sets IGNORE and zooms in around that handle; on the
     * whole range it only ends the drag.
     */
    private void schedulePressTimeout(final int x, final int y)
    {
        pressHandler = new Handler();
        pressHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                cancelTapCallbacks();
                pressHandler = null;

                // Ends the change session before zooming, so later dragging needs a fresh move
                // past the slop and starts a new session through beginDrag.
                if (touchState == TOUCH_DRAGGING) {
                    endDrag(x, y);
                    touchState = TOUCH_IGNORE;
                }

                if (dragMode == DRAG_START_TIME || dragMode == DRAG_STOP_TIME) {
                    touchState = TOUCH_IGNORE;
                    zoomToTime(x, y);
                }
            }
        }, PRESS_DELAY);
    }

    /**
     * Moves within the slop of the touch-down x change nothing. Once past it the gesture becomes a
     * drag and pending label, press and tap callbacks are dropped.
     */
    private void handleTouchMove(int x, int y)
    {
        // IGNORE also turns back into a drag, so after a long-press zoom the same finger can keep
        // dragging at the new scale.
        if (touchState == TOUCH_UNDECIDED || touchState == TOUCH_IGNORE) {
            // Has touch moved beyond threshold?
            if (x < touchDownX - touchSlop || x > touchDownX + touchSlop) {
                touchState = TOUCH_DRAGGING;
                beginDrag(x, y);
            }
        }

        // Runs after the state change above, so the first move past the slop also cancels the
        // pending callbacks.
        if (touchState != TOUCH_UNDECIDED) {
            cancelPressHandler();
            cancelFloaterHide();
            cancelTapCallbacks();
        }

        // Dragging active
        if (touchState == TOUCH_DRAGGING) {
            // Each drag update restarts the long-press timer, so it fires only after the finger
            // rests for PRESS_DELAY.
            updateTimeRange(x, y);
            schedulePressTimeout(x, y);
        }
    }

    /**
     * Brings the given timeline position into view, then keeps scrolling the viewport in the sign
     * of direction every 30 ms until the offset reaches zero or the end. The range changes only on
     * the next move event; this loop only moves the viewport.
     */
    private void scrollTimeline(final int offset, final int direction)
    {
        keepVisible(offset);

        if (direction == 0) {
            return;
        }

        // Divides the step by 34: with scrollStep 360 pixels, each 30 ms tick scrolls 10 pixels,
        // and direction -360 gives -10.
        final int delta = direction / (int) Math.max(34L, 1L);

        int newOffset = viewportOffset + delta;
        // Largest scroll offset: zoomed timeline length minus viewport width, or zero when the
        // timeline fits.
        int limit = Math.max(timeToPosition(maximumDuration) - (viewportRight - viewportLeft), 0);
        // Keeps going only while another step stays within 0 to limit in the current direction;
        // otherwise the repeat stops.
        boolean delay = ((delta < 0) && (newOffset > 0 && (limit > 0))) || ((delta > 0) && (newOffset < limit));

        if (delay) {
            if (scrollHandler == null) {
                scrollHandler = new Handler();
            }

            // The next tick asks keepVisible for a target moved by delta, so the viewport keeps
            // following it.
            scrollHandler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    scrollTimeline(offset + delta, direction);
                }
            }, 30L);
        } else {
            cancelScrollHandler();
        }
    }

    private void cancelScrollHandler()
    {
        if (scrollHandler != null) {
            scrollHandler.removeCallbacksAndMessages(null);
            scrollHandler = null;
        }
    }

    /**
     * Runs from the tap callback; only a tap inside the range, but off the handle zones, notifies
     * the delegate.
     */
    private void handleTap(int x, int y)
    {
        if (hitTest(x, y) == DRAG_WHOLE_TIME) {
            if (delegate != null) {
                delegate.timeRangeSelectorViewDidDetectTapOnTrimmer(this);
            }
        }
    }

    /**
     * Double-tap handler that swaps between the range before the last drag and the range after it.
     * After a drag it restores the saved range and keeps the dragged one as the snapshot; a second
     * double tap returns to the snapshot. With no drag yet both flags are false and nothing
     * changes.
     */
    private void toggleSnapshot(int x, int y)
    {
        long start, stop = 0;

        // Pending means the dragged range is showing: switch to the range saved at drag start and
        // remember the current one as the snapshot.
        if (snapshotPending) {
            start = savedStart;
            stop = savedStop;
            snapshotPending = false;
            snapshotStart = timeRangeStart;
            snapshotStop = timeRangeStop;
            snapshotActive = true;
        } else if (snapshotActive) {
            start = snapshotStart;
            stop = snapshotStop;
            snapshotActive = false;
            savedStart = timeRangeStart;
            savedStop = timeRangeStop;
            snapshotPending = true;
        } else {
            // No snapshot state yet, so start and stop equal the current range and the check below
            // skips the update.
            start = timeRangeStart;
            stop = timeRangeStop;
        }

        // The delegate sees a full will-begin, did-change, did-end sequence for a toggle, like a
        // drag.
        if (start != timeRangeStart || stop != timeRangeStop) {
            if (delegate != null) {
                delegate.timeRangeSelectorViewWillBeginChangeTimeRange(this);
            }

            timeRangeStart = start;
            timeRangeStop = stop;

            if (delegate != null) {
                delegate.timeRangeSelectorViewDidChangeTimeRangeTo(this, start, stop);
                delegate.timeRangeSelectorViewDidEndChangeTimeRange(this);
            }

            invalidate();
        }
    }

    /**
     * Anchors the zoom on the dragged handle's time for handle drags, and on the time under x
     * otherwise; a running auto-scroll is stopped so it does not fight the zoom.
     */
    private void zoomToTime(int x, int y)
    {
        long time = (dragMode == DRAG_START_TIME || dragMode == DRAG_STOP_TIME) ?
                timeForMode(dragMode) : screenXToTime(x);

        cancelScrollHandler();
        animateZoomTo(2f, time);
    }

    private long screenXToTime(int screenX)
    {
        return positionToTime(screenXToPosition(screenX));
    }

    /**
     * Opens a change session for the part chosen at touch-down; touches that hit nothing start no
     * drag.
     */
    private void beginDrag(int x, int y)
    {
        if (dragMode == DRAG_NONE) {
            return;
        }

        // Record offset between touch position and the dragged time
        dragOffset = x - timeToScreenX(timeForMode(dragMode));

        // Saves the requested range, not the current one, as the range a later double tap
        // restores, and arms the toggle in its pending state.
        savedStart = requestedStart;
        savedStop = requestedStop;
        snapshotPending = true;
        snapshotActive = false;

        if (delegate != null) {
            delegate.timeRangeSelectorViewWillBeginChangeTimeRange(this);
        }

        // Shows the label at once instead of waiting for the cancelled delayed show.
        showFloater();

        cancelScrollHandler();
    }

    /**
     * Ends a gesture. A lift that never left the slop counts as a tap, a drag is closed with
     * endDrag, and after a long press the state is just reset. Then pending callbacks are
     * cancelled, any zoom animates back to 1, the label fades out and thumbnail loading resumes.
     */
    private void handleTouchUp(int x, int y)
    {
        // Detect tap gesture
        if (touchState == TOUCH_UNDECIDED) {
            // Only the first lift schedules the tap callback; a second lift within TAP_DELAY
            // raises the count to 2, which the callback treats as a double tap.
            tapCount++;
            if (tapCount == 1) {
                scheduleTapDetection(x, y);
            }
        } else if (touchState == TOUCH_DRAGGING) {
            endDrag(x, y);
            touchState = TOUCH_UNDECIDED;
        } else {
            touchState = TOUCH_UNDECIDED;
        }

        cancelFloaterHide();
        cancelPressHandler();

        // Zooms out around the time of the edge this gesture used; for a touch that hit nothing
        // the anchor is NO_TIME.
        if (getZoomFactor() > 1f) {
            animateZoomTo(1f, timeForMode(dragMode));
        }

        hideFloater();
        // Cleared before invalidate so the redraw can request thumbnails that were skipped during
        // the touch.
        thumbnailsSuppressed = false;

        invalidate();
    }

    /**
     * Time a drag mode works on: a whole-range drag follows the start edge, and DRAG_NONE gives
     * NO_TIME.
     */
    private long timeForMode(byte mode)
    {
        switch (mode) {
            case DRAG_START_TIME:
            case DRAG_WHOLE_TIME:
                return timeRangeStart;

            case DRAG_STOP_TIME:
                return timeRangeStop;

            default:
                break;
        }

        return NO_TIME;
    }

    /**
     * After TAP_DELAY, decides between one tap and a double tap from the lifts counted so far;
     * counts above two do nothing, and the count is reset either way.
     */
    private void scheduleTapDetection(final int x, final int y)
    {
        // Schedule snapshot toggling detection
        tapHandler = new Handler();
        tapHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                touchState = TOUCH_TAPPING;

                if (tapCount == 1) {
                    handleTap(x, y);
                } else if (tapCount == 2) {
                    toggleSnapshot(x, y);
                }

                touchState = TOUCH_UNDECIDED;
                tapCount = 0;
                tapHandler = null;
            }
        }, TAP_DELAY);
    }

    /**
     * Closes a change session opened by beginDrag and stops auto-scrolling; touches that hit
     * nothing report nothing.
     */
    private void endDrag(int x, int y)
    {
        if (dragMode == DRAG_NONE) {
            return;
        }

        if (delegate != null) {
            delegate.timeRangeSelectorViewDidEndChangeTimeRange(this);
        }

        cancelScrollHandler();
    }

    /**
     * Fades the label out and, unless trimmers are hidden, shrinks the handles back to their
     * resting radius.
     */
    private void hideFloater()
    {
        if (!timelineHidden) {
            animateTrimmerRadius(defaultTrimmerRadius);
        }

        animateFloaterAlpha(0);
    }

    /**
     * Picks the drag target for a point. Only touches between timelineTop and timelineBottom
     * count. With visible trimmers each edge has a zone 1.5 handle widths to either side, for
     * example 54 pixels when handleWidth is 36. Handle zones win over the range body, and a point
     * between the edges outside them drags the whole range.
     */
    private byte hitTest(int x, int y)
    {
        int leftEdge, rightEdge;

        if (y < timelineTop || y > timelineBottom) {
            return DRAG_NONE;
        } else {

            leftEdge = timeToScreenX(timeRangeStart);
            rightEdge = timeToScreenX(timeRangeStop);

            if (!timelineHidden) {
                // Extend touch for start and/or stop time
                int distance = handleWidth + handleWidth / 2;

                // Both zones can match at once when the edges are closer than three handle widths
                // apart.
                boolean leftTouch = x >= leftEdge - distance && x <= leftEdge + distance;
                boolean rightTouch = x >= rightEdge - distance && x <= rightEdge + distance;

                // A range touching the start of the timeline can only grow by moving its stop
                // edge, and one touching the end only by moving its start edge, so those cases
                // pick the edge that can move.
                if (leftTouch && rightTouch) {
                    // Guard against the case where at the same time both start and stop
                    // trimmers can be dragged. This happens when time range is very small
                    if (leftEdge == timeToScreenX(0)) {
                        return DRAG_STOP_TIME;
                    } else if (rightEdge == timeToScreenX(maximumDuration)) {
                        return DRAG_START_TIME;
                    } else {
                        // Otherwise the nearer edge wins; equal distances pick the stop edge.
                        return Math.abs(x - leftEdge) >= Math.abs(x - rightEdge) ? DRAG_STOP_TIME : DRAG_START_TIME;
                    }
                } else if (leftTouch) {
                    return DRAG_START_TIME;
                } else if (rightTouch) {
                    return DRAG_STOP_TIME;
                }
            }

            // With trimmers hidden this is the only check, so the handles cannot be grabbed.
            if (x >= leftEdge && x <= rightEdge) {
                return DRAG_WHOLE_TIME;
            }
        }

        return DRAG_NONE;
    }

    /**
     * Fades the label in and, when trimmers are visible, grows the handles to handleWidth for edge
     * drags or shrinks them to nothing for a whole-range drag.
     */
    private void showFloater()
    {
        if (!timelineHidden) {
            animateTrimmerRadius(dragMode == DRAG_START_TIME || dragMode == DRAG_STOP_TIME ?
                    handleWidth : 0);
        }

        animateFloaterAlpha(255);
    }

    /**
     * Applies one drag move to the range, notifies the delegate when it changes, then either
     * starts auto-scrolling because the moving edge is near a viewport edge, or redraws only the
     * affected strip.
     */
    private void updateTimeRange(int x, int y)
    {
        long previousStart = timeRangeStart;
        long previousStop = timeRangeStop;
        long start;
        long stop;
        boolean timeRangeChanged = false;
        int delta;
        long updateTime;
        long minimumTime;
        int chosenX;
        boolean scroll;

        // Stop potential scrolling so this update can proceed smoothly
        cancelScrollHandler();

        // dragMode can change inside this switch when handles cross, and the recursive call then
        // runs the other case.
        switch (dragMode) {
            case DRAG_START_TIME:
                // Set new start time adjusting to drag offset (this reflects what
                // user sees onscreen)
                start = Math.min(screenXToTime(x - dragOffset), maximumDuration);
                // Clamped to 0 through maximumDuration, then kept at least
                // minimumTimeRangeDuration before the stop time.
                start = Math.max(start, 0);

                // Do not allow dragging start time behind minimum time range
                if (minimumTimeRangeDuration > 0) {
                    // With a 3 second minimum and stop at 20,000,000, start can go no further
                    // right than 17,000,000.
                    start = Math.min(start, timeRangeStop - minimumTimeRangeDuration);
                }

                // Reachable only when the minimum duration is zero, since any positive minimum
                // keeps start below stop. The drag then carries on as a stop-edge drag with the
                // same offset.
                if (start > timeRangeStop) {
                    // Start trimmer flipped over end trimmer: continue drag as
                    // stop trimmer dragging
                    dragMode = DRAG_STOP_TIME;
                    updateTimeRange(x, y);
                    return;
                } else if (start != timeRangeStart) {
                    // Sign of the movement chooses which viewport edge auto-scrolling watches
                    // below.
                    delta = (start > timeRangeStart) ? 1 : -1;
                    timeRangeStart = start;
                    timeRangeChanged = true;
                    updateTime = timeRangeStart;
                } else {
                    updateTime = 0;
                    delta = 0;
                    timeRangeChanged = false;
                }

                break;

            case DRAG_STOP_TIME:
                // Set new stop time adjusting to drag offset (this reflects what
                // user sees onscreen)
                stop = Math.max(Math.min(screenXToTime(x - dragOffset), maximumDuration), 0);

                // Do not allow dragging stop time over minimum time range
                if (minimumTimeRangeDuration > 0) {
                    // Mirrors the start case: with start at 10,000,000 and a 3 second minimum,
                    // stop stays at 13,000,000 or later.
                    stop = Math.max(stop, timeRangeStart + minimumTimeRangeDuration);
                }

                // As with the start edge, crossing is possible only with a zero minimum, and the
                // drag continues as a start-edge drag.
                if (stop < timeRangeStart) {
                    // Stop trimmer flipped over start trimmer: continue drag as
                    // start trimmer dragging
                    dragMode = DRAG_START_TIME;
                    updateTimeRange(x, y);
                    return;
                } else if (stop != timeRangeStop) {
                    delta = (stop > timeRangeStop) ? 1 : -1;
                    timeRangeStop = stop;
                    timeRangeChanged = true;
                    updateTime = timeRangeStop;
                } else {
                    updateTime = 0;
                    delta = 0;
                    timeRangeChanged = false;
                }

                break;

            case DRAG_WHOLE_TIME:
                // A whole-range drag keeps the duration fixed and only shifts it.
                long timeRange = timeRangeStop - timeRangeStart;

                // Set new start time adjusting to drag offset (this reflects what
                // user sees onscreen)
                start = Math.max(Math.min(screenXToTime(x - dragOffset), maximumDuration), 0);
                // Start is clamped to the timeline, then a range that would run past the end is
                // pushed back. Example with total 60,000,000 and range length 10,000,000: dragging
                // start to 55,000,000 gives stop 65,000,000, so the range becomes 50,000,000 to
                // 60,000,000.
                stop = start + timeRange;

                if (stop > maximumDuration) {
                    start = maximumDuration - timeRange;
                    stop = maximumDuration;
                }

                if (start != timeRangeStart || stop != timeRangeStop) {
                    // The leading edge in the direction of motion is the one checked against the
                    // viewport for auto-scroll.
                    updateTime = (start < timeRangeStart) ? start : stop;
                    delta = (start < timeRangeStart) ? -1 : 1;
                    timeRangeChanged = true;
                    timeRangeStart = start;
                    timeRangeStop = stop;
                } else {
                    updateTime = 0;
                    delta = 0;
                    timeRangeChanged = false;
                }

                break;

            case DRAG_NONE:
            default:
                updateTime = 0;
                delta = 0;
                break;
        }

        // The delegate gets the new range on every change, before any scrolling or redraw.
        if (timeRangeChanged) {
            if (delegate != null) {
                delegate.timeRangeSelectorViewDidChangeTimeRangeTo(this, timeRangeStart,
                        timeRangeStop);
            }

            // From here on updateTime holds the edge's timeline position in pixels, not a time.
            updateTime = timeToPosition(updateTime);
            chosenX = positionToScreenX((int) updateTime);
            // Moving left near viewportLeft, or right near viewportRight, starts a scroll that
            // aims one edgeThreshold beyond the edge, so the edge stays that far inside the view.
            if (delta < 0) {
                scroll = (chosenX <= viewportLeft + edgeThreshold);
                minimumTime = updateTime - edgeThreshold;
            } else if (delta > 0) {
                scroll = (chosenX > viewportRight - edgeThreshold);
                minimumTime = updateTime + edgeThreshold;
            } else {
                scroll = false;
                minimumTime = updateTime;
            }

            // scrollTimeline redraws through setTimelineViewportOrigin; otherwise only the strip
            // covering the old and new edges is invalidated, widened by the larger of handle and
            // label width so handles and label are fully repainted.
            if (scroll) {
                scrollTimeline((int) minimumTime, scrollStep * delta);
            } else {
                start = Math.min(previousStart, timeRangeStart);
                stop = Math.max(previousStop, timeRangeStop);

                int hint = Math.max(handleWidth, labelWidth);
                invalidate(timeToScreenX(start) - hint, 0, timeToScreenX(stop) + hint, getHeight());
            }
        }
    }

    /**
     * Scrolls by the least amount that brings a timeline position inside the viewport; positions
     * already visible leave the offset unchanged.
     */
    private void keepVisible(int position)
    {
        int screenX = positionToScreenX(position);
        // Example with viewport 36 to 964: a position at screen x 1000 scrolls right by 36, one at
        // x 20 scrolls left by 16.
        int delta = (screenX < viewportLeft) ? (screenX - viewportLeft) :
                ((screenX > viewportRight) ? (screenX - viewportRight) : 0);
        setTimelineViewportOrigin(viewportOffset + delta);
    }

    /**
     * Sets the scroll offset, clamped to 0 through the zoomed length minus the viewport width, and
     * redraws; equal values return early without redrawing.
     */
    private void setTimelineViewportOrigin(int newViewportOffset)
    {
        if (newViewportOffset == viewportOffset) {
            return;
        }

        int length = timeToPosition(maximumDuration);
        int marginWidth = viewportRight - viewportLeft; // margin width in pixels
        // At zoom 1 the content fits the viewport, so the maximum is zero and the view cannot
        // scroll.
        int maxOffset = Math.max(length - marginWidth, 0);

        if (newViewportOffset < 0) {
            newViewportOffset = 0;
        } else if (newViewportOffset > maxOffset) {
            newViewportOffset = maxOffset;
        }

        viewportOffset = newViewportOffset;
        invalidate();
    }

    /**
     * Geometry depends on the view size, so any size or position change invalidates it and drops
     * pending thumbnail requests.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if (changed) {
            resetLayout();
        }

        invalidate();
    }

    /**
     * Takes the sizes from the measure specs as given, whatever their mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    /**
     * Marks the geometry stale; the next onDraw or touch rebuilds it through ensureLayout.
     */
    private void resetLayout()
    {
        cancelThumbnailRequests();
        layoutValid = false;
        invalidate();
    }

    /**
     * Recomputes all geometry from the view size, padding, label font, total duration and cell
     * aspect ratio. The label band and arrow take the top of the padded area, the thumbnail strip
     * fills the rest, and the viewport is inset by handleWidth on each side so handles at the ends
     * stay on screen.
     */
    private void ensureLayout()
    {
        if (layoutValid) {
            return;
        }

        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        // Sizes are floored at zero so very small views produce zero scales instead of negative
        // ones.
        int timelineWidth = Math.max(getWidth() - paddingLeft - paddingRight, 0);
        int timelineHeight = Math.max(getHeight() - paddingTop - paddingBottom, 0);

        int maxLabelHeight = 0;
        int maxLabelWidth = 0;
        Rect textBounds = labelBounds;
        // Measures each character of the digits, colon and dot string, from last to first, to find
        // the tallest and widest glyph any time label can use.
        for (int c = 11; c >= 0; c--) {
            labelPaint.getTextBounds("0123456789:.", c, c + 1, textBounds);
            maxLabelHeight = Math.max(maxLabelHeight, textBounds.height());
            maxLabelWidth = Math.max(maxLabelWidth, textBounds.width());
        }

        // Example: a total of 60,000,000 formats as "1:00", so the label gets four widest-glyph
        // widths.
        labelWidth = maxLabelWidth * formatTime(maximumDuration).length();
        labelHeight = maxLabelHeight;

        // Local height of the label band above the timeline: text, padding on both sides and the
        // margin; it is not the arrow height kept in the floaterHeight field.
        int floaterHeight = labelHeight + labelPadding * 2 + labelMargin;
        // Arrow height is 1.25 times the label padding and its width 1.9 times that height, for
        // example 18.75 and about 35.6 pixels with 15 pixel padding.
        float height = 1.25f * labelPadding;
        float width = 1.9f * height;
        // The path has its tip at the origin and its base above it; drawFloater translates it so
        // the base sits on the box bottom and the tip points down toward the range.
        if (height > 2 && width > 2) {
            floaterPath = new Path();
            floaterPath.moveTo(0, 0);
            floaterPath.lineTo(width / 2, -height);
            floaterPath.lineTo(-width / 2, -height);
            floaterPath.close();
            this.floaterWidth = width;
            this.floaterHeight = height;
        } else {
            floaterPath = null;
            floaterWidth = this.floaterHeight = 0;
        }

        // The strip starts below the label band and one stroke width further down, leaving room
        // for the range outline.
        timelineTop = paddingTop + floaterHeight + strokeWidth;
        timelineBottom = paddingTop + timelineHeight - strokeWidth;
        // Cell width comes from the strip height and the height over width ratio; a ratio of 1
        // makes square cells.
        thumbnailWidth = (int) ((timelineBottom - timelineTop) / cellAspectRatio);

        // Resets the handle radius to three quarters of handleWidth, for example 27 pixels when
        // handleWidth is 36.
        trimmerHandleRadius = defaultTrimmerRadius = (int) (0.75f * handleWidth);

        // Example with timelineWidth 1000 and handleWidth 36: widthDelta 928 and marginWidth 72,
        // so the viewport runs from x 36 to x 964 without padding.
        int widthDelta = Math.max(0, timelineWidth - 2 * handleWidth);
        int marginWidth = timelineWidth - widthDelta;

        // The two scale factors are inverses; each falls back to zero when its divisor is zero.
        // With 60,000,000 over 928 pixels, one pixel covers about 64,655.
        durationPerPixel = (widthDelta > 0) ? ((double) maximumDuration / widthDelta) : 0;
        pixelsPerMillisecond = (maximumDuration > 0) ? ((double) widthDelta / maximumDuration) : 0;
        // Time covered by one cell at zoom 1, for example 150 × 64,655 gives about 9,698,275 for a
        // 150 pixel cell.
        thumbnailInterval = (long) (thumbnailWidth * durationPerPixel);
        viewportLeft = paddingLeft + marginWidth / 2;
        viewportRight = viewportLeft + widthDelta;

        // Cells realign to time zero after each layout until zoomAt moves the anchor.
        viewportAnchor = 0;
        layoutValid = true;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Pending requests are cancelled through the delegate so none of them later delivers a
        // result into a detached view.
        cancelThumbnailRequests();

        super.onDetachedFromWindow();
    }

    /**
     * Draws in layers: strip background, thumbnail cells, dimming outside the range, current-time
     * marker, range outline and handles, label, and edge shadows last. Nothing is drawn while the
     * total duration is zero, which also keeps ensureLayout from running with zero scales.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (maximumDuration == 0) {
            return;
        }

        // Geometry is built lazily here, so it always matches the current size and settings before
        // drawing.
        ensureLayout();

        int leftEdge = timeToScreenX(timeRangeStart);
        int rightEdge = timeToScreenX(timeRangeStop);
        // Edges clamped to the viewport, used for dimming and label placement when part of the
        // range is scrolled out of view.
        int left = Math.max(Math.min(leftEdge, viewportRight), viewportLeft);
        int right = Math.max(Math.min(rightEdge, viewportRight), viewportLeft);

        int margin = strokeWidth;

        // Background and shadows extend one stroke width beyond the strip so the range outline
        // sits on the dark background.
        int thumbnailLeft = viewportLeft - margin;
        int backgroundTop = timelineTop - margin;
        int thumbnailRight = viewportRight + margin;
        int thumbnailBottom = timelineBottom + margin;

        // Thumbnails
        paint.setAlpha(255);
        drawTimelineBackground(canvas, thumbnailLeft, backgroundTop, thumbnailRight,
                thumbnailBottom);
        drawTicks(canvas);

        // Dims only the parts of the viewport outside the range; an edge beyond the viewport
        // leaves that side undimmed.
        if (leftEdge > viewportLeft) {
            drawDimmedRange(canvas, viewportLeft, timelineTop, timelineBottom, left);
        }

        if (rightEdge < viewportRight) {
            drawDimmedRange(canvas, right, timelineTop, timelineBottom, viewportRight);
        }

        // The marker is drawn before the range outline, so the outline paints over it.
        if (currentTimeMark >= 0) {
            drawMarker(canvas, timeToScreenX(currentTimeMark), timelineTop, leftEdge,
                    timelineBottom, rightEdge);
        }

        // Unclamped edges are passed so drawRange can tell when part of the range is off screen
        // and clip it.
        drawRange(canvas, timelineTop, leftEdge, timelineBottom, rightEdge);

        // The label's reference line is the top of the outline stroke.
        if (timeFloaterAlpha > 0) {
            drawFloater(canvas, left, right, timelineTop - halfStrokeWidth);
        }

        // Positive only when the zoomed timeline is wider than the viewport; at zoom 1 it is at
        // most the viewport width, so the shadows show only when zoomed in.
        int length = Math.max(timeToPosition(maximumDuration) - (viewportRight - viewportLeft), 0);
        if (length > 0) {
            if (viewportOffset > 0) {
                // A left shadow means earlier time is scrolled out of view, and a right shadow
                // means later time is.
                leftShadow.setBounds(thumbnailLeft, backgroundTop, thumbnailLeft + shadowWidth, thumbnailBottom);
                leftShadow.draw(canvas);
            }

            if (viewportOffset < length) {
                rightShadow.setBounds(thumbnailRight - shadowWidth, backgroundTop, thumbnailRight,
                        thumbnailBottom);
                rightShadow.draw(canvas);
            }
        }
    }

    /**
     * Tiles the viewport with thumbnail cells on a grid of thumbnailInterval aligned to
     * viewportAnchor: first the cell holding the anchor, then cells leftward until the viewport's
     * left time, then rightward until its right time, all clipped to the strip.
     */
    private void drawTicks(Canvas canvas)
    {
        Paint p = paint;
        p.setColor(Color.BLACK);
        p.setStrokeWidth(2f);
        canvas.save();
        // The clip confines cells and separator lines to the strip, so partial cells at either end
        // are cut off.
        canvas.clipRect(viewportLeft, timelineTop, viewportRight, timelineBottom);

        long interval = thumbnailInterval;
        long time = viewportAnchor;
        // Rounds the anchor down to the grid: with interval 9,698,275 and anchor 30,000,000,
        // before is 29,094,825 and after 38,793,100.
        long before = time / interval * interval; // Time immediately before anchor on interval
        long after = before + interval; // Time immediately after anchor on interval
        // True when the anchor is closer to the next grid time; the anchor cell is then drawn from
        // its right edge instead of its left.
        boolean right = Math.abs(time - before) > Math.abs(after - viewportAnchor);
        long intervalMicro = after - before;

        int intervalMilli = timeToPosition(intervalMicro);

        if (right) {
            // Both branches draw the cell from before to after; they differ in which edge the cell
            // width is measured from.
            drawThumbnails(canvas, after, intervalMicro, intervalMilli, true);
        } else {
            drawThumbnails(canvas, before, intervalMicro, intervalMilli, false);
        }

        // Before anchor
        long startTime = screenXToTime(viewportLeft);
        // Each pass draws the cell ending at before, then steps one interval left, continuing
        // while before is at or past the time at the viewport's left edge.
        while (before >= startTime) {
            drawThumbnails(canvas, before, intervalMicro, intervalMilli, true);
            before -= intervalMicro;
        }

        // Beyond anchor
        startTime = screenXToTime(viewportRight);
        // Each pass draws the cell starting at after and steps right until reaching the time at
        // the viewport's right edge.
        while (after < startTime) {
            drawThumbnails(canvas, after, intervalMicro, intervalMilli, false);
            after += intervalMicro;
        }
        canvas.restore();
    }

    private void drawThumbnails(Canvas canvas, long startTime, long interval, int timeStep,
            boolean reverse)
    {
        long currentTime;
        int left;
        int right;

        // One cell per interval at zoom 1, two once zoomed past 1, and each cell targets an equal
        // share of the interval's time.
        int count = (int) Math.ceil(zoomFactor);
        long requestedTime = interval / count;
        // Cells step by width times margin, so count cells span width × zoomFactor: at zoom 1.5
        // the second cell overlaps the first by half, and at zoom 2 they sit side by side,
        // matching the interval's zoomed pixel length.
        double margin = (count > 1) ? ((zoomFactor - 1f) / (count - 1)) : 0;

        // Use cell size as a hint to thumbnail source
        int top = timelineTop;
        int bottom = timelineBottom;
        int width = thumbnailWidth;
        int height = bottom - top;
        int y = top + height / 2;

        // Reverse starts at the interval's left end with its earliest time and moves right;
        // otherwise the loop starts at the right end with the latest share and moves left.
        if (reverse) {
            currentTime = startTime - interval;
            left = timeToScreenX(currentTime);
            right = left + width;
        } else {
            // Example at zoom 2 with interval 2,000,000 and start 10,000,000: the first cell
            // targets 11,000,000 and the second 10,000,000.
            right = timeToScreenX(startTime + interval);
            left = right - width;
            currentTime = startTime + interval - requestedTime;
        }

        for (int i = 0; i < count; i++) {
            Bitmap image = findThumbnail(currentTime, thumbnailTimeOut, count);
            long t = thumbnailTimeOut[0];

            if (currentTime != t) {
                requestThumbnail(currentTime, count, width, height);
            }

            if (image != null) {
                int thumbnailWidth = image.getWidth();
                int thumbnailHeight = image.getHeight();
                // The bitmap is centered in its cell at its own size and clipped to the cell, so a
                // larger bitmap is cropped, not scaled.
                int x = (right - left) / 2 + left;
                canvas.save();
                canvas.clipRect(left, top, right, bottom);
                canvas.drawBitmap(image, x - thumbnailWidth / 2, y - thumbnailHeight / 2, paint);
                canvas.restore();
                // The separator uses the shared paint's current color, set by drawTicks before any
                // cell is drawn.
                canvas.drawLine(left, top, left, bottom, paint);
            }

            // The next cell moves by the step width and by requestedTime, away from the side the
            // interval was started from.
            if (reverse) {
                left += (int) (width * margin);
                currentTime += requestedTime;
                right = left + width;
            } else {
                right -= (int) (width * margin);
                currentTime -= requestedTime;
                left = right - width;
            }
        }
    }

    /**
     * Draws the range outline around the strip between the two edges, with half-circle handle caps
     * at each edge that lies in the viewport. Outer halves are left off at the viewport ends, and
     * inner halves are left off at the minimum duration.
     */
    private void drawRange(Canvas canvas, int top, int left, int bottom, int right)
    {
        // Only a range reaching beyond the viewport needs clipping, to the viewport plus one
        // stroke width.
        boolean clip = left < viewportLeft || right > viewportRight;
        // The rectangle grows by half a stroke on every side so the stroke lies outside the range
        // edges and covers no thumbnail inside it.
        int x = left - halfStrokeWidth;
        int y = top - halfStrokeWidth;
        int r = right + halfStrokeWidth;
        int b = bottom + halfStrokeWidth;
        int centeredY;
        Paint theRange = paint;
        theRange.setColor(floaterColor);
        theRange.setStyle(Paint.Style.STROKE);
        theRange.setStrokeWidth(strokeWidth);

        if (clip) {
            canvas.save();
            int offset = strokeWidth;
            canvas.clipRect(viewportLeft - offset, top - offset, viewportRight + offset,
                    bottom + offset);
        }

        canvas.drawRect(x, y, r, b, theRange);

        if (clip) {
            canvas.restore();
        }

        // Handle caps are centered vertically on the outline.
        centeredY = y + (b - y) / 2;

        // Check for minimum time range
        boolean minRange = (minimumTimeRangeDuration > 0) &&
                (timeRangeStop - timeRangeStart == minimumTimeRangeDuration);

        // Caps are filled in the outline color.
        theRange.setStyle(Paint.Style.FILL);

        // The left cap's outer half is left off when the start sits exactly on viewportLeft; at
        // the minimum duration its inner half is left off, so the two caps do not overlap inside a
        // very short range.
        if (left >= viewportLeft) {
            float startRadius = (left - viewportLeft > 0) ? 1f : 0;
            float stopRadius = minRange ? 0 : 1f;
            drawHandleCaps(canvas, x, centeredY, trimmerHandleRadius, startRadius, stopRadius,
                    theRange);
        }

        // Mirrors the start cap: the outer half is dropped at viewportRight, the inner half at the
        // minimum duration.
        if (right <= viewportRight) {
            float startRadius = minRange ? 0 : 1f;
            float stopRadius = (viewportRight - right > 0) ? 1f : 0f;
            drawHandleCaps(canvas, r, centeredY, trimmerHandleRadius, startRadius, stopRadius,
                    theRange);
        }
    }

    /**
     * Plain fill; drawTicks draws the cells over it.
     */
    private void drawTimelineBackground(Canvas canvas, int left, int top, int right, int bottom)
    {
        Paint p = paint;
        p.setColor(timelineBackgroundColor);
        p.setStyle(Paint.Style.FILL);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * Draws a bar for the current time, clamped to the range edges plus half a stroke, so a time
     * outside the range is shown pinned at the nearest edge.
     */
    private void drawMarker(Canvas canvas, int markerX, int top, int left, int bottom, int right)
    {
        Paint p = paint;
        int offset = halfStrokeWidth;
        // Example with the range edges at 100 and 400 and half stroke 4: a marker at 50 is drawn
        // at 96, one at 450 at 404.
        int clampedX = Math.min(Math.max(markerX, left - offset), right + offset);
        int startX = clampedX - markerWidth / 2;
        int stopX = clampedX + markerWidth / 2;
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.BLACK);
        // The black bar is 2 pixels wider on each side, leaving a dark outline around the colored
        // bar drawn next.
        canvas.drawRect(startX - 2, top, stopX + 2, bottom, p);
        p.setColor(markerColor);
        canvas.drawRect(startX, top, stopX, bottom, p);
    }

    /**
     * Draws the left and right halves of a circle of the given radius centered at x, y, each
     * half's width scaled by its factor; a factor of zero skips that half. Callers pass 0 or 1 and
     * the animated trimmerHandleRadius.
     */
    private void drawHandleCaps(Canvas canvas, int x, int y, int radius, float startRadius,
            float stopRadius, Paint floaterColor)
    {
        if (startRadius > 0) {
            RectF rect = shapeBounds;
            rect.left = x - radius * startRadius;
            rect.top = y - radius;
            rect.right = x + radius * startRadius;
            rect.bottom = y + radius;
            // Android arcs run clockwise from 3 o'clock, so 90 to 270 is the left half and 270
            // onward is the right half.
            canvas.drawArc(rect, 90, 180, true, floaterColor);
        }

        if (stopRadius > 0) {
            RectF rect = shapeBounds;
            rect.left = x - radius * stopRadius;
            rect.top = y - radius;
            rect.right = x + radius * stopRadius;
            rect.bottom = y + radius;
            canvas.drawArc(rect, 270, 180, true, floaterColor);
        }
    }

    /**
     * Draws the time label for the current drag mode: a filled box centered over the dragged edge,
     * or over the middle for whole-range drags. The box is pushed inside the viewport, with a
     * small arrow under it pointing back at the reference point. The alpha comes from the fade
     * animation.
     */
    private void drawFloater(Canvas canvas, int left, int right, int referenceY)
    {
        Paint p;
        String time = formatTime(timeForMode(dragMode));

        Rect textBounds = labelBounds;
        labelPaint.getTextBounds(time, 0, time.length(), textBounds);
        int textWidth = textBounds.width(); // text width in pixels

        int viewLeft = viewportLeft;
        int viewRight = viewportRight;
        int referenceX;
        int offset;

        // DRAG_NONE returns without drawing, so the label shows only for a touch that hit the
        // range or a handle.
        switch (dragMode) {
            case DRAG_START_TIME:
                referenceX = left - halfStrokeWidth;
                break;

            case DRAG_STOP_TIME:
                referenceX = right + halfStrokeWidth;
                break;

            case DRAG_WHOLE_TIME:
                referenceX = left + (right - left) / 2;
                break;

            default:
                return;
        }


        int width = labelWidth;
        int height = labelHeight;
        int margin = labelMargin;
        int padding = labelPadding;

        // Box center y, chosen so the box bottom lands labelMargin above referenceY.
        int boxY = referenceY - margin - padding - height / 2;

        // Box and content
        int boxLeft = referenceX - width / 2 - floaterPadding;
        int boxRight = referenceX + width / 2 + floaterPadding;
        int boxTop = boxY - height / 2 - padding;
        int boxBottom = boxY + height / 2 + padding;
        // The arrow aims at the box center before the box is pushed inside the viewport, so after
        // a push it still points at the edge.
        int refX = boxLeft + (boxRight - boxLeft) / 2;
        // Pushes the box right, then left, so it fits the viewport; a box wider than the viewport
        // ends flush with the right side.
        if (boxLeft < viewLeft) {
            offset = viewLeft - boxLeft;
            boxLeft += offset;
            boxRight += offset;
        }

        if (boxRight > viewRight) {
            offset = boxRight - viewRight;
            boxLeft -= offset;
            boxRight -= offset;
        }

        p = paint;
        p.setStyle(Paint.Style.FILL);
        p.setColor(floaterColor);
        p.setAlpha(timeFloaterAlpha);
        if (cornerRadius > 0) {
            RectF rect = shapeBounds;
            rect.left = boxLeft;
            rect.top = boxTop;
            rect.right = boxRight;
            rect.bottom = boxBottom;
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, p);
        } else {
            canvas.drawRect(boxLeft, boxTop, boxRight, boxBottom, p);
        }

        // The arrow is clamped cornerRadius inside each viewport edge so it stays under the
        // straight part of the box.
        if (floaterPath != null) {
            float w = floaterWidth / 2;
            float aLeft = refX - w;
            float aRight = refX + w;
            float min = viewLeft + cornerRadius;
            float max = viewRight - cornerRadius;

            if (aLeft < min) {
                refX += (min - aLeft);
            }

            if (aRight > max) {
                refX -= (aRight - max);
            }

            canvas.save();
            // Puts the arrow base on the box bottom with its tip floaterHeight below.
            canvas.translate(refX, boxBottom + floaterHeight);
            canvas.drawPath(floaterPath, p);
            canvas.restore();
        }

        labelPaint.setAlpha(timeFloaterAlpha);

        // Text is centered in the labelWidth slot, with its baseline padding above the box bottom.
        canvas.drawText(time, boxLeft + floaterPadding + (width - textWidth) / 2, boxBottom
                - padding, labelPaint);
        // Restores full opacity on the shared paint, because the drawing that follows expects it.
        p.setAlpha(255);
    }

    /**
     * Formats microseconds as minutes and two-digit seconds with US digits, dropping fractions:
     * 75,500,000 gives "1:15", and minutes are not capped, so 3,600,000,000 gives "60:00".
     */
    private String formatTime(long time)
    {
        return String.format(Locale.US, "%d:%02d", time / 1000000 / 60, time / 1000000 % 60);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        int action = event.getAction();

        // A touch can arrive before the first draw, and hit testing needs the geometry.
        ensureLayout();

        int eventX = (int) event.getX();
        int eventY = (int) event.getY();
        // Masking drops the pointer index bits so multi-touch variants match the cases; secondary
        // pointer events fall to default.
        int actionMasked = action & MotionEvent.ACTION_MASK;
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                handleTouchDown(eventX, eventY);
                break;

            case MotionEvent.ACTION_MOVE:
                handleTouchMove(eventX, eventY);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel is handled like a lift at its last position, closing any drag and
                // starting tap detection if the gesture stayed within the slop.
                handleTouchUp(eventX, eventY);
                break;

            default:
                break;
        }

        // Returning true claims every event so the view keeps receiving the move and up events of
        // each gesture.
        return true;
    }

    /**
     * Sets the aspect ratio of the thumbnail cells
     */
    public void setCellAspectRatio(float aspectRatio)
    {
        // The ratio sets the cell width and the thumbnail time interval, so a change rebuilds the
        // geometry.
        if (cellAspectRatio != aspectRatio) {
            cellAspectRatio = aspectRatio;
            resetLayout();
        }
    }

    public float getCellAspectRatio()
    {
        return cellAspectRatio;
    }

    /**
     * Returns current time mark value in microseconds
     */
    public long getCurrentTimeMark()
    {
        return currentTimeMark;
    }

    public Delegate getDelegate()
    {
        return delegate;
    }

    public long getMaximumDuration()
    {
        return maximumDuration;
    }

    /**
     * Returns the minimum time range duration in microseconds
     */
    public long getMinimumTimeRangeDuration()
    {
        return minimumTimeRangeDuration;
    }

    /**
     * Returns start time in microseconds
     */
    public long getTimeRangeStart()
    {
        return timeRangeStart;
    }

    /**
     * Returns stop time in microseconds
     */
    public long getTimeRangeStop()
    {
        return timeRangeStop;
    }

    /**
     * Hides time range slider handles
     */
    public void hideTrimmers()
    {
        // Hidden trimmers also lose their touch zones in hitTest, leaving only whole-range drags.
        timelineHidden = true;
        animateTrimmerRadius(0);
    }

    /**
     * Show time range slider handles
     */
    public void showTrimmers()
    {
        // During an edge drag the handles come back at their enlarged size, matching what
        // showFloater would set.
        int radius = touchState == TOUCH_DRAGGING &&
                (dragMode == DRAG_START_TIME || dragMode == DRAG_STOP_TIME) ?
                handleWidth : defaultTrimmerRadius;
        timelineHidden = false;

        animateTrimmerRadius(radius);
    }

    /**
     * Sets current time in microseconds
     */
    public void setCurrentTimeMark(long time)
    {
        // Repaints strips markerWidth wide around the old and new positions at the current scale;
        // with no previous time the first strip sits at time -1.
        if (currentTimeMark != time) {
            int x1 = timeToScreenX(currentTimeMark);
            int x2 = timeToScreenX(time);
            int h = getHeight();
            int hint = markerWidth;

            invalidate(x1 - hint, 0, x1 + hint, h);
            currentTimeMark = time;
            invalidate(x2 - hint, 0, x2 + hint, h);
        }
    }

    public void setDelegate(Delegate delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Sets maximum time range available
     */
    public void setMaximumDuration(long maximumTimeRangeDuration)
    {
        // A new total changes every scale factor and the label width, so the geometry is rebuilt;
        // the current range is left as is.
        if (maximumDuration != maximumTimeRangeDuration) {
            maximumDuration = maximumTimeRangeDuration;
            resetLayout();
        }
    }

    /**
     * Sets minimum time range duration in microseconds
     */
    public void setMinimumTimeRangeDuration(long minimumTimeRangeDuration)
    {
        // Negative values are stored as zero. No redraw is requested, so the change shows on the
        // next draw or drag.
        if (this.minimumTimeRangeDuration != minimumTimeRangeDuration) {
            this.minimumTimeRangeDuration = Math.max(minimumTimeRangeDuration, 0);
        }
    }

    /**
     * Set start time of time range in microseconds
     */
    public void setTimeRangeStart(long time)
    {
        // Clamps to 0 through maximumDuration and also records the value as requested, which
        // beginDrag saves for the double-tap toggle; the stop time is not checked.
        long start = Math.max(Math.min(time, maximumDuration), 0);

        if (timeRangeStart != start) {
            timeRangeStart = start;
            requestedStart = start;
            invalidate();
        }
    }

    /**
     * Set stop time of time range in microseconds
     */
    public void setTimeRangeStop(long time)
    {
        // Same clamping and bookkeeping as setTimeRangeStart, for the stop edge.
        long stop = Math.max(Math.min(time, maximumDuration), 0);

        if (timeRangeStop != stop) {
            timeRangeStop = stop;
            requestedStop = stop;
            invalidate();
        }
    }

    /**
     * Animates the trimmer handle radius
     */
    private void animateTrimmerRadius(int targetRadius)
    {
        // Starts from the current radius, so an interrupted animation continues smoothly toward
        // the new target.
        cancelTrimmerAnimation();

        // ObjectAnimator finds setTrimmerHandleRadius and getTrimmerHandleRadius from this
        // property name by reflection, so renaming those methods breaks the animation.
        trimmerRadiusAnimator = ObjectAnimator.ofInt(this, "trimmerHandleRadius", trimmerHandleRadius,
                targetRadius);
        trimmerRadiusAnimator.setDuration(TRIMMER_ANIM_DURATION);
        trimmerRadiusAnimator.addListener(this);
        trimmerRadiusAnimator.start();
    }

    /**
     * Cancels trimmer radius animation in progress
     */
    private void cancelTrimmerAnimation()
    {
        // The listener callback clears the field; this method only stops the animator.
        if (trimmerRadiusAnimator != null) {
            trimmerRadiusAnimator.cancel();
        }
    }

    private void animateFloaterAlpha(int targetAlpha)
    {
        cancelFloaterAnimation();

        // Property name tied to setTimeFloaterAlpha by reflection; the fade starts from the
        // current alpha.
        timeFloaterAnimator = ObjectAnimator.ofInt(this, "timeFloaterAlpha", timeFloaterAlpha,
                targetAlpha);
        timeFloaterAnimator.setDuration(ANIM_DURATION);
        timeFloaterAnimator.addListener(this);
        timeFloaterAnimator.start();
    }

    private void cancelFloaterAnimation()
    {

        if (timeFloaterAnimator != null) {
            timeFloaterAnimator.cancel();
        }
    }

    /**
     * Sets the radius of time range trimmers in pixels
     */
    public final void setTrimmerHandleRadius(int radius)
    {
        // Animator target; redraws only when the radius changes.
        if (radius != trimmerHandleRadius) {
            trimmerHandleRadius = radius;
            invalidate();
        }
    }

    /**
     * Returns the radius of time range trimmers in pixels
     */
    public final int getTrimmerHandleRadius()
    {
        return trimmerHandleRadius;
    }

    /**
     * Animator target for the label fade; each new value triggers a full redraw.
     */
    public final void setTimeFloaterAlpha(int alpha)
    {
        if (alpha != timeFloaterAlpha) {
            timeFloaterAlpha = alpha;
            invalidate();
        }
    }

    public final int getTimeFloaterAlpha()
    {
        return timeFloaterAlpha;
    }

    /**
     * Getter paired with setDragZoomFactor so the zoom animator can use the "dragZoomFactor"
     * property.
     */
    public final float getDragZoomFactor()
    {
        return getZoomFactor();
    }

    /**
     * Zooms while keeping the anchor time at the same fraction of the viewport width. Example:
     * viewport 928 wide, anchor at 30,000,000 of 60,000,000 at x fraction 0.5; at zoom 2 its
     * position becomes 928 and the offset 928 − 464 = 464, so it stays centered.
     */
    public void zoomAt(float factor, long anchor)
    {
        if (zoomFactor != factor) {
            int x = timeToClampedX(anchor);

            // The anchor's screen x is first clamped into the viewport, so an off-screen anchor is
            // treated as lying at the nearest viewport edge.
            double ratio = (double) (x - viewportLeft) / (viewportRight - viewportLeft);

            // The requested factor is compared before clamping, and the stored value always lies
            // between 1 and 2.
            zoomFactor = Math.max(1f, Math.min(factor, 2f));
            viewportAnchor = anchor;
            // The offset is clamped again by setTimelineViewportOrigin, so a zoom near the ends
            // cannot scroll past the timeline.
            setTimelineViewportOrigin((int) (timeToPosition(anchor) - (viewportRight - viewportLeft)
                    * ratio));
            invalidate();
        }
    }

    /**
     * Screen x for a time, limited to the viewport edges.
     */
    private int timeToClampedX(long time)
    {
        int posX = timeToScreenX(time);
        if (posX < viewportLeft) {
            posX = viewportLeft;
        } else if (posX >= viewportRight) {
            posX = viewportRight;
        }

        return posX;
    }

    /**
     * Cancels zoom animation in progress
     */
    private void cancelZoomAnimation()
    {
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }
    }

    /**
     * Called repeatedly by the zoom animator; every step zooms around the anchor saved by
     * animateZoomTo.
     */
    public final void setDragZoomFactor(float factor)
    {
        zoomAt(factor, zoomAnchor);
    }

    public float getZoomFactor()
    {
        return zoomFactor;
    }

    /**
     * Zoom in or out animation
     */
    private void animateZoomTo(float factor, long time)
    {
        cancelZoomAnimation();
        zoomAnchor = time;

        // Animates from the current factor, so zooming out after an interrupted zoom-in starts
        // where it stopped.
        zoomAnimator = ObjectAnimator.ofFloat(this, "dragZoomFactor", zoomFactor, factor);
        zoomAnimator.setDuration(ANIM_DURATION);
        zoomAnimator.addListener(this);
        zoomAnimator.start();
    }

    public TimeRangeSelectorView(Context context)
    {
        this(context, null);
    }

    public TimeRangeSelectorView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Sets density-scaled defaults, overrides them from styled attributes when present, then
     * derives the values that depend on the final ones and registers the touch listener.
     */
    public TimeRangeSelectorView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        thumbnailRequests = new LongSparseArray<Thumbnail>(2);
        thumbnails = new ArrayList<Thumbnail>(8);
        unavailableThumbnails = new HashSet<Long>(2);
        labelBounds = new Rect();
        shapeBounds = new RectF();
        thumbnailTimeOut = new long[1];

        // Default minimum range of three seconds in microseconds.
        minimumTimeRangeDuration = DELAY_MICROSECONDS * 3; // 3 seconds
        // Pixel sizes come from dp via the display density and are truncated, while the slop,
        // threshold, step and shadow widths below round up.
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, metrics);
        handleWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f,
                metrics);
        floaterColor = Color.WHITE;
        timelineBackgroundColor = 0xFF333333;
        rangeColor = 0x4C000000;

        // State machine data
        touchSlop = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f,
                metrics));
        edgeThreshold = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                30f, metrics));
        scrollStep = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f,
                metrics));
        shadowWidth = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f,
                metrics));

        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, metrics);
        floaterPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, metrics);
        labelPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, metrics);
        labelMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics);

        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f,
                metrics));
        labelPaint.setColor(0xff666666);

        markerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, metrics);
        markerColor = 0xffdddddd;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG |
                Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        if (attrs != null) {
            // Attributes are read by their index in the styleable array, each falling back to the
            // default set above; the array is recycled even if a read throws.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimeRangeSelectorView);

            try {
                strokeWidth = a.getDimensionPixelSize(11, strokeWidth);
                handleWidth = a.getDimensionPixelSize(10, handleWidth);
                floaterColor = a.getColor(9, floaterColor);
                timelineBackgroundColor = a.getColor(8, timelineBackgroundColor);
                rangeColor = a.getColor(12, rangeColor);

                cornerRadius = a.getDimensionPixelSize(0, (int) cornerRadius);
                floaterPadding = a.getDimensionPixelSize(1, floaterPadding);
                labelPadding = a.getDimensionPixelSize(5, labelPadding);
                labelMargin = a.getDimensionPixelSize(4, labelMargin);
                labelPaint.setTextSize(a.getDimensionPixelSize(3, (int) labelPaint.getTextSize()));
                labelPaint.setColor(a.getColor(2, labelPaint.getColor()));

                markerWidth = a.getDimensionPixelSize(7, markerWidth);
                markerColor = a.getColor(6, markerColor);
            } finally {
                a.recycle();
            }
        }

        // Computed after the attributes so it matches the final stroke width.
        halfStrokeWidth = strokeWidth / 2;
        // The left shadow fades from dark at the edge to transparent inward, and the right one is
        // the mirror image.
        leftShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { 0xbb000000, 0 });
        rightShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { 0, 0xbb000000 });

        // The view listens to its own touches, so onTouch sees every event.
        setOnTouchListener(this);
    }

    /**
     * Request token and cache entry for one thumbnail; the same object goes to the delegate and
     * comes back through onThumbnailLoaded, and its equality and hash use only the time.
     */
    class Thumbnail
  {
    public long time;
    public Bitmap bitmap;

    public Thumbnail(long time, int count, Bitmap bitmap)
    {
      this.time = time;
      this.bitmap = bitmap;
    }

    @Override public boolean equals(Object o)
    {
      return o instanceof Thumbnail && ((Thumbnail) o).time == time;
    }

      @Override public int hashCode() {
          return (int) time;
      }
  }

    /**
     * Callbacks the view needs from its host: the range change session, taps on the range, and an
     * asynchronous thumbnail source that answers through onThumbnailLoaded.
     */
    public interface Delegate
    {
        /**
         * Receives the same object passed in an earlier request, when the layout is reset or the
         * view is detached.
         */
        void timeRangeSelectorViewCancelThumbnailRequest(TimeRangeSelectorView view,
                Object thumbnail);

        /**
         * Called on every drag step that moves an edge and once per double-tap toggle, always
         * between the will-begin and did-end calls.
         */
        void timeRangeSelectorViewDidChangeTimeRangeTo(TimeRangeSelectorView view,
                long timeRangeStart, long timeRangeStop);

        /**
         * Called after TAP_DELAY for a single tap inside the range away from the handles.
         */
        void timeRangeSelectorViewDidDetectTapOnTrimmer(TimeRangeSelectorView view);

        /**
         * Closes a change session: on lift after a drag, when a long press fires during a drag,
         * and after each double-tap toggle.
         */
        void timeRangeSelectorViewDidEndChangeTimeRange(TimeRangeSelectorView view);

        /**
         * The width and height are the cell size; the answer must come back through
         * onThumbnailLoaded with the same object, and a null bitmap marks the time as having none.
         */
        void timeRangeSelectorViewRequestThumbnailAtTime(TimeRangeSelectorView view,
                Object thumbnail, long time, int width, int height);

        /**
         * Opened when a drag begins past the touch slop and before a double-tap toggle applies its
         * range.
         */
        void timeRangeSelectorViewWillBeginChangeTimeRange(TimeRangeSelectorView view);
    }
}
