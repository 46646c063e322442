/*
 * Plays one video scene in a dialog and lets the user pick its start and stop times on a
 * TimeRangeSelectorView, which works in microseconds while the player works in milliseconds.
 * setScene must run before the TextureView's surface becomes available, because that callback
 * reads the scene, builds and prepares the MediaPlayer, loads the range from the scene and seeks
 * to its start. Taps on the video or on a trimmer toggle playback; while playing, a Handler polls
 * the player every 60 ms to move the time mark and stops at the range end. Dragging a range edge
 * pauses playback and seeks to that edge, then resumes afterwards if the video was playing.
 * Dismissing with code 1 writes the chosen range back into the scene copy returned by getScene.
 */
package com.altarel.IMP.activity.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.imagemanager.ImageRequestOptions;
import com.altarel.IMP.realtimes.VideoSegment;
import com.altarel.IMP.ui.application.ActivityStateManager;
import com.altarel.IMP.ui.view.FixedAspectRatioLayout;
import com.altarel.IMP.ui.view.MediaTimeView;
import com.altarel.IMP.ui.view.TimeRangeSelectorView;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.URL;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;

import java.util.HashMap;

/**
 * Dismiss code 0 means Back and 1 means Done; only code 1 writes the range back into the scene.
 */
public final class SceneTrimmerViewController extends ViewController
                                      implements View.OnClickListener,
	                                             TextureView.SurfaceTextureListener,
									             MediaPlayer.OnVideoSizeChangedListener,
	                                             MediaPlayer.OnCompletionListener,
	                                             MediaPlayer.OnErrorListener,
	                                             TimeRangeSelectorView.Delegate
{
	//======================================================================================
	// Constants

	private static final long CURRENT_PLAYER_TIME_MARK_UPDATE_DELAY = 60;

	//======================================================================================
	// Instance variables

	private FixedAspectRatioLayout mFixedAspectRatioContainer;

	private TextureView mVideoView;
	/**
	 * Hidden once a playback seek completes, so the TextureView shows the frames from then on.
	 */
	private ImageView mSeekingImageView;
	private ImageView mPlayIconOverlay;
	/**
	 * Created in onSurfaceTextureAvailable, replaced if the surface becomes available again, and
	 * released in willDismiss.
	 */
	private MediaPlayer mVideoPlayer;
	private String mVideoFilePath;
	/**
	 * Read by setScene to decide whether the player's duration is available for refreshing the
	 * range selector.
	 */
	private boolean mVideoPlayerIsPrepared;
	private GestureDetector mPlayPauseGestureDetector;

	/**
	 * Non-null only while the time mark is being polled; hideCurrentPlayerTimeMark cancels its
	 * callbacks and clears it.
	 */
	private Handler mTimeMarkHandler;
	private Runnable mTimeMarkRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// The player reports milliseconds, so the value is scaled to microseconds to compare
			// with the selector's range.
			long time = 1000L * mVideoPlayer.getCurrentPosition();

			// Stop the playback if the current player time has reached the trimmer's stop time.
			if (time >= mTimeRangeSelectorView.getTimeRangeStop())
			{
				// stopPlayback clears the handler, so the loop ends here instead of rescheduling.
				stopPlayback(true);
			}
			else
			{
				// Update the current time marker and reschedule the runnable.
				mTimeRangeSelectorView.setCurrentTimeMark(time);
				// Reposting itself keeps a 60 ms polling loop running until the handler is
				// cleared.
				mTimeMarkHandler.postDelayed(mTimeMarkRunnable, CURRENT_PLAYER_TIME_MARK_UPDATE_DELAY);
			}
		}
	};

	private View.OnTouchListener mTouchListener =
	new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			mPlayPauseGestureDetector.onTouchEvent(event);
			// Consuming every event lets the detector see the whole touch sequence, which it needs
			// to recognise a tap.
			return true;
		}
	};

	private GestureDetector.SimpleOnGestureListener mPlayPauseGestureListener =
	new GestureDetector.SimpleOnGestureListener()
	{
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			// A confirmed single tap waits until a double tap is ruled out before toggling.
			togglePlayback();
			return true;
		}
	};

	private MediaTimeView mSceneDurationView;

	private VideoSegment mScene;
	private TimeRangeSelectorView mTimeRangeSelectorView;
	/**
	 * Set when a range drag begins and cleared when the drag ends and playback resumes.
	 */
	private boolean mWasPlayingWhenTimeRangeGestureBegan;
	/**
	 * Last range reported during the current drag, used to tell which edge moved.
	 */
	private long mPreviousGestureTimeRangeStart;
	private long mPreviousGestureTimeRangeStop;

	private ImageRequestOptions mVideoThumbnailOptions;
	/**
	 * Maps the selector's request token to its pending thumbnail request so the request can be
	 * cancelled; entries are removed on completion or cancel.
	 */
	private HashMap<Object, ImageRequest> mActiveImageRequests;

	//======================================================================================
	// Initialization

	public SceneTrimmerViewController()
	{
		mVideoThumbnailOptions = new ImageRequestOptions();
		mVideoThumbnailOptions.setPriority(2);
		mVideoThumbnailOptions.setFlags(0);
		// Thumbnails are requested with caching turned off.
		mVideoThumbnailOptions.setCacheable(false);

		mActiveImageRequests = new HashMap<Object, ImageRequest>();
	}

	//======================================================================================
	// Private methods

	private long getMicrosecondsRoundedToNearest100ms(long microseconds)
	{
		// Divides by 100,000 µs and rounds half up, e.g. 1,234,567 µs gives 12.35, rounding to 12
		// and returning 1,200,000, while 1,250,000 µs rounds up to 1,300,000.
		return (Math.round(microseconds / 100000.0) * 100000L);
	}

	private void hideCurrentPlayerTimeMark()
	{
		if (mTimeMarkHandler != null)
		{
			// Passing null removes every pending callback, stopping the polling loop.
			mTimeMarkHandler.removeCallbacksAndMessages(null);
			mTimeMarkHandler = null;
		}

		mTimeRangeSelectorView.setCurrentTimeMark(-1);
	}

	private boolean isPlaying()
	{
		return ((mVideoPlayer != null) && mVideoPlayer.isPlaying());
	}

	private void seekVideoPlayerToInitialPosition()
	{
		// The selector's microsecond start is converted to milliseconds for seekTo.
		int time = (int)(mTimeRangeSelectorView.getTimeRangeStart() / 1000);

		// The player is started muted and then seeked; when the seek completes, the one-shot
		// listener pauses it, removes itself and restores full volume, leaving the player at the
		// range start.
		mVideoPlayer.setVolume(0.0f, 0.0f);
		mVideoPlayer.setOnSeekCompleteListener(
		new MediaPlayer.OnSeekCompleteListener()
		{
			@Override
			public void onSeekComplete(MediaPlayer mp)
			{
				mVideoPlayer.pause();
				mVideoPlayer.setOnSeekCompleteListener(null);
				mVideoPlayer.setVolume(1.0f, 1.0f);
			}
		});
		mVideoPlayer.start();
		// The seek target is never below 60 ms; a range start of 0 seeks to 60 ms.
		mVideoPlayer.seekTo(Math.max(time, 60));
	}

	private void setVideoViewSizeFromNaturalVideoSize(int naturalVideoWidth, int naturalVideoHeight)
	{
		float aspectRatio;

		// The ratio is height over width; a zero or negative width falls back to 1.0.
		if (naturalVideoWidth > 0)
			aspectRatio = ((float)naturalVideoHeight) / naturalVideoWidth;
		else
			aspectRatio = 1.0f;

		mFixedAspectRatioContainer.setAspectRatioWidth(naturalVideoWidth);
		mFixedAspectRatioContainer.setAspectRatioHeight(naturalVideoHeight);
		// Thumbnail cells are at least 0.75 high per unit of width, e.g. 1920x1080 gives 0.5625,
		// raised to 0.75, while 1080x1920 keeps 1.78.
		mTimeRangeSelectorView.setCellAspectRatio(Math.max(aspectRatio, 0.75f));
	}

	private void showCurrentPlayerTimeMark()
	{
		// Start the timer to update the current time marker in the trimmer view.
		mTimeMarkHandler = new Handler();
		// Sets the mark right away so it does not wait for the first 60 ms tick.
		mTimeRangeSelectorView.setCurrentTimeMark(1000L * mVideoPlayer.getCurrentPosition());
		mTimeMarkHandler.postDelayed(mTimeMarkRunnable, CURRENT_PLAYER_TIME_MARK_UPDATE_DELAY);
	}

	private void startPlayback(boolean hideTrimmers)
	{
		int time = (int)(mTimeRangeSelectorView.getTimeRangeStart() / 1000);

		// One-shot listener: playback begins only after the seek to the range start lands.
		mVideoPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
		{
			@Override
			public void onSeekComplete(MediaPlayer mp)
			{
				mVideoPlayer.setOnSeekCompleteListener(null);

				// The view and player changes are posted to the image view's thread rather than
				// run inside the seek callback.
				mSeekingImageView.post(new Runnable()
				{
					@Override
					public void run()
					{
						mSeekingImageView.setVisibility(View.INVISIBLE);
						mVideoView.setVisibility(View.VISIBLE);
						mVideoPlayer.start();

						mPlayIconOverlay.setVisibility(View.GONE);
						mSceneDurationView.setVisibility(View.GONE);
						showCurrentPlayerTimeMark();
					}
				});
			}
		});
		// Playback begins no earlier than 60 ms, matching seekVideoPlayerToInitialPosition.
		mVideoPlayer.seekTo(Math.max(time, 60));

		// Passing false leaves the trimmers visible, which is how playback resumes after a range
		// drag.
		if (hideTrimmers)
			mTimeRangeSelectorView.hideTrimmers();
	}

	private void stopPlayback(boolean showTrimmers)
	{
		try
		{
			// pause throws IllegalStateException in some player states; it is swallowed so the
			// overlays and time mark still reset.
			mVideoPlayer.pause();
		}
		catch (IllegalStateException ise)
		{
		}

		mPlayIconOverlay.setVisibility(View.VISIBLE);
		mSceneDurationView.setVisibility(View.VISIBLE);

		hideCurrentPlayerTimeMark();

		if (showTrimmers)
			mTimeRangeSelectorView.showTrimmers();
	}

	private void togglePlayback()
	{
		if (isPlaying())
		{
			stopPlayback(true);
		}
		else
		{
			startPlayback(true);
		}
	}

	/**
	 * Converts the selector's microseconds to the scene's milliseconds, e.g. a range of 2,000,000
	 * to 7,500,000 µs gives a source start of 2000 and a duration of 5500, written both as
	 * duration and as source duration.
	 */
	private void updateSceneFromUI()
	{
		if (mScene != null)
		{
			long start, stop, duration;

			start = mTimeRangeSelectorView.getTimeRangeStart();
			stop = mTimeRangeSelectorView.getTimeRangeStop();

			mScene.setSourceStartTime(start / 1000);

			duration = (stop - start) / 1000;

			mScene.setDuration(duration);
			mScene.setSourceDuration(duration);
		}
	}

	/**
	 * Needs a prepared player, because the video duration comes from getDuration.
	 */
	private void updateUIFromScene()
	{
		long videoDuration, startTime, stopTime;

		if (mScene != null)
		{
			videoDuration = mVideoPlayer.getDuration() * 1000L;
			// Scene times are milliseconds and are scaled to the selector's microseconds.
			startTime = 1000 * mScene.getStartTime();
			stopTime = startTime + (1000 * mScene.getDuration());

			startTime = Math.min(startTime, stopTime);
			stopTime = Math.max(stopTime, startTime);

			// Any start below 100,000 µs (0.1 s) snaps to 0.
			if (startTime < 100000 || startTime < 0)
				startTime = 0;

			// A stop within 0.1 s of the video end, or past it, snaps to the end, e.g. a
			// 10,000,000 µs video with stop 9,950,000 gets stop 10,000,000.
			if (Math.abs(videoDuration - stopTime) < 100000 || stopTime > videoDuration)
				stopTime = videoDuration;
		}
		else
		{
			// Without a scene the selector is given an empty zero-length range.
			startTime = stopTime = videoDuration = 0;
		}

		mTimeRangeSelectorView.setMaximumDuration(videoDuration);
		mTimeRangeSelectorView.setTimeRangeStart(startTime);
		mTimeRangeSelectorView.setTimeRangeStop(stopTime);

		mSceneDurationView.setVisibility(View.VISIBLE);
		mSceneDurationView.setMaxTime(videoDuration);
		// Shows the selected range's length, never below zero.
		mSceneDurationView.setCurrentTime(Math.max(stopTime - startTime, 0));
	}

	//======================================================================================
	// Base class overrides

	@Override
	public int getModalTheme()
	{
		// Tablets and TVs get the fullscreen dialog theme; other devices get the phone theme.
		if (isTablet() ||
			isTv())
		{
			return R.style.Theme_RPC_Dark_Dialog_Fullscreen;
		}
		else
		{
			return R.style.Theme_RPC_Dark_Dialog_Phone;
		}
	}

	/**
	 * Reflects the trimmed range only after a dismissal with code 1.
	 */
	public VideoSegment getScene()
	{
		return mScene;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.back_button:
			{
				dismiss(0);
				break;
			}

			case R.id.right_button:
			{
				dismiss(1);
				break;
			}

			default:
			{
				break;
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		stopPlayback(true);
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.scene_trimmer_dialog, container, false);

		// Set up the Back button.
		view.findViewById(R.id.back_button).setOnClickListener(this);

		// Set the dialog title.
		((TextView) view.findViewById(R.id.title)).setText(R.string.ss_set_scene_start_end_time);

		// Set up the Done button.
		Button button = (Button) view.findViewById(R.id.right_button);
		button.setText(R.string.done);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(this);

		// Set up the aspect ratio container.
		mFixedAspectRatioContainer = (FixedAspectRatioLayout) view.findViewById(R.id.fixed_aspect_ratio_container);

		// Set up the seeking image view.
		mSeekingImageView = (ImageView) view.findViewById(R.id.image_view);
		// The seeking image and the video view share one touch listener, so a tap on either
		// toggles playback.
		mSeekingImageView.setOnTouchListener(mTouchListener);

		// Set up the video view and its associated views.
		mVideoView = (TextureView) view.findViewById(R.id.video_view);
		mVideoView.setSurfaceTextureListener(this);
		mVideoView.setOnTouchListener(mTouchListener);

		mPlayIconOverlay = (ImageView) view.findViewById(R.id.play_icon_overlay);
		mSceneDurationView = (MediaTimeView) view.findViewById(R.id.scene_duration_text);

		// Set up the gesture handler to support toggling the video playback.
		mPlayPauseGestureDetector = new GestureDetector(getActivity(), mPlayPauseGestureListener);

		// Set up the trimmer view.
		mTimeRangeSelectorView = (TimeRangeSelectorView) view.findViewById(R.id.time_range_selector_view);
		// The selector calls back here for range drags, trimmer taps and thumbnail requests.
		mTimeRangeSelectorView.setDelegate(this);

		return view;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Logger.error("RP-Application", "trimmer.onError(" + what + ", " + extra + ")");
		// Returning false makes MediaPlayer call the completion listener, which stops playback and
		// resets the overlays.
		return false;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
	{
		Surface playerSurface = new Surface(surface);

		// Sizes the container from the media item's stored dimensions until the player reports the
		// real size; mScene must already be set.
		setVideoViewSizeFromNaturalVideoSize(mScene.getMediaItem().getVideoWidth(), mScene.getMediaItem().getVideoHeight());

		try
		{
			// A player left from an earlier surface is released first, and its time-mark polling
			// stopped.
			if (mVideoPlayer != null)
			{
				hideCurrentPlayerTimeMark();
				mVideoPlayerIsPrepared = false;
				mVideoPlayer.release();
			}

			mVideoPlayer = new MediaPlayer();
			mVideoPlayer.setOnVideoSizeChangedListener(this);
			mVideoPlayer.setOnCompletionListener(this);
			mVideoPlayer.setOnErrorListener(this);
			mVideoPlayer.setDataSource(mVideoFilePath);
			mVideoPlayer.setSurface(playerSurface);
			// prepare is synchronous, so the duration is available to updateUIFromScene right
			// after.
			mVideoPlayer.prepare();
	
			// Set before updateUIFromScene so a later setScene refreshes the UI directly. If any
			// step throws, the exception is printed, the flag stays false and the dialog closes.
			mVideoPlayerIsPrepared = true;
	
			updateUIFromScene();
			// Must follow updateUIFromScene, because the seek reads the range start the selector
			// has just been given.
			seekVideoPlayerToInitialPosition();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Dismissing with code 0 leaves the scene unchanged.
			dismiss(0);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
	{
		// Returning true lets the TextureView release the surface texture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
	{
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface)
	{
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		setVideoViewSizeFromNaturalVideoSize(width, height);
	}

	@Override
	protected void onVisible()
	{
		super.onVisible();

		// Suspends background activity while the dialog is shown; willDismiss resumes it.
		ActivityStateManager.getInstance().suspendBackgroundActivity();

		NotificationCenter.getInstance().postNotification("app.suspend.background.activity", null, this);
	}

	public void setScene(VideoSegment scene)
	{
		// The controller works on a new VideoSegment built from the argument, and getScene returns
		// that object.
		mScene = new VideoSegment(scene);
		// This path feeds both the player's data source and the thumbnail frame URLs.
		mVideoFilePath = mScene.getMediaItem().getUrl().getPath();

		// If the video player has already been prepared, update the UI from the scene.
		// Otherwise, the UI will be updated once the video player is ready.
		if (mVideoPlayerIsPrepared)
			updateUIFromScene();
	}

	@Override
	public void timeRangeSelectorViewCancelThumbnailRequest(TimeRangeSelectorView sender, Object requestToken)
	{
		// An unknown or already completed token finds no request and is ignored.
		ImageRequest request = mActiveImageRequests.remove(requestToken);

		if (request != null)
			ImageManager.getInstance().cancelRequest(request);
	}

	@Override
	public void timeRangeSelectorViewDidChangeTimeRangeTo(TimeRangeSelectorView sender, long start, long stop)
	{
		boolean startDidChange = mPreviousGestureTimeRangeStart != start;
		boolean stopDidChange = mPreviousGestureTimeRangeStop != stop;
		long time;

		// The condition reduces to whether the start moved; e.g. going from 1 s–5 s to 1 s–4 s
		// changes only the stop, so the player seeks to 4 s.
		if (startDidChange && !stopDidChange || (startDidChange && stopDidChange))
			time = start;
		else
			time = stop;

		mPreviousGestureTimeRangeStart = start;
		mPreviousGestureTimeRangeStop = stop;

		mSceneDurationView.setCurrentTime(Math.max(stop - start, 0));

		// Seek the player to the edge of the time range that was changed.
		time = getMicrosecondsRoundedToNearest100ms(time);
		// Rounding to 100 ms, then dividing by 1000, gives milliseconds for seekTo.
		mVideoPlayer.seekTo((int)(time / 1000));
	}

	@Override
	public void timeRangeSelectorViewDidDetectTapOnTrimmer(TimeRangeSelectorView sender)
	{
		togglePlayback();
	}

	@Override
	public void timeRangeSelectorViewDidEndChangeTimeRange(TimeRangeSelectorView sender)
	{
		// Restores the play icon hidden when the drag began.
		mPlayIconOverlay.setVisibility(View.VISIBLE);

		if (mWasPlayingWhenTimeRangeGestureBegan)
		{
			mWasPlayingWhenTimeRangeGestureBegan = false;
			// Resumes from the new range start without hiding the trimmers.
			startPlayback(false);
		}
	}

	@Override
	public void timeRangeSelectorViewRequestThumbnailAtTime(TimeRangeSelectorView sender, final Object requestToken, long time, int thumbnailViewWidth, int thumbnailViewHeight)
	{
		ImageRequest request;
		long roundedTime = getMicrosecondsRoundedToNearest100ms(time);
		ImageManager imageManager = ImageManager.getInstance();
		URL url;
		final Activity activity = getActivity();
		// Kind 2 is used when not zoomed in and the video is at least 10,000,000 µs (10 s) long;
		// otherwise kind 3.
		int thumbnailKind = (!(sender.getZoomFactor() > 1.0f) && sender.getMaximumDuration() >= (10 * 1000 * 1000)) ?
							2 :
							3;

		url = imageManager.urlForVideoFrame(mVideoFilePath, roundedTime, thumbnailKind);

		request = imageManager.requestImage(url, thumbnailViewWidth, thumbnailViewHeight, 2, mVideoThumbnailOptions, new ImageRequestListener()
		{
			@Override
			public void imageRequestDidComplete(final ImageRequest request, final Image theImage, Throwable error)
			{
				// The result is handed over on the UI thread, where the map and selector are
				// touched.
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// A failed request still notifies the selector, with a null bitmap.
						Bitmap imageBitmap = (theImage != null) ? theImage.getBitmap() : null;

						mActiveImageRequests.remove(requestToken);
						mTimeRangeSelectorView.onThumbnailLoaded(requestToken, imageBitmap);
					}
				});
			}
		});

		// Stored under the selector's token so timeRangeSelectorViewCancelThumbnailRequest can
		// find it.
		mActiveImageRequests.put(requestToken, request);
	}

	@Override
	public void timeRangeSelectorViewWillBeginChangeTimeRange(TimeRangeSelectorView sender)
	{
		// Stop the video player while the user is editing the time range.
		mWasPlayingWhenTimeRangeGestureBegan = isPlaying();
		if (mWasPlayingWhenTimeRangeGestureBegan)
			stopPlayback(false);

		// Baseline for detecting which edge moves during this drag.
		mPreviousGestureTimeRangeStart = sender.getTimeRangeStart();
		mPreviousGestureTimeRangeStop = sender.getTimeRangeStop();

		mPlayIconOverlay.setVisibility(View.GONE);
	}

	@Override
	protected void willDismiss(int dismissCode)
	{
		// Stops polling before the player is released below.
		hideCurrentPlayerTimeMark();

		// Only the Done button's code commits the edited range to the scene.
		if (dismissCode == 1)
			updateSceneFromUI();

		NotificationCenter.getInstance().postNotification("app.resume.background.activity", null, this);

		// Pairs with the suspension in onVisible.
		ActivityStateManager.getInstance().resumeBackgroundActivity();

		if (mVideoPlayer != null)
		{

			if (mVideoPlayer.isPlaying())
				mVideoPlayer.stop();

			// The player is released on every dismissal, whether or not it was playing.
			mVideoPlayer.release();
		}
	}

}
