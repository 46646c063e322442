/*
 * Pager that decides, drag by drag, whether a touch moves the current media page or swipes to
 * another page. onInterceptTouchEvent records the down point, then on each move past a distance
 * derived from display width classifies the gesture by angle and asks the current presenter,
 * fetched from the adapter, whether it can scroll. Its return value and the shared
 * mShouldConsumeTouchEvents flag then decide whether onTouchEvent passes events on to ViewPager.
 * onPageScrolled and setIsTransitioning maintain a transitioning flag that makes interception
 * claim every touch while pages are moving. setAdapter must receive a MediaPresenterAdapter,
 * because presenter lookup goes through that cast.
 */
package com.altarel.IMP.activity.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.altarel.util.Logger;

/**
 *  <b><font color="#68A8E4">Class Description</font></b>
 *  <blockquote>
 *      The MediaPresenterPager class is a control that allows paging
 *      through pages of media. It decides whether a drag gesture is handled
 *      by the current page or by the pager itself.
 *  </blockquote>
 */
public class MediaPresenterPager extends ViewPager
{
	/**
	 * Fraction of display width a finger must travel before a move is classified; on a
	 * 1080-pixel-wide display this gives 21.6 pixels.
	 */
	private static final float MIN_DRAG_DISTANCE_FACTOR = 0.02f;
	/**
	 * Angles from horizontal below this count as horizontal; dx 30 and dy 10 give about 18.4
	 * degrees, so that move is horizontal.
	 */
	private static final double HORIZONTAL_GESTURE_SLOPE_THRESHOLD_DEGREES = 30;
	public final static int OFFSCREEN_PAGE_LIMIT = 2;
	
    //! Constructor.  Initialize the object.
	public MediaPresenterPager(Context context)
	{
		super(context);
		init(context);
	}
	
	public MediaPresenterPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    
    /**
     * Both constructors end here; the threshold is read once from the default display width, so
     * later size changes do not update it.
     */
    private void init(Context context)
    {
        // Consumption starts on, so the pager handles touches until a move decides otherwise.
        mShouldConsumeTouchEvents = true;
        setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mMinDragDistanceThreshold = ((float) size.x) * MIN_DRAG_DISTANCE_FACTOR;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // While pages are between positions, every event is intercepted so the child page cannot
        // start its own scroll mid-transition.
        if (mIsTransitioning)
        {
            return true;
        }
        
        // Bail if there isn't an associated adapter.
        if (mAdapter == null)
        {
            return false;
        }
        
        // Bail if there isn't a handling presenter at the current position.
        MediaPresenterPage currentPresenter = mAdapter.getPresenterAtPosition(getCurrentItem());
        if (currentPresenter == null)
        {
            return false;
        }
        
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                mIsMultiTouch = false;
                
                mDragStartX = event.getX();
                mDragStartY = event.getY();
                // Handing the down to ViewPager lets its drag tracking start from this point in
                // case a later move is intercepted.
                super.onInterceptTouchEvent(event);
                break;
                
            case MotionEvent.ACTION_MOVE:
                // After a second pointer lands, moves are left to the page until the next down
                // clears the flag, which keeps pinch gestures off the pager.
                if (!mIsMultiTouch)
                {
                    // Cleared before the distance check, so moves still under the threshold are
                    // not paged by onTouchEvent.
                    mShouldConsumeTouchEvents = false;
                    
                    float deltaX = event.getX() - mDragStartX;
                    float deltaY = event.getY() - mDragStartY;
                    
                    if ((float) getDistance(deltaX, deltaY) > mMinDragDistanceThreshold)
                    {
                        double absoluteSlope = getSlopeInDegrees(deltaX, deltaY);
                        boolean allowIntercept = true;
                        
                        // A near-horizontal gesture on a page that can't scroll horizontally belongs to the pager.
                        boolean isParentScrollable = currentPresenter.isScrollableHorizontally();
                        // A page that cannot scroll horizontally plus a gesture under 30 degrees
                        // means the pager both intercepts and consumes.
                        if ((!isParentScrollable) && (absoluteSlope < HORIZONTAL_GESTURE_SLOPE_THRESHOLD_DEGREES))
                        {
                            mShouldConsumeTouchEvents = true;
                            mEdgeHitCount = 0;
                        }
                        else
                        {
                            mShouldConsumeTouchEvents = false;
                            boolean childScrollableHorizontally =
                                (currentPresenter.canScrollHorizontally(event, deltaX, deltaY));
                            boolean childScrollableVertically =
                                    (currentPresenter.canScrollVertically(event, deltaX, deltaY));
                            
                            // If the child view can scroll, don't swallow the event.
                            if (childScrollableHorizontally || (absoluteSlope >= HORIZONTAL_GESTURE_SLOPE_THRESHOLD_DEGREES))
                            {
                                mEdgeHitCount = 0;
                                // A steep gesture on a child that can scroll neither way leaves
                                // allowIntercept true, so the pager takes the events without
                                // consuming them.
                                if (childScrollableHorizontally || childScrollableVertically)
                                {
                                    allowIntercept = false;
                                }
                            }
                            // A near-horizontal gesture the child can't follow counts as an edge hit;
                            // after repeated edge hits the pager takes over the touch.
                            else
                            {
                                // The count grows once per qualifying move and is not reset on
                                // down, so it can carry over between gestures; the first hit
                                // intercepts without consuming, and a second hit also consumes.
                                ++mEdgeHitCount;
                                if (mEdgeHitCount == 1)
                                {
                                    // The first edge hit keeps the default intercept.
                                }
                                else if (mEdgeHitCount > 1)
                                {
                                    mShouldConsumeTouchEvents = true;
                                }
                                else
                                {
                                    allowIntercept = false;
                                }
                            }
                        }
                        
                        Logger.i("RP-Gallery", "MediaPresenterPageronInterceptTouchEvent: "
                        		+ " mEdgeHitCount: " + mEdgeHitCount
                            + " dx: " + deltaX
                            + " dy: " + deltaY
                            + " slope: " + absoluteSlope
                            + " scrollable: " + isParentScrollable
                            + " intercept: " + allowIntercept);
                        // Moves past the threshold always return here and never reach the final
                        // return false.
                        return allowIntercept;
                    }
                }
                
                break;
                
            case MotionEvent.ACTION_POINTER_DOWN:
                mIsMultiTouch = true;
                break;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting a pointer turns consumption back on for the next gesture; mIsMultiTouch
                // stays set until the next down.
                mShouldConsumeTouchEvents = true;
                break;
                
            default:
                break;
        }
        
        return false;
    }
    
    @Override
    protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // The offset is zero only when a page is fully settled, so any partial scroll marks a
        // transition.
        mIsTransitioning = (positionOffset != 0.0f);
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }
    
    @SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Events reach ViewPager only when the latest intercept decision left consumption on and
        // paging is enabled; otherwise they are reported as unhandled.
        if (mShouldConsumeTouchEvents && mIsPagingEnabled)
        {
            return super.onTouchEvent(event);
        }
        
        return false;
    }
    
    @Override
    public void setAdapter(PagerAdapter adapter)
    {
        // Any other adapter type throws ClassCastException here, before the superclass sees it;
        // null passes the cast.
        mAdapter = (MediaPresenterAdapter)adapter;
        super.setAdapter(adapter);
    }
    
    public void setIsPagingEnabled(boolean isPagingEnabled)
    {
        mIsPagingEnabled = isPagingEnabled;
    }
    
    public void setIsTransitioning(boolean isTransitioning)
    {
        mIsTransitioning = isTransitioning;
        // Consumption is restored so the pager handles touches after an outside change to the
        // transition state.
        mShouldConsumeTouchEvents = true;
    }
    
    public static double getDistance(float deltaX, float deltaY)
    {
        return Math.sqrt(Math.pow(deltaX, 2.0) + Math.pow(deltaY, 2.0));
    }
    
    public static double getSlopeInDegrees(float deltaX, float deltaY)
    {
        // Only the magnitude matters, giving 0 to 90 degrees; a deltaX of zero divides to
        // infinity, which atan maps to 90, so a purely vertical move counts as steep.
        return Math.abs(Math.toDegrees(Math.atan(deltaY/deltaX)));
    }
    
    private boolean mIsPagingEnabled = true;
    private boolean mIsTransitioning;
    private boolean mIsMultiTouch;
    /**
     * Written by onInterceptTouchEvent and setIsTransitioning, read by onTouchEvent.
     */
    private boolean mShouldConsumeTouchEvents;
    private float mMinDragDistanceThreshold;
    private MediaPresenterAdapter mAdapter;
    private float mDragStartX;
    private float mDragStartY;
    private int mEdgeHitCount;
    
    private static final String LOGGING_MARK = "MediaPresenterPager";
}
