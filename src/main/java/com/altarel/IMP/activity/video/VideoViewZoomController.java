/*
 * Controls the on-screen size and position of a video view inside a FrameLayout. It keeps a zoom
 * factor (displayed pixels per video pixel) and moves the view through its leftMargin and
 * topMargin. Surface and video sizes arrive through setSurfaceSize and setVideoSize; once all four
 * are positive, the zoom is set from the current fit mode and most operations are allowed. Touch
 * events drive pinch zoom through onTouchEvent, setZoomLevel and adjustZoomScroll, while move pans
 * the view. Both may pass a hard bound's softer limit and are then animated back by
 * animateBounceZoom and animateBounceScroll. A shared animation flag, also raised during
 * orientation changes, makes zoom and move calls return without effect until it clears.
 */
package com.altarel.IMP.activity.video;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;

public class VideoViewZoomController implements NotificationListener {

	/**
	 * Zoom bounds are multipliers on the surface size fed to calcScaleFactor: the low pair uses
	 * fit mode on 1x and 0.9x the surface, the high pair uses fill mode on 2x and 2.4x. A pinch
	 * may reach a hard bound but is animated back to the soft one when it ends.
	 */
	private static final float ZOOM_DEFAULT_SOFT_BOUND_LOW = 1f;
	private static final float ZOOM_DEFAULT_HARD_BOUND_LOW = 0.9f;
	
	private static final float ZOOM_DEFAULT_SOFT_BOUND_HIGH = 2f;
	private static final float ZOOM_DEFAULT_HARD_BOUND_HIGH = 2.4f;
	/**
	 * Scroll bounds in pixels beyond the video edge: a drag may pull an edge up to 70 px past the
	 * surface border, and animateBounceScroll returns it to 0.
	 */
	private static final int SCROLL_DEFAULT_SOFT_BOUND = 0;
	private static final int SCROLL_DEFAULT_HARD_BOUND = 70;
	
	/**
	 * Animation lengths in milliseconds; the bounce-zoom value is also reused as the delay before
	 * each animation's end state is applied.
	 */
	private static final int SCREEN_BOUNCE_ON_ZOOM_ANIM_DURATION = 100;
	private static final int SCREEN_BOUNCE_ON_SCROLL_ANIM_DURATION = 100;
	private static final int SCREEN_RESIZE_ANIM_DURATION = 300;
	
	private View mControlledView;
	
	/**
	 * Checked exception thrown by the public zoom, pan and mode operations when isValid is false.
	 */
	public static class VideoViewZoomControllerException extends Throwable {

		private static final long serialVersionUID = -2730660103717986703L;
		
		public VideoViewZoomControllerException(String string) {
			super(string);
		}

	}
	
	/**
	 * Fitting modes: FitToScreen shows the whole video, FillScreen covers the whole surface,
	 * Fill43Box fits a box whose width is 4/3 of the video height, and ZoomLevel keeps whatever
	 * mZoomLevel holds.
	 */
	private enum VideoToScreenSizes{
		FitToScreen,
		ZoomLevel,
		FillScreen,
		Fill43Box
	}
	
	/**
	 * Which soft zoom bound the last pinch step crossed, so pinchEnd knows where to bounce.
	 */
	private enum ZoomBounceResults{
		BounceNone,
		BounceOnZoomDown,
		BounceOnZoomUp,
	}
	
	/**
	 * Orientation from the latest orientation notification; its default 0 equals
	 * Configuration.ORIENTATION_UNDEFINED. setSurfaceSize refits only when the current orientation
	 * equals it, and resets it to undefined afterwards.
	 */
	private int mRequestedOrientation;
	
	/**
	 * Set by the orientation notification and cleared 100 ms after the matching surface report.
	 * While true, isAnimationActive reports true and zoom and move are ignored.
	 */
	private boolean mIsOrientationChanging;
	
	/**
	 * -1 marks a surface size that was never reported, which setSurfaceSize uses to detect the
	 * first report.
	 */
	private int mSurfaceWidth = -1;
	private int mSurfaceHeight = -1;
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * Scale from video pixels to displayed pixels; the displayed width is computed as mZoomLevel
	 * times mVideoWidth throughout.
	 */
	private float mZoomLevel = 1f;
	
	/**
	 * Scale of the previous animation frame, so each frame can pass a frame-to-frame ratio to
	 * adjustZoomScroll.
	 */
	private float mPrevScaleForResizeAnimation;
	
	/**
	 * Runs delayed relayout and refit work after surface size changes; it is bound to the looper
	 * of the thread that built the controller.
	 */
	private Handler mDelayingHandler;
	
	/**
	 * Current mode and an earlier one; isFullScreen reads the earlier mode while the current one
	 * is ZoomLevel.
	 */
	private VideoToScreenSizes mVideoToScreenSize = VideoToScreenSizes.FitToScreen;
	private VideoToScreenSizes mPreviousVideoToScreenSize = mVideoToScreenSize;
	
	private boolean mIsPinchZoomActive;
	/**
	 * Finger distance and zoom when the pinch began; each later step scales this starting zoom by
	 * the distance ratio, not the previous step's zoom.
	 */
	private float mPinchInitialDistance;
	private float mPinchInitialZoomLevel;
	private ZoomBounceResults mBounceZoom = ZoomBounceResults.BounceNone;
	
	/**
	 * True from an animation's start until 100 ms after it ends or is cancelled.
	 */
	private boolean mIsAnimationActive; 
	
	private ValueAnimator mAnimationResize;
	private ValueAnimator mAnimationBounceZoom;
	private ValueAnimator mAnimationBounceScroll;
	
	/**
	 * Last distance values passed to canScrollHorizontally and canScrollVertically; reset to 0 on
	 * pointer changes so the deltas restart with each gesture.
	 */
	private float mLastDx;
	private float mLastDy;
	
	/**
	 * Set when a pinch ends while one finger stays down, so that finger's later moves and its
	 * final lift are consumed as part of the pinch rather than treated as a pan.
	 */
	private boolean mWasPinchZoomActive;
	
	public boolean isPinchZoomActive() {
		return mIsPinchZoomActive;
	}

	/**
	 * The Handler is created here, so the controller must be built on a thread with a looper; the
	 * observer added here is removed in onDestroy.
	 */
	public VideoViewZoomController(View controlledView) {
		mDelayingHandler = new Handler();
		mControlledView = controlledView;
		NotificationCenter.getInstance().addObserver(this, "app.screen_orientation_changed");
	}

	/**
	 * Unlike canMoveHorizontally, this needs only the view and the surface width, not a full
	 * isValid check; with no video width the product is 0 and the answer is false.
	 */
	public boolean isScrollableHorizontally() {
		boolean ans = false;
		
		if (mControlledView != null && mSurfaceWidth != -1) { 
			if (mZoomLevel * mVideoWidth > mSurfaceWidth){
				ans = true;
			}
		}
		
		return ans;
	}
	
	public boolean isScrollableVertically() {
		boolean ans = false;
		if (mControlledView != null && mSurfaceHeight != -1) {
			if (mZoomLevel * mVideoHeight > mSurfaceHeight) {
				ans = true;
			}
		}

		return ans;
	}

	private float calcDistance(float x0, float y0, float x1, float y1) {
		float delta_x = x0 - x1;
		float delta_y = y0 - y1;
		return (float) Math.sqrt(delta_x * delta_x + delta_y * delta_y);
	}
	
	public float getZoomLevel() {
		return mZoomLevel;
	}
	
	/**
	 * Returns 1 rather than the stored zoom while sizes are unknown, so a caller gets a neutral
	 * scale.
	 */
	public float getScaleForMeasurement() {
		float ans = 1f;
		if(isValid() == false){
			Logger.w("RP-VideoPlayer", "getScaleForMeasurement: surface or video width/height are not set.");
		}else{
			ans = mZoomLevel;
		}
		return ans;
	}

	/**
	 * Only records the starting point; nothing changes on screen until setPinchZoom.
	 */
	public void pinchStart(float distance_in_px){
		mPinchInitialZoomLevel = mZoomLevel;
		mPinchInitialDistance = distance_in_px;
		
		Logger.d("RP-VideoPlayer", "pinchStart:" + mPinchInitialZoomLevel + "/" + mPinchInitialDistance);
	}
	
	/**
	 * Has a visible effect only when the last zoom step crossed a soft bound.
	 */
	public void pinchEnd(){
		if(isValid() == false){
			return;
		}
		
		animateBounceZoom();
	}
	
	/**
	 * Example: a pinch that started at zoom 2.0 with fingers 300 px apart and now measures 450 px
	 * asks for 2.0 * 1.5 = 3.0, which setZoomLevel then clamps.
	 */
	public void setPinchZoom(float distance_in_px) throws VideoViewZoomControllerException{
		if(isValid() == false){
			throw new VideoViewZoomControllerException("setPinchZoom: surface or video width/height are not set.");
		}
		
		float zoom_level_factor = distance_in_px / mPinchInitialDistance;
		float new_zoom_level = mPinchInitialZoomLevel * (zoom_level_factor);
		
		setZoomLevel(new_zoom_level);
	}

	/**
	 * Applies a zoom requested by a pinch step. Calls made while an animation or orientation
	 * change is running are dropped without error.
	 */
	private void setZoomLevel(float new_zoom_level_) throws VideoViewZoomControllerException {
		Logger.d("RP-VideoPlayer", "setZoomLevel: " + new_zoom_level_);
		if(isValid() == false){
			throw new VideoViewZoomControllerException("setZoomLevel: surface or video width/height are not set.");
		}

		if(isAnimationActive()){
			return;
		}
		
		// Remember the fitting mode being left, but not when already in ZoomLevel, so isFullScreen
		// still reflects the mode the user zoomed away from.
		if(mVideoToScreenSize != VideoToScreenSizes.ZoomLevel){
			mPreviousVideoToScreenSize = mVideoToScreenSize;
		}
		mVideoToScreenSize = VideoToScreenSizes.ZoomLevel;
		
		float new_zoom_level = new_zoom_level_;
		
		float zoom_level_low_hard_bound = getZoomLowHardBound();
		float zoom_level_low_soft_bound = getZoomLowSoftBound();
		Logger.d("RP-VideoPlayer", "low zoom bounds:" + zoom_level_low_hard_bound + ", " + zoom_level_low_soft_bound);
		float zoom_level_high_hard_bound = getZoomHighHardBound();
		float zoom_level_high_soft_bound = getZoomHighSoftBound();
		Logger.d("RP-VideoPlayer", "high zoom bounds:" + zoom_level_high_soft_bound + ", " + zoom_level_high_hard_bound);
		
		// Clamp to the hard bounds only; values between a soft and a hard bound are kept and
		// flagged for a bounce instead.
		if(new_zoom_level < zoom_level_low_hard_bound){
			new_zoom_level = zoom_level_low_hard_bound;
		}else if(new_zoom_level > zoom_level_high_hard_bound){ 
			new_zoom_level = zoom_level_high_hard_bound;
		}

		// mBounceZoom is only updated when the level actually changes, so a repeated step held at
		// a hard bound keeps the earlier bounce direction.
		if(mZoomLevel != new_zoom_level){
			float old_zoom_level = mZoomLevel;
			mZoomLevel = new_zoom_level;
			
			if(new_zoom_level < zoom_level_low_soft_bound){
				mBounceZoom = ZoomBounceResults.BounceOnZoomDown;
			}else if(new_zoom_level > zoom_level_high_soft_bound){
				mBounceZoom = ZoomBounceResults.BounceOnZoomUp;
			}else{
				mBounceZoom = ZoomBounceResults.BounceNone;
			}
			// Shift the margins so the point at the surface center stays in place, then lay out
			// again at the new scale.
			adjustZoomScroll(old_zoom_level, mZoomLevel);
			mControlledView.requestLayout();
		}
	}

	/**
	 * Animates the zoom from its current value back to the crossed soft bound. Each frame
	 * re-centers through adjustZoomScroll using the ratio between consecutive frames, so the
	 * margins follow the whole path step by step.
	 */
	private void animateBounceZoom() {
		if(isValid() == false){
			return;
		}

		final float scale_end;
		
		if(mBounceZoom == ZoomBounceResults.BounceNone){
			return;
		}
		final float scale_start = mZoomLevel;
		if(mBounceZoom == ZoomBounceResults.BounceOnZoomDown){
			scale_end = getZoomLowSoftBound();
		}else{
			scale_end = getZoomHighSoftBound();
		}
		
		mAnimationBounceZoom = ValueAnimator.ofFloat(scale_start, scale_end);
		mAnimationBounceZoom.setDuration(SCREEN_BOUNCE_ON_ZOOM_ANIM_DURATION);
		Logger.d("RP-VideoPlayer", "animateBounceZoom: " + scale_start + "->" + scale_end);
		mAnimationBounceZoom.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		    public void onAnimationUpdate(ValueAnimator animation) {
		    	mPrevScaleForResizeAnimation = mZoomLevel;
		    	mZoomLevel = (Float) animation.getAnimatedValue();
		    	Logger.i("RP-VideoPlayer", "animateResize update: scale = " + mZoomLevel);
		    	adjustZoomScroll(mPrevScaleForResizeAnimation, mZoomLevel);
		    	mControlledView.requestLayout();
		    }
		});
		
		mAnimationBounceZoom.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				mIsAnimationActive = true;
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			// The end state is applied 100 ms after the animator ends or is cancelled, on a new
			// Handler for the current thread. Until then mIsAnimationActive stays true, so zoom
			// and move are ignored; mZoomLevel is then pinned to the exact soft bound.
			private void delayedEndAnimation(){
				//TODO: не очень кошерное решение, но работающее. надо найти правильную работу с анимацией, когда она в самом деле заканчивается.  
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
				    	mZoomLevel = scale_end;
				    	mBounceZoom = ZoomBounceResults.BounceNone;
				    	mIsAnimationActive = false;
						Logger.i("RP-VideoPlayer", "delayed animateBounceZoom done.");
					}
				}, SCREEN_BOUNCE_ON_ZOOM_ANIM_DURATION);
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				delayedEndAnimation();
				Logger.i("RP-VideoPlayer", "animateBounceZoom animation end");
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				delayedEndAnimation();
				Logger.i("RP-VideoPlayer", "animateBounceZoom animation cancel");
			}
		});
		
		mAnimationBounceZoom.start();
	}

	/**
	 * adjust scroll limits, when zoom is being changed 
	 * returns true, if any position has been changed (in any direction).
	 * */
	private boolean adjustZoomScroll(float old_zoom_level, float new_zoom_level) {
		// The video point at the surface center is c = surfaceSize/2 minus the margin, in
		// displayed pixels. Scaling by r = new/old moves it to r*c, so the margin drops by r*c -
		// c. Example: surface width 1000 and leftMargin -200 give c = 700; at r = 1.5 it becomes
		// 1050, so the margin moves by -350 to -550, and -(-550)+500 is again 1050.
		boolean need_new_requestLayout = false;
		FrameLayout.LayoutParams video_layout_params = (LayoutParams) mControlledView.getLayoutParams();
		
		// The surface halves use integer division, so an odd size drops half a pixel.
		float current_video_size_center_x = - video_layout_params.leftMargin + mSurfaceWidth / 2;
		float current_video_size_center_y = - video_layout_params.topMargin + mSurfaceHeight / 2;
		float prev_video_size_center_x = current_video_size_center_x;
		float prev_video_size_center_y = current_video_size_center_y; 
		// Equal old and new levels give ratio 1, so only the clamping below applies, as in
		// setInitialZoom.
		float zoom_rel_step = new_zoom_level / old_zoom_level;
		
		int diff_margin = 0;
		int prev_margin_x = video_layout_params.leftMargin;
		diff_margin = - (int) ((zoom_rel_step * current_video_size_center_x) - prev_video_size_center_x);
		video_layout_params.leftMargin = prev_margin_x + diff_margin;
		
		// A video wider than the surface is clamped to [surface - width, 0], which allows no
		// overshoot, unlike dragging; a narrower one is centered. Example: width 1500 on a 1000
		// surface allows margins from -500 to 0, and width 800 is centered at 100.
		float new_video_width = new_zoom_level * mVideoWidth;
		if(new_video_width > mSurfaceWidth){
			if(video_layout_params.leftMargin > 0 ){
				video_layout_params.leftMargin = 0;
			}
			int margin_at_right_level = (int) (mSurfaceWidth - new_video_width);
			if(video_layout_params.leftMargin < margin_at_right_level){
				video_layout_params.leftMargin = margin_at_right_level;
			}
		}else{
			video_layout_params.leftMargin = (int) ((mSurfaceWidth - new_video_width) / 2);
		}
		need_new_requestLayout |= (prev_margin_x != video_layout_params.leftMargin);
		
		// Same steps for the vertical axis.
		int prev_margin_y = video_layout_params.topMargin;
		diff_margin = - (int) ((zoom_rel_step * current_video_size_center_y) - prev_video_size_center_y);
		video_layout_params.topMargin = prev_margin_y + diff_margin;

		float new_video_height = new_zoom_level * mVideoHeight;
		if(new_video_height > mSurfaceHeight){
			if(video_layout_params.topMargin > 0 ){
				video_layout_params.topMargin = 0;
			}
			int margin_at_bottom_level = (int) (mSurfaceHeight - new_video_height);
			if(video_layout_params.topMargin < margin_at_bottom_level){
				video_layout_params.topMargin = margin_at_bottom_level;
			}
		}else{
			video_layout_params.topMargin = (int) ((mSurfaceHeight - new_video_height) / 2);
		}
		need_new_requestLayout |= (prev_margin_y != video_layout_params.topMargin);
		
		if(need_new_requestLayout){
			updateLayoutParams(video_layout_params);	
		}
		
		return need_new_requestLayout;
	}

	/**
	 * Scale for a mode from the surface-to-video ratios per axis. Example: surface 1920x1080 and
	 * video 640x480 give 3 and 2.25, so FitToScreen picks 2.25 and FillScreen picks 3. Fill43Box
	 * divides the width by 4/3 of the video height instead of the video width, then fits.
	 * ZoomLevel returns mZoomLevel unchanged, so an animation starting from that mode starts at
	 * the present zoom.
	 */
	private float calcScaleFactor(int surface_width, int surface_height, VideoToScreenSizes video_to_screen_sizes){
		float scale_factor_horiz;
		float scale_factor_vert;
		if(video_to_screen_sizes == VideoToScreenSizes.Fill43Box){
			scale_factor_vert = (float) surface_height / (float) mVideoHeight;
			scale_factor_horiz = ((float) surface_width / (float) mVideoHeight) * 0.75f;
		}else{
			scale_factor_vert = (float) surface_height / (float) mVideoHeight;
			scale_factor_horiz = (float) surface_width / (float) mVideoWidth;
		}
		
		float scale;
		switch (video_to_screen_sizes) {
		case FillScreen:
			scale = Math.max(scale_factor_horiz, scale_factor_vert);
			break;
		case Fill43Box:
		case FitToScreen:
			scale = Math.min(scale_factor_horiz, scale_factor_vert);
			break;
		default:
			scale = mZoomLevel;
			break;
		}
		// The long message is built only when the logger reports that level as enabled.
		if(Logger.isLoggable("RP-VideoPlayer", 2)){
			Logger.i("RP-VideoPlayer", "calcScaleFactor (" + video_to_screen_sizes + ") /surface size: " + surface_width + "," + surface_height + ", video size: " + mVideoWidth + "," + mVideoHeight + "/ = " + scale);
		}
		
		return scale;
	}
	/**
	 * Sets the zoom from the current mode; passing the same value twice to adjustZoomScroll only
	 * clamps or centers the existing margins.
	 */
	private void setInitialZoom() {
		Logger.i("RP-VideoPlayer", "setting initial zoom level");
		mZoomLevel = calcScaleFactor(mSurfaceWidth, mSurfaceHeight, mVideoToScreenSize);

		if(adjustZoomScroll(mZoomLevel, mZoomLevel)){
			Logger.i("RP-VideoPlayer", "adjusting initial zoom level and scroll");
			mControlledView.requestLayout();
		}
	}
	/**
	 * Forces fit mode for the given surface size and centers the view on both axes. The margins
	 * are written into the existing layout params object and followed only by requestLayout,
	 * without setLayoutParams.
	 */
	private void orientationFitToScreen(int surface_width, int surface_height){
		Logger.i("RP-VideoPlayer", "orientationFitToScreen for: " + surface_width + "," + surface_height);
		mPreviousVideoToScreenSize = VideoToScreenSizes.FillScreen;
		mVideoToScreenSize = VideoToScreenSizes.FitToScreen;
		mZoomLevel = calcScaleFactor(surface_width, surface_height, mVideoToScreenSize);

		FrameLayout.LayoutParams params = (LayoutParams) mControlledView.getLayoutParams();
		
    	float new_video_width = mZoomLevel * mVideoWidth;
    	float new_video_height = mZoomLevel * mVideoHeight;
		params.leftMargin = (int) ((surface_width - new_video_width) / 2); 
		params.topMargin = (int) ((surface_height - new_video_height) / 2); 
		Logger.d("RP-VideoPlayer", "orientationFitToScreen: " + mZoomLevel + "/" + params.leftMargin + "," + params.topMargin);
		
		mControlledView.requestLayout();
	}
	
	/**
	 * A first report with the video size already known sets the initial zoom. On later reports,
	 * the code compares the configured orientation with the surface shape. If they disagree, a
	 * relayout is retried after 100 ms. If they agree and match the notified orientation, the
	 * video is refitted after 10 ms and the orientation flag is cleared after 100 ms. Each branch
	 * first removes all pending work on the handler, so only the latest report's work runs.
	 */
	public void setSurfaceSize(int width, int height) {
		Logger.i("RP-VideoPlayer", "setSurfaceSize:" + width + "," + height);
		int old_width = mSurfaceWidth;
		int old_height = mSurfaceHeight;
		
		mSurfaceWidth = width;
		mSurfaceHeight = height;
		
		if(isValid()){
			// An old size of -1 by -1 means no earlier report; if the video size was still unknown
			// then, setVideoSize sets the initial zoom instead.
			if(old_width == -1 && old_height == -1){
				setInitialZoom();
			}else{
				int current_orientation = mControlledView.getResources().getConfiguration().orientation;
				Logger.i("RP-VideoPlayer", "orientation: " + current_orientation);
				if((current_orientation == Configuration.ORIENTATION_LANDSCAPE && mSurfaceWidth < mSurfaceHeight) ||
				   (current_orientation == Configuration.ORIENTATION_PORTRAIT && mSurfaceWidth > mSurfaceHeight)){
					Logger.i("RP-VideoPlayer", "requesting layout, because orientation has changed, but dimensions not.");
					mDelayingHandler.removeCallbacksAndMessages(null);
					mDelayingHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mControlledView.requestLayout();
						}
					}, 100);
				}else if(mRequestedOrientation == current_orientation){
					// Reset so the refit runs once per orientation notification.
					mRequestedOrientation = Configuration.ORIENTATION_UNDEFINED; 
					mDelayingHandler.removeCallbacksAndMessages(null);
					mDelayingHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							orientationFitToScreen(mSurfaceWidth, mSurfaceHeight);
						}
					}, 10);
					if(mIsOrientationChanging){
						mDelayingHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mIsOrientationChanging = false;
							}
						}, 100);
					}
				}
			}	
		}
	}

	/**
	 * Without all four sizes only a relayout is requested; the initial zoom then waits for
	 * setSurfaceSize or a later call here.
	 */
	public void setVideoSize(int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;

		if(isValid()){
			setInitialZoom();
		}else{
			mControlledView.requestLayout();
		}
	}
	
	/**
	 * These report whether the scaled video overhangs the surface on an axis, and are false while
	 * sizes are unknown.
	 */
	public boolean canMoveVertically(){
		boolean ans = false;
		if(isValid() == false){
			return ans;
		}
		
		float new_video_height = mZoomLevel * mVideoHeight;
		ans = new_video_height > mSurfaceHeight;
		return ans;
	}
	
	public boolean canMoveHorizontally(){
		boolean ans = false;
		if(isValid() == false){
			return ans;
		}

		float new_video_width = mZoomLevel * mVideoWidth;
		ans = new_video_width > mSurfaceWidth;
		return ans;
	}
	
	/**
	 * check if horizontal move is possible ignoring soft bounds anyway
	 * @return true if has effectively moved
	 */
	public boolean canScrollHorizontally(MotionEvent event, float distanceX, float distanceY){
		// distanceX is treated as a running total: the step is its difference from the value
		// stored last time, which is then replaced. The candidate margin from getLeftOffset, with
		// its 70 px overshoot, is compared with mCurrentLeft. Example: previous 10 and now 25 give
		// dx -15, so a margin of -100 would become -85.
		boolean ans = false;
		
		FrameLayout.LayoutParams video_layout_params = (LayoutParams) mControlledView.getLayoutParams();
		float dx = mLastDx - distanceX;
		mLastDx = distanceX;
		
		int prev_left = getLeftOffset(dx, video_layout_params);
		ans = mCurrentLeft != prev_left;
		
		return ans;
	}
	
	/**
	 * check if vertical move is possible ignoring soft bounds anyway
	 * @return true if has effectively moved
	 */
	public boolean canScrollVertically(MotionEvent event, float distanceX, float distanceY){
		// Vertical twin of canScrollHorizontally, using distanceY, mLastDy and mCurrentTop.
		boolean ans = false;

		FrameLayout.LayoutParams video_layout_params = (LayoutParams) mControlledView.getLayoutParams();
		float dy = mLastDy - distanceY;
		mLastDy = distanceY;
		
		int prev_top = getTopOffset(dy, video_layout_params);
		ans = mCurrentTop != prev_top;
		
		return ans;
	}

	/**
	 * calculate new left margin, preliminary keeping hard bound limits
	 * @return new left margin
	 */
	private int getLeftOffset(float dx, FrameLayout.LayoutParams video_layout_params) {
		// Subtracts dx from the current margin. A video wider than the surface is clamped to
		// [surface - width - 70, 70], allowing a 70 px overshoot past either edge; a narrower one
		// is centered regardless of dx. Example: width 1500 on a 1000 surface allows -570 to 70.
		int left_offset = 0;
		float new_video_width = mZoomLevel * mVideoWidth;
		int current_left = video_layout_params.leftMargin;
		left_offset = current_left - (int) dx; 
		if(new_video_width > mSurfaceWidth){
			if(left_offset > getScrollHardBound()){
				left_offset = getScrollHardBound();
			}
			int margin_at_right_level = (int) (mSurfaceWidth - new_video_width - getScrollHardBound());
			if(left_offset < margin_at_right_level){
				left_offset = margin_at_right_level;
			}
		}else{
			left_offset = (int) ((mSurfaceWidth - new_video_width) / 2);
		}
		return left_offset;
	}

	/**
	 * calculate new top margin, preliminary keeping hard bound limits
	 * @return new top margin
	 */
	private int getTopOffset(float dy, FrameLayout.LayoutParams video_layout_params) {
		// Same rule as getLeftOffset on the vertical axis.
		int top_offset = 0;
		
		float new_video_height = mZoomLevel * mVideoHeight;
		int current_top = video_layout_params.topMargin;
		top_offset = current_top - (int) dy; 
		if(new_video_height > mSurfaceHeight){
			if(top_offset > getScrollHardBound()){
				top_offset = getScrollHardBound();
			}
			int margin_at_bottom_level = (int) (mSurfaceHeight - new_video_height - getScrollHardBound());
			if(top_offset < margin_at_bottom_level){
				top_offset = margin_at_bottom_level;
			}
		}else{
			top_offset = (int) ((mSurfaceHeight - new_video_height) / 2);
		}
		return top_offset;
	}

	/**
	 * Margins applied by the last effective move, which canScrollHorizontally and
	 * canScrollVertically compare against; they start at 0 and change only in move.
	 */
	private int mCurrentTop;
	private int mCurrentLeft;
	
	/**
	 * Pans by subtracting dx and dy from the margins within the hard overshoot bounds;
	 * animateBounceScroll can later pull the view back inside the soft bounds. Ignored while an
	 * animation or orientation change runs.
	 */
	public void move(float dx, float dy) throws VideoViewZoomControllerException {
		if(isValid() == false){
			throw new VideoViewZoomControllerException("move: surface or video width/height are not set.");
		}

		if(isAnimationActive()){
			return;
		}
		
		FrameLayout.LayoutParams video_layout_params = (LayoutParams) mControlledView.getLayoutParams();
		
		boolean need_new_requestLayout = false;
		
		int prev_left = video_layout_params.leftMargin;
		
		int left_offset = getLeftOffset(dx, video_layout_params);
		need_new_requestLayout |= (prev_left != left_offset);
		video_layout_params.leftMargin = left_offset;
		
		
		int prev_top = video_layout_params.topMargin;

		int top_offset = getTopOffset(dy, video_layout_params);
		need_new_requestLayout |= (prev_top != top_offset);
		video_layout_params.topMargin = top_offset;
		
		if(need_new_requestLayout){
			mCurrentLeft = left_offset;
			mCurrentTop = top_offset;
			updateLayoutParams(video_layout_params);	
		}
	}
	
	/**
	 * Reassigns the params so the view picks up the changed margins, then asks for a new layout
	 * pass.
	 */
	private void updateLayoutParams(LayoutParams video_layout_params) {
    	mControlledView.setLayoutParams(video_layout_params);
    	mControlledView.requestLayout();
	}

	/**
	 * Returns true for events that belong to a pinch, including the leftover finger after one, and
	 * for gestures with more than two fingers.
	 */
	public boolean onTouchEvent(MotionEvent event_) {
		boolean ans = false;
		
		if(isPinchEnabled() == false){
			// do nothing at all.
			return ans;
		}
		
		if(isValid() == false){
			// посыл запроса на перерисовку обеспечит получение актуальных размеров
			mControlledView.requestLayout();
		}else{
			int action = event_.getAction();
			
			// Masking drops the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
			// match for any finger.
			int actionCode = action & MotionEvent.ACTION_MASK;
			switch (actionCode){
			case MotionEvent.ACTION_UP:
				if(mWasPinchZoomActive == false){
					break;
				}
				
				mWasPinchZoomActive = false;
				ans = true;

				mLastDx = 0;
				mLastDy = 0;
				break;
				
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger starts the pinch from the current finger distance; further
				// fingers are consumed without zooming.
				if(event_.getPointerCount() == 2){
					mIsPinchZoomActive = true;
					
					float distance_in_px = calcDistance(event_.getX(0), event_.getY(0), event_.getX(1), event_.getY(1));
					pinchStart(distance_in_px);
				} else if(event_.getPointerCount() > 2){
					ans = true;
				}else{
					mIsPinchZoomActive = false;
				}
				mLastDx = 0;
				mLastDy = 0;
				break;
				
			case MotionEvent.ACTION_POINTER_UP:
				// With three or more fingers down, a lift is consumed and the pinch state is left
				// unchanged.
				if(event_.getPointerCount() > 2){
					ans = true;
					break;
				}
				// getPointerCount still includes the finger being lifted, so a count of 2 means
				// one finger remains.
				if(event_.getPointerCount() != 2 || mIsPinchZoomActive == false){
					break;
				}

				// one pointer left
				mIsPinchZoomActive = false;
				mWasPinchZoomActive = true;
				ans = true;

				// Bounces back if the pinch ended past a soft bound.
				pinchEnd();
				mLastDx = 0;
				mLastDy = 0;
				break;
				
			// A new gesture clears all pinch and delta state.
			case MotionEvent.ACTION_DOWN:
				mIsPinchZoomActive = false;
				mWasPinchZoomActive = false;
				mLastDx = 0;
				mLastDy = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				// Zoom failures are logged here, not passed to the caller.
				if(mIsPinchZoomActive && event_.getPointerCount() == 2){
					float distance_in_px = calcDistance(event_.getX(0), event_.getY(0), event_.getX(1), event_.getY(1));
					try {
						setPinchZoom(distance_in_px);
					} catch (VideoViewZoomControllerException e) {
						Logger.e("RP-VideoPlayer", "Exception when setting zoom level", e); 
					}
					ans = true;
				}else{
					if(mWasPinchZoomActive){
						ans = true;
					}
				}
				break;
				
			default:
				break;
			}
		}
		
		return ans;
	}
	


	/**
	 * Switches between fill and fit mode with a resize animation; asking for the current mode does
	 * nothing. From ZoomLevel the animation starts at the present zoom, because calcScaleFactor
	 * returns mZoomLevel for that mode.
	 */
	public void useFullScreen(boolean is_fill_screen) throws VideoViewZoomControllerException {
		Logger.d("RP-VideoPlayer","useFullScreen: " + is_fill_screen);
		if(isValid() == false){
			throw new VideoViewZoomControllerException("useFullScreen: surface or video width/height are not set.");
		}
		
		VideoToScreenSizes end_size = is_fill_screen ? VideoToScreenSizes.FillScreen : VideoToScreenSizes.FitToScreen;
		if(mVideoToScreenSize == end_size){
			return;
		}
		
		if(mVideoToScreenSize != VideoToScreenSizes.ZoomLevel){
			mPreviousVideoToScreenSize = mVideoToScreenSize;
		}
		
		animateResize(mVideoToScreenSize, end_size);
	}
	
	/**
	 * Same as useFullScreen, but toggles between the 4:3 box and fit mode.
	 */
	public void use43BoxScreen(boolean is_fill_box_screen) throws VideoViewZoomControllerException {
		Logger.d("RP-VideoPlayer","use43BoxScreen: " + is_fill_box_screen);
		if(isValid() == false){
			throw new VideoViewZoomControllerException("use43boxScreen: surface or video width/height are not set.");
		}
		
		VideoToScreenSizes end_size = is_fill_box_screen ? VideoToScreenSizes.Fill43Box : VideoToScreenSizes.FitToScreen;
		if(mVideoToScreenSize == end_size){
			return;
		}
		
		if(mVideoToScreenSize != VideoToScreenSizes.ZoomLevel){
			mPreviousVideoToScreenSize = mVideoToScreenSize;
		}
		
		animateResize(mVideoToScreenSize, end_size);
	}
	
	
	/**
	 * While freely zoomed, reports the mode stored before zooming began.
	 */
	public boolean isFullScreen(){
		boolean ans;
		if(mVideoToScreenSize == VideoToScreenSizes.ZoomLevel){
			ans = mPreviousVideoToScreenSize == VideoToScreenSizes.FillScreen;
		}else{
			ans = mVideoToScreenSize == VideoToScreenSizes.FillScreen;
		}
		return ans;
	}

	/**
	 * Animates the zoom over 300 ms from the scale of start_size to that of end_size. If the two
	 * differ by 0.0001 or less, only the mode changes and no layout is requested.
	 */
	private void animateResize(final VideoToScreenSizes start_size, final VideoToScreenSizes end_size){
		final float scale_start = calcScaleFactor(mSurfaceWidth, mSurfaceHeight, start_size);
		final float scale_end = calcScaleFactor(mSurfaceWidth, mSurfaceHeight, end_size);
		if(!(Math.abs(scale_end - scale_start) > 0.0001)){
			mVideoToScreenSize = end_size;
			return;
		}
		
		mAnimationResize = ValueAnimator.ofFloat(scale_start, scale_end);
		mAnimationResize.setDuration(SCREEN_RESIZE_ANIM_DURATION);
		Logger.d("RP-VideoPlayer", "animateResize: " + scale_start + "->" + scale_end);
		mAnimationResize.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		    public void onAnimationUpdate(ValueAnimator animation) {
		    	// During the animation the mode is ZoomLevel, so calcScaleFactor with the current
		    	// mode reads the animated value; the target mode is set only at the end.
		    	mVideoToScreenSize = VideoToScreenSizes.ZoomLevel;
		    	mPrevScaleForResizeAnimation = mZoomLevel;
		    	mZoomLevel = (Float) animation.getAnimatedValue();
		    	Logger.i("RP-VideoPlayer", "animateResize update: scale = " + mZoomLevel);
		    	adjustZoomScroll(mPrevScaleForResizeAnimation, mZoomLevel);
		    	mControlledView.requestLayout();
		    }
		});
		
		mAnimationResize.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				mIsAnimationActive = true;
				// The first frame's ratio is measured from the starting scale.
				mPrevScaleForResizeAnimation = scale_start;
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			// Applies the exact end scale and target mode 100 ms after end or cancel; until then
			// zoom and move are ignored.
			private void delayedEndAnimation(){
				//TODO: не очень кошерное решение, но работающее. надо найти правильную работу с анимацией, когда она в самом деле заканчивается.  
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
				    	mZoomLevel = scale_end;
				    	mVideoToScreenSize = end_size;
				    	mIsAnimationActive = false;
						Logger.i("RP-VideoPlayer", "delayed animateResize done.");
					}
				}, SCREEN_BOUNCE_ON_ZOOM_ANIM_DURATION);
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				delayedEndAnimation();
				Logger.i("RP-VideoPlayer", "animateResize animation end");
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				delayedEndAnimation();
				Logger.i("RP-VideoPlayer", "animateResize animation cancel");
			}
		});
		
		mAnimationResize.start();
	}

	/**
	 * Drops pending handler work, removes the observer, cancels running animators and releases the
	 * view. Methods that touch the view cannot be used afterwards.
	 */
	public void onDestroy() {
		if(mDelayingHandler != null){
			mDelayingHandler.removeCallbacksAndMessages(null);
			mDelayingHandler = null;
		}
		NotificationCenter.getInstance().removeObserver(this, "app.screen_orientation_changed");
		if(mAnimationResize != null){ mAnimationResize.cancel(); }
		if(mAnimationBounceZoom != null){ mAnimationBounceZoom.cancel(); }
		if(mAnimationBounceScroll != null){ mAnimationBounceScroll.cancel(); }
		mControlledView = null;
	}

	
	/**
	 * True during any animation and while an orientation change is pending; zoom and move return
	 * early on it.
	 */
	public boolean isAnimationActive(){
		return mIsAnimationActive || mIsOrientationChanging;
	}

	/**
	 * Animates the margins back inside the soft bounds, flush with the surface edges, after a drag
	 * overshoot. On an axis where the video overhangs, a margin above 0 returns to 0 and one below
	 * surface - size returns to that value; other axes keep their margin. Example: surface 1000
	 * and width 1500: start 40 ends at 0, start -560 ends at -500, start -300 stays.
	 */
	public void animateBounceScroll() {
		if(isValid() == false || isPinchEnabled() == false){
			return;
		}
		
		FrameLayout.LayoutParams video_layout_params = (LayoutParams) mControlledView.getLayoutParams();
		float scale_end = mZoomLevel;
		
		int new_video_width = (int) (scale_end * mVideoWidth);
		int new_video_height = (int) (scale_end * mVideoHeight);

		final int start_left = video_layout_params.leftMargin;
		final int start_top = video_layout_params.topMargin;
			
		boolean need_bounce = false;
		int end_left = mSurfaceWidth - new_video_width - getScrollSoftBound();
		int end_top = mSurfaceHeight - new_video_height - getScrollSoftBound();
		
		if(new_video_width > mSurfaceWidth){
			if(start_left > getScrollSoftBound()){
				need_bounce = true;
				end_left = getScrollSoftBound();
			}else if(start_left < end_left){
				need_bounce = true;
			}else{
				end_left = start_left;
			}
		}else{
			end_left = start_left;
		}
		
		if(new_video_height > mSurfaceHeight){
			if(start_top > getScrollSoftBound()){
				need_bounce = true;
				end_top = getScrollSoftBound();
			}else if(start_top < end_top){
				need_bounce = true;
			}else{
				end_top = start_top;
			}
		}else{
			end_top = start_top;
		}
		
		if(need_bounce == false){
			return;
		}
		
		final int left_end, top_end;
		left_end = end_left;
		top_end = end_top;

		Logger.d("RP-VideoPlayer", "animateBounceScrollHoriz: " + start_left + "->" + left_end);
		Logger.d("RP-VideoPlayer", "animateBounceScrollVert: " + start_top + "->" + top_end);
		
		// Animates a ratio from 0 to 1 and interpolates both margins from it, so one animator
		// moves both axes over 100 ms.
		mAnimationBounceScroll = ValueAnimator.ofFloat(0, 1);
		mAnimationBounceScroll.setDuration(SCREEN_BOUNCE_ON_SCROLL_ANIM_DURATION);
		mAnimationBounceScroll.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		    public void onAnimationUpdate(ValueAnimator animation) {
		    	float ratio = (Float) animation.getAnimatedValue();
		    	FrameLayout.LayoutParams video_layout_params = (LayoutParams) mControlledView.getLayoutParams();
		    	video_layout_params.leftMargin = (int) (start_left + (left_end - start_left) * ratio);
		    	video_layout_params.topMargin = (int) (start_top + ratio * (top_end - start_top));
		    	updateLayoutParams(video_layout_params);
		    }
		});
		
		mAnimationBounceScroll.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				mIsAnimationActive = true;
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			// Clears the flag 100 ms after end or cancel; until then zoom and move are ignored.
			private void delayedEndAnimation(){
				//TODO: не очень кошерное решение, но работающее. надо найти правильную работу с анимацией, когда она в самом деле заканчивается.  
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
				    	mIsAnimationActive = false;
						Logger.i("RP-VideoPlayer", "delayed animateBounceScroll done.");
					}
				}, SCREEN_BOUNCE_ON_SCROLL_ANIM_DURATION);
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				delayedEndAnimation();
				Logger.i("RP-VideoPlayer", "animateBounceScroll animation end");
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				delayedEndAnimation();
				Logger.i("RP-VideoPlayer", "animateBounceScroll animation cancel");
			}
		});
		
		mAnimationBounceScroll.start();
	}
	
	/**
	 * All four sizes must be positive; the initial -1 surface and 0 video values keep this false
	 * until both setters have run with real sizes.
	 */
	public boolean isValid(){
		return mSurfaceWidth > 0 && mVideoWidth > 0 && mSurfaceHeight > 0 && mVideoHeight > 0;
	}
	
	/**
	 * Compares the surface-to-video ratio of each axis; ratios within 0.01 mean fit and fill give
	 * nearly the same scale. Example: 1920x1080 over 1280x720 gives 1.5 on both axes.
	 */
	public boolean isVideoProportionalToSurface(){
		boolean ans = false;
		
		if(isValid() == false){
			Logger.w("RP-VideoPlayer", "isVideoProportionalToSurface: surface or video width/height are not set.");
		}else{
			float aspect_surface = (float) mSurfaceWidth / (float) mVideoWidth;
			float aspect_video = (float) mSurfaceHeight / (float) mVideoHeight;
			
			ans = Math.abs(aspect_surface - aspect_video) < 0.01f;
			Logger.d("RP-VideoPlayer", "isVideoProportionalToSurface: " + ans);
		}
		
		return ans;
	}
	
	/**
	 * All scroll bound lookups go through these two getters.
	 */
	private int getScrollSoftBound(){
		return SCROLL_DEFAULT_SOFT_BOUND;
	}

	private int getScrollHardBound(){
		return SCROLL_DEFAULT_HARD_BOUND;
	}
	
	/**
	 * Zoom bounds as scales: the fit or fill scale for a surface multiplied by the bound factor,
	 * truncated to int. Example: surface 1920x1080 and video 640x480 give a low soft bound of 2.25
	 * (fit) and a high soft bound of 6 (fill on 3840x2160).
	 */
	private float getZoomLowSoftBound(){
		return calcScaleFactor((int) (mSurfaceWidth * ZOOM_DEFAULT_SOFT_BOUND_LOW), (int) (mSurfaceHeight * ZOOM_DEFAULT_SOFT_BOUND_LOW), VideoToScreenSizes.FitToScreen);
	}

	private float getZoomLowHardBound(){
		return calcScaleFactor((int) (mSurfaceWidth * ZOOM_DEFAULT_HARD_BOUND_LOW), (int) (mSurfaceHeight * ZOOM_DEFAULT_HARD_BOUND_LOW), VideoToScreenSizes.FitToScreen);
	}

	private float getZoomHighHardBound(){
		return calcScaleFactor((int) (mSurfaceWidth * ZOOM_DEFAULT_HARD_BOUND_HIGH), (int) (mSurfaceHeight * ZOOM_DEFAULT_HARD_BOUND_HIGH), VideoToScreenSizes.FillScreen);
	}

	private float getZoomHighSoftBound(){
		return calcScaleFactor((int) (mSurfaceWidth * ZOOM_DEFAULT_SOFT_BOUND_HIGH), (int) (mSurfaceHeight * ZOOM_DEFAULT_SOFT_BOUND_HIGH), VideoToScreenSizes.FillScreen);
	}
	
	/**
	 * Pinch zoom is turned off for one manufacturer and model pair, matched by lowercase
	 * substring; onTouchEvent and animateBounceScroll then do nothing.
	 */
	@SuppressLint("DefaultLocale")
	public boolean isPinchEnabled(){
		boolean isValidDevices = true;
		String manufacturer = Build.MANUFACTURER.toLowerCase();
		String model = Build.MODEL.toLowerCase();

		if (manufacturer.contains("htc") && model.contains("htc one x")){
			isValidDevices = false;
		}
			
		Logger.v("RP-VideoPlayer",  "isPinchEnabled for " + manufacturer + "/" + model + ":" + isValidDevices);
		
		return isValidDevices;
	}

	/**
	 * Stores the new orientation for setSurfaceSize to match. If the view is shown and sizes are
	 * known, it also blocks zoom and move until the refit and requests a layout.
	 */
	@Override
	public void handleNotification(String name, Object data, Object sender) {
		if(name == "app.screen_orientation_changed"){
			// For this notification the data is the new Configuration.
			Configuration configuration = (Configuration) data;
			mRequestedOrientation = configuration.orientation;
			if(isValid() && mControlledView.isShown()){
				mIsOrientationChanging = true;
				mControlledView.requestLayout();
			}
		}
	}
}
