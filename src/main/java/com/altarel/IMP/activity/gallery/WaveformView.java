package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;


import com.altarel.RealPlayerCloud.R;

import java.util.Locale;

/**
 * Custom view for drawing audio waveform.
 */
public class WaveformView extends View
{
    /**
     * Interface for obtaining waveform data
     */
    public static interface DataSource
    {
        /** Constant indicating that no data is available for specified time. */
        public static final int MISSING_SAMPLE_DATA = -1;

        /**
         * Data source should set approprietly the time stamp for range/segment of audo samples for which it can provide data.
         * 
         * @return duration of time segment in micro/milliseconds.
         */
        public long getSampleBufferRange();

        /**
         * Returns the duration assigned to each sample
         * 
         * @return duration of a single sample in micro/milliseconds.
         */
        public long getPerSampleRange();

        /**
         * Obtain duration of the audio data.
         * 
         * @return total duration of the audio data in micro/milliseconds.
         */
        public long getFileDuration();

        /**
         * Check if the data source has at least all data for specified timestamp.
         * 
         * @param time - time in micro/milliseconds to check if there is data.
         * @return true - if the data source has all data between time of [0..time] Otherwise, returns false.
         */
        public boolean hasAvailableDataForTime(long time);

        /**
         * Obtain sample amplitude for the sample with specified index.
         * 
         * @param index - index of the sample in the current data set.
         * @return amplitude of the sample, or a negative value if there is no data for it.
         */
        public float getSampleAtIndex(final int index);

        /**
         * Obtain the index of the sample matching specified timestamp.
         * 
         * @param usecTime - the timestamp for which the sample index needs to be calculated
         * @return index of the sample in the current data set that corresponds to specified timestamp
         */
        public int indexOfSampleAtTime(final long usecTime);

        /**
         * Request additional data from the data source.<br/>
         * After all data is retrieved from the data source then a call to WaveformView.reload() method should be made.
         */
        public void requestNextChunk();
    }

    /**
     * Receives callbacks while the user drags the waveform.
     */
    public interface WaveformOnPositionChangeListener
    {
        /**
         * Called on touch down, before any position change.
         */
        void onPositionChangeWillBegin();

        /**
         * Called with the new clamped start position during a drag, only when it changes.
         */
        void onPositionChange(long startPositionUS);

        /**
         * Posted to run after the touch-up event has been handled.
         */
        void onPositionChangeDidEnd();
    }

    // Constants.
    /** Default size of sample text in DP used for timings text view. */
    private static final float DEFAULT_TEXT_SIZE = 15f;
    /** Minimul height of the sample rect in pixels. */
    private static final int MIN_SAMPLE_HEIGHT = 2;
    /** Default width in pixels of the sample rect. */
    private static final int SAMPLE_WIDTH = 6;
    /** Default spacing in pixels between two adjoining sample rects. */
    private static final int SAMPLE_SPACING = 2;
    /** Default spacing in pixels between bottom of the timings text view and top of the sample rects. */
    private static final int TEXT_BOTTOM_SPACING = 50;
    /** Conversion factor for microseconds to seconds. */
    private final static long US_IN_SEC = 1000000L;
    /** The corner radius for the sample rect in pixels. */
    private static final float CORNER_RADIUS = 7.0f;

    // Fields
    /** Recycleable rectangle for drawing sample rects. */
    private RectF mRect = new RectF();
    /** Data source for obtaining audo data. */
    private DataSource mDataSource;
    /** Value to represnet the ration of maximum sample amplitude to the height of the start-line. */
    private float mAmplitudeToStartLineHeightRatio = 0.9F;
    /** Value representing duration of the audio. */
    private long mDurationUS = -1;
    /** Value representing minimum selectable range of the audio. */
    private long mMinSelectableRange;
    /** Value representing duration currently being rendered/displayed. */
    private long mDisplayDurationUS;
    /** Value representing the duraration of time played. This should be a positive value and less or equal to mDurationUS. */
    private long mPlayedPositionUS = -1;
    /** Value representing the starting mark position. This always should be greater than zero and less than mDurationUS. */
    private long mStartPositionUS;
    /** Start of the touch positon in usec. */
    private long mTouchStartPositionUS;
    /** A horizontal position of 0 second timing. */
    private int mCenterX;
    /** The baseline Y-position of the timings text. */
    private int mTimingsY;
    /** The text showing the total duration of the audio. */
    private String mDurationString;
    /** The with of the current position string in pixels. */
    private int mCurrentTimeTextWidth;
    /** Duration text width in pixels. Used to adjust positioning of the timing text. */
    private int mDurationStringWidth;
    /** Height of both timing text views above the sample rects in pixels. */
    private int mTimingsTextHeight;
    /** Starting position of the sample rects. */
    private int mContentMinX;
    /** Once set, indicates the maximum X-axes value that the content is rendered. */
    private int mContentMaxX;
    /** Height of the starting point mark. */
    private int mStartingMarkHeight;
    /** Y-position of starting point vertical mark. */
    private int mStartingMarkY;
    /** Maximum sample height in pixels used for this waveform. */
    private int mMaxSampleHeight;
    /** The sample rect halft width. */
    private int mSampleRectHalfWidth;
    /** The Y-position on the view canvas for the sample rect center. */
    private int mSampleCenterY;
    /** The clamped start position value in usec. That is used for determining position of the starting point mark. */
    private long mClampedStartPosition;
    /** The clamped played position value in usec. That is used for determining position of the playing point mark. */
    private long mClampedPlayedPosition;
    /** A range of data requested from data source. */
    private long mSampleBufferRange;
    /** A range represented by one audio sample. */
    private long mSampleRangeUS;
    /** Width of the sample in the waveform. */
    private int mSampleWidth = SAMPLE_WIDTH;
    /** Width of the space between adjuacent samples of the waveform. */
    private int mSampleSpacing = SAMPLE_SPACING;
    /** Space in pixels between bottom of the timings text and top of the sample. */
    private int mTextBottomSpacing = TEXT_BOTTOM_SPACING;
    /** Size of the text for the waveform timing caption. */
    private float mTimingsTextSize;
    /** Color of the the waveform that have been played. */
    private int mPlayedSampleColor;
    /** Color of the waveform for previous and/or next audio data obtained from data sorce. */
    private int mNextSampleColor;
    /** Color of the start point line. */
    private int mStartLineColor;
    /** Color used for the showing current play time caption. */
    private int mCurrentPositionTextColor;
    /** Color used for displaying total audio duration caption. */
    private int mDurationTextColor;
    /** Paint object to draw already played samples. */
    private Paint mPlayedSamplePaint;
    /** Paint object to draw samples that have not been played already. */
    private Paint mNextSamplePaint;
    /** Paint object for the starting-point line. */
    private Paint mStartLinePaint;
    /** Paint object to draw current playing caption. */
    private TextPaint mCurrentPositionTextPaint;
    /** Paint object for totoal duration caption. */
    private TextPaint mDurationTextPaint;
    /** Gesture detector for horizontal fling events. */
    private GestureDetector mFlingGestureDetector;
    /** A state that indicates weather or not there is any sample data avaialble to be renderred. */
    private boolean mHasAudioData;
    /** State indicating whether the data source has provided data for the whole duration. */
    private boolean mHasAllDataAvailable;
    /** State to check if last request for more data from data source is still in progress or not. */
    private boolean mIsRequestInProgress;
    /** Flag to indicate that waveform is being dragged/sought and state that needs to prevent any external updates. */
    private boolean mIsSeeking;
    /** State indicating if geometry of any rendering objects have been updated. */
    private boolean mIsGeometryValid;
    /** Touch start X at the begin of the event in pixels. */
    private float mTouchStartX;
    /** Delegate that listens for waveform position changes. */
    private WaveformOnPositionChangeListener mOnPositionChangeListener;

    public WaveformView(Context context)
    {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public WaveformView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        Resources res = getResources();
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        mPlayedSampleColor = res.getColor(R.color.grey_aaaaaa);
        mNextSampleColor = res.getColor(R.color.green_077e82);
        mStartLineColor = res.getColor(R.color.blue_0398e6);
        mCurrentPositionTextColor = res.getColor(R.color.green_077e82);
        mDurationTextColor = Color.WHITE;
        mTimingsTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TEXT_SIZE, metrics);

        if (null != attrs)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WaveformView);

            try
            {
                // The numeric indices select entries of R.styleable.WaveformView. Values
                // read before any exception are kept, and the rest keep the defaults set above.
                mPlayedSampleColor = a.getColor(4, mPlayedSampleColor);
                mNextSampleColor = a.getColor(3, mNextSampleColor);
                mStartLineColor = a.getColor(7, mStartLineColor);
                mCurrentPositionTextColor = a.getColor(1, mCurrentPositionTextColor);
                mDurationTextColor = a.getColor(2, mDurationTextColor);
                // The default pixel size is truncated to an int here.
                mTimingsTextSize = a.getDimensionPixelSize(9, (int)mTimingsTextSize);
                mTextBottomSpacing = a.getDimensionPixelSize(8, mTextBottomSpacing);
                mSampleWidth = a.getDimensionPixelSize(6, mSampleWidth);
                mSampleSpacing = a.getDimensionPixelSize(5, mSampleSpacing);
                mAmplitudeToStartLineHeightRatio = a.getFloat(0, mAmplitudeToStartLineHeightRatio);
            }
            catch (Exception e)
            {
                // simply ignore as default values will be used.
            }
            finally
            {
                // The TypedArray is recycled even if reading fails.
                a.recycle();
            }
        }

        mPlayedSamplePaint = new Paint();
        // Sample shapes are drawn without anti-aliasing. Only the text paints below use it.
        mPlayedSamplePaint.setAntiAlias(false);
        mPlayedSamplePaint.setColor(mPlayedSampleColor);

        mNextSamplePaint = new Paint();
        mNextSamplePaint.setAntiAlias(false);
        mNextSamplePaint.setColor(mNextSampleColor);

        mStartLinePaint = new Paint();
        mStartLinePaint.setAntiAlias(false);
        mStartLinePaint.setColor(mStartLineColor);

        mCurrentPositionTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.DITHER_FLAG);
        mCurrentPositionTextPaint.setTextSize(mTimingsTextSize);
        mCurrentPositionTextPaint.setColor(mCurrentPositionTextColor);

        mDurationTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.DITHER_FLAG);
        mDurationTextPaint.setTextSize(mTimingsTextSize);
        mDurationTextPaint.setColor(mDurationTextColor);

        mFlingGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                handleFling(velocityX);

                // Returning true consumes flings, but handleFling does nothing, so a fling has no
                // visible effect.
                return true;
            }
        });

    }

    /**
     * Handles fling event. Flings currently have no effect.
     * 
     * @param velocityX
     */
    private void handleFling(final float velocityX)
    {
    }

    /**
     * Obtains sample buffer range and per-sample range from the data source and checks if all data is available.
     */
    private void updateSampleRanges()
    {
        // Without a data source, the earlier ranges and availability flag are kept.
        if (null == mDataSource)
        {
            return;
        }

        mSampleBufferRange = mDataSource.getSampleBufferRange();
        mSampleRangeUS = mDataSource.getPerSampleRange();
        // This is exact equality. All data counts as available only when the buffer range equals
        // the duration.
        mHasAllDataAvailable = (mDurationUS == mSampleBufferRange);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {

        // With no exact size given, the view takes its suggested minimum, bounded by the parent's
        // limit.
        final int hMeasure = View.resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int vMeasure = View.resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        setMeasuredDimension(hMeasure, vMeasure);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Every layout pass marks the geometry stale, so the next draw recomputes it for the new
        // size.
        invalidateGeometry();
    }

    /**
     * Invalidates geometry-data and forces framework to rerender.
     */
    private void invalidateGeometry()
    {
        mIsGeometryValid = false;
        invalidate();
    }

    /**
     * Validates geometry dimensions (like paddings, sizes and so on) so that later it dont need to be re-calculated every rendering pass.
     * 
     * @param width
     * @param height
     */
    private void validateGeometryData(final int width, final int height)
    {
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int contentBottom = height - paddingBottom;
        int contentHeight = contentBottom - paddingTop;

        // A played position of -1 means it is not set yet, and it falls back to the start
        // position.
        if (-1 == mPlayedPositionUS)
        {
            mPlayedPositionUS = mStartPositionUS;
        }

        // The time captions are measured only once, while the cached width is still 0, so a later
        // change of duration is not measured again. The current-time width is measured from the
        // duration text itself, so the slot fits the longest time that can be shown.
        if (0 == mDurationStringWidth)
        {
            final Rect bounds = new Rect();

            mDurationString = getFormattedTimeString(mDurationUS);

            mCurrentPositionTextPaint.getTextBounds(mDurationString, 0, mDurationString.length(), bounds);
            mCurrentTimeTextWidth = bounds.width();
            mDurationString = " / " + mDurationString;
            mDurationTextPaint.getTextBounds(mDurationString, 0, mDurationString.length(), bounds);
            mDurationStringWidth = bounds.width();
            mTimingsTextHeight = bounds.height();
        }

        // The area below the timing text and its spacing holds both the start mark and the
        // samples.
        contentHeight -= mTimingsTextHeight + mTextBottomSpacing;
        mCenterX = width / 2;
        mTimingsY = paddingTop + mTimingsTextHeight;
        mContentMinX = paddingLeft;
        mContentMaxX = width - paddingRight;
        mStartingMarkHeight = contentHeight;
        mMaxSampleHeight = (int)(mStartingMarkHeight * mAmplitudeToStartLineHeightRatio);
        mSampleRectHalfWidth = mSampleWidth / 2;
        // The samples are centred vertically in the area below the text. The start mark fills that
        // same area down to the bottom padding.
        mSampleCenterY =  (paddingTop + mTimingsTextHeight) + mTextBottomSpacing + contentHeight / 2;
        mStartingMarkY = contentBottom - mStartingMarkHeight;

        // This is the number of whole samples that fit between the centre and the right content
        // edge, times the duration of one sample, so it is the time span shown on the right half.
        // For example, 1080 px wide with no padding and 8 px per sample gives 540 / 8 = 67
        // samples. Sample width plus spacing must not be zero, or this integer division throws.
        long usecPerPixel = (mContentMaxX - mCenterX) / pixelsPerSample();

        usecPerPixel *= mSampleRangeUS;

        // Without the full file, the start position stops short of the received data by the
        // right-half span, so the right side stays filled with samples. The minimum selectable
        // range is then taken off, so at least that much always lies after the start mark.
        mClampedStartPosition = (mHasAllDataAvailable ? mDurationUS : (mSampleBufferRange - usecPerPixel)) - mMinSelectableRange;
        // The played position gets the same bound as the start position, but without the minimum
        // selectable range taken off.
        mClampedPlayedPosition = (mHasAllDataAvailable ? mDurationUS : (mSampleBufferRange - usecPerPixel));
        mPlayedPositionUS = clampPlayedPosition(mPlayedPositionUS);

        mIsGeometryValid = true;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        // Touches are ignored until a draw with audio data has computed the geometry. Returning
        // false on the down event also means the rest of that gesture is not delivered.
        if (!mIsGeometryValid)
        {
            return false;
        }

        // Every event goes to the gesture detector so it can track velocity for flings.
        mFlingGestureDetector.onTouchEvent(event);

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                handleTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                handleTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handleTouchEnd();
                break;
        }

        return true;
    }

    /**
     * Handle start of the touch.
     */
    private void handleTouchStart(float startX)
    {
        mIsSeeking = true;
        mTouchStartX = startX;
        // The drag is measured from this start position. The displayed time follows it while
        // seeking.
        mTouchStartPositionUS = mDisplayDurationUS = mStartPositionUS;

        if (null != mOnPositionChangeListener)
        {
            mOnPositionChangeListener.onPositionChangeWillBegin();
        }
    }

    /**
     * Handle movement of the touch.
     * 
     * @param touchX - current touched position of the finger.
     */
    private void handleTouchMove(final float touchX)
    {
        // Start minus current X means a drag to the left gives a positive difference and moves the
        // start forward in time.
        final float diffX = mTouchStartX - touchX;
        // For example, with 6 px samples and 2 px spacing, an 80 px drag is 10 samples, which is
        // 10 times the per-sample range.
        final long diffUS = pixelsToDurationUs(diffX);

        updatePosition(mTouchStartPositionUS + diffUS);
    }

    /**
     * Handle end of the touch.
     */
    private void handleTouchEnd()
    {
        // The end callback is posted so the listener hears about it after this touch event has
        // finished being handled.
        mTouchStartPositionUS = 0;
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (null != mOnPositionChangeListener)
                {
                    mOnPositionChangeListener.onPositionChangeDidEnd();
                }
            }
        });

        // When a drag ends, playback position jumps to the chosen start position.
        mPlayedPositionUS = mStartPositionUS;
        mIsSeeking = false;
    }

    /**
     * Calculates number of samples per width of view X-axes.
     * 
     * @param horizontalSize
     */
    private float samplesPerHorizontalSize(final float horizontalSize)
    {
        return (horizontalSize / (float)pixelsPerSample());
    }

    /**
     * Obtain pixel count per sample size.
     */
    private int pixelsPerSample()
    {
        return mSampleWidth + mSampleSpacing;
    }

    /**
     * Convert HORIZONTAL width pixel difference into micro/milliseconds.
     * 
     * @param pixels
     */
    private long pixelsToDurationUs(final float pixels)
    {
        return (long)(samplesPerHorizontalSize(pixels) * mSampleRangeUS);
    }

    /**
     * Update position offset in micro/milliseconds.
     * 
     * @param startPositionUS position offset in micro/milliseconds.
     */
    private void updatePosition(long startPositionUS)
    {
        final long clampedPositionUS = clampStartPosition(startPositionUS);

        // requested position lies beyond the data received so far
        if (!mHasAllDataAvailable && startPositionUS > clampedPositionUS)
        {
            requestDataAtTime();
        }

        // The listener is notified only when the clamped start position actually changes, so
        // repeated moves at a bound send nothing.
        if (clampedPositionUS != mStartPositionUS)
        {
            // update both display and start values
            mDisplayDurationUS = clampedPositionUS;
            mStartPositionUS = clampedPositionUS;

            if (null != mOnPositionChangeListener)
            {
                mOnPositionChangeListener.onPositionChange(mStartPositionUS);
            }
        }

        invalidate();
    }

    /**
     * Clamp the played position that can be set to values between [0..mClampedPlayedPosition].
     * 
     * @param playedPosition - micro/milliseconds to clamp
     * @return clamped value between [0..mClampedPlayedPosition]
     */
    private long clampPlayedPosition(long playedPosition)
    {
        long retVal = mClampedPlayedPosition;

        // This uses the same clamping rule as clampStartPosition, with the played-position bound.
        retVal = playedPosition >= 0 ? ((playedPosition <= retVal) ? playedPosition : retVal) : 0;

        return retVal;
    }

    /**
     * Clamp the start position that can be set to values between [0..mClampedStartPosition].
     * 
     * @param startPosition - micro/milliseconds to clamp
     * @return clamped value between [0 .. mClampedStartPosition]
     */
    private long clampStartPosition(long startPosition)
    {
        long retVal = mClampedStartPosition;

        // Negative input becomes 0. Anything above the bound becomes the bound, and that bound can
        // itself be negative while little data has arrived.
        retVal = startPosition >= 0 ? ((startPosition <= retVal) ? startPosition : retVal) : 0;

        return retVal;
    }

    /**
     * Returns index of the sample that matches specified timestamp.
     * 
     * @param time - the timestamp of the mSampleRangeUS duration to match against.
     * @return A similiar sample-idx in the existing sample buffer that match the timestamp specified of DataSource.MISSING_SAMPLE_DATA if not found.
     */
    private int sampleIdxAtTime(final long time)
    {
        // A data source must be set. onDraw reaches this only after reload() found audio data.
        return mDataSource.indexOfSampleAtTime(time);
    }

    /**
     * Returns height in pixels for the sample rect, or 0 if there is no data for the sample.
     * 
     * @param sampleIdx
     */
    private int getSampleHeight(final int sampleIdx)
    {
        final float percent = mDataSource.getSampleAtIndex(sampleIdx);

        // A negative amplitude means the sample is missing. It returns 0, and that ends both
        // drawing loops in onDraw.
        if (percent < 0)
        {
            return 0;
        }

        // The amplitude is scaled as a fraction of the maximum height and floored at 2 px, so zero
        // or tiny amplitudes still draw and do not end the loops. For example, 200 px times 0.005
        // gives 1 px, which is raised to 2.
        return (int)Math.max(MIN_SAMPLE_HEIGHT, mMaxSampleHeight * percent);
    }

    /**
     * Returns a string timing in format of [minute]:[seconds] for the waveform.
     * 
     * @param usec - microseconds to convert into minutes and seconds timings string presentation.
     */
    private String getFormattedTimeString(long usec)
    {
        // Locale.US keeps the digits ASCII. Minutes are not wrapped into hours: 125,000,000 us
        // gives "2:05" and 3,725 s gives "62:05". The -1 duration sentinel prints as "0:00".
        return String.format(Locale.US, "%d:%02d", (usec / US_IN_SEC) / 60, (usec / US_IN_SEC) % 60);
    }

    /**
     * Request more data from the data source.
     */
    private void requestDataAtTime()
    {
        // Only one chunk request is outstanding at a time. The flag is cleared only by reload(),
        // which the data source calls once the chunk has arrived.
        if (mIsRequestInProgress)
        {
            return;
        }

        mIsRequestInProgress = true;
        mDataSource.requestNextChunk();
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);

        if (!mHasAudioData)
        {
            return;
        }

        final int width = getWidth();
        int x;
        int nextSampleIdx;
        final int height = getHeight();

        if (!mIsGeometryValid)
        {
            validateGeometryData(width, height);
        }

        x = mCenterX - (mCurrentTimeTextWidth + mDurationStringWidth) / 2;
        String timeString = getFormattedTimeString(mIsSeeking ? mDisplayDurationUS : mPlayedPositionUS);
        canvas.drawText(timeString, x, mTimingsY, mCurrentPositionTextPaint);
        x += mCurrentTimeTextWidth;
        canvas.drawText(mDurationString, x, mTimingsY, mDurationTextPaint);

        final int startPositionSampleIdx = sampleIdxAtTime(mStartPositionUS);
        final int playedPositionSampleIdx = sampleIdxAtTime(mPlayedPositionUS);
        int sampleHeight = getSampleHeight(startPositionSampleIdx);

        // render next sample on the right side of 0-time sample
        for (int left = mCenterX - mSampleRectHalfWidth, sampleIdx = startPositionSampleIdx; left < mContentMaxX && sampleHeight > 0; left += mSampleWidth + mSampleSpacing)
        {
            final int poly = mSampleCenterY - (sampleHeight / 2);

            mRect.set(left, poly, left + mSampleWidth, poly + sampleHeight);
            canvas.drawRoundRect(mRect, CORNER_RADIUS, CORNER_RADIUS, (sampleIdx <= playedPositionSampleIdx ? mPlayedSamplePaint : mNextSamplePaint));

            nextSampleIdx = sampleIdx + 1;
            sampleHeight = getSampleHeight(nextSampleIdx);
            sampleIdx = nextSampleIdx;
        }

        // render next sample on the left side of 0-time sample
        int right = (mCenterX - mSampleRectHalfWidth) - mSampleSpacing;

        nextSampleIdx = startPositionSampleIdx - 1;
        sampleHeight = getSampleHeight(nextSampleIdx);

        for (int sampleIdx = nextSampleIdx; right > mContentMinX && sampleHeight > 0;)
        {
            final int left = right - mSampleWidth;
            final int poly = mSampleCenterY - sampleHeight / 2;

            mRect.set(left, poly, right, poly + sampleHeight);
            canvas.drawRoundRect(mRect, CORNER_RADIUS, CORNER_RADIUS, mPlayedSamplePaint);
            right -= mSampleWidth + mSampleSpacing;
            nextSampleIdx = sampleIdx - 1;
            sampleHeight = getSampleHeight(nextSampleIdx);
            sampleIdx = nextSampleIdx;
        }

        // draw a vertical line at the center denoting base time
        x = mCenterX - mSampleRectHalfWidth;

        final int y = mStartingMarkY;
        final int right2 = x + mSampleWidth;
        final int bottom = y + mStartingMarkHeight;

        mRect.set(x, y, right2, bottom);
        canvas.drawRoundRect(mRect, CORNER_RADIUS, CORNER_RADIUS, mStartLinePaint);
    }

    /**
     * Obtains last updated offset in micro/milliseconds.
     */
    public long getPlayedPosition()
    {
        return mPlayedPositionUS;
    }

    /**
     * Obtains the timing position in micro/milliseconds. Mainly used for current display.
     */
    public long getStartPosition()
    {
        return mStartPositionUS;
    }

    /**
     * Set the played time position which basically is the playing timestamp that can be matched with audio player timing.
     * 
     * @param usPosition
     */
    public void setPlayedPosition(final long usPosition)
    {
        mPlayedPositionUS = usPosition;
        // The geometry is invalidated so the new value is clamped in validateGeometryData on the
        // next draw.
        invalidateGeometry();
    }

    /**
     * Updates the start position offset in micro/milliseconds. Assumes value is within acceptable [0 and Duration of the sample data] range.
     * 
     * @param startPositionUS position in microseconds.
     */
    public void setStartPosition(final long startPositionUS)
    {
        // The value is not clamped here and is used as given until the next drag.
        mStartPositionUS = startPositionUS;
        invalidate();
    }

    /**
     * Sets the datasource of the waveform to extract chunk of data from a stream or file.
     * 
     * @param dataSource
     */
    public void setDataSource(final DataSource dataSource)
    {
        mDataSource = dataSource;
        // This does not read any data. reload() must follow before anything is drawn.
        invalidateGeometry();
    }

    /**
     * Reloads data and reinitializes all required elements.
     */
    public void reload()
    {
        if (mDataSource != null)
        {
            // The duration is read only on the first reload, while the duration still holds -1.
            // The audio-data state is checked on every reload until data becomes available.
            if (mDurationUS == -1)
            {
                mDurationUS = mDataSource.getFileDuration();
                mPlayedPositionUS = mStartPositionUS;
            }

            if (!mHasAudioData)
            {
                mHasAudioData = mDataSource.hasAvailableDataForTime(mPlayedPositionUS);
            }

            updateSampleRanges();
        }
        else
        {
            mHasAudioData = false;
        }

        // This clears the in-progress flag so the next drag past the received data can request
        // another chunk.
        mIsRequestInProgress = false;
        invalidateGeometry();
    }

    public void setOnPositionChangeListener(final WaveformOnPositionChangeListener onPositionChangeListener)
    {
        mOnPositionChangeListener = onPositionChangeListener;
    }

    public void setMinSelectableRange(long minSelectableRange)
    {
        // This takes effect only at the next geometry validation, since it does not invalidate
        // geometry.
        mMinSelectableRange = minSelectableRange;
    }
}
