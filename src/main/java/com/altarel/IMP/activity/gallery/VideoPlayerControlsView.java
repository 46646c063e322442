/*
 * Runs an on-screen playback overlay for a BaseVideoView, with play and pause buttons, a media
 * seek bar showing position and duration, a volume button and audio-focus handling. While the
 * video plays, a MessageHandler polls it every 500 ms to move the seek bar and notify an optional
 * progress listener, and onBufferingUpdate fills the bar's secondary progress. Seeks come from
 * dragging the bar or from holding fast-forward and rewind keys, and both paths go through
 * doSeekPreprocess, doPerfomSeek and doSeekPostprocess. The host reports player events back
 * through onPlaybackSeekCompleted, onPlaybackStarted and onPlaybackPaused. The host moves the view
 * through setVideoView, prepare, reset and shutdown, and a VideoControlsVisibilityController does
 * the actual showing and hiding of the overlay.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.altarel.IMP.activity.video.BaseVideoView;
import com.altarel.IMP.activity.video.ChromeCastVideoView;
import com.altarel.IMP.activity.video.VideoViewZoomController;
import com.altarel.IMP.activity.video.VolumeSeekBarControl;
import com.altarel.IMP.chromecast.ChromecastManager;
import com.altarel.IMP.ui.viewcontroller.VolumeController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.FeatureFlags;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;

public class VideoPlayerControlsView extends RelativeLayout implements MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {
	private static final String MARK = "VideoPlayerControlsView ";
	
	/**
	 * Passed to the visibility controller instead of a delay while playback is paused by pause(),
	 * while casting, and while the seek bar or volume bar is being dragged.
	 */
	protected static final int NO_OVERLAY_TIMEOUT = -1;
	/**
	 * Delay that show() passes to the visibility controller when not casting.
	 */
	private static final int DEFAULT_OVERLAY_TIMEOUT = 6 * 1000; // milliseconds
	/**
	 * Copied into mVolumeTimeout by the volume keys and later used as the fade-out delay when a
	 * volume-bar drag ends.
	 */
	private static final int DEFAULT_VOLUME_TIMEOUT = 2 * 1000; // milliseconds
	
	// overlay/controls
	private int mControllerTimeout;
	private View mRootView;
	private View mPlayButton;
	private Runnable mPlayButtonActionRunnable;
	private View mPauseButton;
	private ImageButton mVolumeButton;
	private SeekBar mMediaSeekBar;
	private Drawable mMediaSeekBarKnob;
	private TextView mMediaCurrentTimeView;
	private TextView mMediaDurationTimeView;
	/**
	 * When non-null, this value replaces the video view's duration in getDuration, and so in every
	 * seek-step, seek-bar and duration-text calculation.
	 */
	private Integer mOverridenDuration;
	private String mInfoText;
	private TextView mInfoTextView;
	private VideoControlsVisibilityController mVisibilityController;
	
	// volume
	private boolean mCanDisplayVolumeBar;
	private VolumeSeekBarControl mVolumeControl;
	private int mVolumeTimeout;
	private boolean mIsVolumeChanging;
	
	/**
	 * MSG_UPDATE_MEDIA_PROGRESS drives the polling loop, which re-posts itself after
	 * DEFAULT_MSG_UPDATE_MEDIA_PROGRESS_DELAY. MSG_FADE_OUT_VOLUME is the delayed volume-bar
	 * fade-out.
	 */
	private static final int MSG_UPDATE_MEDIA_PROGRESS = 1;
	private static final int MSG_FADE_OUT_VOLUME = 3;
	private static final int DEFAULT_MSG_UPDATE_MEDIA_PROGRESS_DELAY = 500; // milliseconds
    private MessageHandler mMessageHandler;
    
    // playback
	private BaseVideoView mVideoView;
	/**
	 * True between prepare() and reset(). Outside key seeking, updateProgress draws nothing while
	 * this is false.
	 */
	private boolean mIsMediaPrepared;
	/**
	 * True while the finger is on the media seek bar. During that time onPlaybackPaused does not
	 * refresh the play and pause buttons.
	 */
	private boolean mIsTrackingTouch;
	/**
	 * The two key-seek flags are set on the first key-down of a held key and are cleared by
	 * doPostSeekCleanUp only once both keys are up. Each flag blocks the other direction. While
	 * either is set, updateProgress skips its readiness checks and updateUI does nothing.
	 */
	private boolean mIsFastForwarding;
	private boolean mIsRewinding;
	/**
	 * Set when a seekTo is issued and cleared when seek completion is handled. While it is set,
	 * new positions are parked in mSavedSeekPosition, and play and pause taps only flip
	 * mWasMediaPlaying.
	 */
	private boolean mIsSeeking;
	
	/**
	 * Set by doSeekPreprocess and cleared by doSeekPostprocess. While set, polled progress is not
	 * drawn and the poll loop stops rescheduling, so the bar keeps showing the seek target.
	 */
	private boolean mIgnoreMediaProgressUpdates;
	
	/**
	 * Key-seek target in milliseconds, seeded from the current position in doSeekPreprocess. Each
	 * key step moves it further in the seek direction.
	 */
	private int mTargetSeekPosition;
	/**
	 * The key-seek step is the larger of ten seconds and one percent of the duration.
	 */
	private static final long TEN_SECONDS_MS = 10000;
	private static final float ONE_PERCENT = 0.01f;
	
	/**
	 * Quiet period after the last key-seek step, or after key release, before doSeekPostprocess
	 * finalises the seek.
	 */
	private static final long KEY_SEEK_INTERVAL_MS = 1000;
	/**
	 * Minimum gap between key-seek steps while a key auto-repeats. Key-down calls that arrive
	 * sooner are ignored.
	 */
	private static final long SEEK_KEY_PROCESSING_INTERVAL_MS = 250;
	
	/**
	 * Created lazily by doSeekPostProcessDelayed to hold the one pending finalise runnable. It is
	 * dropped by doPostSeekCleanUp.
	 */
	private Handler mKeySeekHandler;
	/**
	 * When true, each seek position goes to the player at once. When false, positions are only
	 * recorded, and one seekTo is sent in doSeekPostprocess.
	 */
	private boolean mIsScrubbingEnabled;
	
	private long mLastSeekTime;
	
	/**
	 * -1 means no position is waiting. Only the newest position requested during an in-flight seek
	 * is kept.
	 */
	private int mSavedSeekPosition = -1;
	/**
	 * Position that doSeekPostprocess seeks to when scrubbing is off. It is seeded in
	 * doSeekPreprocess, so a drag that ends without moving seeks back to the same place.
	 */
	private int mLastSeekPosition;
	/**
	 * Playing state captured when doSeekPreprocess paused the player. It decides whether playback
	 * restarts after the seek.
	 */
	private boolean mWasMediaPlaying;
	
	private boolean mCloseVolumeDoesNotRestartOverlay;
	
	/**
	 * Set by shutdown. Delayed runnables and the seek callbacks check it so they do nothing
	 * afterwards.
	 */
	private boolean mIsFinishing;
	
	private OnVideoProgressUpdateListener mVideoProgressUpdateListener;
	
	// external
	private boolean mIsFastForwardKeyDown;
	/**
	 * True from key-down to key-up. While either key is held, doPostSeekCleanUp keeps the key-seek
	 * state alive across seek completions.
	 */
	private boolean mIsRewindKeyDown;
	/**
	 * Starts true so that the setEnabled(false) in initialize counts as a change and actually
	 * disables the widgets.
	 */
	private boolean mIsEnabled = true;
	/**
	 * When false, the seek bar's secondary progress is kept full instead of tracking buffering.
	 */
	private boolean mUseBufferingProgress;
	private boolean mSingleTapHidesOverlay = true;
	private boolean mIsChromecasting = false;
	
	/**
	 * When true and scrubbing is off, a seek pauses the player first and resumes it afterwards if
	 * it had been playing.
	 */
	private boolean mUseScrubbingWithExplicitPause = true;
	
	// variables for audio focus control
	private static final long IGNORE_FOCUS_LOSS_TIMEOUT = 400;
	/**
	 * The focus fields are volatile and are also read and written under mAudioFocusLock, because
	 * focus callbacks can arrive apart from the UI calls. mFocusGainTimeStamp is 0 when no gain is
	 * known. A loss arriving under IGNORE_FOCUS_LOSS_TIMEOUT (400 ms) after a gain is ignored.
	 */
	private volatile boolean mShouldPausePlaybackOnFocusLoss = true;
	private volatile boolean mShouldRequestPlaybackOnFocusGain;
	private volatile long mFocusGainTimeStamp;
	private final Object mAudioFocusLock = new Object();
	
	/**
	 * Receives each position in milliseconds that updateProgress draws, from both poll ticks and
	 * key-seek steps.
	 */
	public interface OnVideoProgressUpdateListener {
		public void videoProgressUpdated(int progressInMS);
	}
	
	public VideoPlayerControlsView(Context context) {
		super(context);
		initialize(context);
	}
	
	public VideoPlayerControlsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}
	
	public VideoPlayerControlsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	private void initialize(Context context) {
		// In the layout editor nothing is inflated and the fields stay null, so methods that check
		// mRootView do nothing.
		if (isInEditMode()) {
			return;
		}
		
		mUseBufferingProgress = true;
		
		mMessageHandler = new MessageHandler(this);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this view passed as the root, inflate attaches the layout's children here and
		// returns this view itself.
		mRootView = inflater.inflate(R.layout.video_player_controls_layout, this);
		
		initPlayPauseButtons();

		initVolumeControl();
		initMediaSeekBarControl(context);
		
		// Widgets stay disabled until prepare() enables them.
		setEnabled(false);
	}
	
	/**
	 * Focus is released and the overlay hidden first. Then clearing the handler's parent makes any
	 * queued progress or fade-out message a no-op.
	 */
	public void shutdown() {
		releaseAudioFocus();
		hide();
		
		mIsFinishing = true;
		
		if (mMessageHandler != null) {
			mMessageHandler.doCleanUp();
		}
		
		mMediaSeekBarKnob = null;
	}
	
	/**
	 * While casting, the overlay is requested without a timeout.
	 */
	private void show() {
		if (mIsChromecasting) {
			show(NO_OVERLAY_TIMEOUT);
		}
		else {
			show(DEFAULT_OVERLAY_TIMEOUT);
		}
	}
	
	private void show(int timeout) {
		if (mVisibilityController != null) {
			mVisibilityController.videoPlayerControlsRequestShow(timeout);
		}
	}
	
	private void hide() {
		if (mVisibilityController != null) {
			mVisibilityController.videoPlayerControlsRequestHide();
		}
	}
	
	public void setCanDisplayVolumeBar(boolean canDisplayVolumeBar) {
		mCanDisplayVolumeBar = canDisplayVolumeBar;
	}
	
	public void showVolumeControl(int timeout) {
		show();
		if (!mVolumeControl.isShowing()) {
			displayVolumeControl(true);
		}
	}
	
	public void hideVolumeControl() {
		if (mVolumeControl.isShowing()) {
			displayVolumeControl(false);
		}
	}

	public void enableScrubbing(boolean enable) {
		Logger.debug("RP-Gallery", "VideoPlayerControlsView enableScrubbing: " + enable);
		
		mIsScrubbingEnabled = enable;
	}
	
	public void enableUseScrubbingWithExplicitPause(boolean enable) {
		mUseScrubbingWithExplicitPause = enable;
	}
	
	public void setIsChromeCasting(boolean isChromecasting) {
		mIsChromecasting = isChromecasting;
	}
	
	public void setCloseVolumeDoesNotRestartOverlay(boolean closeVolumeDoesNotRestartOverlay) {
		mCloseVolumeDoesNotRestartOverlay = closeVolumeDoesNotRestartOverlay;
	}

	/**
	 * For a ChromeCastVideoView the playing state comes from ChromecastManager rather than from
	 * the view.
	 */
	protected boolean isPlaying() {
		if (mVideoView != null) {
			if (mVideoView instanceof ChromeCastVideoView) {
				return ChromecastManager.getInstance().isPlaying();
			}
			return mVideoView.isPlaying();
		}
		
		return false;
	}
	
	public float getVolumeAsPercentage() {
		return mVolumeControl.getVolumeAsPercentage();
	}
	
	public void setVolumeAsPercentage(float volumeAsPercentage) {
		mVolumeControl.setVolumeAsPercentage(volumeAsPercentage);
	}
	
	/**
	 * With a cast session connected, VolumeController is used. Otherwise ADJUST_SAME with
	 * FLAG_SHOW_UI brings up the system volume panel without changing the level.
	 */
	protected void showNativeVolumeControl() {
		if (ChromecastManager.isConnected()) {
			VolumeController.showVolumeControl();
		} else {
			AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
			am.adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
		}
	}

	/**
	 * The argument is a fraction of the maximum, truncated toward zero, then clamped to the valid
	 * range. For example, with max 15 and volume 10, 0.2 gives 10+3=13, and -0.8 gives 10-12=-2,
	 * which is clamped to 0.
	 */
	public void changeVolumeLevelByPercent(float volumeChangeAsPercentage) {
		int maxVolumeLevel = mVolumeControl.getMaxVolume();
		int volume = mVolumeControl.getVolume();
		
		int newVolume = volume + (int)(volumeChangeAsPercentage * maxVolumeLevel);
		
		if (newVolume < 0) { // Just to be extra safe. mVolumeControl.setVolume() might handle it anyway.
			newVolume = 0;
		}
		
		if (newVolume > maxVolumeLevel) {
			newVolume = maxVolumeLevel;
		}
		
		Logger.debug("RP-Gallery", "VideoPlayerControlsView volume level change resulted in: " + volume + "->" + newVolume);
		
		mVolumeControl.setVolume(newVolume);
	}
	
	public boolean getSingleTapHidesOverlay() {
		return mSingleTapHidesOverlay;
	}
	
	public void setSingleTapHidesOverlay(boolean singleTapHidesOverlay) {
		mSingleTapHidesOverlay = singleTapHidesOverlay;
	}

	/**
	 * When set, a tap on play or pause runs this instead of togglePlayPause.
	 */
	public void setPlayButtonActionRunnable(final Runnable playButtonActionRunnable) {
		mPlayButtonActionRunnable = playButtonActionRunnable;
	}
	
	/**
	 * Returns false when there is no view or it is already playing. Focus is requested with
	 * shouldRequestPlaybackOnFocusGain true, so if it is refused, a later AUDIOFOCUS_GAIN calls
	 * play() again. start() runs whether or not focus was granted.
	 */
	public boolean play() {
		if (mVideoView != null) {
			if (!mVideoView.isPlaying()) {
				mMessageHandler.sendEmptyMessage(MSG_UPDATE_MEDIA_PROGRESS);
				acquireAudioFocus(true);
				mVideoView.start();
				updatePausePlayUI();
				return true;
			}
		}
		
		return false;
	}
	
	public boolean pause() {
		return pause(true);
	}

	/**
	 * Returns false unless the view was playing. It stops the poll loop so the bar stays where
	 * playback stopped. With showOverlay true, the overlay is requested with no timeout.
	 */
	public boolean pause(boolean showOverlay) {
		if (mVideoView != null) {
			if (mVideoView.isPlaying()) {
				if (showOverlay) {
					show(NO_OVERLAY_TIMEOUT);
				}
				
				mMessageHandler.removeMessages(MSG_UPDATE_MEDIA_PROGRESS);
				mVideoView.pause();
				updatePausePlayUI();
				
				// Keep the audio focus while casting.
				if (!FeatureFlags.castingEnabled || !ChromecastManager.getInstance().isCasting()) {
					releaseAudioFocus();
				}
				
				return true;
			}
		}
		
		return false;
	}

	/**
	 * While a seek is in flight the player is left alone. Flipping mWasMediaPlaying changes
	 * whether the post-seek resume restarts playback.
	 */
	public void togglePlayPause() {
		if (mVideoView == null) {
			return;
		}

		if (mIsSeeking) {
			updatePausePlayUI();
			mWasMediaPlaying = !mWasMediaPlaying;
			return;
		}

		if (mVideoView.isPlaying()) {
			pause();
		}
		else {
			play();
		}
	}
	
	/**
	 * Switches the zoom controller between full screen and its other mode. Nothing happens without
	 * a valid controller, and a controller error is only logged.
	 */
	public void toggleVideoZoom() {
		if (mVideoView == null) {
			return;
		}
		
		VideoViewZoomController controller = mVideoView.getVideoViewZoomController();
		if (controller == null || !controller.isValid()) {
			return;
		}

		try {
			controller.useFullScreen(!controller.isFullScreen());
		} catch (VideoViewZoomController.VideoViewZoomControllerException e) {
			Logger.error("RP-Gallery", "VideoPlayerControlsView Exception toggleVideoZoom", e);
		}
	}

	/**
	 * Called for every key-down, including auto-repeats. The first call starts rewinding and takes
	 * one step at once. Later calls step only when more than 250 ms have passed, so repeats at 0,
	 * 100, 200 and 300 ms give steps at 0 and 300. The call is ignored while fast-forwarding.
	 */
	public void keyRewindDown() {
		if (mVideoView == null) {
			return;
		}

		if (mIsFastForwarding) {
			return;
		}

		mIsRewindKeyDown = true;
		if (!mIsRewinding) {
			mIsRewinding = true;
			show();
			doSeekPreprocess();
			
			handleKeySeek(false);
			mLastSeekTime = System.currentTimeMillis();
		}
		
		long currentTime = System.currentTimeMillis();
		if (currentTime - mLastSeekTime > SEEK_KEY_PROCESSING_INTERVAL_MS) {
			mLastSeekTime = currentTime;
			handleKeySeek(false);
		}
	}

	/**
	 * With scrubbing on, the finalise is scheduled one second after release. With scrubbing off,
	 * each step in handleKeySeek has already scheduled it.
	 */
	public void keyRewindUp() {
		if (mVideoView == null) {
			return;
		}

		if (mIsRewindKeyDown) {
			mIsRewindKeyDown = false;
			if (mIsScrubbingEnabled) {
				doSeekPostProcessDelayed();
			}
		}
	}

	/**
	 * Mirror of keyRewindDown for the forward direction. It is ignored while rewinding.
	 */
	public void keyFastForwardDown() {
		if (mVideoView == null) {
			return;
		}

		if (mIsRewinding) {
			return;
		}

		mIsFastForwardKeyDown = true;
		if (!mIsFastForwarding) {
			mIsFastForwarding = true;
			show();
			doSeekPreprocess();

			handleKeySeek(true);
			mLastSeekTime = System.currentTimeMillis();
		}
		
		long currentTime = System.currentTimeMillis();
		if (currentTime - mLastSeekTime > SEEK_KEY_PROCESSING_INTERVAL_MS) {
			mLastSeekTime = currentTime;
			handleKeySeek(true);
		}
	}

	/**
	 * Mirror of keyRewindUp.
	 */
	public void keyFastForwardUp() {
		if (mVideoView == null) {
			return;
		}

		if (mIsFastForwardKeyDown) {
			mIsFastForwardKeyDown = false;
			if (mIsScrubbingEnabled) {
				doSeekPostProcessDelayed();
			}
		}
	}
	
	/**
	 * Volume keys set a two-second fade-out delay for the next volume-bar drag end, then step the
	 * volume.
	 */
	public void keyVolumeUp() {
		mVolumeTimeout = DEFAULT_VOLUME_TIMEOUT;
		if (mCanDisplayVolumeBar) {
			showVolumeControl(mControllerTimeout);
		}
		mVolumeControl.volumeUp();
	}

	public void keyVolumeDown() {
		mVolumeTimeout = DEFAULT_VOLUME_TIMEOUT;
		if (mCanDisplayVolumeBar) {
			showVolumeControl(mControllerTimeout);
		}
		mVolumeControl.volumeDown();
	}
	
    /**
     * Step size example: a 600000 ms video gives a 6000 ms step, raised to 10000. A 3600000 ms
     * video gives 36000. Forward steps start from the later of the current position and the
     * target, capped at the duration. Rewind starts from the earlier, floored at 0. Without
     * scrubbing, each step re-arms the one-second finalise, so it fires once stepping stops.
     */
    private void handleKeySeek(boolean isForward) {
    	if (mVideoView == null) {
    		return;
    	}

    	long duration = getDuration();
    	long seekInterval = (long) Math.max(TEN_SECONDS_MS, duration * ONE_PERCENT);

    	long currentPosition = mVideoView.getCurrentPosition();
    	if (isForward) {
    		int highestPosition = currentPosition > mTargetSeekPosition ? (int)currentPosition : mTargetSeekPosition;
    		mTargetSeekPosition = (int) Math.min(highestPosition + seekInterval, duration);
    	}
    	else {
    		int lowestPosition = currentPosition < mTargetSeekPosition ? (int)currentPosition : mTargetSeekPosition;
    		mTargetSeekPosition = (int) (Math.max(lowestPosition - seekInterval, 0));
    	}

    	updateProgress(mTargetSeekPosition);
    	doPerfomSeek(mTargetSeekPosition);
    	if (!mIsScrubbingEnabled) {
    		doSeekPostProcessDelayed();
    	}
    }
	
    /**
     * Order of preference is the override, then the view's duration, then the view's default
     * duration when the reported one is zero or negative. With no view it returns 0.
     */
    private int getDuration() {
    	if (mOverridenDuration != null) {
    		return mOverridenDuration;
    	}
    	
    	if (mVideoView != null) {
    		int duration = mVideoView.getDuration();
    		if (duration <= 0) {
    			duration = mVideoView.getDefaultDuration();
    		}
    		
    		return duration;
    	}
    	
    	return 0;
    }
    
	/**
	 * Only a real change posts the widget update, which runs later from the view's message queue.
	 * The RelativeLayout's own enabled state is not changed, and isEnabled reports mIsEnabled
	 * instead.
	 */
	@Override
	public void setEnabled(boolean enable) {
		if (mIsEnabled != enable) {
			mIsEnabled = enable;
			post(new Runnable() {
				@Override
				public void run() {
					enabledStateDidChange();
				}
			});
		}
	}
	
	@Override
	public boolean isEnabled() {
		return mIsEnabled;
	}
	
	/**
	 * Applies at once without touching mIsEnabled, so the next enabled-state change overwrites it.
	 */
	public void setPlayPauseButtonsEnabled(boolean enable) {
		if (mRootView == null) {
			return;
		}

		mPlayButton.setEnabled(enable);
		mPauseButton.setEnabled(enable);
	}

	/**
	 * Pushes mIsEnabled to both buttons, the volume button and the seek bar.
	 */
	private void enabledStateDidChange() {
		if (mRootView == null) {
			return;
		}
		
		mPlayButton.setEnabled(mIsEnabled);
		mPauseButton.setEnabled(mIsEnabled);
		mVolumeButton.setEnabled(mIsEnabled);
		
		mMediaSeekBar.setEnabled(mIsEnabled);
	}
	
	public void setShouldRequestPlaybackOnFocusGain(boolean shouldRequestPlaybackOnFocusGain) {
		synchronized (mAudioFocusLock) {
			mShouldRequestPlaybackOnFocusGain = shouldRequestPlaybackOnFocusGain;
		}
	}
	
	public boolean shouldRequestPlaybackOnFocusGain() {
		synchronized (mAudioFocusLock) {
			return mShouldRequestPlaybackOnFocusGain;
		}
	}
	
	public void setShouldPausePlaybackOnFocusLoss(boolean shouldPausePlaybackOnFocusLoss) {
		synchronized (mAudioFocusLock) {
			mShouldPausePlaybackOnFocusLoss = shouldPausePlaybackOnFocusLoss;
		}
	}
	
	public boolean shouldPausePlaybackOnFocusLoss() {
		synchronized (mAudioFocusLock) {
			return mShouldPausePlaybackOnFocusLoss;
		}
	}
	
	private AudioManager getAudioManager() {
		return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * With no AudioManager, focus counts as granted. On refusal, the caller's wish to start on a
	 * later gain is stored. On grant, the time is recorded to open the 400 ms window in which a
	 * loss is ignored.
	 */
	public boolean acquireAudioFocus(boolean shouldRequestPlaybackOnFocusGain) {
		int granted = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		
		AudioManager am = getAudioManager();
		if (am != null) {
			granted = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
		
		boolean audioFocusGranted = (granted == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    	if (!audioFocusGranted) {
    		// Let's save the flag in case we get a separate call to give audio focus.
    		synchronized (mAudioFocusLock) {
    			mShouldRequestPlaybackOnFocusGain = shouldRequestPlaybackOnFocusGain;
    		}
    	}
    	else {
    		synchronized (mAudioFocusLock) {
    			mFocusGainTimeStamp = System.currentTimeMillis();
    		}
    	}
		
		return audioFocusGranted;
	}
	
	/**
	 * The pending-play flag is cleared first, so a gain arriving afterwards will not start
	 * playback. The gain timestamp is cleared only if abandoning succeeded.
	 */
	public void releaseAudioFocus() {
		synchronized (mAudioFocusLock) {
			mShouldRequestPlaybackOnFocusGain = false;
		}

		AudioManager am = getAudioManager();
		if (am != null) {
			int res = am.abandonAudioFocus(this);

			if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				synchronized (mAudioFocusLock) {
					mFocusGainTimeStamp = 0;
				}
			}
		}
	}
	
	/**
	 * Marks the media ready, posts the enable, and through updateUI draws duration and position
	 * and starts the poll loop.
	 */
	public void prepare() {
		Logger.debug("RP-Gallery", "VideoPlayerControlsView media controller: preparing the media controller.");
		
		if (mRootView == null) {
			return;
		}

		mIsMediaPrepared = true;
		setEnabled(true);

		updateUI();
	}

	public void update() {
		updateUI();
	}
	
	/**
	 * Undoes prepare(). It drops focus, disables the widgets, zeroes both time texts and the bar,
	 * and stops polling.
	 */
	public void reset() {
		Logger.debug("RP-Gallery", "VideoPlayerControlsView media controller: resetting the media controller.");
		
		if (mRootView == null) {
			return;
		}
		
		releaseAudioFocus();
		
		mIsMediaPrepared = false;
		setEnabled(false);

		if (mMediaDurationTimeView != null) {
			mMediaDurationTimeView.setText(IMPUtil.formatDuration(0));
		}

		if (mMediaCurrentTimeView != null) {
			mMediaCurrentTimeView.setText(IMPUtil.formatDuration(0));
		}

		if (mMediaSeekBar != null) {
			mMediaSeekBar.setProgress(0);
		}

		mMessageHandler.removeMessages(MSG_UPDATE_MEDIA_PROGRESS);
		updatePausePlayUI();
	}

	public void setDuration(int duration) {
		mOverridenDuration = duration;
	}

	public void setOnVideoProgressUpdateListener(OnVideoProgressUpdateListener listener) {
		mVideoProgressUpdateListener = listener;
	}
	
	public void setVisibilityController(VideoControlsVisibilityController visibilityController) {
		mVisibilityController = visibilityController;
	}

	/**
	 * Outside key seeking, nothing is drawn without a view, after shutdown, during a drag or seek,
	 * or before prepare. Position 0 is drawn only once the view reports playback ready. The bar
	 * value is computed in long: with max 1000, duration 200000 and msec 50000 it gives 250, where
	 * 1000*3000000 would overflow int.
	 */
	private void updateProgress(int msec) {
		if (!mIsFastForwarding && !mIsRewinding) {
			if (mVideoView == null || mIsFinishing || mIgnoreMediaProgressUpdates || !mIsMediaPrepared) {
				return;
			}
		}

		if (msec == 0) {
			if (!mVideoView.isPlaybackReady()) {
				return;
			}
		}
		
		int duration = getDuration();
		if (mMediaSeekBar != null && duration > 0) {
			SeekBar seekBar = mMediaSeekBar;
			long pos = (long) seekBar.getMax() * msec / duration;
			seekBar.setProgress((int) pos);
		}

		if (mMediaCurrentTimeView != null) {
			mMediaCurrentTimeView.setText(IMPUtil.formatDuration(msec));
		}

		if (mVideoProgressUpdateListener != null) {
	    	mVideoProgressUpdateListener.videoProgressUpdated(msec);
	    }
	}
	
	/**
	 * A gain stamps the time and starts playback only if a play was waiting on focus. Changes
	 * other than gain, loss and transient loss fall through with no action.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			boolean shouldRequestPlaybackOnFocusGain;
			synchronized (mAudioFocusLock) {
				mFocusGainTimeStamp = System.currentTimeMillis();
				shouldRequestPlaybackOnFocusGain = mShouldRequestPlaybackOnFocusGain;
			}
			
			// We've got the audio focus and we were waiting for it.
			if (shouldRequestPlaybackOnFocusGain) {
				play();
			}
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			handleAudioFocusLoss(focusChange);
			break;
		}
	}
	
	/**
	 * Example: gain at 1000 ms and loss at 1300 ms is 300 ms, under 400, so the loss is ignored. A
	 * zero timestamp is also ignored. Resetting the timestamp means further losses are ignored
	 * until the next gain. Otherwise pause() runs, which also releases focus.
	 */
	private void handleAudioFocusLoss(int focusChange) {
		boolean shouldPausePlaybackOnFocusLoss = false;
		synchronized (mAudioFocusLock) {
			// A focus loss that follows a focus gain too closely is ignored.
			if (mFocusGainTimeStamp != 0 && System.currentTimeMillis() - mFocusGainTimeStamp >= IGNORE_FOCUS_LOSS_TIMEOUT) {
				shouldPausePlaybackOnFocusLoss = mShouldPausePlaybackOnFocusLoss;
			}
			
			mFocusGainTimeStamp = 0;
		}
		
		// Audio focus was taken from us. So, this will work as our pause().
		if (shouldPausePlaybackOnFocusLoss) {
			pause();
		}
	}

	/**
	 * The seek bar starts disabled, with its secondary progress primed, until prepare() enables
	 * it.
	 */
	private void initMediaSeekBarControl(Context context) {
		if (mRootView == null) {
			return;
		}
		
		mMediaSeekBar = (SeekBar) mRootView.findViewById(R.id.media_seek_bar);

		SeekBar seekBar = mMediaSeekBar;
		TextView tv = null;
		if (seekBar != null) {
			seekBar.setOnSeekBarChangeListener(mVideoSeekBarListener);
			seekBar.setVisibility(VISIBLE);

			int thumbOffset = seekBar.getThumbOffset();
			mMediaSeekBarKnob = context.getResources().getDrawable(R.drawable.seek_thumb);
			seekBar.setThumb(mMediaSeekBarKnob);

			seekBar.setThumbOffset(thumbOffset); // Because setThumb() resets thumbOffset.
			Logger.debug("RP-Gallery", "VideoPlayerControlsView media controler re-sets thumbOffset back to: " + seekBar.getThumbOffset() + " pix.");

			fillInitialBufferingProgess();
			seekBar.setEnabled(false);
		}

		tv = mMediaCurrentTimeView = (TextView) mRootView.findViewById(R.id.media_position_text_view);
		if (tv != null) {
			tv.setVisibility(VISIBLE);
		}

		tv = mMediaDurationTimeView = (TextView) mRootView.findViewById(R.id.media_duration_text_view);
		if (tv != null) {
			tv.setVisibility(VISIBLE);
		}
	}
	
	/**
	 * Both buttons share one click listener. With no video view yet, isPlaying() is false, so the
	 * play button starts visible.
	 */
	private void initPlayPauseButtons() {
		if (mRootView == null) {
			return;
		}
		
		mPlayButton = mRootView.findViewById(R.id.play_button);
		mPlayButton.setOnClickListener(mButtonOnClickListener);

		mPauseButton = mRootView.findViewById(R.id.pause_button);
		mPauseButton.setOnClickListener(mButtonOnClickListener);
		
		updatePausePlayUI();
	}
	
	/**
	 * The volume button's click opens the native volume UI.
	 */
	private void initVolumeControl() {
		if (mRootView == null) {
			return;
		}
		
		mVolumeButton = (ImageButton) mRootView.findViewById(R.id.volume_button);
		if (mVolumeButton != null) {
			mVolumeButton.setOnClickListener(mButtonOnClickListener);
			mVolumeButton.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// Consuming an ACTION_UP more than 4000 ms after the press keeps a very long
					// press from counting as a click.
					if (event.getAction() == MotionEvent.ACTION_UP && event.getEventTime() - event.getDownTime() > 4000) { // 4 seconds
						return true;
					}
					
					return false;
				}
			});
		
			mVolumeControl = (VolumeSeekBarControl) mRootView.findViewById(R.id.volume_control_bar);
			mVolumeControl.setOnSeekBarChangeListener(mVolumeSeekBarListener);
			
			displayVolumeControl(false);
		}
	}
	
	/**
	 * A null text hides the info view.
	 */
	public void setInfoText(String infoText) {
		mInfoText = infoText;
		initInfoTextView();
		updateInfoTextView();
	}
	
	/**
	 * Looks up the info view only once.
	 */
	private void initInfoTextView() {
		if (mRootView == null) {
			return;
		}
		
		if (mInfoTextView == null) {
			mInfoTextView = (TextView) mRootView.findViewById(R.id.info_text_view);
			updateInfoTextView();
		}
	}
	
	/**
	 * Moves this buffering listener from the old view to the new one. It disables the controls
	 * until prepare() runs again. Passing the current view does nothing.
	 */
	public void setVideoView(BaseVideoView videoView) {
		if (mVideoView != videoView) {
			if (mVideoView != null) {
				mVideoView.setOnBufferingUpdateListener(null);
			}
			
			mVideoView = videoView;
			
			if (mVideoView != null) {
				mVideoView.setOnBufferingUpdateListener(this);
			}
			
			setEnabled(false);
		}
	}
	
	private void updateInfoTextView() {
		if (mInfoTextView == null) {
			return;
		}
		
		if (mInfoText != null) {
			mInfoTextView.setText(mInfoText);
			mInfoTextView.setVisibility(VISIBLE);
		}
		else {
			mInfoTextView.setVisibility(GONE);
		}
	}
	
	public void setUseBufferingProgress(boolean useBufferingProgress) {
		mUseBufferingProgress = useBufferingProgress;
		fillInitialBufferingProgess();
	}
	
	/**
	 * With buffering progress off, the secondary progress fills the whole bar. With it on, the bar
	 * starts empty and onBufferingUpdate fills it.
	 */
	private void fillInitialBufferingProgess() {
		if (mMediaSeekBar == null) {
			return;
		}
		
		if (mUseBufferingProgress) {
			mMediaSeekBar.setSecondaryProgress(0);
			Logger.debug("RP-Gallery", "VideoPlayerControlsView media controller: buffering progress = 0");
		}
		else {
			mMediaSeekBar.setSecondaryProgress(mMediaSeekBar.getMax());
			Logger.debug("RP-Gallery", "VideoPlayerControlsView media controller: buffering progress = " + mMediaSeekBar.getMax());
		}
	}

	/**
	 * Exactly one of the two buttons is visible. INVISIBLE keeps the hidden one's layout space.
	 */
	private void updatePausePlayUI() {
		if ((mPlayButton == null) || (mPauseButton == null)) {
			return;
		}

		displayVolumeControl(false);

		if (isPlaying()) {
			mPlayButton.setVisibility(INVISIBLE);
			mPauseButton.setVisibility(VISIBLE);
		} else {
			mPlayButton.setVisibility(VISIBLE);
			mPauseButton.setVisibility(INVISIBLE);
		}
	}

	/*
	 * Handle user clicks on play/pause buttons
	 */
	private OnClickListener mButtonOnClickListener = new OnClickListener() {
		// The volume button opens the native volume UI rather than a bar of this view.
		@Override
		public void onClick(View v) {
			if (v == mPlayButton || v == mPauseButton) {
				if (mPlayButtonActionRunnable != null) {
					mPlayButtonActionRunnable.run();
				}
				else {
					togglePlayPause();
				}
			}
			else if (v == mVolumeButton) {
				showNativeVolumeControl();
			}
		}
	};

	/*
	 * Handle user slider bar actions for media player seek bar
	 */
	private SeekBar.OnSeekBarChangeListener mVideoSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		// Drag start runs doSeekPreprocess, each user move seeks through doPerfomSeek, and drag
		// end finalises through doSeekPostprocess. A drag that starts during an in-flight seek is
		// not preprocessed, but its end still finalises.
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			show();
			if (!mIsEnabled) {
				return;
			}
			Logger.info("RP-VideoPlayer", "onStopTrackingTouch");
			mIsTrackingTouch = false;
			doSeekPostprocess();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			show(NO_OVERLAY_TIMEOUT);
			if (!mIsEnabled || mIsSeeking) {
				return;
			}
			Logger.info("RP-Gallery", "VideoPlayerControlsView onStartTrackingTouch(isScrubbingEnabled=" + mIsScrubbingEnabled + ")");
			mIsTrackingTouch = true;
			doSeekPreprocess();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser && mMediaSeekBar != null && mIsEnabled) {
				Logger.info("RP-Gallery", "VideoPlayerControlsView onProgressChanged");
				int duration = getDuration();
				// Maps bar progress to milliseconds in long. For example, progress 250 of max 1000
				// on a 200000 ms video gives 50000.
				int newPosition = (int) ((long) progress * duration / seekBar.getMax());
				doPerfomSeek(newPosition);
			}
		}
	};
	
	/**
	 * Drag start cancels any pending fade-out. Drag end schedules the fade-out after
	 * mVolumeTimeout. A timeout of 0 only cancels.
	 */
	private SeekBar.OnSeekBarChangeListener mVolumeSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (!mIsEnabled) {
				return;
			}
			
			show();
			startVolumeFadeOutTimer(mVolumeTimeout);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (!mIsEnabled) {
				return;
			}

			show(NO_OVERLAY_TIMEOUT);
			startVolumeFadeOutTimer(0);
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
	};

	/**
	 * In every case, the current-time text shows the requested position at once.
	 */
	private void doPerfomSeek(int position) {
		// Scrubbing keeps at most one seekTo outstanding. mIsSeeking is cleared when completion is
		// handled.
		if (mIsScrubbingEnabled && !mIsSeeking) {
			mIsSeeking = true;
			mVideoView.seekTo(position);
		}
		else {
			if (mIsSeeking) {
				// If the player is still processing the last seek request (i.e. mIsSeeking is true),
				// we'll just save the possition of the next seek
				mSavedSeekPosition = position;
			}
			else {
				//If scrubbing is not enabled we should not call seekTo on media player (it has been paused, so nothing will happened, see doSeekPostprocess)
				//but we need to save player's seek position
				mLastSeekPosition = position;
			}
		}
		
		updateSeekTimeView(position);
	}
	
	private void updateSeekTimeView(int position) {
		String time = IMPUtil.formatDuration(position);
		if (mMediaCurrentTimeView != null) {
			mMediaCurrentTimeView.setText(time);
		}
	}

	/**
	 * The host calls this when the player finishes a seek. In HLS mode, a parked position within
	 * one second of the end is pulled back 1000 ms, so with duration 120000, 119500 becomes
	 * 118500. mIsSeeking stays true so that seek's own completion comes back here.
	 */
	public void onPlaybackSeekCompleted() {
		if (mIsFinishing || mVideoView == null) {
			return;
		}
		
		if (mIsSeeking && mSavedSeekPosition != -1) {
			// If there was a seek request made while the media player was
			// still processing the last seek request we should make a seek
			// call to it for the saved player's position now
			int seekPosition = mSavedSeekPosition;
			mSavedSeekPosition = -1;
			
			if (mVideoView.isHLSPlaybackMode() && mVideoView.getDuration() - seekPosition < 1000) {
				seekPosition -= 1000;
			}
			
			mVideoView.seekTo(seekPosition);
			updateSeekTimeView(seekPosition);
			return;
		}
		
		if (mWasMediaPlaying && mUseScrubbingWithExplicitPause) { // If the media was stopped just because of scrubbing, resume it.
			// Resume the media with a delay.
			postDelayed(new Runnable() {	
				@Override
				public void run() {
					resumeAfterSeek();
				}
			}, 500);
		} else {
			mIsSeeking = false;
			updateProgress();
			updatePausePlayUI();
			
			doPostSeekCleanUp();
			show();
			
			mMessageHandler.sendEmptyMessage(MSG_UPDATE_MEDIA_PROGRESS);
		}
	}
	
	/**
	 * Ignored during a seek-bar drag so the buttons are not redrawn mid-drag.
	 */
	public void onPlaybackPaused() {
		if (mIsFinishing || mVideoView == null) {
			return;
		}
		
		if (mIsTrackingTouch) {
			return;
		}
		
		updatePausePlayUI();
	}
	
	public void onPlaybackStarted() {
		if (mIsFinishing || mVideoView == null) {
			return;
		}
		
		updatePausePlayUI();
	}
	
	/**
	 * The flags are checked again because a tap during the 500 ms delay can flip mWasMediaPlaying
	 * while mIsSeeking is still true. It then clears seeking and restarts polling.
	 */
	private void resumeAfterSeek() {
		if (mIsFinishing) {
			return;
		}
		
		if (mVideoView != null && mWasMediaPlaying && mUseScrubbingWithExplicitPause) {
			mVideoView.start();
		}
		
		updateProgress();
		updatePausePlayUI();

		mIsSeeking = false;

		doPostSeekCleanUp();
		show();
		
		mMessageHandler.sendEmptyMessage(MSG_UPDATE_MEDIA_PROGRESS);
	}
	
	/**
	 * Runs only when neither seek key is held. This cancels the pending finalise and ends
	 * fast-forward and rewind.
	 */
	private void doPostSeekCleanUp() {
		if (!mIsFastForwardKeyDown && !mIsRewindKeyDown) {
			if (mKeySeekHandler != null) {
				mKeySeekHandler.removeCallbacksAndMessages(null);
			}
			mKeySeekHandler = null;
			
			mIsFastForwarding = false;
			mIsRewinding = false;
		}
	}
	
	/**
	 * Without scrubbing, it sends the one deferred seekTo and relies on onPlaybackSeekCompleted to
	 * finish. In HLS mode a target within one second of the end is pulled back 1000 ms, so 89400
	 * of 90000 becomes 88400. With scrubbing, the seeks were already sent, so completion handling
	 * runs at once.
	 */
	private void doSeekPostprocess() {
		mIgnoreMediaProgressUpdates = false;
		if (!mIsScrubbingEnabled) {
			if (mVideoView.isHLSPlaybackMode()) {
				int remaining = mVideoView.getDuration() - mLastSeekPosition;
				if (remaining < 1000) {
					mLastSeekPosition = mLastSeekPosition - 1000;
				}
			}
			
			mIsSeeking = true;
			mVideoView.seekTo(mLastSeekPosition);
		} else {
			onPlaybackSeekCompleted();
		}
	}
	
	/**
	 * Each call cancels the pending finalise and posts a new one, so doSeekPostprocess runs once,
	 * one second after the last call.
	 */
	private void doSeekPostProcessDelayed() {
		if (mKeySeekHandler != null) {
			mKeySeekHandler.removeCallbacksAndMessages(null);
		}
		else {
			mKeySeekHandler = new Handler();
		}
		mKeySeekHandler.postDelayed(new Runnable() {	
			@Override
			public void run() {
				if (mIsFinishing) {
					return;
				}

				doSeekPostprocess();
			}
		}, KEY_SEEK_INTERVAL_MS);
	}
	
	/**
	 * Skipped during an in-flight seek, so the target and playing state from the first seek are
	 * kept. In pause-to-scrub mode, it records whether playback was running before pausing.
	 */
	private void doSeekPreprocess() {
		if (mIsSeeking || mVideoView == null) {
			return;
		}
		
		mTargetSeekPosition = mVideoView.getCurrentPosition();

		displayVolumeControl(false);
		show();

		mIgnoreMediaProgressUpdates = true;
		mMessageHandler.removeMessages(MSG_UPDATE_MEDIA_PROGRESS);
		if (!mIsScrubbingEnabled && mUseScrubbingWithExplicitPause) {
			mWasMediaPlaying = mVideoView.isPlaying();
			mVideoView.pause();
			mLastSeekPosition = mVideoView.getCurrentPosition();
		}
	}

	/**
	 * Holds its parent through a field that doCleanUp clears. After shutdown, queued messages find
	 * no parent and do nothing.
	 */
	private static class MessageHandler extends Handler {
		private VideoPlayerControlsView mParent;

		public MessageHandler(VideoPlayerControlsView parent) {
			mParent = parent;
		}
		
		public void doCleanUp() {
			mParent = null;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FADE_OUT_VOLUME:
				if (mParent != null) {
					mParent.displayVolumeControl(false);
				}
				break;
			// Each tick draws the current position and reschedules itself only while playing, not
			// seeking and not finishing. Otherwise the loop stops until play, updateUI or seek
			// completion restarts it.
			case MSG_UPDATE_MEDIA_PROGRESS:
				if (mParent == null || mParent.mVideoView == null) {
					return;
				}
				
				mParent.updateProgress();
				if (!mParent.mIgnoreMediaProgressUpdates && mParent.isPlaying() && !mParent.mIsFinishing) {
					msg = obtainMessage(MSG_UPDATE_MEDIA_PROGRESS);
					sendMessageDelayed(msg, DEFAULT_MSG_UPDATE_MEDIA_PROGRESS_DELAY);
				}
				break;
			}
		}
	}

	/**
	 * With no view, position 0 is drawn.
	 */
	private void updateProgress() {
		int position = 0;
		if (mVideoView != null) {
			position = mVideoView.getCurrentPosition();
		}
		updateProgress(position);
	}

	/**
	 * Skipped before prepare and during key seeking, so the seek target on screen is not
	 * overwritten by the player's position.
	 */
	private void updateUI() {
		if (!mIsMediaPrepared || mIsFastForwarding || mIsRewinding) {
			return;
		}

		if (mMediaDurationTimeView != null) {
			mMediaDurationTimeView.setText(IMPUtil.formatDuration(getDuration()));
		}
		
		if (mMediaCurrentTimeView != null) {
			long position = 0;
			if (mVideoView != null) {
				position = mVideoView.getCurrentPosition();
			}
			mMediaCurrentTimeView.setText(IMPUtil.formatDuration(position));
		}
		
		updateProgress();
		mMessageHandler.sendEmptyMessage(MSG_UPDATE_MEDIA_PROGRESS);
		updatePausePlayUI();
	}

	/**
	 * The buffered percentage is mapped onto the bar's range in long. For example, max 1000 at 37
	 * percent gives 370.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Logger.info("RP-Gallery", "VideoPlayerControlsView media controller onBufferingUpdate: percent = " + percent);
		
		if (mMediaSeekBar != null) {
			long bufferedPosition = ((long) mMediaSeekBar.getMax() * percent) / 100;
			mMediaSeekBar.setSecondaryProgress((int)bufferedPosition);
		}
	}

	// This view does not show its own volume bar.
	private void displayVolumeControl(boolean show) {
	}

	/**
	 * Any pending fade-out is removed first, so only the newest schedule remains. A timeout of 0
	 * just cancels.
	 */
	private void startVolumeFadeOutTimer(int timeout) {
		Message msg = mMessageHandler.obtainMessage(MSG_FADE_OUT_VOLUME);
		if (timeout != 0) {
			mMessageHandler.removeMessages(MSG_FADE_OUT_VOLUME);
			mMessageHandler.sendMessageDelayed(msg, timeout);
		} else {
			mMessageHandler.removeMessages(MSG_FADE_OUT_VOLUME);
		}
	}
	
	/**
	 * Implemented by the host to show the overlay for a given number of milliseconds, or with
	 * NO_OVERLAY_TIMEOUT, and to hide it.
	 */
	public interface VideoControlsVisibilityController {
		public void videoPlayerControlsRequestShow(int timeout);
		public void videoPlayerControlsRequestHide();
		public boolean videoPlayerControlsIsOverlayShown();
	}
	
}
