/*
 * Drives one gallery page that plays a video item. It resolves the item into a playable URI on a
 * background thread, then picks one of three video views (system, HLS or cast) from the resolved
 * engine number and runs playback, pause, completion and error recovery around that view.
 * Resolution starts in startThreadForInitPlayer. The resolver calls back
 * videoMediaItemResolverDidResolveItem, which stores the URI under mLock and posts
 * completeUriResolving. Playback begins only when the resolve has finished and requestPlayback has
 * set mIsPlaybackRequested, in whichever order those happen (see handleVideoUriResolvingIsDone and
 * startPlaybackIfNeeded). mPlayerState and the mLock-guarded flags are shared state rewritten by
 * the reset methods: resetPlayerForCleanStart tears down the resolver and can reattach fresh
 * views, while resetPlayerStateForRestart keeps the resolved URI for the next request.
 */
package com.altarel.IMP.activity.gallery;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.activity.video.BaseVideoView;
import com.altarel.IMP.activity.video.ChromeCastVideoView;
import com.altarel.IMP.activity.video.SystemVideoView;
import com.altarel.IMP.activity.video.VideoViewHLSSpecial;
import com.altarel.IMP.activity.video.VideoViewZoomController;
import com.altarel.IMP.activity.video.subtitles.Subtitle;
import com.altarel.IMP.activity.video.subtitles.SubtitlesManager;
import com.altarel.IMP.chromecast.ChromecastEvent;
import com.altarel.IMP.chromecast.UncastableItemException;
import com.altarel.IMP.chromecast.ChromecastManager;
import unnamed.CastDevice2;
import com.altarel.IMP.chromecast.errors.CastErrorResolver;
import com.altarel.IMP.chromecast.presentation.VideoChromeErrorPresenter;
import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.RealTimesManager;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.device.pcmobile.PcMobileHelper;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.exception.HlsNotReadyException;
import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.imagemanager.ImageRequestOptions;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.ActionSet;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.action.StoryCreationAction;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.viewcontroller.ToastUtils;
import com.altarel.IMP.ui.chromecast.CCButtonOrigin;
import com.altarel.IMP.ui.menu.MenuController;
import com.altarel.IMP.ui.view.MediaPresenterPageFooterInfo;
import com.altarel.IMP.ui.view.PhotoView;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.ButtonBackgrounds;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.popover.SignInPopover;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;
import com.altarel.util.URL;
import com.altarel.widget.FadingProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Video player implementation.
 */
public final class VideoMediaPresenterPage extends MediaPresenterPage implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, BaseVideoView.OnPlaybackListener, VideoMediaItemResolver.VideoMediaItemResolveDelegate, VideoPlayerControlsView.VideoControlsVisibilityController, View.OnClickListener, ImageRequestListener, NotificationListener, VideoPlayerControlsView.OnVideoProgressUpdateListener {

	// constants
	private static final String MARK = "VideoMediaPresenterPage ";

	/** Notification posted when the video player controller finishes */
	public static final String NOTIFICATION_VIDEO_PLAYER_CONTROLLER_DID_FINISH = "video.player.controller.did.finish";

	// constants
	private static final int LOADED_NONE = 0;		// no artwork loaded
	private static final int LOADED_ARTWORK = 1;	// artwork image loaded

	/**
	 * Width and height passed to ImageManager for both the cached artwork lookup and the
	 * asynchronous artwork request in loadArtworkImage.
	 */
	private static final int ARTWORK_TARGET_SIZE = 512;
	/**
	 * Estimates above this many seconds get a message with a count and unit in
	 * getOptimisingVideoMessage. Estimates from 1 to 6 seconds get the short in-seconds message,
	 * and 0 or less gets the message without any estimate.
	 */
	private static final long MIN_DISPLAY_RETRY_TIME_SECONDS = 6;
	/**
	 * Used with SECONDS_IN_MINUTE to choose the unit for the optimising estimate; exactly 3600
	 * seconds is shown as one hour instead of a decimal count.
	 */
	private static final long SECONDS_IN_HOUR = 60 * 60;
	private static final long SECONDS_IN_MINUTE = 60;
	/**
	 * Minimum item length in milliseconds for the create-story tip. canDisplayCreateStoryTip
	 * truncates the duration in seconds before scaling, so 20.9 s becomes 20000 and qualifies,
	 * while 19.9 s becomes 19000 and does not.
	 */
	private static final long TIP_DURATION_THRESHOLD = 20000;

	/**
	 * Settings key read at class load into sDidShowCreateStoryTip and set to true when the tip is
	 * shown, so the tip is not shown again in later runs either.
	 */
	private static final String sCreateStoryTipPref = "video.media.create.story.tip.pref";

	/**
	 * Player was reset for a clean start.
	 */
	private static final int PLAYER_STATE_READY_FOR_CLEAN_START = 1;

	/**
	 * Playback is paused.
	 */
	private static final int PLAYER_STATE_PAUSED = 2;

	/**
	 * Playback was stopped and can be restarted locally.
	 */
	private static final int PLAYER_STATE_READY_FOR_LOCAL_RESTART = 3;

	/**
	 * Player was reset to resume playback locally after casting ended.
	 */
	private static final int PLAYER_STATE_READY_FOR_LOCAL_RESUME = 4;

	/**
	 * Chromecast is taking over playback.
	 */
	private static final int PLAYER_STATE_READY_FOR_CASTING = 5;

	/**
	 * Playback has started.
	 */
	private static final int PLAYER_STATE_PLAYBACK_INITIATED = 6;

	/**
	 * Playback is in error.
	 */
	private static final int PLAYER_STATE_ERROR = 7;

	// static members
	private static final long VIDEO_START_DELEAY_TIME = 300;

	/**
	 * Delay in milliseconds between cancelling transcoding and restarting playback in
	 * restartPlaybackWithoutTranscode.
	 */
	private static final long NO_TRANSCODE_PLAYBACK_RESTART_DELAY_TIME = 500;

	/**
	 * Length in milliseconds of the subtitle slide animation in adjustSubtitlePostion.
	 */
	private static final long SUBTITLE_ANIMATION_DURATION = 250;

	/**
	 * Settings key behind the static info-text switch; getShowInfoTextSwitch reads it lazily and
	 * setShowInfoTextSwitch writes it.
	 */
	private static final String SHOW_INFO_TEXT_SETTING_NAME = "show_info_text";
	
	/**
	 * Factor between the item's duration in seconds and the player's milliseconds. It is a double
	 * so fractions survive the conversion, e.g. 12.5 s becomes 12500 ms.
	 */
	public final static double MILLISECOND_IN_SECOND = 1000.0;

	/**
	 * Milliseconds of uninterrupted playback after which updateMediaInfo saves progress.
	 * updateMediaInfo also uses it as a tail window: a position within 5000 ms of the end is saved
	 * even after a short session.
	 */
	public final static int CONTINUOUS_PLAYBACK_TRESHOLD = 5000;

	/**
	 * When the position is within this many milliseconds of the end, updateMediaInfo saves 0, so
	 * the next play starts from the beginning; e.g. 58500 of 60000 is saved as 0.
	 */
	private final static int PLAYBACK_END_TRESHOLD = 2000;

	private final static String CONTINUOUSLY_PLAYED_OVER_THRESHOLD_TIME_EVENT_NAME = "ContinuouslyPlayedOverThresholdTime";

	/**
	 * Zoom-in point in milliseconds of video position. It is used when the item's persistent id
	 * carries no start time, and it is restored on every clean start.
	 */
	public static int AUTO_SCALING_DEFAULT_START_TIME = 1500;

	/**
	 * Subtracted from the item length in milliseconds to get the zoom-out point when no end time
	 * is given. After a clean start or a parse failure, this value itself is stored as the end
	 * time.
	 */
	public static int AUTO_SCALING_DEFAULT_END_OFFSET_TIME = 4500;

	/**
	 * Static, so it is shared by every page: once any page shows the tip, the other pages skip it
	 * for the rest of the process.
	 */
	private static boolean sDidShowCreateStoryTip = AppSettings.getBoolean(sCreateStoryTipPref, false);

	/** System video view: specific metadata needed to display the media */
	private SystemVideoView mSystemVideoView;

	/** HLS Special video view: specific metadata needed to display the media */
	private VideoViewHLSSpecial mHlsSpecialVideoView;

	/** ChromeCast video view: specific metadata needed to display the media */
	private ChromeCastVideoView mChromeCastVideoView;

	/** Artwork overlay */
	private ViewGroup mArtworkOverlay;

	/** Artwork image view */
	private PhotoView mArtworkView;

	/** Progress overlay */
	private ViewGroup mProgressBarOverlay;
	/**
	 * Animated indicator inside the progress overlay; it is shown and hidden together with
	 * mProgressBarOverlay on the UI thread.
	 */
	private FadingProgressBar mProgressBar;
	/**
	 * Container that attachVideoViews empties and refills with a freshly inflated set of the three
	 * video views.
	 */
	private ViewGroup mVideoViewFrame;

	/** Hero button for playback */
	private ImageButton mStartPresentationButton;

	/** Information text view */
	private TextView mInfoTextView;
	/**
	 * Engine description text set by completeUriResolving. It is shown only when the static
	 * info-text switch is on, and resetOverlay clears it.
	 */
	private String mInfoText;

	/** Hero action frame */
	private ViewGroup mHeroFrame;

	/** Hero buttons frame */
	private TextView mHeroShareButton;
	private TextView mCreateStoryButton;
	/**
	 * Besides starting uploads, this button's label shows the transfer status pushed by the hero
	 * transfer observer and by the upload completed and failed handlers.
	 */
	private TextView mHeroUploadButton;
	private TextView mHeroRestartPlaybackButton;

	/**
	 * Static cache for the info-text setting. Null means it has not been read yet, so the first
	 * getShowInfoTextSwitch call loads it from AppSettings.
	 */
	private static Boolean mShowInfoTextSwitch;

	// instance data members
	private GestureDetector mGestureDetector;

	/** The transfer progress observer */
	private MediaTransferObserver mHeroMediaTransferObserver;

	/** The request for the image load */
	private ImageRequest mImageRequest;

	/**
	 * Footer view inflated by createFooterOverlayLayout. Its height plus the controls frame height
	 * is how far subtitles move up when the overlay shows.
	 */
	private MediaPresenterPageFooterInfo mPresenterFooterInfo;

	/** flag for error behavior */
	private boolean mIsShowingErrorAlert;

	/** loaded state */
	private int mLoadedState;

	/**
	 * Set once completeUriResolving has handed the URI to the video view. Together with
	 * mIsPlaybackRequested it gates doStartVideo, and onPresenterPrimaryFocusReceived uses it to
	 * avoid a second early resolve.
	 */
	private boolean mIsInitThreadDoneResolving;

	/** flag indicating playing state */
	private boolean mIsVideoPaused;

	/**
	 * Makes trackPlaybackActivity run once per binding; doBindPageToMediaEntity clears it.
	 */
	private boolean mDidReportPlaybackActivity;

	/** flag indicating playing state */
	private boolean mIsVideoStarted;

	/**
	 * Snapshot, taken when the item resolves, of whether ActionManager had pending transfers. It
	 * selects the restart-without-transcode paths in onError and startCloudFallback.
	 */
	private boolean mWasTranscoding;

	/** flag indicating that a seek operation is in progress */
	private boolean mIsSeekOperationOngoing;

	/**
	 * Posts the delayed start in doStartVideo. Its pending callbacks are removed before a new
	 * handler replaces it, so only the latest start runs.
	 */
	private Handler mStartVideoDelayedHandler;

	/**
	 * Runs the delayed restart after a dialog closes; dialogDidActivated cancels it, so a dialog
	 * that reopens quickly stops the restart.
	 */
	private Handler mRestartPlaybackOnDialogChangesHandler;

	/**
	 * Created on the thread that calls startThreadForInitPlayer; resolve results are posted to it.
	 * resetPlayerForCleanStart clears and nulls it, so results from a cancelled resolve are
	 * dropped.
	 */
	private Handler mUriCompletionHanlder;

	/**
	 * Background thread running the resolver. It is interrupted and dropped before a new resolve
	 * and on clean start, and the resolve callback checks the interrupt flag.
	 */
	private Thread mInitThread;

	/**
	 * Resolver kept across attempts until a clean start disposes of it. startThreadForInitPlayer
	 * reuses it with a new level and device filter, and onError reads its engine info.
	 */
	private VideoMediaItemResolver mMediaItemResolveHandler;

	/**
	 * Resolved URI, written by the resolve callback under mLock. It is set on the video view again
	 * when playback is requested after a restart reset.
	 */
	private Uri mFinalUriForMediaEngine;

	/**
	 * Delivery type passed with the URI to setVideoURI; a value of 1 also switches a non-cast view
	 * into HLS mode in the resolve callback.
	 */
	private int mDeliveryType;

	/**
	 * Set by a restart reset so that startPlaybackIfNeeded sets the URI again on the reset player.
	 * While it is set, onError ignores errors.
	 */
	private boolean mResetVideoUriOnPlaybackRequest;

	/** flag indicating playing request state */
	private boolean mIsPlaybackRequested;

	/** flag indicating playing ready state (previously known as ready for screen) */
	private boolean mIsPlaybackReady;

	/** flag indicating playback complete was reported */
	private boolean mIsPlaybackSessionReported;

	/** URI of the resolved media object */
	private Uri mMediaObjectUri;

	/**
	 * URL supplied by the resolver for ending the session; stopPlaybackSession sends its sid query
	 * value when playback completes.
	 */
	private URL mAssetUrl;

	/**
	 * Engine number from the resolver: 1 selects the cast view, 2 the HLS view and anything else
	 * the system view. onError allows silent restarts only for engine 0.
	 */
	private int mPlayerEngine;

	private Device mResolvedDevice;

	/**
	 * Level of the most recent resolve; onError uses it to choose the next fallback in the chain.
	 */
	private VideoMediaItemResolver.EngineSelectionLevel mEngineSelectionLevel;

	private ViewGroup mControlsFrame;

	private ViewGroup mPlayerControlsFrame;

	/**
	 * Its bottom margin is volume_bar_bottom_margin while the controls frame shows and 0 while it
	 * is hidden.
	 */
	private ViewGroup mVolumeControl;

	/** the playback controls */
	private VideoPlayerControlsView mVideoPlayerControlsView;

	/** subtitle text view */
	private TextView mSubtitleTextView;

	/** continuous playback start time */
	private long mContinuousPlaybackStartTime;

	/** playback ready start time */
	private long mVideoPlaybackReadyStartTime;

	/** initial player start time */
	private long mInitialPlayerStartTime;

	/** playtime over the threshold time */
	private boolean mContinuouslyPlayedOverTresholdTime;

	/** flag, true when player is in error state */
	private boolean mIsErrorState;

	/** the transfer progress observer if part of Hero frame */
	private MediaTransferObserver.Display mHeroTransferProgressObserver = new MediaTransferObserver.Display() {

		@Override
		public List<Transfer> filterTransfersForDisplay(List<Transfer> transferList) {
			// Keeps only transfers whose local device type is 8, the same code passed to
			// DeviceManager.getDevice for uploads, so the hero button reports only those
			// transfers.
			List<Transfer> cloudTransferList = new ArrayList<>();

			for (Transfer transfer : transferList) {
				if (transfer.getLocalDeviceType() == 8) {
					cloudTransferList.add(transfer);
				}
			}

			return cloudTransferList;
		}

		// The hero frame shows no bar, cancel icon or percentage, so these display calls do
		// nothing; only setTransferStatusText has an effect.
		@Override
		public void hideTransferProgress(boolean immediately, boolean canceled) {
		}

		@Override
		public void setShouldShowCancelIcon(boolean shouldShowCancel) {
		}

		@Override
		public void setTransferInfoText(String infoText) {
		}

		@Override
		public void setTransferPercentText(String percentText) {
		}

		@Override
		public void setTransferProgress(float progress, boolean animated) {
		}

		@Override
		public void setTransferProgressBarColor(int color) {
		}

		@Override
		public void setTransferStatusText(final String text) {
			// Status updates are applied through runOnUiThread because view text must be changed
			// on the UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Logger.verbose("RP-Gallery", MARK + "transfer: " + text);
					mHeroUploadButton.setText(text);
				}
			});
		}

		@Override
		public int getTransferDisplayOptions() {
			// No extra display options are requested from the observer.
			return 0;
		}
	};

	/**
	 * Guards the player flags, engine, URI and resolver references shared between the UI thread
	 * and the resolver thread. Methods declared synchronized, and synchronized(this) blocks, use
	 * the page object's monitor, which is separate from this lock.
	 */
	private final Object mLock = new Object();

	/**
	 * Holds one of the PLAYER_STATE_ values and is written under mLock. handlePlaybackAction and
	 * the play button runnable read it to decide whether to reset before playing.
	 */
	private int mPlayerState = PLAYER_STATE_READY_FOR_CLEAN_START;

	/** the resume/start flag */
	private boolean mIsResumeFlagOverriden;

	/** flag to restart playback once the dialog is deactivated */
	private boolean mRestartPlaybackOnDialogDeactivated;

	/** the number of auto restarts after onError */
	private int mOnErrorRestartCount;

	/**
	 * Outcome code sent with trackPlaybackFinished. postPlaybackCompleted turns 0 into 1, and the
	 * error paths set it from the resolver error type or the media error.
	 */
	private int mStatus;

	/**
	 * Auto-zoom mode parsed from the item's persistent id; the value none makes checkVideoAutoZoom
	 * return at once.
	 */
	private EglVisualSurface.AutoScaling mAutoScalingMode = EglVisualSurface.AutoScaling.none;
	/**
	 * Whether the auto zoom is currently applied, so checkVideoAutoZoom calls zoom in or out only
	 * when the position crosses the window. It is cleared on orientation change and on resets.
	 */
	private boolean mIsVideoAutoScaled = false;
	/**
	 * Start and end of the auto-zoom window in milliseconds of video position; the zoom applies
	 * strictly between them.
	 */
	private long mAutoScalingStartTime;
	private long mAutoScalingEndOffsetTime;

	/** Video media page contructor */
	public VideoMediaPresenterPage() {
		// register for notifications
		NotificationCenter.getInstance().addObserver(this, "app.screen_orientation_changed");
	}

	/**
	 * Called with true, it animates translationY from 0 to minus the combined height of the player
	 * controls frame and footer; called with false, it animates back to 0. For example, 120 px of
	 * controls plus 80 px of footer moves the subtitles to -200.
	 */
	private void adjustSubtitlePostion(boolean playing) {
		if (mVideoPlayerControlsView == null || mSubtitleTextView == null)
			return;

		int controlsHeight = mPlayerControlsFrame.getHeight() + mPresenterFooterInfo.getHeight();

		if (playing) {
			ObjectAnimator subtitleAnim = ObjectAnimator.ofFloat(mSubtitleTextView, "TranslationY", 0.f, -controlsHeight);
			subtitleAnim.setDuration(SUBTITLE_ANIMATION_DURATION);
			subtitleAnim.start();
		} else {
			ObjectAnimator subtitleAnim = ObjectAnimator.ofFloat(mSubtitleTextView, "TranslationY", -controlsHeight, 0.f);
			subtitleAnim.setDuration(SUBTITLE_ANIMATION_DURATION);
			subtitleAnim.start();
		}
	}

	/**
	 * Replaces the three video views with a freshly inflated set and makes this page their
	 * completion, error and playback listener. With a null inflater, as from
	 * resetPlayerForCleanStart, it uses the current activity's inflater.
	 */
	@SuppressLint("InflateParams")
	private void attachVideoViews(LayoutInflater inflater) {
		// get layout inflater
		if (inflater == null)
			inflater = App.getInstance().getCurrentActivity().getLayoutInflater();

		// The previous cast view is reset before its reference is replaced by the newly inflated
		// one.
		if (mChromeCastVideoView != null)
			mChromeCastVideoView.reset();

		// Inflated without a parent and added by hand after the frame is emptied, so the frame
		// holds exactly one container.
		ViewGroup videoViewContainer = (ViewGroup) inflater.inflate(R.layout.video_view_layout, null, false);
		mVideoViewFrame.removeAllViews();
		mVideoViewFrame.addView(videoViewContainer);

		mSystemVideoView = (SystemVideoView) videoViewContainer.findViewById(R.id.system_video_view);

		setVideoListeners(mSystemVideoView);

		mChromeCastVideoView = (ChromeCastVideoView) videoViewContainer.findViewById(R.id.chrome_cast_video_view);

		setVideoListeners(mChromeCastVideoView);

		mHlsSpecialVideoView = (VideoViewHLSSpecial) videoViewContainer.findViewById(R.id.hls_special_video_view);

		setVideoListeners(mHlsSpecialVideoView);
	}

	/**
	 * Applies the mode's zoom through the view's zoom controller: full screen for aspectFillScreen
	 * and a 4:3 box for aspectFill43Box. The flag is set before the checks, so with no view or an
	 * invalid controller the page still counts as zoomed until the window is left.
	 */
	private synchronized void autoZoomInVideo() {

		mIsVideoAutoScaled = true;

		BaseVideoView videoView = getVideoView();

		if (videoView == null) {
			return;
		}

		VideoViewZoomController zoomController = videoView.getVideoViewZoomController();

		if (null != zoomController && zoomController.isValid()) {

			try {
				switch (mAutoScalingMode) {
					case aspectFillScreen:
						zoomController.useFullScreen(true);
						break;
					case aspectFill43Box:
						Logger.error("RP-Application", "AspectFill 4:3!!!");
						zoomController.use43BoxScreen(true);
						break;
				}

			} catch (VideoViewZoomController.VideoViewZoomControllerException ve) {
				ve.printStackTrace();
			}
		}
	}

	/**
	 * Turns full screen off through the zoom controller for both modes; the flag is cleared before
	 * the checks, as in autoZoomInVideo.
	 */
	private synchronized void autoZoomOutVideo() {
		mIsVideoAutoScaled = false;

		BaseVideoView videoView = getVideoView();

		if (videoView == null) {
			return;
		}

		VideoViewZoomController zoomController = videoView.getVideoViewZoomController();

		if (null != zoomController && zoomController.isValid()) {
			try {
				zoomController.useFullScreen(false);
			} catch (VideoViewZoomController.VideoViewZoomControllerException ve) {
				ve.printStackTrace();
			}
		}
	}

	/**
	 * Called on pause, stop, seek start and progress saves. It measures the time since the last
	 * start stamp and latches mContinuouslyPlayedOverTresholdTime when that time exceeds 5000 ms;
	 * e.g. a stamp at 10000 and a current time of 16000 give 6000 and latch. The stamp is cleared
	 * afterwards, so each stretch is measured once.
	 */
	private void calcContinuousPlaybackDuration() {

		// A stamp of 0 means no stretch is being timed, e.g. after an earlier call already
		// consumed it.
		if (mContinuousPlaybackStartTime == 0) {
			Logger.debug("RP-Gallery", MARK + "missing start time for continuous playback.");
			return;
		}

		// Once true, it stays true until the player is reset for a restart or a clean start, so
		// later calls return here.
		if (mContinuouslyPlayedOverTresholdTime) {
			// already updated
			return;
		}

		long currentTime = System.currentTimeMillis();
		long mContinuousPlaybackDuration = currentTime - mContinuousPlaybackStartTime;
		Logger.debug("RP-Gallery", MARK + "continuous playback duration: " + mContinuousPlaybackDuration);

		if (mContinuousPlaybackDuration > CONTINUOUS_PLAYBACK_TRESHOLD) {
			mContinuouslyPlayedOverTresholdTime = true;
		}

		mContinuousPlaybackStartTime = 0;
	}

	/**
	 * The tip needs an English locale, flag bit 8 set on the item, a local item and at least
	 * TIP_DURATION_THRESHOLD of length.
	 */
	private boolean canDisplayCreateStoryTip() {
		if (!IMPUtil.isEnglishLocale()) {
			return false;
		}

		MediaItem mediaItem = getBoundMediaItem();
		// The duration in seconds is truncated to whole seconds before it is scaled to
		// milliseconds.
		long itemDuration = ((long) mediaItem.getDuration()) * 1000;

		return (mediaItem.getFlags() & 8) != 0 && !mediaItem.isRemote() && itemDuration >= TIP_DURATION_THRESHOLD;
	}

	/**
	 * Cancels the artwork request started by loadArtworkImage; called on focus loss, page reset,
	 * destroy and cancelResolvingArtwork.
	 */
	private void cancelImageLoading() {
		// unload current image
		ImageManager.getInstance().cancelRequest(mImageRequest);
	}

	/**
	 * Called with each progress update. It zooms in when the position enters the open window and
	 * zooms out when the position reaches either edge. With a window of 1500 to 25500, position
	 * 1500 stays out, 1501 zooms in and 25500 zooms out.
	 */
	private void checkVideoAutoZoom(int videoPos) {

		if (mAutoScalingMode == EglVisualSurface.AutoScaling.none) {
			return;
		}

		// The zoom-out branch returns early, and the zoom-in branch runs only from the unzoomed
		// state, so each crossing triggers one call.
		if (mIsVideoAutoScaled) {
			if (videoPos <= mAutoScalingStartTime || videoPos >= mAutoScalingEndOffsetTime) {
				autoZoomOutVideo();
				return;
			}
		}

		if (!mIsVideoAutoScaled) {
			if (videoPos > mAutoScalingStartTime && videoPos < mAutoScalingEndOffsetTime) {
				autoZoomInVideo();
			}
		}
	}

	/**
	 * Runs on the URI completion handler after a resolve. It configures the controls for local or
	 * cast playback and shows the engine info when enabled. It then sets the stored URI on the
	 * current view and marks resolving done, which starts playback if it was already requested.
	 */
	private void completeUriResolving(final VideoPlayerEngineInfo engineInfo, final VideoMediaItemResolver.EngineSelectionLevel engineSelectionLevel,
									  final int lastPosition, final boolean isForChromecast) {

		if (mVideoPlayerControlsView != null) {
			// Pausing on audio focus loss is turned off while a cast session is active.
			mVideoPlayerControlsView.setShouldPausePlaybackOnFocusLoss(!isChromeSessionActive());

			Logger.debug("RP-Gallery", MARK + "Use media scrubbing = " + false);
			// Scrubbing is disabled and allowed only with an explicit pause.
			mVideoPlayerControlsView.enableScrubbing(false);
			mVideoPlayerControlsView.enableUseScrubbingWithExplicitPause(true);

			mInfoText = engineInfo.toString(engineSelectionLevel);
		}

		if (getShowInfoTextSwitch()) {
			setInfoText(mInfoText);
		}

		// show overlay
		showOverlay(-1);

		Uri fMediaUri;
		int fDeliveryType;
		// Read under mLock because the resolver callback writes these fields from another thread.
		synchronized (mLock) {
			fMediaUri = mFinalUriForMediaEngine;
			fDeliveryType = mDeliveryType;
		}

		// If a clean start has cleared the URI in the meantime, nothing is set and resolving is
		// not marked done.
		if (fMediaUri != null) {
			// set the URI
			getVideoView().setVideoURI(fMediaUri, fDeliveryType);

			// A saved position is applied only when no cast session is active.
			if (lastPosition != 0 && !isChromeSessionActive()) {
				getVideoView().seekTo(lastPosition);
			}

			handleVideoUriResolvingIsDone();
		}
	}

	/**
	 * Hides the progress overlay on the UI thread. As in showProgress, the tracker is told only
	 * when no seek is in progress, so progress shown during seeks is not reported.
	 */
	private void dismissProgress() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {


				Logger.info("RP-Gallery", MARK + "dismissProgress");
				if (mProgressBarOverlay != null) {
					mProgressBarOverlay.setVisibility(View.GONE);
					if (!mIsSeekOperationOngoing) {
						EventTracker.getInstance().onProgressHidden();
					}
				}

				if (mProgressBar != null) {
					mProgressBar.hide();
				}
			}
		});
	}

	/**
	 * Starts playback once per start cycle: mIsVideoStarted, checked and set under mLock, makes
	 * repeated calls do nothing until a reset or a stop clears it. After VIDEO_START_DELEAY_TIME
	 * it shows the view for the current engine and plays. If startVideo returns false because
	 * there are no controls, the player is reset for a restart.
	 */
	private void doStartVideo() {
		synchronized (mLock) {
			Logger.info("RP-Gallery", MARK + "doStartVideo: " + getPagePosition() + " (" + mIsVideoStarted + ")");
			if (mIsVideoStarted) {
				return;
			}

			EventTracker.getInstance().trackEvent(getBoundMediaItem().getEventPrefix() + "Video_Play");
			EventTracker.getInstance().setPlaybackActive(true);

			// Cancels a start still pending from an earlier call, so only one delayed start runs.
			if (mStartVideoDelayedHandler != null) {
				mStartVideoDelayedHandler.removeCallbacksAndMessages(null);
			}

			// new Handler binds to the calling thread's looper, so the delayed start runs on that
			// thread.
			mStartVideoDelayedHandler = new Handler();
			mResetVideoUriOnPlaybackRequest = false;
			mIsVideoStarted = true;

			mStartVideoDelayedHandler.postDelayed(new Runnable() {

				@Override
				public void run() {

					showVideoView();

					if (startVideo()) {
						// Progress is dismissed here only if the player has already reported ready
						// or is paused; otherwise onPlaybackReady dismisses it later.
						if (mIsPlaybackReady || mIsVideoPaused) {
							dismissProgress();
						}
					} else {
						resetPlayerStateForRestart(false, false);
					}
				}
			}, VIDEO_START_DELEAY_TIME);
		}
	}

	/**
	 * Moves local playback to the cast. It saves the current position and duration into the item
	 * and gives the cast view the duration in milliseconds. It then stops the local player, resets
	 * for casting (which reattaches views and starts a new resolve), requests playback, and hands
	 * the saved position to ChromecastManager.
	 */
	private void doSwitchToChromeCastVideoView() {

		synchronized (this) {

			int currentPos = getVideoView().getCurrentPosition();

			getBoundMediaItem().setLastPosition(currentPos);
			// getDuration is in milliseconds and the item stores seconds, e.g. 95400 ms becomes
			// 95.4.
			getBoundMediaItem().setDuration((double) (getVideoView().getDuration()) / MILLISECOND_IN_SECOND);

			// The int cast applies before the multiplication, so 95.4 s becomes 95000 ms here.
			mChromeCastVideoView.setLastKnownStreamDuration((int) getBoundMediaItem().getDuration() * 1000);
			mChromeCastVideoView.setDefaultDuration((int) getBoundMediaItem().getDuration() * 1000);

			if (mVideoPlayerControlsView != null) {
				mVideoPlayerControlsView.setShouldPausePlaybackOnFocusLoss(false);
			}

			// Local playback is stopped before the reset replaces the views.
			getVideoView().stopPlayback();

			// reset player state for remote playback on chrome cast
			resetPlayerForChromeCast(false);

			// request playback
			requestPlayback();

			dismissProgress();
			hideActionOverlay();

			EventTracker.getInstance().setPlaybackActive(false);
			// The position read before stopping is the one passed as the resume position.
			ChromecastManager.getInstance().setResumePosition(currentPos);
		}
	}

	/**
	 * Parses the item's global persistent id as a URL and reads the auto-scaling mode and zoom
	 * window from its query parameters, each with a default when absent. A time of -1 marks an
	 * absent parameter. Any exception turns auto zoom off and restores the defaults.
	 */
	private void extractAutoZoomParametersFromGPID() {
		MediaItem mediaItem = getBoundMediaItem();

		if (mediaItem == null) {
			return;
		}

		try {
			URL toBeParsed = new URL(mediaItem.getGlobalPersistentId());
			mAutoScalingMode = EglVisualSurface.AutoScaling.fromId(toBeParsed.getQueryParameter(RealTimesGroup.autoScalingQueryKey, EglVisualSurface.AutoScaling.none.ordinal()));

			if (mAutoScalingMode != EglVisualSurface.AutoScaling.none) {

				long zoomStartTime = toBeParsed.getQueryParameter(RealTimesGroup.presetQueryKey, -1L);
				// A missing start parameter gives AUTO_SCALING_DEFAULT_START_TIME, 1500 ms.
				mAutoScalingStartTime = (zoomStartTime == -1) ? AUTO_SCALING_DEFAULT_START_TIME : zoomStartTime;

				// Without an end parameter, the end is the item length minus 4500 ms, e.g. a 30 s
				// item gives 25500 ms; a given value is used as is.
				long zoomEndOffsetTime = toBeParsed.getQueryParameter(RealTimesGroup.proxyQueryKey, -1L);
				// the duration is in seconds, the zoom times are in milliseconds
				mAutoScalingEndOffsetTime = (zoomEndOffsetTime == -1) ? (long) (mediaItem.getDuration() * MILLISECOND_IN_SECOND) - AUTO_SCALING_DEFAULT_END_OFFSET_TIME : zoomEndOffsetTime;
			}

		} catch (Exception e) {
			Logger.warn("RP-Gallery", MARK + "Error extracting autoscaling parameters: " + e.getMessage());
			mAutoScalingMode = EglVisualSurface.AutoScaling.none;
			mAutoScalingStartTime = AUTO_SCALING_DEFAULT_START_TIME;
			mAutoScalingEndOffsetTime = AUTO_SCALING_DEFAULT_END_OFFSET_TIME;
		}
	}

	/**
	 * Maps a resolver error type to the tracker status: type 1 gives 3, and every other type gives
	 * 2.
	 */
	private static int getEventTrackerErrorStatus(int errorType) {
		switch(errorType) {
			case 1:
				return 3;
		}

		return 2;
	}

	/**
	 * Chooses the alert title for a resolver error type. Types 1 and 5 share the optimising-video
	 * title, and type 2 and unknown types get the general playback error title.
	 */
	private String getErrorTitle(int errorType) {
		switch(errorType){

			case 3:
				return getString(R.string.videoplayer_message_uploadrequired);

			case 1:
			case 5:
				return getString(R.string.videoplayer_title_optimising_video);

			case 4:
				return getString(R.string.playback_err_title);

			case 2:
			default:
				return getString(R.string.videoplayer_title_playbackerror);
		}


	}

	/**
	 * Builds the optimising message from an estimate in seconds. Minutes round up and hours keep
	 * one decimal: 59 gives 59 seconds, 60 one minute, 61 gives 2 minutes, 3600 one hour and 5400
	 * gives 1.5 hours.
	 */
	@SuppressLint("DefaultLocale")
	private String getOptimisingVideoMessage(long estimatedTimeInSeconds){
		String resultString;

		int countFormatId;
		String countString;

		Resources resources = getResources();

		if (estimatedTimeInSeconds > MIN_DISPLAY_RETRY_TIME_SECONDS) {

			if (estimatedTimeInSeconds < SECONDS_IN_MINUTE) {
				countFormatId = R.string.unit_seconds;
				countString = Long.toString(estimatedTimeInSeconds);
			} else if (estimatedTimeInSeconds == SECONDS_IN_MINUTE) {
				countFormatId = R.string.unit_minute;
				countString = resources.getString(R.string.value_one);
			} else if (estimatedTimeInSeconds < SECONDS_IN_HOUR) {
				countFormatId = R.string.unit_minutes;
				countString = Integer.toString((int) Math.ceil(estimatedTimeInSeconds / (float) SECONDS_IN_MINUTE));
			} else if (estimatedTimeInSeconds == SECONDS_IN_HOUR) {
				countFormatId = R.string.unit_hour;
				countString = resources.getString(R.string.value_one);
			} else {
				countFormatId = R.string.unit_hours;
				// String.format without a Locale uses the default locale, so the decimal separator
				// can be a comma.
				countString = String.format("%.1f", estimatedTimeInSeconds / (float) SECONDS_IN_HOUR);
			}

			resultString = resources.getString(R.string.videoplayer_error_optimising_video_with_estimate,
					countString, resources.getString(countFormatId));

		} else if (estimatedTimeInSeconds > 0) {
			resultString = resources.getString(R.string.videoplayer_error_optimising_video_in_seconds);
		} else {
			resultString = resources.getString(R.string.videoplayer_error_optimising_video);
		}

		return resultString;
	}
	
	/**
	 * Gets th show info text switch.
	 *
	 * @return the switch value
	 */
	public static boolean getShowInfoTextSwitch() {
		// The static Boolean is shared by every page and stays cached until setShowInfoTextSwitch
		// replaces it.
		if (mShowInfoTextSwitch == null) {
			mShowInfoTextSwitch = AppSettings.getBoolean(SHOW_INFO_TEXT_SETTING_NAME, false);
		}
		
		return mShowInfoTextSwitch;
	}

	/**
	 * Message for a resolver error type. For type 1 the extras are read as a Long estimate in
	 * seconds; extras of any other type count as 0 and give the plain optimising message.
	 */
	private String getVideoErrorMessage(int errorType, Object errorTypeInfo) {
		switch(errorType){

			case 1:

				long estimatedTimeInSeconds = 0;

				// Any non-Long extras value, null included, leaves the estimate at 0.
				if (errorTypeInfo instanceof Long) {
					estimatedTimeInSeconds = (Long)errorTypeInfo;
				}

				return getOptimisingVideoMessage(estimatedTimeInSeconds);

			case 3:
				return getString(R.string.pc_err_update_required);

			case 2:
				return getString(R.string.videoplayer_error_legal);

			case 4:
				return getString(R.string.playback_err_not_available);

			case 5:
				return getString(R.string.videoplayer_error_optimising_video);

			default:
				return getString(R.string.videoplayer_error_general);
		}
	}

	/**
	 * Reports full-screen zoom from the current view's controller. It returns false when there is
	 * no view or the controller is invalid, so toggleFullVideoScreenMode then asks for full
	 * screen.
	 */
	private boolean getVideoFullScreenMode() {

		BaseVideoView videoView = getVideoView();

		if (videoView != null) {

			VideoViewZoomController controller = videoView.getVideoViewZoomController();

			if (controller != null &&
			    controller.isValid()) {
				return controller.isFullScreen();
			}
		}

		return false;
	}

	/**
	 * Starts story creation for the bound item after refreshMediaEntity completes; unlike the
	 * share handler, it runs whatever the success flag says.
	 */
	private void handleCreateStoryAction() {
		refreshMediaEntity(new MediaPresenterPage.MediaItemRefreshCompletionHandler() {

			@Override
			public void onMediaItemRefreshCompleted(boolean success) {

				MediaItem mediaItem = getBoundMediaItem();
				Selection selection = new Selection(mediaItem);
				StoryCreationAction handler = new StoryCreationAction(selection);
				handler.execute(-1);
			}
		});
	}

	/**
	 * A double tap toggles full-screen zoom through the zoom controller.
	 */
	private void handleDoubleTap(MotionEvent e) {
		toggleFullVideoScreenMode();
	}

	/**
	 * Shares only after a successful refresh. It records share source 17 and then calls the base
	 * class share handler directly.
	 */
	private void handleHeroShareAction() {
		refreshMediaEntity(new MediaPresenterPage.MediaItemRefreshCompletionHandler() {

			@Override
			public void onMediaItemRefreshCompleted(boolean success) {
				if (success) {
					EventTracker.getInstance().setShareSource(17);
					VideoMediaPresenterPage.super.handleShareButton();
				}
			}
		});
	}

	/**
	 * Acts on the upload state. Waiting starts an upload, after sign-in if needed. Uploading
	 * offers to cancel the transfers to the device returned by getDevice(8). Done shows an
	 * information alert.
	 */
	private void handleHeroUploadAction() {
		final ActionManager actionManager = ActionManager.getInstance();

		EventTracker.getInstance().setShareSource(17);

		final Device cloudDevice = DeviceManager.getInstance().getDevice(8);

		if (getUploadingState() == UploadingStates.WaitForUpload) {
			if (!UIUtils.isUserSignedIn()) {
				// After a successful sign-in the item is refreshed and its state is checked again,
				// so an upload starts only if the item is still waiting for one.
				SignInPopover signInPopover = new SignInPopover(1);
				signInPopover.show(mHeroUploadButton, new SignInPopover.SignInPopoverListener() {

					@Override
					public void signInPopoverDidComplete(boolean signInSuccessful) {
						if (signInSuccessful) {
							refreshMediaEntity(new MediaPresenterPage.MediaItemRefreshCompletionHandler() {

								@Override
								public void onMediaItemRefreshCompleted(boolean success) {

									if (success && getUploadingState() == UploadingStates.WaitForUpload) {
										startUpload();
									}
								}
							});
						}
					}
				});

			} else {
				startUpload();
			}

		} else if (getUploadingState() == UploadingStates.Uploading) {

			// prompt for action
			AlertPresenter.showChoice(R.string.videoplayer_title_upload, R.string.videoplayer_message_upload, R.string.videoplayer_button_cancelupload, R.string.dialog_button_ok, new ViewController.PresentationCompletionHandler() {

				@Override
				public void viewControllerDidFinishPresentation(ViewController viewController, int buttonIndex) {

					// Only button index 1 cancels the transfers; any other index just closes the
					// choice.
					if (buttonIndex == 1) {
						actionManager.cancelTransfersTo(getBoundMediaItem(), cloudDevice);
					}
				}

			});

		} else if (getUploadingState() == UploadingStates.UploadDone) {

			AlertPresenter.showAlert(R.string.videoplayer_title_uploaded, R.string.videoplayer_message_uploaded, R.string.dialog_button_ok, null);
		}
	}

	/**
	 * Prepares the player before requesting playback. An error state gets a clean start. A
	 * cast-ready state whose session has ended gets a clean start that keeps the resume flag. A
	 * non-cast state with an active session is reset for casting. Otherwise the current setup is
	 * reused.
	 */
	private void handlePlaybackAction() {

		if(mPlayerState==PLAYER_STATE_ERROR){
			Logger.error("RP-ChromeCast" , "reset player from handle playback error ");

			resetPlayerForCleanStart(true, false);
		}
		// if chrome disconnected from previous state
		else	if (mPlayerState == PLAYER_STATE_READY_FOR_CASTING
		    && !ChromecastManager.isSessionActive()) {
			resetPlayerForCleanStart(true, mIsResumeFlagOverriden);
		}

		// switch to chrome presentation
		else if (mPlayerState != PLAYER_STATE_READY_FOR_CASTING
		    && ChromecastManager.isSessionActive()) {
			resetPlayerForChromeCast(true);
		}

		requestPlayback();
	}

	/**
	 * Static upload helper used by the upload alert. When the user is signed out, the upload is
	 * deferred through runAfterSignIn, which requires the current activity to be a Home.
	 */
	private static void handleRequestUpload(final MediaItem item) {
		if (UIUtils.isUserSignedIn()) {

			uploadItem(item);

		} else {

			// prompt for sign in
			Runnable task = new Runnable() {

				@Override
				public void run() {

					uploadItem(item);
				}
			};

			((Home) App.getInstance().getCurrentActivity()).runAfterSignIn(task, 2);
		}
	}

	private void handleSingleTap(MotionEvent e) {
		toggleOverlay();
	}

	/**
	 * Hides the artwork and hero buttons on the UI thread; does nothing before the page layout
	 * exists.
	 */
	private void hideActionOverlay() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				Logger.info("RP-Gallery", MARK + "hideActionOverlay");
				if (mArtworkOverlay != null) {
					mArtworkOverlay.setVisibility(View.GONE);
					mArtworkView.setVisibility(View.GONE);

					updateActionButtonState(false, false);
				}
			}
		});
	}

	private void hideSubtitleView() {
		if (mSubtitleTextView != null) {
			mSubtitleTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Pushes the bound item's duration and artwork to the video views and wires the controls for
	 * this item; it runs on bind and at the end of every clean start. The play button replays
	 * through handlePlaybackAction after a restart reset and otherwise toggles play and pause.
	 */
	private void init() {
		MediaItem item = getBoundMediaItem();

		if (item != null) {
			// All views first get exact milliseconds; the cast view's value is then overwritten
			// with whole seconds times 1000, so 12.7 s gives 12700 and then 12000.
			setPlaybackDuration((int) (item.getDuration() * MILLISECOND_IN_SECOND));

			URL imageUrl = item.getArtworkURL();

			mChromeCastVideoView.setLastKnownStreamDuration((int) item.getDuration() * 1000);
			mChromeCastVideoView.setDefaultDuration((int) item.getDuration() * 1000);
			mChromeCastVideoView.setPlaceholderImageURL(imageUrl);
			mChromeCastVideoView.setMediaItem(item);

			// The cast view is visible only while casting; INVISIBLE keeps its layout space,
			// unlike GONE.
			if (ChromecastManager.getInstance().isCasting()) {
				mChromeCastVideoView.setVisibility(View.VISIBLE);
			} else {
				mChromeCastVideoView.setVisibility(View.INVISIBLE);
			}

			boolean shouldUseBufferingProgress = isUseBufferingProgress(item);

			Logger.debug("RP-Gallery", MARK + "Use buffering progress = " + shouldUseBufferingProgress);

			mVideoPlayerControlsView.setUseBufferingProgress(shouldUseBufferingProgress);
			mVideoPlayerControlsView.setVisibilityController(this);

			mVideoPlayerControlsView.setPlayButtonActionRunnable(new Runnable() {

				@Override
				public void run() {

					boolean shouldResume;
					synchronized (mLock) {
						shouldResume = mPlayerState == PLAYER_STATE_READY_FOR_LOCAL_RESTART;
					}

					if (shouldResume) {
						handlePlaybackAction();

					} else {

						mVideoPlayerControlsView.togglePlayPause();
					}
				}

			});
		}
	}

	/**
	 * Treats an error as a codec error when there is no player or the player has not passed 500
	 * ms; e.g. a failure at 300 ms counts and one at 2000 ms does not. A failing position query
	 * counts as not a codec error.
	 */
	private static boolean isCodecError(MediaPlayer mp) {
		if (mp != null) {
			try {
				if (mp.getCurrentPosition() > 500) {
					return false;
				}
			} catch (Exception e) {
				Logger.error("RP-Gallery", MARK + "isCodecError: " + e.getMessage());
				return false;
			}
		}

		return true;
	}

	/**
	 * Buffering progress is used when the item's device code shares any bit with the mask 0x139c.
	 */
	private static boolean isUseBufferingProgress(MediaItem mediaItem) {
		int deviceCode = mediaItem.getDeviceCode();

		return (deviceCode & 0x139c) != 0;
	}

	/**
	 * Load the artwork image.
	 */
	private void loadArtworkImage() {

		// get image manager
		ImageManager imageManager = ImageManager.getInstance();

		// get media item
		MediaItem mediaItem = getBoundMediaItem();

		// get artwork url
		URL artworkUrl = mediaItem.getArtworkURL();
		// Without an artwork URL, mLoadedState stays LOADED_NONE, so the next focus tries to load
		// again.
		if (artworkUrl == null) {

			Logger.error("RP-Gallery", MARK + "loadArtworkImage missing artwork for item: " + mediaItem);
			return;
		}

		// request a synchronous image
		Image image = imageManager.getCachedImage(artworkUrl, ARTWORK_TARGET_SIZE, ARTWORK_TARGET_SIZE, 3);
		// A cached image is shown at once. Otherwise the asynchronous result arrives in
		// imageRequestDidComplete, which sets it on the UI thread.
		if (image != null) {

			mArtworkView.setImage(image);
			mLoadedState = LOADED_ARTWORK;
		} else {

			// request async image
			ImageRequestOptions options = new ImageRequestOptions();
			options.setQuality(5);
			options.setSizeMode(0);
			options.setFitMode(0);

			mImageRequest = imageManager.requestImage(artworkUrl, ARTWORK_TARGET_SIZE, ARTWORK_TARGET_SIZE, 1, options, this);
		}
	}

	/**
	 * Prefers the subtitle already selected in SubtitlesManager, falls back to the item's default
	 * subtitle, and loads that into the current view; when there is neither, nothing is loaded.
	 */
	private void loadDefaultSubtitles() {
		Subtitle subtitle = SubtitlesManager.getInstance().getSelectedSubtitle();

		if (subtitle == null) {
			subtitle = SubtitlesManager.getInstance().getDefaultSubtitle(getBoundMediaItem());
		}

		if (subtitle != null) {
			SubtitlesManager.getInstance().chooseSubtitles(subtitle);
			getVideoView().loadSubtitles(subtitle);
		}
	}

	/**
	 * Reloads the current selection after action 26 or 27 completes, passing it on even when it is
	 * null.
	 */
	private void loadSelectedSubtitles() {
		Subtitle subtitle = SubtitlesManager.getInstance().getSelectedSubtitle();
		getVideoView().loadSubtitles(subtitle);
	}

	/**
	 * Reports the end of a playback session. It marks the session reported, computes latency from
	 * the ready time and tracks the finish with mStatus. It then posts the finish notification
	 * and, for local views, saves progress and ends the server session. Exceptions are logged and
	 * swallowed, so callers carry on with their reset.
	 */
	private void postPlaybackCompleted() {
		Logger.debug("RP-Gallery", MARK + "postPlaybackCompleted");

		if (mStatus == 0) {
			mStatus = 1;
		}

		try {

			synchronized (mLock) {
				mIsPlaybackSessionReported = true;
			}
			// get media item
			long playbackLatency = 0;

			// Latency stays 0 when ready was never reported and the start time is still 0.
			if (mVideoPlaybackReadyStartTime > 0) {
				playbackLatency = System.currentTimeMillis() - mVideoPlaybackReadyStartTime;
			}

			MediaItem mediaItem = getBoundMediaItem();
			EventTracker.getInstance().setPlaybackActive(false);
			EventTracker.getInstance().trackPlaybackFinished(mediaItem, playbackLatency, mStatus);

			// send terminate player notification
			NotificationCenter.getInstance().postNotification(NOTIFICATION_VIDEO_PLAYER_CONTROLLER_DID_FINISH, null, this);

			BaseVideoView fVideoView = getVideoView();
			// Progress saving and the session stop are skipped for the cast view.
			if (fVideoView != null && ! (fVideoView instanceof ChromeCastVideoView)) {

				updateMediaInfo(false);

				stopPlaybackSession(mediaItem);

			}

			SubtitlesManager.getInstance().cleanupOnVideoEnded();

		} catch (Exception pe) {
			Logger.debug("RP-Gallery", MARK + "Exception during playback completion: " + pe);
		}
	}

	private void prepareVideoPlayerControls() {
		if (mVideoPlayerControlsView != null) {
			mVideoPlayerControlsView.prepare();
		}
	}

	/**
	 * Marks playback as wanted and switches the UI from artwork to the player with progress
	 * showing. The actual start happens in startPlaybackIfNeeded if resolving is already done, and
	 * otherwise later from handleVideoUriResolvingIsDone.
	 */
	private void requestPlayback() {
		mIsPlaybackRequested = true;

		hideActionOverlay();

		// pause image loading
		ImageManager.getInstance().pauseLoading();

		showProgress();

		setControlsFrameVisible(true);

		startPlaybackIfNeeded();
	}

	/**
	 * Returns the page to its artwork state: hides the three video views, clears the info text,
	 * restores the upload label and hides progress and overlay. The guard on mSystemVideoView
	 * makes it do nothing before the views are attached.
	 */
	private void resetOverlay() {
		if (mSystemVideoView != null) {
			mSystemVideoView.setVisibility(View.GONE);
			mChromeCastVideoView.setVisibility(View.GONE);
			mHlsSpecialVideoView.setVisibility(View.GONE);
			mStartPresentationButton.setEnabled(true);

			mInfoText = "";
			mInfoTextView.setText(mInfoText);
			mInfoTextView.setVisibility(View.GONE);

			mHeroUploadButton.setText(R.string.cta_upload);

			dismissProgress();
			hideActionOverlay();
		}
	}

	/**
	 * Clean start that reattaches views and resolves again but keeps the controls. The new
	 * resolver is told whether casting is on. The state is set to READY_FOR_CASTING only after the
	 * reset, which itself sets READY_FOR_CLEAN_START.
	 */
	private void resetPlayerForChromeCast(boolean shouldSetCurrentMediaItem) {
		Logger.info("RP-Gallery", MARK + "resetPlayerForChromeCast: " + getPagePosition());

		resetPlayerForCleanStart(true, true, false, true);

		if(shouldSetCurrentMediaItem && mChromeCastVideoView != null) {
			mChromeCastVideoView.setMediaItem(getBoundMediaItem());
		}

		synchronized (mLock) {
			mPlayerState = PLAYER_STATE_READY_FOR_CASTING;
		}
	}

	/**
	 * Full clean start that resets the controls and resolves again whenever views are reattached.
	 */
	private void resetPlayerForCleanStart(boolean attachVideoViews, boolean isResume) {
		resetPlayerForCleanStart(attachVideoViews, isResume, true, true);
	}

	/**
	 * Reattaches the views and resets the controls without resolving again, then leaves the state
	 * at PLAYER_STATE_ERROR, so the next play action performs a full clean start.
	 */
	private void resetPlayerForErrorState() {
		Logger.info("RP-Gallery", MARK + "resetPlayerForErrorState: " + getPagePosition());

		resetPlayerForCleanStart(true, false, true, false);

		synchronized (mLock) {
			mPlayerState = PLAYER_STATE_ERROR;
		}
	}

	/**
	 * Used when a cast session ends. It keeps the views and controls, and sets the override so
	 * isResumeOverrirde reports true to the new resolver. The resolve is started here because a
	 * reset without reattaching views skips it.
	 */
	private void resetPlayerForLocalResume() {
		Logger.info("RP-Gallery", MARK + "resetPlayerForLocalResume: " + getPagePosition());

		resetPlayerForCleanStart(false, true, false, true);
		synchronized (mLock) {
			mIsResumeFlagOverriden = true;
			mPlayerState = PLAYER_STATE_READY_FOR_LOCAL_RESUME;
		}
		startThreadForInitPlayer(VideoMediaItemResolver.EngineSelectionLevel.MainEngineSelection);

	}

	/**
	 * Pauses local playback when the page loses focus or a dialog opens. If the player is already
	 * paused or the hero frame is up, it only shows the overlay, with controls when the hero frame
	 * was visible. Otherwise it asks the controls to pause and then checks the result.
	 */
	private void resetPlayerForPause() {
		Logger.info("RP-Gallery", MARK + "resetPlayerForPause: " + getPagePosition());

		synchronized (mLock) {

			mIsVideoStarted = false;
			boolean showControls = mHeroFrame.getVisibility() == View.VISIBLE;

			// already paused or showing the hero controls
			if (mIsVideoPaused || showControls) {
				showActionOverlay(showControls);
				return;
			}

			if (mVideoPlayerControlsView != null) {
				try {
					mVideoPlayerControlsView.pause(false);

				} catch (Exception e) {
					// ignore
				}
			}

			// mIsVideoPaused is checked again after the pause call; it is true only if
			// onPlaybackPaused ran in between, since mLock is reentrant on this thread. Otherwise
			// the player is reset for a restart.
			if (mIsVideoPaused) {
				mPlayerState = PLAYER_STATE_PAUSED;

				showActionOverlay();

			} else {
				resetPlayerStateForRestart(false, false);
			}
		}
	}

	/**
	 * Returns to a restartable state without dropping the resolved URI. It stops playback, leaves
	 * full screen, shows the artwork overlay and resets the controls, flags and timers. It also
	 * sets mResetVideoUriOnPlaybackRequest so the next request sets the URI again. Passing
	 * keepMediaPlayer, as onCompletion does, skips the media player reset.
	 */
	private void resetPlayerStateForRestart(boolean showControls, boolean keepMediaPlayer) {
		Logger.info("RP-Gallery", MARK + "resetPlayerStateForRestart: " + getPagePosition() + " (" + showControls + ")");

		// stop playback
		BaseVideoView videoView = getVideoView();
		// Failures while stopping are ignored, so the flags below are reset in every case.
		try {
			if (videoView != null) {

				if (videoView.isPlaying()) {
					videoView.stopPlayback();
				}
			}

			setVideoFullScreenMode(false);
		} catch (Exception e) {
			// ignore
		}

		showActionOverlay(showControls);

		synchronized (mLock) {
			if (mVideoPlayerControlsView != null) {
				mVideoPlayerControlsView.reset();
				mVideoPlayerControlsView.setPlayPauseButtonsEnabled(true);

				mChromeCastVideoView.setTitleBarText(null);
			}

			mIsVideoPaused = false;
			mIsVideoStarted = false;
			mResetVideoUriOnPlaybackRequest = true;
			mIsPlaybackReady = false;
			mIsErrorState = false;
			mInitialPlayerStartTime = 0;
			mOnErrorRestartCount = 0;
			mContinuousPlaybackStartTime = 0;
			mContinuouslyPlayedOverTresholdTime = false;
			mVideoPlaybackReadyStartTime = 0;
			mIsVideoAutoScaled = false;

			// reset media player (except when keeping it after playback completion)
			if (!keepMediaPlayer && mIsPlaybackRequested && videoView != null) {
				if (!videoView.resetMediaPlayer(null)) {
					Logger.error("RP-ChromeCast", "reset player for restart");
					resetPlayerForCleanStart(true,false);
				} else {
					mIsPlaybackRequested = false;
					mPlayerState = PLAYER_STATE_READY_FOR_LOCAL_RESTART;
				}
			} else {
				mIsPlaybackRequested = false;
				mPlayerState = PLAYER_STATE_READY_FOR_LOCAL_RESTART;
			}
		}
	}

	/**
	 * Detaches this page from a view's callbacks, so a destroyed page receives no more player
	 * events.
	 */
	private void resetVideoListeners(BaseVideoView videoView) {
		if (videoView == null)
			return;

		videoView.setOnCompletionListener(null);
		videoView.setOnErrorListener(null);
		videoView.setOnPlaybackListener(null);
	}

	/**
	 * Turns a resolver failure into an alert, taking the title, message and tracker status from
	 * the error type, and stops any cast. Exceptions without a type are ignored. An
	 * HlsNotReadyException cause makes the alert close the presentation instead of resetting to
	 * the error state.
	 */
	private void resolvePlayerException(VideoPlayerException ex) {

		final Integer errorType = ex.getErrorType();
		final Object errorTypeInfo = ex.getExtras();

		if(errorType==null){
			return;
		}

		final String title = getErrorTitle(errorType);
		final String msg = getVideoErrorMessage(errorType, errorTypeInfo);

		mStatus = getEventTrackerErrorStatus(errorType);

		// reset the chrome session
		if (ChromecastManager.getInstance().isCasting()) {
			try {
				ChromecastManager.getInstance().castMediaItem(null, false, true);
			} catch (UncastableItemException uce) {
				// ignored
			}
		}

		// Computed before the UI-thread hop because the runnable needs the value from the
		// exception.
		boolean resetVideoPlayerOnError = !(ex.getCause() instanceof HlsNotReadyException);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				showError(title, msg, getString(R.string.dialog_button_ok), resetVideoPlayerOnError);
			}
		});
	}

	/**
	 * Retries playback with the same URI after an error. It counts the retry, and a nonzero count
	 * keeps onError from restarting silently again. It then clears the readiness and started
	 * flags, resets the player and sets the URI again before requesting playback.
	 */
	private void restartPlayback() {
		mOnErrorRestartCount++;
		mResetVideoUriOnPlaybackRequest = false;
		mIsPlaybackReady = false;
		mInitialPlayerStartTime = 0;

		// reset player to address the edge case of onError fired twice
		getVideoView().resetMediaPlayer(null);

		// The error flag is cleared only after the player reset, so onError still drops an error
		// raised during the reset.
		mIsErrorState = false;

		mIsVideoStarted = false;

		getVideoView().setVideoURI(mFinalUriForMediaEngine, mDeliveryType);

		requestPlayback();
	}


	/**
	 * Cancels transcoding, then restarts playback on the calling thread's looper after
	 * NO_TRANSCODE_PLAYBACK_RESTART_DELAY_TIME.
	 */
	private void restartPlaybackWithoutTranscode() {
		ActionManager.getInstance().cancelTranscoding();

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				restartPlayback();
			}
		}, NO_TRANSCODE_PLAYBACK_RESTART_DELAY_TIME);
	}

	/**
	 * Shows or hides the player controls and switches the overlay timeout with them. The volume
	 * bar sits volume_bar_bottom_margin above the bottom while controls show and at 0 otherwise.
	 * Does nothing before the footer layout exists.
	 */
	private void setControlsFrameVisible(boolean visible) {
		if (mPlayerControlsFrame != null) {
			setIsTimeoutModeEnabled(visible);

			mPlayerControlsFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
			mVideoPlayerControlsView.setCanDisplayVolumeBar(visible);

			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mVolumeControl.getLayoutParams();
			marginLayoutParams.setMargins(0, 0, 0, visible ? (int) mVolumeControl.getResources().getDimension(R.dimen.volume_bar_bottom_margin) : 0);

			mControlsFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
		} 

	}

	private void setInfoText(String text) {
		if (text == null || text.length() == 0) {
			mInfoTextView.setVisibility(View.GONE);
		} else {
			mInfoTextView.setText(text);
			mInfoTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Gives all three views the same default duration in milliseconds; a clean start passes 0.
	 */
	private void setPlaybackDuration(int milis) {
		if (mSystemVideoView != null) {
			mSystemVideoView.setDefaultDuration(milis);
			mChromeCastVideoView.setDefaultDuration(milis);
			mHlsSpecialVideoView.setDefaultDuration(milis);
		}
	}

	/**
	 * Sets the show info text switch.
	 *
	 * @param s the new switch value
	 */
	public static void setShowInfoTextSwitch(boolean s) {
		// Updates the shared cache and persists the value; completeUriResolving reads it on the
		// next resolve.
		mShowInfoTextSwitch = s;
		AppSettings.putBoolean(SHOW_INFO_TEXT_SETTING_NAME, s);
	}

	private void setSubtitleText(CharSequence text) {
		if (mSubtitleTextView != null) {
			mSubtitleTextView.setText(text);
		}
	}

	/**
	 * Sets full-screen zoom on the current view when its controller is valid; zoom errors are only
	 * printed.
	 */
	private void setVideoFullScreenMode(boolean fullScreenMode) {
		BaseVideoView videoView = getVideoView();

		if (videoView != null) {

			VideoViewZoomController controller = videoView.getVideoViewZoomController();

			if (controller != null &&
					controller.isValid()) {

				try {

					controller.useFullScreen(fullScreenMode);

				} catch (VideoViewZoomController.VideoViewZoomControllerException ve) {
					ve.printStackTrace();
				}
			}
		}
	}

	/**
	 * Registers this page for completion, error and playback callbacks; attachVideoViews calls it
	 * for each new view.
	 */
	private void setVideoListeners(BaseVideoView videoView) {

		if (videoView == null) {
			return;
		}

		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnPlaybackListener(this);
	}

	/**
	 * Hero buttons are offered after completion only when no cast session is active; the item
	 * argument is not consulted.
	 */
	private boolean shouldShowHeroButtons(MediaItem mediaItem) {
		return !isChromeSessionActive();
	}

	private void showActionOverlay() {
		showActionOverlay(false);
	}

	/**
	 * Shows the artwork and either the start button or the hero frame on the UI thread;
	 * showControls asks for the hero frame.
	 */
	private void showActionOverlay(final boolean showControls) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				Logger.info("RP-Gallery", MARK + "showActionOverlay");
				if (mArtworkOverlay != null) {

					mArtworkOverlay.setVisibility(View.VISIBLE);
					mArtworkView.setVisibility(View.VISIBLE);

					Logger.debug("RP-VideoPlayer", "show action overlay from showActionOverlay: " + showControls);

					updateActionButtonState(true, showControls);
				}
			}
		});
	}

	/**
	 * Shows the tip at most once: the static flag and the setting are both set before the toast.
	 */
	private void showCreateStoryTipIfNeeded() {
		if (sDidShowCreateStoryTip || !canDisplayCreateStoryTip()) {
			return;
		}

		sDidShowCreateStoryTip = true;

		AppSettings.putBoolean(sCreateStoryTipPref, true);
		ToastUtils.showToast(App.getInstance(), R.string.videoplayer_create_story_tip);
	}

	/**
	 * Shows the alert and resets the player to the error state when it is dismissed.
	 */
	private void showError(String title, String message, String buttonTitle) {
		showError(title, message, buttonTitle, true);
	}

	/**
	 * Maps a media player error to a message and a tracker status, then shows the playback error
	 * alert. For MEDIA_ERROR_UNKNOWN the extra code selects the message: -10, -4 and -2 have their
	 * own strings, and other codes use the general one.
	 */
	private void showMediaError(int reason, int extra) {

		int msgId = R.string.videoplayer_error_general;

		switch (reason) {
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:

				switch (extra) {
					case -10:
						msgId = R.string.media_file_corrupted;
						mStatus = 5;
						break;

					case -4:
						msgId = R.string.media_file_type_not_supported;
						mStatus = 2;
						break;

					case -2:
						msgId = R.string.error_due_to_cancelation;
						mStatus = 4;
						break;

					default:
						// use default
						mStatus = 2;
						break;
				}
				break;

			// MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK
			case 200:
				Logger.debug("RP-Gallery", MARK + " MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK !");
				mStatus = 3;
				break;

			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				Logger.debug("RP-Gallery", MARK + " MediaPlayer.MEDIA_ERROR_SERVER_DIED !");
				mStatus = 3;
				break;

			default:
				//use default value
				mStatus = 2;
				break;
		}

		Resources resources = App.getInstance().getCurrentActivity().getResources();
		showError(resources.getString(R.string.videoplayer_title_playbackerror),  resources.getString(msgId), resources.getString(R.string.dialog_button_ok));
	}

	/**
	 * For items that cannot play here: on TV it only informs, and elsewhere it offers to open the
	 * URI through an ACTION_VIEW intent. Either way the player is reset for a restart when the
	 * alert closes. A page that is not primary just drops its progress.
	 */
	private void showOpenInBrowserAlert(final Uri uri) {

		dismissProgress();

		if (!isPrimaryPage()) {
			return;
		}

		if (AppSettings.getInstance().isTv()) {

			AlertPresenter.showAlert(R.string.videoplayer_title_unable_to_play, R.string.videoplayer_error_unable_to_play, R.string.ok, new ViewController.PresentationCompletionHandler() {

				@Override
				public void viewControllerDidFinishPresentation(ViewController viewController, int buttonIndex) {

					resetPlayerStateForRestart(false, false);
				}
			});

		} else {

			AlertPresenter.showChoice(R.string.videoplayer_title_unable_to_play, R.string.videoplayer_error_unable_to_play, R.string.videoplayer_button_open_in_web, R.string.cancel, new ViewController.PresentationCompletionHandler() {

				@Override
				public void viewControllerDidFinishPresentation(ViewController viewController, int buttonIndex) {

					// if not cancel
					if (buttonIndex != 0) {

						try {
							Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
							// Failures to start the activity are logged, and the reset below still
							// runs.
							App.getInstance().startActivity(mIntent);

						} catch (Exception e) {
							Logger.error("RP-Gallery", MARK + "showOpenInBrowserAlert: " + e.getMessage());
						}
					}

					resetPlayerStateForRestart(false, false);
				}
			});
		}
	}

	/**
	 * Show the progress overlay.
	 */
	private void showProgress() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {


				Logger.info("RP-Gallery", MARK + "showProgress");
				if (mProgressBarOverlay != null) {
					mProgressBarOverlay.setVisibility(View.VISIBLE);

					// The background is transparent while casting and opaque black otherwise.
					if (ChromecastManager.getInstance().isCasting()) {
						mProgressBarOverlay.setBackgroundColor(0);
					} else {
						mProgressBarOverlay.setBackgroundColor(0xFF000000);
					}
					if (!mIsSeekOperationOngoing) {
						EventTracker.getInstance().onProgressShown();
					}
				}
				if (mProgressBar != null) {
					mProgressBar.show();
				}
			}
		});
	}

	private void showSubtitleView() {
		if (mSubtitleTextView != null) {
			mSubtitleTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When the item can still be transferred to the getDevice(8) device, it offers an upload. When
	 * isTransferredTo reports true, it shows the uploading message instead. Returns true when an
	 * alert was shown, and false otherwise or on a page that is not primary. Either alert resets
	 * the player for a restart when it closes.
	 */
	private boolean showUploadAlert() {

		if (!isPrimaryPage()) {
			return false;
		}

		final MediaItem mediaItem = getBoundMediaItem();
		Device cloudDevice = DeviceManager.getInstance().getDevice(8);

		ActionManager actionManager = ActionManager.getInstance();

		if (actionManager.canTransferToDevice(mediaItem, cloudDevice)) {

			dismissProgress();

			AlertPresenter.showChoice(R.string.videoplayer_title_uploadrequired, R.string.videoplayer_message_uploadrequired, R.string.dialog_button_upload, R.string.dialog_button_cancel, new ViewController.PresentationCompletionHandler() {

				@Override
				public void viewControllerDidFinishPresentation(ViewController viewController, int buttonIndex) {

					if (buttonIndex != 0) {
						handleRequestUpload(mediaItem);
					}

					resetPlayerStateForRestart(false, false);
				}
			});

			return true;

		} else if (actionManager.isTransferredTo(mediaItem, cloudDevice)) {

			dismissProgress();

			AlertPresenter.showAlert(R.string.videoplayer_title_uploadrequired, App.getInstance().getResources().getString(R.string.videoplayer_message_uploading), R.string.dialog_button_ok, new ViewController.PresentationCompletionHandler() {

				@Override
				public void viewControllerDidFinishPresentation(ViewController viewController, int buttonIndex) {

					resetPlayerStateForRestart(false, false);
				}
			});

			return true;
		}

		return false;
	}

	/**
	 * Makes only the view for mPlayerEngine visible, matching the view getVideoView returns.
	 */
	private void showVideoView() {

		synchronized (mLock) {

			if (mPlayerEngine == 1) {
				mChromeCastVideoView.setVisibility(View.VISIBLE);
				mSystemVideoView.setVisibility(View.GONE);
				mHlsSpecialVideoView.setVisibility(View.GONE);

			} else if(mPlayerEngine == 2){
				mChromeCastVideoView.setVisibility(View.GONE);
				mSystemVideoView.setVisibility(View.GONE);
				mHlsSpecialVideoView.setVisibility(View.VISIBLE);
			} else {

				mChromeCastVideoView.setVisibility(View.GONE);
				mSystemVideoView.setVisibility(View.VISIBLE);
				mHlsSpecialVideoView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Recovery for items whose device code is not 8. If the item has a cloud item, it resolves
	 * again restricted to device 8. Otherwise, off TV, it restarts without transcoding if
	 * transcoding was pending, and if not it offers an upload. Returns whether anything was
	 * started, so onError knows whether to show a media error.
	 */
	private boolean startCloudFallback() {
		Logger.debug("RP-Gallery", MARK + "startCloudFallback");

		MediaItem mediaItem = getBoundMediaItem();
		int deviceCode = mediaItem.getDeviceCode();

		if (deviceCode != 8) {

			if (mediaItem.getCloudItem() != null) {

				showProgress();
				startThreadForInitPlayer(VideoMediaItemResolver.EngineSelectionLevel.CloudFallback);

				return true;

			} else if (!AppSettings.getInstance().isTv()) {

				if (wasTranscoding()) {
					restartPlaybackWithoutTranscode();
					return true;
				}

				return showUploadAlert();
			}
		}

		return false;
	}

	/**
	 * Starts an asynchronous resolve of the bound item at the given level. Any running resolve
	 * thread is interrupted first. The resolver is created once per clean start and reused with a
	 * new level and device filter: 8 for cloud fallback and -1 otherwise. A new completion handler
	 * on the calling thread will receive the result.
	 */
	private void startThreadForInitPlayer(VideoMediaItemResolver.EngineSelectionLevel level){
		mEngineSelectionLevel = level;

		if(mInitThread != null) {
			mInitThread.interrupt();
			mInitThread = null;
		}

		Logger.info("RP-Gallery", MARK + "Start resolving media item into asset at level: " + level + " pos: " + getPagePosition());

		// A destroyed page starts nothing, but the old thread has already been interrupted above.
		if(isPageDestroyed()){
			return;
		}

		final VideoMediaItemResolver resolveHandler;
		synchronized (mLock) {

			mIsInitThreadDoneResolving = false;
			MediaItem mediaItem = getBoundMediaItem();

			// The start time is taken on every attempt, but a reused resolver keeps the time it
			// was created with.
			mInitialPlayerStartTime = System.currentTimeMillis();

			if (mMediaItemResolveHandler == null) {
				mMediaItemResolveHandler = new VideoMediaItemResolver(mediaItem, mInitialPlayerStartTime, isResumeOverrirde(), this);
			}

			resolveHandler = mMediaItemResolveHandler;
		}

		int forceDeviceCode;

		if(level==VideoMediaItemResolver.EngineSelectionLevel.CloudFallback) {
			forceDeviceCode = 8;
		}
		else {
			forceDeviceCode = -1;
		}
		resolveHandler.setEngineSelectionLevel(level);
		resolveHandler.setDeviceFilter(forceDeviceCode);
		resolveHandler.setIsForChromeCast(ChromecastManager.getInstance().isCasting());

		mUriCompletionHanlder = new Handler();

		mInitThread = new Thread("VideoPlayerInit-" + System.currentTimeMillis()){

			@Override
			public void run() {

				resolveHandler.resolve();
			}
		};

		mInitThread.start();
	}

	/**
	 * Starts a transfer of the item to the getDevice(8) device only when canTransferToDevice
	 * allows it.
	 */
	private void startUpload() {
		ActionManager actionManager = ActionManager.getInstance();

		Device cloudDevice = DeviceManager.getInstance().getDevice(8);
		final MediaItem mediaItem = getBoundMediaItem();

		if (actionManager.canTransferToDevice(mediaItem, cloudDevice)) {
			actionManager.transferEntity(mediaItem, cloudDevice, null);
		}
	}

	/**
	 * Ends the server session by sending the sid query value of the asset URL through
	 * setItemMetadata; with no asset URL or no sid, nothing is sent.
	 */
	private void stopPlaybackSession(MediaItem mediaItem) {
		Logger.debug("RP-Gallery", MARK + "stopPlaybackSession ++ mVideoPlayURL : " + mAssetUrl);

		if (mAssetUrl !=null) {
			String sessionId = mAssetUrl.getQueryValue("sid");
			if (sessionId != null) {
				Logger.debug("RP-Gallery", MARK + "stopPlaybackSession sessionId: " + sessionId);
				ActionManager.getInstance().setItemMetadata(mediaItem, sessionId);
			}
		}

		Logger.debug("RP-Gallery", MARK + "stopPlaybackSession -- mVideoPlayURL : " + mAssetUrl);
	}

	/**
	 * Called when a cast device is selected. It pauses local playback and asks CastErrorResolver
	 * whether the item can be cast. On an error code, except for items PcMobileHelper recognises,
	 * a presenter offers upload-and-close, cast anyway, or disconnect and resume locally.
	 * Otherwise playback moves to the cast view at once.
	 */
	private synchronized void switchToChromeCastPresentation() {

		Logger.info("RP-ChromeCast", "Switch to chromecast view called.");

		final MediaItem mediaItem = getBoundMediaItem();
		getVideoView().pause();
		hideSubtitleView();

		CastErrorResolver errorResolver = CastErrorResolver.forMediaItem(mediaItem);
		int errorType = errorResolver.getErrorCode();

		if (errorType != 0 && !PcMobileHelper.isPcMobileItem(mediaItem)) {

			final VideoChromeErrorPresenter presenter = new VideoChromeErrorPresenter(mediaItem, errorType);
			presenter.present(new VideoChromeErrorPresenter.ResultListener() {

				@Override
				public void presenterDidFinish(VideoChromeErrorPresenter.ResultAction resultAction) {

					switch (resultAction) {
					case START_UPLOAD_CLOSE_PLAYER:

						try {
							// Stops any cast, then after a successful refresh uploads the item if
							// it has no cloud item. finishPresentation runs without waiting for
							// the refresh callback.
							ChromecastManager.getInstance().castMediaItem(null, false, false);

						} catch (UncastableItemException uie) {
							// ignored
						}

						refreshMediaEntity(new MediaPresenterPage.MediaItemRefreshCompletionHandler() {

							@Override
							public void onMediaItemRefreshCompleted(boolean success) {
								if (success) {
									MediaItem refreshedItem = getBoundMediaItem();
									if(refreshedItem.getCloudItem()==null){
										CloudDevice device = (CloudDevice)DeviceManager.getInstance().getDevice(8);
										ActionManager.getInstance().transferEntity(refreshedItem, device, null);
									}
									else{
										presenter.complete(null);
									}
								}
							}
						});

						finishPresentation();
						break;

					case START_PLAYBACK_ANYHOW:
						doSwitchToChromeCastVideoView();
						break;

					case RESUME_PLAYBACK_DISCONNECT_CHROMECAST:
						try {
							ChromecastManager.getInstance().disconnect();
						} catch (Exception e) {
							Logger.error("RP-ChromeCast", e.getMessage());
						}

						showSubtitleView();
						getVideoView().start();
						break;

					default:
						break;
					}
				}
			});
		} else {

			// request switching to chrome cast view
			doSwitchToChromeCastVideoView();
		}
	}

	/**
	 * Called when the cast session disconnects. It acts only if the cast view is current and a
	 * session object still exists. It resets the cast view, restores subtitles and focus-loss
	 * pausing, saves the cast position into the item, and resolves again for a local resume before
	 * requesting playback.
	 */
	private synchronized void switchToLocalPresentation() {

		BaseVideoView videoView = getVideoView();

		if (videoView != null &&
		    videoView instanceof ChromeCastVideoView &&
		    ChromecastManager.getInstance().getSession() != null) {

			((ChromeCastVideoView)videoView).reset();

			Logger.info("RP-ChromeCast", "Switch to chromecast view called.");

			showSubtitleView();

			if (mVideoPlayerControlsView != null) {
				mVideoPlayerControlsView.setShouldPausePlaybackOnFocusLoss(true);
			}

			final int currentPos = getVideoView().getCurrentPosition();
			getBoundMediaItem().setLastPosition(currentPos);

			resetPlayerForLocalResume();

			requestPlayback();
		}
	}

	private void toggleFullVideoScreenMode() {
		boolean currentMode = getVideoFullScreenMode();

		setVideoFullScreenMode(!currentMode);
	}

	/**
	 * Clears the artwork and marks it unloaded, so the next focus loads it again.
	 */
	private void unloadImage() {
		if (mArtworkView != null) {
			mArtworkView.setImage((Image) null);
		}

		mLoadedState = LOADED_NONE;
	}

	/**
	 * Chooses between the start button and the hero frame. Hero buttons need showControls and
	 * either a completed first run or an enabled hero frame, and then at least one of share or
	 * story must apply. The replay button follows them, and with no eligible hero button the start
	 * button shows instead.
	 */
	private void updateActionButtonState(boolean showArtworkOverlay, boolean showControls) {

		Logger.debug("RP-VideoPlayer", "updateActionButtonState show: " + showArtworkOverlay + " showHeroFrame: " + showControls);
		 if (mArtworkOverlay != null) {
			if (!showArtworkOverlay) {
				mHeroFrame.setVisibility(View.GONE);
				mStartPresentationButton.setVisibility(View.GONE);
			} else {
				boolean showHeroButtons = (isFirstRunCompleted() || AppConfiguration.getInstance().isHeroFrameEnabled()) && showControls;

				int heroFrameVisibility = View.GONE;
				int startPresentationButtonVisibility = View.VISIBLE;

				if (showHeroButtons) {
					MediaItem mediaItem = getBoundMediaItem();
					showHeroButtons = false;

					if (ActionManager.getInstance().isShareable(mediaItem)) {
						mHeroShareButton.setVisibility(View.VISIBLE);
						showHeroButtons = true;
					} else {
						mHeroShareButton.setVisibility(View.GONE);
					}

					boolean displayRtOptions = canDisplayRtOptions();
					if (displayRtOptions) {
						mCreateStoryButton.setVisibility(View.VISIBLE);
						showHeroButtons = true;
					} else {
						mCreateStoryButton.setVisibility(View.GONE);
					}

					mHeroRestartPlaybackButton.setVisibility(showHeroButtons ? View.VISIBLE : View.GONE);
				}

				if (showHeroButtons) {
					heroFrameVisibility = View.VISIBLE;
					startPresentationButtonVisibility = View.GONE;
				}

				mHeroFrame.setVisibility(heroFrameVisibility);
				mStartPresentationButton.setVisibility(startPresentationButtonVisibility);
			}
		}
	}

	/**
	 * Points the transfer observer at the bound item with the hero display, so transfer status
	 * reaches mHeroUploadButton.
	 */
	private void updateHeroMediaTransferObserver() {
		if (mHeroMediaTransferObserver != null) {
			mHeroMediaTransferObserver.setMediaEntity(getBoundMediaItem());
			mHeroMediaTransferObserver.setDisplay(mHeroTransferProgressObserver);
		}
	}

	/**
	 * Saves the playback position, in seconds, to the item through ActionManager. It needs a
	 * positive duration, and transient local items are never saved.
	 */
	private void updateMediaInfo(boolean currentSessionInvalidated) {
		BaseVideoView videoview = getVideoView();
		
		if (videoview == null) {
			return;
		}

		int duration = videoview.getDuration();

		Logger.debug("RP-Gallery", MARK + "updateMediaInfo media duration: " + duration);

		if(duration<= 0) {
			return;
		}

		//updates mContinuouslyPlayedOverTresholdTime
		calcContinuousPlaybackDuration();

		int currentPos = videoview.getCurrentPosition();
		Logger.debug("RP-Gallery", MARK + "updateMediaInfo current position: " + currentPos);
		
		// Unless the session is invalidated, progress is saved only after more than 5000 ms of
		// continuous play or within 5000 ms of the end. For a 60000 ms item with 3 s played:
		// position 20000 is not saved, 56000 is saved as 56.0 and 58500 is saved as 0.
		if (!currentSessionInvalidated && !mContinuouslyPlayedOverTresholdTime && (currentPos + CONTINUOUS_PLAYBACK_TRESHOLD < duration)) {
			Logger.debug("RP-Gallery", MARK + "media item not updated, because it wasn't played long enough.");
			return;
		}
		
		if (duration - currentPos <= PLAYBACK_END_TRESHOLD) {
			
			//set last position to zero, if we are near playback end, when
			//you play again, player will start from beginning
			currentPos = 0;
		}
		
		if (!isTransientLocalItem()  ) {
			Logger.debug("RP-Gallery", MARK + "updateMediaInfo updated to position: " + currentPos);

			ActionManager.getInstance().setItemProgress(getBoundMediaItem(), currentPos / 1000.0);
		}
	}

	/**
	 * Sampled when the item resolves; any pending transfer counts as transcoding here.
	 */
	private void updateTranscodingStatus() {

		ActionManager actionManager = ActionManager.getInstance();
		mWasTranscoding = actionManager.hasPendingTransfers();
	}

	private static void uploadItem(MediaItem mediaItem) {

		CloudDevice device = (CloudDevice) DeviceManager.getInstance().getDevice(8);

		ActionManager.getInstance().transferEntity(mediaItem, device, null);
	}

	private boolean wasTranscoding() {
		return mWasTranscoding;
	}

	/**
	 * Horizontal scrolling of the content is allowed only as the zoom controller decides, and
	 * refused when there is no controller.
	 */
	@Override
	protected boolean canScrollHorizontally(MotionEvent e, float dx, float dy) {

		VideoViewZoomController zoomController = getVideoView().getVideoViewZoomController();

		return zoomController != null && zoomController.canScrollHorizontally(e, dx, dy);
	}

	@Override
	protected boolean canScrollVertically(MotionEvent e, float dx, float dy) {

		VideoViewZoomController zoomController = getVideoView().getVideoViewZoomController();

		return zoomController != null && zoomController.canScrollVertically(e, dx, dy);
	}

	@Override
	public void cancelResolvingArtwork() {
		cancelImageLoading();
	}

	@Override
	public void closePresenter() {
		finishPresentation();
	}

	/**
	 * Adds action 29 when story options apply and action 26 for local items to the base set. A
	 * refresh is requested first, with no completion handler.
	 */
	@Override
	protected ActionSet createAllowedActionSet(int menuId) {

		// refresh DB item
		refreshMediaEntity(null);
		ActionSet actionList = super.createAllowedActionSet(menuId);

		if (canDisplayRtOptions()) {
			actionList.add(29);
		}
		MediaItem item = getBoundMediaItem();
		if (!item.isRemote()) {

			actionList.add(26);
		}

		return actionList;
	}

	/**
	 * Inflates the footer holding the controls, volume bar and info footer, and sets the fields
	 * that setControlsFrameVisible and adjustSubtitlePostion rely on.
	 */
	@SuppressLint("InflateParams")
	@Override
	protected View createFooterOverlayLayout(LayoutInflater inflater) {

		ViewGroup footerOverlayLayout = (ViewGroup) inflater.inflate(R.layout.video_presenter_footer_layout, null, false);

		mVideoPlayerControlsView = (VideoPlayerControlsView) footerOverlayLayout.findViewById(R.id.media_overlay);

		mControlsFrame = (ViewGroup) footerOverlayLayout.findViewById(R.id.controls_frame);
		mPlayerControlsFrame = (ViewGroup) footerOverlayLayout.findViewById(R.id.player_controls_frame);
		mVolumeControl = (ViewGroup) footerOverlayLayout.findViewById(R.id.volume_control_bar);
		// setup the presenter footer info
		mPresenterFooterInfo = (MediaPresenterPageFooterInfo) footerOverlayLayout.findViewById(R.id.presenter_footer_info);
		mPresenterFooterInfo.setVisibility(View.VISIBLE);

		return footerOverlayLayout;
	}

	/**
	 * Inflates the page, attaches the video views, wires the hero buttons to onClick, resets the
	 * overlay and installs a touch listener. The listener lets the zoom controller consume events
	 * first and passes the rest to the gesture detector.
	 */
	@Override
	@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
	protected View createPageLayout(LayoutInflater inflater) {

		ViewGroup pageLayout = (ViewGroup) inflater.inflate(R.layout.video_presenter_page_layout, null, false);

		Resources resources = pageLayout.getResources();

		// setup the artwork and progress overlay
		mVideoViewFrame = (ViewGroup) pageLayout.findViewById(R.id.video_view_frame);

		// attachVideoViews needs mVideoViewFrame, so it runs right after the frame is found.
		attachVideoViews(inflater);

		mProgressBarOverlay = (ViewGroup) pageLayout.findViewById(R.id.progress_bar_overlay);
		mProgressBar = (FadingProgressBar) pageLayout.findViewById(R.id.fading_progress_bar);
		mArtworkOverlay = (ViewGroup) pageLayout.findViewById(R.id.artwork_overlay);
		mArtworkView = (PhotoView) pageLayout.findViewById(R.id.artwork_image);

		// toggle the overlay on artwork tap
		mArtworkView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleOverlay();
			}
		});

		mStartPresentationButton = (ImageButton) pageLayout.findViewById(R.id.start_presentation_button);
		mStartPresentationButton.setOnClickListener(this);

		mHeroFrame = (ViewGroup) pageLayout.findViewById(R.id.hero_frame);
		mHeroFrame.setVisibility(View.GONE);

		mInfoTextView = (TextView) pageLayout.findViewById(R.id.info_text_view);
		mSubtitleTextView = (TextView) pageLayout.findViewById(R.id.subtitle_text_view);

		// setup the hero buttons
		mHeroShareButton = (TextView) pageLayout.findViewById(R.id.hero_share_button);
		mHeroShareButton.setBackgroundDrawable(ButtonBackgrounds.createHeroButtonBackground());
		mHeroShareButton.setOnClickListener(this);
		mHeroShareButton.setText(R.string.cta_share);

		mCreateStoryButton = (TextView) pageLayout.findViewById(R.id.create_story_button);
		mCreateStoryButton.setBackgroundDrawable(ButtonBackgrounds.createHeroButtonBackground());
		mCreateStoryButton.setOnClickListener(this);
		mCreateStoryButton.setText(resources.getString(R.string.action_create_realtime));

		mHeroUploadButton = (TextView) pageLayout.findViewById(R.id.hero_upload_button);
		mHeroUploadButton.setBackgroundDrawable(ButtonBackgrounds.createHeroButtonBackground());
		mHeroUploadButton.setOnClickListener(this);
		mHeroUploadButton.setText(R.string.cta_upload);

		mHeroRestartPlaybackButton = (TextView) pageLayout.findViewById(R.id.hero_restart_playback_button);
		mHeroRestartPlaybackButton.setBackgroundDrawable(ButtonBackgrounds.createHeroButtonBackground());
		mHeroRestartPlaybackButton.setOnClickListener(this);
		mHeroRestartPlaybackButton.setText(resources.getString(R.string.action_play_from_start));

		// reset overlay
		resetOverlay();

		// create the transfer progress observer
		mHeroMediaTransferObserver = new MediaTransferObserver();
		// create the gesture detector
		mGestureDetector = new GestureDetector(App.getInstance().getCurrentActivity(), new GestureListener());

		pageLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pinch and zoom handling takes priority; only events it does not consume reach
				// the tap and scroll gestures.
				VideoViewZoomController zoomController = getVideoView().getVideoViewZoomController();

				if (zoomController != null) {
					if (zoomController.onTouchEvent(event)) {
						return true;
					}
				}

				return mGestureDetector.onTouchEvent(event);
			}
		});

		return pageLayout;
	}

	/**
	 * When a dialog opens during active playback, the player is paused and a restart is remembered
	 * for when the dialog closes; in the error state the restart flag is cleared. A restart still
	 * pending from an earlier close is cancelled first.
	 */
	@Override
	protected void dialogDidActivated(Object sender) {

		if (mRestartPlaybackOnDialogChangesHandler != null) {
			mRestartPlaybackOnDialogChangesHandler.removeCallbacksAndMessages(null);
			mRestartPlaybackOnDialogChangesHandler = null;
		}

		// Nothing more to do when playback was not requested or is already paused.
		if (!mIsPlaybackRequested || mIsVideoPaused) {
			return;
		}

		if(!mIsErrorState) {
			resetPlayerForPause();
			mRestartPlaybackOnDialogDeactivated = true;
			return;
		}

		mRestartPlaybackOnDialogDeactivated = false;
	}

	/**
	 * Restarts playback 350 ms after the dialog closes if it was paused for a dialog, the caller
	 * allows a restart and doRestartPlaybackAfterDialogDeactivated agrees for this sender.
	 */
	@Override
	protected void dialogDidDeactivated(Object sender, boolean shouldRestart) {

		if (mRestartPlaybackOnDialogDeactivated &&
		    shouldRestart &&
		    doRestartPlaybackAfterDialogDeactivated(sender)) {

			if (mRestartPlaybackOnDialogChangesHandler != null) {
				mRestartPlaybackOnDialogChangesHandler.removeCallbacksAndMessages(null);
			}

			mRestartPlaybackOnDialogChangesHandler = new Handler();

			mRestartPlaybackOnDialogChangesHandler.postDelayed(new Runnable() {

				@Override
				public void run() {

					mRestartPlaybackOnDialogDeactivated = false;
					requestPlayback();
				}
			}, 350);
		}
	}

	/**
	 * Binds a MediaItem and throws for any other entity. It resets the activity report flag, fills
	 * the footer and hides the comment count for public social contexts. It also hides the
	 * controls, disables share for hidden items and runs init.
	 */
	@Override
	protected void doBindPageToMediaEntity(MediaEntity mediaEntity) {

		if (!(mediaEntity instanceof MediaItem)) {
			throw new IllegalArgumentException("doBindPageToMediaEntity: invalid item! " + mediaEntity);
		}

		mDidReportPlaybackActivity = false;

		if (mPresenterFooterInfo!=null) {

			// setup the presenter footer
			mPresenterFooterInfo.bind(mediaEntity, getSocialContext());

			if(getSocialContext() != null &&
			        getSocialContext().getAccessLevel().equals("public") ) {

				mPresenterFooterInfo.hideCommentsCounter();
			}

			setControlsFrameVisible(false);
		}

		if (mediaEntity.isHidden()) {
			setShareButtonEnabled(false);
		}

		init();
		updateHeroMediaTransferObserver();
	}

	/**
	 * Removes the observer added in the constructor, cancels and clears the artwork, and detaches
	 * the page from all three views' callbacks.
	 */
	@Override
	public void doDestroy() {
		// unregister for notifications
		NotificationCenter.getInstance().removeObserver(this, "app.screen_orientation_changed");

		// cancel loading the current artwork image
		cancelImageLoading();

		// unload current image
		unloadImage();

		// unregister video player views
		if (mSystemVideoView != null) {
			resetVideoListeners(mSystemVideoView);
		}

		if (mHlsSpecialVideoView != null) {
			resetVideoListeners(mHlsSpecialVideoView);
		}

		if (mChromeCastVideoView != null) {
			resetVideoListeners(mChromeCastVideoView);
		}
	}

	/**
	 * Resets the page for reuse. It reports a ready but unreported session, clears the artwork and
	 * overlay, detaches the controls' callbacks and performs a clean start without reattaching
	 * views or resolving. The nested reset methods take mLock again, which is allowed because it
	 * is reentrant.
	 */
	@Override
	protected void doResetPage() {

		synchronized (mLock) {

			Logger.info("RP-Gallery", MARK + "doResetPage pos: " + getPagePosition());

			SubtitlesManager.getInstance().cleanupOnVideoEnded();
			// reset the presenter footer info
			if (mPresenterFooterInfo!=null) {
				mPresenterFooterInfo.bind(null, null);
			}

			// A session that reached ready but was never reported is reported now, before its
			// state is wiped.
			if (mIsPlaybackReady &&
			    !mIsPlaybackSessionReported) {
				postPlaybackCompleted();
			}

			// cancel loading the current artwork image
			cancelImageLoading();
			// unload current image
			unloadImage();
			// reset overlay
			resetOverlay();

			// unset the visibility controller
			if (mVideoPlayerControlsView != null) {
				mVideoPlayerControlsView.setVisibilityController(null);
				mVideoPlayerControlsView.setPlayButtonActionRunnable(null);
			}

			// This clean start runs init again, which rewires the controls' callbacks just
			// detached above if an item is still bound.
			resetPlayerForCleanStart(false, false);

			// reset media entity
			if (mHeroMediaTransferObserver != null) {
				mHeroMediaTransferObserver.setMediaEntity(null);
				mHeroMediaTransferObserver.setDisplay(null);
			}
			
			if (mChromeCastVideoView != null) {
				mChromeCastVideoView.reset();
			}
		}
	}

	@Override
	protected CCButtonOrigin getChromecastButtonOrigin() {
		return CCButtonOrigin.GALLERY_VIDEO;			
	}

	/**
	 * Returns the view for the resolved engine: 1 gives the cast view, 2 the HLS view, and
	 * anything else, including 0 before any resolve, the system view. attachVideoViews replaces
	 * these views, so callers should not keep the reference across resets.
	 */
	public BaseVideoView getVideoView() {

		synchronized (mLock) {

			if (mPlayerEngine == 1) {
				return mChromeCastVideoView;
			} else {
				if(mPlayerEngine == 2){
					return mHlsSpecialVideoView;
				}
				else {
					return mSystemVideoView;
				}
			}
		}
	}

	/**
	 * On orientation change, a controls frame that is not visible is set GONE and then VISIBLE, so
	 * it ends up shown. Auto zoom is marked off, so the next progress update inside the window
	 * zooms in again.
	 */
	@Override
	public void handleNotification(String name, Object data, Object sender) {
		if (name.equals("app.screen_orientation_changed")) {

			if (mPlayerControlsFrame != null &&
			    mPlayerControlsFrame.getVisibility() != View.VISIBLE) {
					mPlayerControlsFrame.setVisibility(View.GONE);
					mPlayerControlsFrame.setVisibility(View.VISIBLE);
			}

			mIsVideoAutoScaled = false; 

		}
    }

	@Override
	protected void handleOnCloudUploadCompleted() {
		mHeroUploadButton.setText(R.string.videoplayer_message_uploadcompleted);
	}

	@Override
	protected void handleOnCloudUploadFailed() {
		mHeroUploadButton.setText(R.string.cta_upload);
	}

	/**
	 * TV only: seek keys forward separate down and up events to the controls, while play, pause,
	 * toggle and overlay keys act once per press. Returns whether the key was consumed; when not
	 * on TV, nothing is.
	 */
	@Override
	protected boolean handleOnKeyEvent(int keyCode, KeyEvent event) {

		boolean handled = false;
		// isActionUp stays true only for a non-repeated ACTION_DOWN event, which is the single
		// moment each press is acted on.
		boolean isActionUp = true;

		boolean isTvMode = AppSettings.getInstance().isTv();

		if (event.getAction() != KeyEvent.ACTION_DOWN ||
		    event.getRepeatCount() != 0) {
			isActionUp = false;
		}

		if (isTvMode) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (mVideoPlayerControlsView != null) {
						// Every action other than ACTION_UP, repeats included, is sent as a
						// key-down.
						if (event.getAction() == KeyEvent.ACTION_UP) {
							mVideoPlayerControlsView.keyFastForwardUp();
						} else {
							mVideoPlayerControlsView.keyFastForwardDown();
						}
	
						handled = true;
					}
					break;
	
				case KeyEvent.KEYCODE_MEDIA_REWIND:
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if (mVideoPlayerControlsView != null) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							mVideoPlayerControlsView.keyRewindUp();
						} else {
							mVideoPlayerControlsView.keyRewindDown();
						}

						handled = true;
					}
					break;

				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_BUTTON_A:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				case KeyEvent.KEYCODE_SPACE:
					if (mVideoPlayerControlsView != null &&
					    isActionUp) {
						mVideoPlayerControlsView.togglePlayPause();
						handled = true;
					}
					break;

				case KeyEvent.KEYCODE_MEDIA_PAUSE:
				case KeyEvent.KEYCODE_MEDIA_STOP:
					if (mVideoPlayerControlsView != null &&
							isActionUp) {
						mVideoPlayerControlsView.pause();
						handled = true;
					}
					break;

				case KeyEvent.KEYCODE_MEDIA_PLAY:
					if (mVideoPlayerControlsView != null &&
							isActionUp) {
						mVideoPlayerControlsView.play();
						handled = true;
					}
					break;

				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN:
					if (isActionUp) {
						toggleOverlay();
						handled = true;
					}
					break;

				case KeyEvent.KEYCODE_DPAD_CENTER:
					// consume the initial key press only
					handled = isActionUp;
					break;
			}
		}

		return handled;
	}

	/**
	 * Marks resolving done and, if playback was already requested, acquires audio focus and starts
	 * the video; otherwise startPlaybackIfNeeded starts it once playback is requested.
	 */
	protected void handleVideoUriResolvingIsDone(){

		Logger.info("RP-Gallery", MARK + "handleVideoUriResolvingIsDone " + getPagePosition());

		synchronized (mLock) {

			mIsInitThreadDoneResolving = true;

			if (mIsPlaybackRequested) {

				// acquire audio focus
				mVideoPlayerControlsView.acquireAudioFocus(false);

				doStartVideo();
			}
		}
	}

	/**
	 * Applies an asynchronous artwork result on the UI thread. The state becomes LOADED_ARTWORK
	 * even on failure or cancel, so a failed load is not retried until unloadImage. A result that
	 * arrives after an image was already set is ignored.
	 */
	@Override
	public void imageRequestDidComplete(final ImageRequest request, final Image image, final Throwable error) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				boolean operationFailed = error != null || request.isCanceled();

				// reset request
				mImageRequest = null;

				// if not loaded yet
				if (mLoadedState == LOADED_NONE) {
					mLoadedState = LOADED_ARTWORK;

					// show the image
					if (!operationFailed) {
						mArtworkView.setImage(image);
						
					}
				}
			}
		});
	}
	
	/**
	 * True after a reset that passed isResume, such as a local resume; otherwise the base class's
	 * isResume. New resolvers receive this value.
	 */
	protected boolean isResumeOverrirde() {
		
		return  mIsResumeFlagOverriden?true:isResume();
	}

	/**
	 * Vertical and horizontal scrollability both come from the current view's zoom controller and
	 * are false without one.
	 */
	@Override
	protected boolean isScrollableHorizontally() {

		VideoViewZoomController zoomController = getVideoView().getVideoViewZoomController();

		return zoomController != null && zoomController.isScrollableHorizontally();
	}

	@Override
	protected boolean isScrollableVertically() {

		VideoViewZoomController zoomController = getVideoView().getVideoViewZoomController();

		return zoomController != null && zoomController.isScrollableVertically();
	}

	/**
	 * When the configuration asks, back disconnects any cast session, closes the presentation and
	 * may broadcast the dismissal, optionally with a random RealTimesGroup; otherwise the key is
	 * left to others.
	 */
	@Override
	protected boolean onBackKeyPressed() {

		if (AppConfiguration.getInstance().shouldFinishOnBackKey()) {

			try {
				if (ChromecastManager.isSessionActive()) {
					ChromecastManager.getInstance().disconnect();
				}
			} catch (Exception e) {
				Logger.error("RP-ChromeCast", "Error disconnecting chromecast: " + e);
			}

			finishPresentation();

			if (AppConfiguration.getInstance().shouldBroadcastPlayerDismissal()) {

				Logger.debug("RP-RealTimes", "Dismissing player - sending broadcast");
				RealTimesGroup randomRt = AppConfiguration.getInstance().shouldPickRandomRealTime() ? RealTimesManager.getInstance().getRandomRealTime() : null;
				RealTimesManager.getInstance().broadcastPlayerDismissed(randomRt);
			}

			return true;
		}

		return false;
	}

	/**
	 * The replay and start buttons share handlePlaybackAction, so both go through the state checks
	 * before playing.
	 */
	@Override
	public void onClick(View view) {
		if (view == mHeroShareButton) {

			// hero share
			handleHeroShareAction();

		} else if (view == mHeroUploadButton) {

			// hero upload or info
			handleHeroUploadAction();

		} else if (view == mHeroRestartPlaybackButton
			|| view == mStartPresentationButton) {

			handlePlaybackAction();

		}  else if (view == mCreateStoryButton) {
			handleCreateStoryAction();
		}
	}

	/**
	 * Handles the end of media on the UI thread: reports the session, then prepares for casting if
	 * a session is active, or otherwise resets for a local restart that keeps the media player.
	 * Controls are hidden afterwards and the story tip may show.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
        Logger.info("RP-Gallery", MARK + "onCompletion");

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				showOverlay(-1);
				postPlaybackCompleted();

				if (ChromecastManager.isSessionActive()) {
					resetPlayerForChromeCast(true);
					showActionOverlay();
				} else {
					resetPlayerStateForRestart(shouldShowHeroButtons(getBoundMediaItem()), true);
				}

				setControlsFrameVisible(false);
				showCreateStoryTipIfNeeded();
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		// Runs for media player errors from every view. Errors are dropped while already in error,
		// before a resolver exists, or while a restart reset is pending. Setting mIsErrorState
		// under mLock makes a second error for the same failure return early. Returning true tells
		// MediaPlayer the error was handled, so it does not also call onCompletion.
		Logger.error("RP-Gallery", MARK + "onError(" + what + ", " + extra + ", thread: " + Thread.currentThread() + ")");

		final VideoPlayerEngineInfo engineInfo;

		boolean localVideoTranscodable;
		int deviceCode;

		synchronized (mLock) {

			if (mIsErrorState) {
				return true;
			}

			if(mMediaItemResolveHandler ==null){
				// the resolver is not set up
				return true;
			}

			if(mResetVideoUriOnPlaybackRequest){
				return true;
			}

			engineInfo = mMediaItemResolveHandler.getEngineInfo();
			localVideoTranscodable = engineInfo.getIsHls();
			deviceCode = engineInfo.getResolvedDevice().getType();

			mIsErrorState = true;
		}
		//filter spurious errors

		if ((mp != null && mp.getCurrentPosition() != 0) ||
		    mPlayerEngine != 0 ||
		    (!localVideoTranscodable && deviceCode != 8) ||
		    mOnErrorRestartCount != 0) {

			// This branch runs when the error happens mid-play, on a nonzero engine, for a non-HLS
			// item from a device other than 8, or after an earlier restart. Example: an HLS item
			// failing at position 0 on engine 0 is restarted once in the else branch; a second
			// failure then has a count of 1 and comes here.
			boolean errorHandled = false;

			// The error pair 1776 and 1783 goes straight to the cloud fallback.
			if (what == 1776 && extra == 1783) {

				errorHandled = startCloudFallback();

			} else {
				// The transcoding case is pending transfers, what 1001 or MEDIA_ERROR_UNKNOWN, and
				// extra Integer.MIN_VALUE. Every other error here tries codec recovery, which
				// applies only to errors within the first 500 ms.
				if (!wasTranscoding() ||
					(what != 1001 &&
					what != MediaPlayer.MEDIA_ERROR_UNKNOWN) ||
					extra != Integer.MIN_VALUE) {

					// try to recover from codec errors
					if (isCodecError(mp)) {

						// see if can open in browser
						if ((deviceCode & 0x200) != 0) {

							// A resolved device type with bit 0x200 set gets the open-in-browser
							// offer instead of an engine fallback.
							showOpenInBrowserAlert(mMediaObjectUri);
							errorHandled = true;

						} else {
							// At the main level the alternate engine is tried if there is one,
							// else the cloud fallback. At the alternate level the cloud fallback
							// is tried if allowed. At any other level, a pending transcode leads
							// to a restart without transcoding.
							if (mEngineSelectionLevel == VideoMediaItemResolver.EngineSelectionLevel.MainEngineSelection) {

								if (engineInfo.hasAlternateFallback()) {

									showProgress();

									startThreadForInitPlayer(VideoMediaItemResolver.EngineSelectionLevel.AlternateEngineFallback);

									errorHandled = true;

								} else if (engineInfo.shouldFallbackToCloud()) {

									errorHandled = startCloudFallback();
								}

							} else if (mEngineSelectionLevel == VideoMediaItemResolver.EngineSelectionLevel.AlternateEngineFallback
									&& engineInfo.shouldFallbackToCloud()) {

								errorHandled = startCloudFallback();

							} else if (wasTranscoding()) {
								restartPlaybackWithoutTranscode();
								errorHandled = true;
							}
						}
					}
				} else {
					// transcoded media failed: restart the player and cancel transcoding
					Logger.error("RP-Gallery", MARK + "Restarting player and canceling transcode for media error in:" + what + "," + extra);
					restartPlaybackWithoutTranscode();
					errorHandled = true;
				}
			}

			// Anything not recovered above, including failures after 500 ms, shows the media error
			// alert.
			if (!errorHandled) {
				showMediaError(what, extra);
			}

		} else {
			// Silent restart path: the transcoding case cancels transcoding first, and every other
			// error sets status 3 and restarts playback with the same URI.
			if(wasTranscoding() && (what == 1001 || what == MediaPlayer.MEDIA_ERROR_UNKNOWN) && extra == Integer.MIN_VALUE) {
				Logger.error("RP-Gallery", MARK + "Restarting player and canceling transcode for media error:" + what + "," + extra);
				restartPlaybackWithoutTranscode();
			} else {
				Logger.error("RP-Gallery", MARK + "Restarting player for media error:" + what + "," + extra);
				mStatus = 3;
				restartPlayback();
			}
        }
        
		return true;
	}

    /**
     * Cast events: a load error shows an alert naming the cast device, a disconnect moves playback
     * back to local, and a selected device moves playback to the cast.
     */
    @Override
    public void onEvent(ChromecastEvent event) {

    	switch (event) {
	        case CHROMECAST_LOAD_ERROR:
	
				final Resources resources = getResources();
				String errorTitle = null;
				String errorMessage = null;

				// Without resources, for example on a detached page, the load error is not shown.
				if (resources != null) {
					errorTitle = resources.getString(R.string.videoplayer_title_casting_failed);
					errorMessage = resources.getString(R.string.videoplayer_error_unable_to_cast,
					                                   ChromecastManager.getInstance().getCastDevice().getName());

					showError(errorTitle, errorMessage, resources.getString(R.string.dialog_button_ok));
				}
	            break;

	        case SESSION_DISCONNECTED:
	        	switchToLocalPresentation();
	            break;

	        case CASTING_DEVICE_SELECTED:
	            switchToChromeCastPresentation();
	            break;

	        default:
	            break;
        }
    }

	/**
	 * After action 26 or 27 completes without being cancelled, the selected subtitles are loaded
	 * again.
	 */
	@Override
	protected void onMediaActionViewControllerPresentationDidComplete(MediaActionViewController mediaActionViewController, int actionId, boolean isCanceled) {
		if (actionId == 26 && !isCanceled) {
			loadSelectedSubtitles();
		} else if (actionId == 27 && !isCanceled) {
			loadSelectedSubtitles();
		}
	}

    /**
     * Any status change of an item refreshes the controls.
     */
    @Override
	public void onMediaStatusUpdated(MediaItem mediaItem, String suppDevRdnrLibFlagsSigned, int status) {
    	if (mVideoPlayerControlsView != null) {
    		mVideoPlayerControlsView.update();
    	}
	}

	@Override
	protected void onMediaTitleDidChange(String newMediaTitle) {
		if (mPresenterFooterInfo != null) {
			mPresenterFooterInfo.refreshTitle();
		}
	}

	/**
	 * Swiping to another page resets the artwork zoom and leaves full screen.
	 */
	@Override
	protected void onPageScrollingStarted() {
		if (mArtworkView != null) {
			mArtworkView.resetZoom(true);
		}

		setVideoFullScreenMode(false);
	}

	@Override
	protected void onPagerOverlayDidHide() {

	}

	@Override
	protected void onPagerOverlayDidShow() {

	}

	/**
	 * Returns true to let the overlay hide; the volume bar closes and subtitles slide back down
	 * with it.
	 */
	@Override
	protected boolean onPagerOverlayWillHide() {

		if (mVideoPlayerControlsView != null) {
			mVideoPlayerControlsView.hideVolumeControl();
		}

		adjustSubtitlePostion(false);

		return true;
	}

	/**
	 * Returns true to let the overlay show, and lifts the subtitles above it.
	 */
	@Override
	protected boolean onPagerOverlayWillShow() {

		adjustSubtitlePostion(true);

		return true;
	}

	/**
	 * Saves progress with errors ignored, marks the player paused, closes the continuous-play
	 * stretch and then updates the controls. updateMediaInfo may already have consumed the
	 * stretch, in which case the second calculation only logs the missing start time.
	 */
	@Override
	public void onPlaybackPaused() {

		Logger.info("RP-Gallery", MARK + "onPlaybackPaused: " + getPagePosition());

		try {
			updateMediaInfo(false);
		} catch (Exception ubi) {
			// ignored
		}

		synchronized (mLock) {

			mIsVideoPaused = true;
			mPlayerState = PLAYER_STATE_PAUSED;
		}

		// calculate the continuous playback for the case when playback was not initiated by user (unpause)
		calcContinuousPlaybackDuration();

		mVideoPlayerControlsView.onPlaybackPaused();
	}

	/**
	 * The UI work is posted to the UI thread while the time stamps are set right away, so they
	 * count from when the player reports ready.
	 */
	@Override
	public void onPlaybackReady() {

		Logger.info("RP-Gallery", MARK + "onPlaybackReady: " + getPagePosition());

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				synchronized (mLock) {
					// remember ready state
					mIsPlaybackReady = true;

					boolean inChromecastMode = mPlayerEngine == 1;
					mVideoPlayerControlsView.setCloseVolumeDoesNotRestartOverlay(inChromecastMode);
					mVideoPlayerControlsView.setIsChromeCasting(inChromecastMode);
				}

				// prepare video player controls
				prepareVideoPlayerControls();

				if (isPrimaryPage()) {
					// show the overlay
					showOverlay();
				}
				dismissProgress();
			}
		});

		// Both stamps start here: one times the continuous stretch and the other the latency
		// reported at completion.
		synchronized (mLock) {
			mContinuousPlaybackStartTime = System.currentTimeMillis();

            mVideoPlaybackReadyStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * Restarts the continuous-play stretch and clears the stale subtitle. In HLS mode it hides the
	 * progress that was shown when the seek started.
	 */
	@Override
	public void onPlaybackSeekCompleted() {
		Logger.debug("RP-Gallery", MARK + "onPlaybackSeekCompleted");
		setSubtitleText("");
		mVideoPlayerControlsView.onPlaybackSeekCompleted();
		mContinuousPlaybackStartTime = System.currentTimeMillis();

		if (getVideoView().isHLSPlaybackMode()) {
			dismissProgress();
			showOverlay();
		}

		mIsSeekOperationOngoing = false;
	}

	/**
	 * Closes the current stretch before the seek, so seeking does not count as continuous play. In
	 * HLS mode progress shows during the seek, and the seek flag keeps that progress out of the
	 * tracker.
	 */
	@Override
	public void onPlaybackSeekStarted() {
		Logger.debug("RP-Gallery", MARK + "onPlaybackSeekStarted");
		calcContinuousPlaybackDuration();
		mIsSeekOperationOngoing = true;

		if (getVideoView().isHLSPlaybackMode()) {
			showProgress();
			showOverlay();
		}
	}

	/**
	 * Switches the page to the playing state: controls and overlay shown, default subtitles loaded
	 * and activity reported once per binding.
	 */
	@Override
	public void onPlaybackStarted() {

		Logger.info("RP-Gallery", MARK + "onPlaybackStarted: " + getPagePosition());

		boolean shouldUpdateGUI = true;

		// When pinch is enabled and a pinch or zoom animation is running, the start stamp, session
		// flags and overlay hide are skipped, but the rest still runs.
		VideoViewZoomController videoViewZoomController = getVideoView().getVideoViewZoomController();
		if (videoViewZoomController != null && videoViewZoomController.isPinchEnabled() && (videoViewZoomController.isPinchZoomActive() || videoViewZoomController.isAnimationActive())) {
			shouldUpdateGUI = false;
		}

		if (shouldUpdateGUI) {
			mContinuousPlaybackStartTime = System.currentTimeMillis();

			synchronized (mLock) {

				mIsPlaybackSessionReported = false;
				mIsVideoPaused = false;
			}

			hideActionOverlay();
		}

		setControlsFrameVisible(true);
		showOverlay();

		mVideoPlayerControlsView.onPlaybackStarted();
		
		loadDefaultSubtitles();

		if (!mDidReportPlaybackActivity) {
			mDidReportPlaybackActivity = true;
			EventTracker.getInstance().trackPlaybackActivity(getBoundMediaEntity());
		}
	}

	/**
	 * Clears the started flag so doStartVideo can run again, and closes the continuous-play
	 * stretch.
	 */
	@Override
	public void onPlaybackStopped() {
        Logger.info("RP-Gallery", MARK + "onPlaybackStopped");

		synchronized (mLock) {
			mIsVideoStarted = false;
		}

		calcContinuousPlaybackDuration();
	}

	/**
	 * A page that is no longer primary and not in error is paused and its artwork zoom reset;
	 * controls hide and artwork loading stops in every case.
	 */
	@Override
	protected void onPresenterPrimaryFocusLost() {
		boolean inErrorState;

		synchronized (mLock) {
			inErrorState = mPlayerState == PLAYER_STATE_ERROR;
		}

		if (!this.isPrimaryPage() && !inErrorState) {
			if (mArtworkView != null) {
				mArtworkView.resetZoom(true);
			}

			resetPlayerForPause();
		}

		setControlsFrameVisible(false);

		// cancel loading the current artwork image
		cancelImageLoading();
	}

	/**
	 * Loads the artwork if missing and, for entities whose device code has bit 8, starts resolving
	 * early when the item is selectable and not yet resolved, without requesting playback.
	 */
	@Override
	protected void onPresenterPrimaryFocusReceived(int focusType) {

		// load artwork image
		if (mLoadedState == LOADED_NONE) {
			loadArtworkImage();
		}

		MediaEntity mediaEntity = getBoundMediaEntity();

		boolean isCloudItem = (mediaEntity.getDeviceCode() & 8) != 0;

		if (isCloudItem) {
			if(mediaEntity.isSelectable() && !mIsInitThreadDoneResolving) {

				startMediaUrlResolving(mediaEntity, false);
			}
		}
	}

	/**
	 * Pauses unless casting is on or the cast view is current, in which case nothing is done.
	 */
	@Override
	public void pausePresentation() {

        Logger.info("RP-Gallery", MARK + "pausePresentation pos: " + getPagePosition());

		BaseVideoView fVideoView = getVideoView();

		boolean chromeControllable = ChromecastManager.getInstance().isCasting() || (fVideoView != null && fVideoView instanceof ChromeCastVideoView);

		if (!chromeControllable) {
			resetPlayerForPause();
		}
	}

	@Override
	protected boolean shouldReceiveDialogActivationCallbacks(Object sender) {

		// return true if the sender is not a menu
		return !(sender instanceof MenuController);
	}

	public void showChromecastConnectionLostError() {
		final Resources resources = getResources();
		String errorTitle = resources.getString(R.string.mto_no_wifi);
		String errorMessage = resources.getString(R.string.wifi_connection_lost);
		showError(errorTitle, errorMessage, resources.getString(R.string.dialog_button_ok));
	}

	/**
	 * The cast device's name is read directly, so a cast device must be set when this is called.
	 */
	public void showChromecastLoadError() {
		final Resources resources = getResources();
		String errorTitle = resources.getString(R.string.videoplayer_title_casting_failed);
		String errorMessage = resources.getString(R.string.videoplayer_error_unable_to_cast,
												  ChromecastManager.getInstance().getCastDevice().getName());
		showError(errorTitle, errorMessage, resources.getString(R.string.dialog_button_ok));
	}

	/**
	 * Shows one error alert at a time. A page that is not primary goes straight to the error
	 * state, and further errors are dropped while an alert is up. On dismissal the player is reset
	 * to the error state, or the presentation closes when reset is false.
	 */
	private void showError(String title, String msg, String buttonTitle, final boolean resetVideoPlayerOnError) {

		dismissProgress();

		if (!isPrimaryPage()) {
			resetPlayerForErrorState();
			return;
		}


		// The check and set share one lock, so two errors arriving together produce a single
		// alert.
		synchronized (mLock) {
			if (mIsShowingErrorAlert) {
				return;
			}

			mIsShowingErrorAlert = true;
		}

		AlertPresenter.showAlert(title, msg, buttonTitle, new ViewController.PresentationCompletionHandler() {

			@Override
			public void viewControllerDidFinishPresentation(ViewController viewController, int buttonIndex) {

				synchronized (mLock) {

					mIsShowingErrorAlert = false;

					if (resetVideoPlayerOnError) {
						resetPlayerForErrorState();

					} else {
						finishPresentation();
					}
				}
			}
		});
	}

	/**
	 * Subtitle text is parsed as HTML; null clears the text.
	 */
	@Override
	public void showSubtitle(String subtitle) {
		setSubtitleText(subtitle != null ? Html.fromHtml(subtitle) : "");
	}

	/**
	 * With a playback request the UI switches to playback first; otherwise the player is cleaned
	 * without reattaching views. Either way a resolve starts at the main level, and playback
	 * begins when it completes if it was requested.
	 */
	@Override
	protected void startMediaUrlResolving(MediaEntity mediaEntity, boolean isPlaybackRequest) {

		if (isPlaybackRequest) {
			requestPlayback();
		} else {
			resetPlayerForCleanStart(false, false);
		}

		startThreadForInitPlayer(VideoMediaItemResolver.EngineSelectionLevel.MainEngineSelection);
	}

	/**
	 * Starts video only when resolving is done and playback is requested; after a restart reset,
	 * the stored URI is set on the view again first.
	 */
	protected void startPlaybackIfNeeded() {
		synchronized (mLock) {
			if (mIsInitThreadDoneResolving && mIsPlaybackRequested) {
				if (mResetVideoUriOnPlaybackRequest && mFinalUriForMediaEngine != null) {
					getVideoView().setVideoURI(mFinalUriForMediaEngine, mDeliveryType);
				}

				doStartVideo();
			}
		}
	}

	/**
	 * Starts the artwork load and reports to the adapter at once, before any asynchronous load
	 * finishes.
	 */
	@Override
	public void startResolvingArtwork(MediaPresenterAdapter mediaPresenterAdapter) {
		loadArtworkImage();

		mediaPresenterAdapter.mediaPresenterPageDidResolveArtwork(this);
	}

	/**
	 * Shows the overlay (passing -1 before readiness), lifts the subtitles, marks playback
	 * initiated, plays through the controls and marks the item watched. Returns false only when
	 * the controls view does not exist.
	 */
	public boolean startVideo() {

		Logger.info("RP-Gallery", MARK + "startVideo: " + getPagePosition());

		boolean videoStarted = false;

		if (mIsPlaybackReady) {
			showOverlay();
		} else {
			showOverlay(-1);
		}

		adjustSubtitlePostion(true);

		if (mVideoPlayerControlsView != null) {
			synchronized (mLock) {
				mPlayerState = PLAYER_STATE_PLAYBACK_INITIATED;
			}

			mVideoPlayerControlsView.play();
			videoStarted = true;

			markMediaEntityAsWatched();
		}

		return videoStarted;
	}

	/**
	 * On suspend, unless the player is already reset for a restart or a cast is in control,
	 * progress is saved even for short sessions and a full clean start with resume runs.
	 */
	@Override
	public void suspendPresentation() {

		Logger.info("RP-Gallery", MARK + "suspendPresentation pos: " + getPagePosition());

		BaseVideoView fVideoView = getVideoView();
		boolean chromeControllable = ChromecastManager.getInstance().isCasting() || (fVideoView != null && fVideoView instanceof ChromeCastVideoView);
		if (mPlayerState != PLAYER_STATE_READY_FOR_LOCAL_RESTART && !chromeControllable) {
			updateMediaInfo(true);
			resetPlayerForCleanStart(true, true);
		}
	}

	/**
	 * Resolver errors for an item the page is no longer bound to are dropped.
	 */
	@Override
	public void videoMediaItemResolverDidRaiseException(final MediaItem mediaItem, final VideoPlayerException ex, VideoMediaItemResolver resolver) {

		synchronized (mLock) {

			//Check that we are still bound to the same item
			if (!isPageBoundToMediaEntity(mediaItem)) {
				return;
			}

			resolvePlayerException(ex);
		}
	}

	/**
	 * notifies about resolving complete and passes the player data needed to play the URL
	 * @param mediaItem the media item
	 * @param uri the resolved uri to play
	 * @param mediaObjectToCancelWhenDone media object used when canceling the playback session
	 * @param engineInfo info about which player to use (Chromecast, System player or error )
	 */
	@Override
	public void videoMediaItemResolverDidResolveItem(final MediaItem mediaItem, final Uri uri, URL mediaObjectToCancelWhenDone,
													 final int deliveryType, final int lastPosition, final VideoPlayerEngineInfo engineInfo, final VideoMediaItemResolver resolver) {
		// Stores the engine and URI under mLock in steps, checking between them that the page is
		// still bound to the item and the calling thread was not interrupted. It then hops to the
		// UI thread and posts completeUriResolving to mUriCompletionHanlder. Any Throwable becomes
		// a resolver error alert.
		Logger.info("RP-Gallery", MARK + "videoMediaItemResolverDidResolveItem " + " pos: " + getPagePosition());

		try {
			final VideoMediaItemResolver.EngineSelectionLevel engineSelectionLevel = resolver.getEngineSelectionLevel();
			final boolean isForChromeCast = resolver.getIsForChromeCast();

			synchronized (mLock) {

				Logger.debug("RP-Gallery", MARK + "Using player engine = " + engineInfo.toString(engineSelectionLevel));

				mAssetUrl = mediaObjectToCancelWhenDone;

				// The engine is set before the bind check, so getVideoView already follows the new
				// engine even if the result is then dropped.
				mPlayerEngine = engineInfo.getEngine(engineSelectionLevel);
				mResolvedDevice = engineInfo.getResolvedDevice();

				if(mPlayerEngine == 1 ){
					CastDevice2 ccl = ChromecastManager.getInstance().getCastDevice();
					if(ccl!=null) {
						EventTracker.getInstance().setTargetId(ccl.getName());
					}
					EventTracker.getInstance().setPlaybackTarget("Chromecast");
				}
				else {
					// Delivery type 1 puts the local view into HLS mode before the URI is set.
					if(deliveryType == 1){
						getVideoView().useHLSPlaybackMode();
					}
					EventTracker.getInstance().setPlaybackTarget("Local");
				}
			}

			//Check that we are still bound to the same item
			if (!isPageBoundToMediaEntity(mediaItem)) {
				return;
			}

			// the resolver thread may have been interrupted
			if (Thread.currentThread().isInterrupted()) {
				return;
			}

			synchronized (mLock) {
				// set up video player controls
				mVideoPlayerControlsView.setVideoView(getVideoView());
				mVideoPlayerControlsView.setOnVideoProgressUpdateListener(this);
			}

			mMediaObjectUri = uri;

			synchronized (mLock) {

				mIsErrorState = false;

				// Transcoding status is sampled at resolve time and passed to the system view.
				updateTranscodingStatus();
				BaseVideoView fVideoView = getVideoView();

				if (fVideoView instanceof SystemVideoView) {
					((SystemVideoView)fVideoView).setIsSpecialTranscodingHandling(mWasTranscoding);
				}
			}

			synchronized (mLock) {
				// Live recordings use the resolver's duration instead of the stream's own.
				if (resolver.getIsLiveRecording()) {
					mVideoPlayerControlsView.setDuration(resolver.getOverridenDuration());
				}
				mFinalUriForMediaEngine = uri;
				mDeliveryType = deliveryType;
			}

			// the page may have been rebound or the resolver thread interrupted
			if (!isPageBoundToMediaEntity(mediaItem) || Thread.currentThread().isInterrupted()) {
				return;
			}

			extractAutoZoomParametersFromGPID();
			
			runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (!isPageBoundToMediaEntity(mediaItem)) {
                        return;
                    }

					// A clean start nulls this handler, which drops results from a resolve it
					// cancelled.
					if (mUriCompletionHanlder != null) {
                        mUriCompletionHanlder.post(new Runnable(){

                            @Override
                            public void run() {

								completeUriResolving(engineInfo, engineSelectionLevel, lastPosition, isForChromeCast);
                            }
                        });
                    }
                }
            });

        } catch (Throwable ex){
		    // Type 0 is passed through resolvePlayerException, which maps it to the general title
		    // and message.
		    resolvePlayerException(new VideoPlayerException("Exception during opening", ex, 0));
		}
	}

	@Override
	public boolean videoPlayerControlsIsOverlayShown() {

		return isOverlayShown();
	}

	@Override
	public void videoPlayerControlsRequestHide() {

		hideOverlay();
	}

	/**
	 * The controls ask for the overlay with a delay, which is passed straight to showOverlay.
	 */
	@Override
	public void videoPlayerControlsRequestShow(int delay) {

		showOverlay(delay);
	}

	/**
	 * Counts one view for the Video_Count context and none for any other context.
	 */
	@Override
	public int viewCountIncrease(String context) {

		final String VIDEO_USAGE_CONTEXT = "Video_Count";
		int viewCountIncrease;

		if (VIDEO_USAGE_CONTEXT.equals(context)) {
			viewCountIncrease = 1;

		} else {
			viewCountIncrease = 0;
		}

		return viewCountIncrease;
	}

	@Override
	public void videoProgressUpdated(int progress) {

		// handle the auto zoom
		checkVideoAutoZoom(progress);
	}

	/**
	 * Core reset. It clears subtitles and optionally the controls, drops queued URI completions,
	 * interrupts the resolve thread and disposes of the resolver. It then empties the cast view,
	 * optionally reattaches fresh views, and resets every flag, URI and zoom setting before
	 * setting READY_FOR_CLEAN_START. A new resolve starts only when attachVideoViews and
	 * shouldResolveVideoUri are both true.
	 */
	private void resetPlayerForCleanStart(boolean attachVideoViews, boolean isResume, boolean resetPlayerControls, boolean shouldResolveVideoUri) {
		Logger.info("RP-Gallery", MARK + "resetPlayerForCleanStart: " + getPagePosition());

		SubtitlesManager.getInstance().cleanupOnVideoEnded();
		setSubtitleText("");

		synchronized (mLock) {
			if (mVideoPlayerControlsView != null && resetPlayerControls) {
				mVideoPlayerControlsView.setPlayPauseButtonsEnabled(false);

				mVideoPlayerControlsView.releaseAudioFocus();
				mVideoPlayerControlsView.reset();
				mVideoPlayerControlsView.setVideoView(null);

				mChromeCastVideoView.setTitleBarText(null);
			}

			// Queued completions are removed before the thread is interrupted, so a finished
			// resolve cannot set its URI on the new views.
			if (mUriCompletionHanlder != null) {
				mUriCompletionHanlder.removeCallbacksAndMessages(null);
				mUriCompletionHanlder = null;
			}

			if(mInitThread != null) {
				mInitThread.interrupt();
				mInitThread = null;
			}

			if (mMediaItemResolveHandler != null) {
				mMediaItemResolveHandler.doCleanUp();
				mMediaItemResolveHandler = null;
			}

			shouldResolveVideoUri = attachVideoViews && shouldResolveVideoUri;

			if(mChromeCastVideoView != null) {
				mChromeCastVideoView.setLastKnownStreamDuration(0);
				mChromeCastVideoView.setDefaultDuration(0);

				mChromeCastVideoView.setPlaceholderImageURL(null);

				mChromeCastVideoView.setMediaItem(null);
			}

			if (attachVideoViews) {
				attachVideoViews(null);
				resetOverlay();
			}

			setPlaybackDuration(0);

			mIsPlaybackReady = false;
			mIsVideoPaused = false;
			mIsVideoStarted = false;
			mIsPlaybackRequested = false;
			mIsInitThreadDoneResolving = false;
			// isResume becomes the override that isResumeOverrirde reports to the next resolver.
			mIsResumeFlagOverriden = isResume;
			mResetVideoUriOnPlaybackRequest = false;
			mFinalUriForMediaEngine = null;

			mAssetUrl = null;
			mMediaObjectUri = null;
			mContinuouslyPlayedOverTresholdTime = false;
			mIsVideoAutoScaled = false;
			mAutoScalingStartTime = AUTO_SCALING_DEFAULT_START_TIME;
			mAutoScalingEndOffsetTime = AUTO_SCALING_DEFAULT_END_OFFSET_TIME;

			mIsVideoAutoScaled = false;
			mPlayerState = PLAYER_STATE_READY_FOR_CLEAN_START;
		}

		if (shouldResolveVideoUri) {

			startThreadForInitPlayer(VideoMediaItemResolver.EngineSelectionLevel.MainEngineSelection);
		}

		// init runs after the reset, so the views get the duration and artwork again and the
		// controls are rewired whenever an item is still bound.
		init();
		showActionOverlay();
	}

	@Override
	protected boolean isPageContentCastable()
	{
		return true;
	}

	/**
	 * Routes single taps to the overlay toggle and double taps to the full-screen toggle, and pans
	 * a pinch-enabled zoom on scroll.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			handleDoubleTap(e);
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			VideoViewZoomController controller = getVideoView().getVideoViewZoomController();

			if (controller != null &&
			    controller.isValid() &&
			    controller.isPinchEnabled()) {

				// Pan errors are logged and the scroll still counts as consumed.
				try {
					controller.move(distanceX, distanceY);

				} catch (VideoViewZoomController.VideoViewZoomControllerException ve) {

					Logger.error("RP-VideoPlayer", "Exception when panning", ve);
				}
			}

			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			handleSingleTap(e);
			return true;
		}
	}
}
