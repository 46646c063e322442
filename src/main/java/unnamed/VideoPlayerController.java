/*
 * Drives one full-screen video playback session. It builds the player layout with four stacked
 * video views, picks an engine number through createEngineConfig and finishInitialization, and
 * shows only the matching view through updateViewVisibility and getActiveView. Playback callbacks
 * from every view arrive here, and onError walks a fallback ladder: restart, alternate engine,
 * cloud stage, upload prompt, or error dialog. One static instance is reused across sessions,
 * while the static fields playerActive, restartReason and finishCallback carry state from one
 * session's onDestroy to the next launch. Flags touched by callbacks are read and written under
 * lock, and finishing blocks new dialogs and errors while the player is torn down.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.URL;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.activity.video.BaseVideoView;
import com.altarel.IMP.activity.video.ChromeCastVideoView;
import com.altarel.IMP.activity.video.HelixVideoViewEx;
import com.altarel.IMP.activity.video.PlayingInfoLayout;
import com.altarel.IMP.activity.video.RichMediaController;
import com.altarel.IMP.activity.video.SystemVideoView;
import com.altarel.IMP.activity.video.VideoViewHLSSpecial;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;
import com.altarel.RealPlayerCloud.R;
import com.altarel.widget.FadingProgressBar;

import java.util.HashSet;

/**
 * Registered as the completion, error and playback listener on all four video views, and as the
 * info listener on helixView only. It also becomes the cast controller's playback callback when
 * AppConfig.chromecastMode is set, and the overlay reports to it through
 * setMediaContollerListener.
 */
public class VideoPlayerController extends Dialog2 implements MediaPlayer.OnCompletionListener,
														   MediaPlayer.OnErrorListener,
														   MediaPlayer.OnInfoListener,
														   BaseVideoView.OnPlaybackListener,
														   GestureCallback
{
	/**
	 * Veil shown around the player; onDestroy calls its scheduleDismiss when no restart is
	 * pending. Each launch makes a fresh one unless the launch passes an existing veil, which also
	 * marks that launch as RestartedOnce.
	 */
	static PlayerVeilFragment finishCallback;
	private static Boolean preferHelix;
	private static Boolean showInfoText;
	/**
	 * True from showVideoPlayerInternal until onDestroy, switchToLocal or resetToMainEngine. While
	 * it is set, new launches are ignored and openVideo routes through the running player's
	 * runWhenReady.
	 */
	private static boolean playerActive = false;
	/**
	 * Lazily created singleton from getInstance; only getInstance assigns it, so the same object
	 * serves every session and onDestroy restores finishing for the next one.
	 */
	private static VideoPlayerController instance = null;
	/**
	 * Static so it survives the controller's teardown. onDestroy reads it to choose between
	 * posting a restart after 2000 ms (DoRestart or DoRestartWithResume) and dismissing the veil.
	 * onError refuses an automatic restart once it is RestartedOnce.
	 */
	static RestartState restartReason = RestartState.None;

	/**
	 * Set once by onVisible. Before that, errors are parked in deferredException and an action
	 * passed to runWhenReady is held in pendingAction.
	 */
	private boolean viewAppeared;
	/**
	 * Only the first error raised before the view appears is kept here; onVisible reports it and
	 * clears it.
	 */
	private PlaybackException deferredException;
	int savedOrientation;
	private long playbackStartTime;
	/**
	 * Latches true once any uninterrupted stretch of playback exceeds 5000 ms. After that,
	 * saveMediaProgress stores a mid-file position and onPlaybackStopped logs a played video.
	 */
	private boolean playedLongEnough;
	boolean isHelixPlayback;
	int retryCount;
	/**
	 * Tri-state: onPaused sets FALSE and onHidden sets TRUE. onResumed restores position and play
	 * state only when it finds TRUE, then sets the field back to null.
	 */
	private Boolean mViewHidden;
	URL videoPlayUrl;
	private long playbackReadyTime;
	boolean overlayPendingShow;
	String infoText;
	EngineFallbackStage engineStage;
	private Uri currentUri;
	boolean casting;
	private boolean specialTranscoding;
	TextView shareButton;
	TextView uploadButton;
	BitmapDrawable shareIconNormal;
	BitmapDrawable shareIconHighlight;
	BitmapDrawable uploadIconNormal;
	BitmapDrawable uploadIconHighlight;
	PlayingInfoLayout infoLayout;
	Boolean pausedPlaying;
	/**
	 * Written from touch handling and read in onHideRequested.
	 */
	volatile long lastTouchTime;
	TransferStatusPresenter transferPresenter;
	TransferStateListener transferStateListener;
	OperationListener uploadTracker;
	/**
	 * Set by the first showErrorDialog call; while it is set, later calls return without showing a
	 * dialog.
	 */
	boolean errorShown;
	/**
	 * Reset by initPlayer for each opened URI. onError handles only the first error after that and
	 * returns true for the rest.
	 */
	private boolean errorHandled;
	/**
	 * True between showDialog and dismissDialog. Both methods consume it, so repeated calls do not
	 * reach the superclass twice, and runWhenReady only dismisses while it is set.
	 */
	private boolean pendingStart;
	Handler handler;
	Integer savedPosition;
	RichMediaController mediaController;
	private SystemVideoView systemView;
	private VideoViewHLSSpecial hlsView;
	private HelixVideoViewEx helixView;
	private ChromeCastVideoView chromeCastView;
	int playerEngine;
	EngineSelection engineConfig;
	private FadingProgressBar progressBar;
	private View progressVeil;
	MediaItem mediaItem;
	boolean resumeAfterPlayback;
	private MediaActionManager gestureController;
	/**
	 * Predefined list of supported video gestures and menu items.
	 */
	private HashSet<Integer> supportedActions;
	
	/**
	 * Guards the player state flags.
	 */
	final Object lock = new Object();
	/**
	 * Set while the player is being dismissed or destroyed. handleError, showErrorDialog,
	 * showUnableToPlay and checkUploadRequired do nothing while it is true, and onDestroy clears
	 * it at the end.
	 */
	boolean finishing = false;
	
	/**
	 * Proxy URL reserved for the current playback, released in releaseProxy().
	 */
	private String proxyUrl = null;
	/**
	 * Holds a runWhenReady action that arrived before the view appeared; onVisible replays it
	 * once.
	 */
	private boolean hasPendingAction = false;
	private Runnable pendingAction = null;
	int errorCode = 0;
	private boolean seeking = false;
	UploadState uploadState = UploadState.WaitForUpload;
	/**
	 * Each helper listener below is built with this controller as its only argument.
	 */
	private PlayerEventListener playerEventListener = new PlaybackStateListener(this);
	private View.OnTouchListener touchListener = new VideoTouchListener(this);
	private GestureDetector.SimpleOnGestureListener gestureListener = new VideoGestureListener(this);
	private View.OnKeyListener keyListener = new PlayerKeyListener(this);
	private View.OnTouchListener buttonTouchListener = new ButtonTouchListener(this);
	private View.OnClickListener buttonClickListener = new UploadClickListener(this);
	private TransferView transferListener = new TransferProgressListener(this);
	GestureDetector gestureDetector;

    public VideoPlayerController() {
        super();
        
        Logger2.debug("RP-VideoPlayer", "Video player view controller construction.");

        // Field initializers, including gestureListener, have already run before this line, so the
        // detector gets a non-null listener.
        gestureDetector  = new GestureDetector(gestureListener);
    }
    
	@Override
	public int getThemeId() {
		return android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen;
	}
	
	/**
	 * Updates transfer presentation with current session and active view.
	 */
	final void updateTransferSession() {
		// Does nothing until createContentView has set mediaController. Each call replaces the
		// presenter with a new one bound to the current mediaItem and the overlay's transfer
		// display.
		if (mediaController != null) {
			transferPresenter = new TransferStatusPresenter();
			
			transferPresenter.setMediaItem(mediaItem);
			transferPresenter.setView(mediaController.getTransferDisplay());
		}
	}

	final void applyCurrentSubtitle() {
		// Unlike restoreSubtitle, no default is chosen here; whatever the manager has selected is
		// handed to the active view as is.
		SubtitleTrack subtitle = SubtitleManager.getInstance().getSelected();
		getActiveView().setVideoSource(subtitle);
	}

	private void restoreSubtitle() {
		SubtitleTrack subtitle = SubtitleManager.getInstance().getSelected();
		// With no selection yet, a default is picked for mediaItem and stored, so later
		// applyCurrentSubtitle calls see the same track. If no default exists either, the view is
		// left unchanged.
		if (subtitle == null) {
			subtitle = SubtitleManager.getInstance().chooseDefault(mediaItem);
		}
		if (subtitle != null) {
			SubtitleManager.getInstance().setSelected(subtitle);
			getActiveView().setVideoSource(subtitle);
		}
	}

	@Override
	public View createContentView(LayoutInflater inflater, Context activity, Bundle savedInstanceState) {
		Logger2.debug("RP-VideoPlayer", "Video player view controller creating content view.");
		
		// Inflated without a parent. The root gets the touch and key listeners and is made
		// focusable in touch mode, so key events reach keyListener.
		View view = inflater.inflate(R.layout.player_layout, null);
		view.setOnTouchListener(touchListener);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(keyListener);

		systemView = (SystemVideoView)view.findViewById(R.id.systemVideoView);
		helixView = (HelixVideoViewEx) view.findViewById(R.id.helixVideoView);
		chromeCastView = (ChromeCastVideoView) view.findViewById(R.id.chromeCastVideoView);
		hlsView = (VideoViewHLSSpecial) view.findViewById(R.id.hlsVideoViewSpecial);
		infoLayout = (PlayingInfoLayout) view.findViewById(R.id.playing_info_layout);

		mediaController = (RichMediaController) view.findViewById(R.id.mediaOverlay);
		mediaController.setMediaContollerListener(this);
		
		// All four views report to this controller and start INVISIBLE; updateViewVisibility later
		// reveals only the chosen one.
		systemView.setOnCompletionListener(this);
		systemView.setOnErrorListener(this);
		systemView.setOnPlaybackListener(this);
		systemView.setVisibility(View.INVISIBLE);
		
		hlsView.setOnCompletionListener(this);
		hlsView.setOnErrorListener(this);
		hlsView.setOnPlaybackListener(this);
		hlsView.setVisibility(View.INVISIBLE);


		helixView.setOnCompletionListener(this);
		helixView.setOnErrorListener(this);
		helixView.setOnPlaybackListener(this);
		helixView.setVisibility(View.INVISIBLE);
		// Only helixView reports info events, and onInfo just logs them and returns false.
		helixView.setOnInfoListener(this);
		
		chromeCastView.setOnCompletionListener(this);
		chromeCastView.setOnErrorListener(this);
		chromeCastView.setOnPlaybackListener(this);
		chromeCastView.setVisibility(View.INVISIBLE);
        
		// The int cast applies before the multiplication, so fractional seconds are dropped: 12.7
		// becomes 12, then 12000.
		chromeCastView.setLastKnownStreamDuration((int) mediaItem.getPlaybackDuration() * 1000);

		progressBar = (FadingProgressBar) view.findViewById(R.id.progressBar);
		progressVeil = view.findViewById(R.id.progressBarVeil);
		// Shown before any engine is chosen; the seek, error, dialog and teardown paths hide it
		// again.
		showProgress();
 
		initButtons(view);

		Activity parent = getActivity();

		// remember the orientation to restore it later
		savedOrientation = parent.getRequestedOrientation();
		// Lets the video rotate to any of the four sensor orientations while the player is up.
		parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

		boolean isTrans = usesBufferingProgress(mediaItem);

		Logger2.debug("RP-VideoPlayer", "use buffering progress = " + isTrans);

		mediaController.setUseBufferingProgress(isTrans);

		// Engine selection starts 500 ms later through postEngineSelection, after this method has
		// returned the view, so the views finishInitialization uses already exist.
		postEngineSelection(EngineFallbackStage.MainEngineSelection);
		// register as a playback listener for chrome cast
		if (AppConfig.chromecastMode) {
			ChromeController.getInstance().setPlaybackCallback(this);
		}
		
		return view;
	}

	/**
	 * Predefines list of supported actions to be mapped to the selection set.
	 */
	private HashSet<Integer> buildSupportedFlags() {
		// Bit values handed to MediaActionManager as the actions the player supports; onAction
		// builds this set once and reuses it.
		HashSet<Integer> supportedFlags = new HashSet<Integer>();
		
		supportedFlags.add(1);
		supportedFlags.add(2);
		supportedFlags.add(8);
		supportedFlags.add(16);
		supportedFlags.add(64);
		supportedFlags.add(256);
		supportedFlags.add(512);
		supportedFlags.add(1024);
		supportedFlags.add(2048);
		supportedFlags.add(268435456);
		supportedFlags.add(4096);
		supportedFlags.add(8192);
		supportedFlags.add(16384);
		supportedFlags.add(32768);
		supportedFlags.add(65536);
		supportedFlags.add(536870912);
		
		return supportedFlags;
	}

    /**
     * Measures one uninterrupted stretch from playbackStartTime. For example, a start at 10000 and
     * a pause at 17000 give 7000, which is above 5000, so playedLongEnough latches. Once latched,
     * later calls skip the measurement and leave playbackStartTime untouched. A zero start time
     * means no stretch is open.
     */
    private void endContinuousPlayback() {
    	if (playbackStartTime == 0) {
    		Logger2.debug("RP-VideoPlayer", "missing start time for continuous playback.");
    	}
    	else if (!playedLongEnough) {
        	long elapsed = System.currentTimeMillis() - playbackStartTime;
        	Logger2.debug("RP-VideoPlayer", "continuous playback duration: " + elapsed);
        	
        	if (elapsed > 5000) {
        		playedLongEnough = true;
        	}
        	// Clearing the start closes the stretch, so a second pause without a new start logs
        	// the missing start instead of measuring again.
        	playbackStartTime = 0;
    	}
	}

	/**
     * Reads the special transcoding state from the media item manager.
     */
    private void refreshSpecialTranscoding() {
    	// Cached here and read through isSpecialTranscoding; initPlayer refreshes it for each
    	// opened URI.
    	specialTranscoding = MediaItemManager.getInstance().hasFlaggedSpecialTransfer();
    }

    /**
     * Indicates whether the player is using special transcoding path or not.
     */
    private boolean isSpecialTranscoding() {
    	return specialTranscoding;
    }

	private void showProgress() {
		if (progressVeil != null) {
			progressVeil.setVisibility(View.VISIBLE);
			
			// No buffer event is recorded for the spinner shown during a seek;
			// onPlaybackSeekStarted sets seeking before calling this.
			if (!seeking) {
				MediaAnalytics.getInstance().markBufferEvent();
			}
		}
		
		if (progressBar != null) {
			progressBar.show();
		}
	}
    
    final void hideProgress() {
		if (progressVeil != null) {
			progressVeil.setVisibility(View.INVISIBLE);
			// Mirrors showProgress: the playback timers are not updated when the spinner ends a
			// seek, because onPlaybackSeekCompleted clears seeking only after calling this.
			if (!seeking){
				MediaAnalytics.getInstance().updatePlaybackTimers();
			}
		}
		
		if (progressBar != null) {
			progressBar.hide();
		}
	}
    
    private void releaseProxy() {
    	// The reserved URL is released on each proxy server that is running and then forgotten, so
    	// a second call does nothing.
    	if (proxyUrl != null) {
			RtspProxy proxy = RtspProxy.getRunningServer();
			
			if (proxy != null) {
				proxy.release(proxyUrl);
			}
			
			HlsProxyServer hlsProxy = HlsProxyServer.peekInstance();
			if (hlsProxy != null) {
				hlsProxy.releaseResource(proxyUrl);
			}
			
			proxyUrl = null;
    	}
    }

	/**
     * Provides auto-fallback when device is not supported.
     */
    private boolean tryCloudFallback() {
    	// Tried only when the item is not already playing from device type 8. First, an entry on
    	// that device restarts engine selection at the CloudFallback stage. Otherwise, off TV,
    	// special transcoding restarts with resume, and failing that an upload prompt may be
    	// shown. Returns true when one of these took over and false when the caller should show
    	// its error.
    	if (mediaItem.getMediaDevice().getType() != 8) {
    		if (mediaItem.getEntriesOnDevice(8).size() != 0) {
    			showProgress();
    			
    			postEngineSelection(EngineFallbackStage.CloudFallback);
    			return true;
    		}
    		if (!DeviceType.getInstance().isTv()) {
    			if (isSpecialTranscoding()) {
    				restartWithResume();
    				return true;
    			}
    			if (checkUploadRequired()) {
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
    /**
	 * Checks whether the current media has to be uploaded.
	 * @return true if an upload dialog was shown, false otherwise.
	 */
	private boolean checkUploadRequired() {
		synchronized (lock) {
			// No prompt while the player is going away; returning false lets the caller continue
			// on its own error path.
			if (finishing) {
				return false;
			}
		}
		
		MediaDevice device = DeviceManager.getInstance().getDeviceByType(8);
		MediaItemManager manager = MediaItemManager.getInstance();
		boolean uploading;
		// There are three outcomes. If the item can be sent to the device, an upload/cancel prompt
		// is shown. If it is already in that service, an OK-only notice is shown. Otherwise false
		// is returned. hideProgress runs first so the spinner is not left over the dialog.
		if (manager.canSendItem(mediaItem, device)) {
			hideProgress();
			
			AlertDialogFragment.show(R.string.videoplayer_title_uploadrequired,
				getString(R.string.videoplayer_message_uploadrequired), 
				R.string.dialog_button_upload, 
				R.string.dialog_button_cancel, 
				null,
				new UploadRequiredDialogListener(this));
			
			uploading = true;
		}
		else if (manager.isItemInService(mediaItem, device)) {
			hideProgress();
			
			AlertDialogFragment.show(R.string.videoplayer_title_uploadrequired, 
				getString(R.string.videoplayer_message_uploading), 
				R.string.dialog_button_ok, new PromptDismissListener(this));
			
			uploading = true;
		}
		else {
			uploading = false;
		}
		return uploading;
	}

	/**
	 * Shows only the view of the active player engine.
	 */
	final void updateViewVisibility() {
		// Must match getActiveView's mapping: engine 3 shows chromeCastView, 1 shows helixView, 4
		// shows hlsView, and any other value, including 2, shows systemView. Hidden views are
		// GONE, so they take no layout space.
		synchronized (lock) {
			if (playerEngine == 3) {
				chromeCastView.setVisibility(View.VISIBLE);
				helixView.setVisibility(View.GONE);
				systemView.setVisibility(View.GONE);
				hlsView.setVisibility(View.GONE);
			}
			else if (playerEngine == 1) {
				chromeCastView.setVisibility(View.GONE);
				helixView.setVisibility(View.VISIBLE);
				systemView.setVisibility(View.GONE);
				hlsView.setVisibility(View.GONE);
			}
			else if (playerEngine == 4) {
				chromeCastView.setVisibility(View.GONE);
				helixView.setVisibility(View.GONE);
				systemView.setVisibility(View.GONE);
				hlsView.setVisibility(View.VISIBLE);
			}
			else {
				chromeCastView.setVisibility(View.GONE);
				systemView.setVisibility(View.VISIBLE);
				helixView.setVisibility(View.GONE);
				hlsView.setVisibility(View.GONE);
			}
		}
	}

    /**
	 * Restarts the player with resume and cancels transcoding.
	 */
    private void restartWithResume() {
		// restartPlayback only dismisses the player. The restart itself happens in onDestroy,
		// which is why restartReason is set to DoRestartWithResume first.
		restartReason = RestartState.DoRestartWithResume;
		MediaItemManager.getInstance().resumeSpecialTransfer();
		restartPlayback();
	}
	
	final void showWaitForUpload() {
		// Each of these three hands a runnable holding this controller to App.runOnActivity
		// instead of touching views directly.
		App.getInstance().runOnActivity(new WaitForUploadRunnable(this));
	}
	
	final void showUploadDone() {
		App.getInstance().runOnActivity(new UploadDoneRunnable(this));
	}
	
	final void showUploading() {
		App.getInstance().runOnActivity(new UploadingRunnable(this));
	}
    
	/**
	 * Used for single current stream.
	 */
	final void uploadIfRequired() {
		// Sends the item only when canSendItem allows it; otherwise nothing happens and no prompt
		// is shown.
		MediaItemManager manager = MediaItemManager.getInstance();
		MediaDevice device = DeviceManager.getInstance().getDeviceByType(8);
		
		if (manager.canSendItem(mediaItem, device)) {
			manager.sendItemToService(mediaItem, device, null);
		}
	}

	int getThrottleCode(boolean seekable, int position, boolean isHls) {
		final MediaDevice target = mediaItem.getMediaEntity(isHls, position).getMediaDevice();
		int throttleCode = -1;
		
		// Returns 400 only when all four conditions hold: the entity's device has type 8,
		// multi-rate is off for that type, the connection is 3G, and the stream is not seekable.
		// Every other case returns -1.
		if (target.getType() == 8 && !MediaDevice.isMultiRateEnabled(target.getType()) && 
				NetworkUtils.getConnectedNetworkType(App.getInstance().getApplicationContext()) == NetworkType.Type_3G && !seekable) {
			throttleCode = 400;
		}
		
		return throttleCode;
	}        
	
	public static String getErrorMessage(int code, Object payload) {
		String message;
		
		// Codes come from PlaybackException.getErrorCode in handleError. Unknown codes, including
		// 0 from initPlayer's exception wrapper, get the general message.
		switch (code) {
			case 2: {
				message = App.getInstance().getResources().getString(R.string.videoplayer_error_legal);
				break;
			}
			case 1: {
				long time;
				
				// A non-Long payload counts as 0, which formatOptimisingEstimate turns into the
				// message without an estimate.
				if (payload instanceof Long) {
					time = ((Long) payload).longValue();
				}
				else {
					time = 0l;
				}
				
				message = formatOptimisingEstimate(time);
				
				break;
			}
			case 5: {
				message = App.getInstance().getResources().getString(R.string.videoplayer_error_optimising_video);
				break;
			}
			case 3: {
				message = App.getInstance().getResources().getString(R.string.pc_err_update_required);
				break;
			}

			case 4: {
				message = App.getInstance().getResources().getString(R.string.playback_err_not_available);
				break;
			}
			default: {
				message = App.getInstance().getResources().getString(R.string.videoplayer_error_general);
				break;
			}
		}
		
		return message;
	}
	
	@SuppressLint("DefaultLocale")
	private static String formatOptimisingEstimate(long duration) {
		String message;
		
		// Duration is in seconds, and above 6 an estimate is given. For example, 45 gives "45"
		// seconds, 60 gives one minute, 90 rounds up to 2 minutes, 3600 gives one hour and 5400
		// gives "1.5" hours. From 1 to 6 a fixed in-seconds message is used, and zero or a
		// negative value gives the plain optimising message.
		if (duration > 6) {
			String messagePart;
			int label;
			Resources resources = App.getInstance().getResources();
			
			if (duration < 60) {
				label = R.string.unit_seconds;
				messagePart = Long.toString(duration);
			}
			else if (duration == 60) {
				label = R.string.unit_minute;
				messagePart = resources.getString(R.string.value_one);
			}
			else if (duration < 3600) {
				label = R.string.unit_minutes;
				int minute = (int) Math.ceil(duration / 60.0f);
				messagePart = Integer.toString(minute);
			}
			else if (duration == 3600) {
				label = R.string.unit_hour;
				messagePart = resources.getString(R.string.value_one);
			}
			else {
				label = R.string.unit_hours;
				// String.format uses the default locale, so the decimal separator follows the
				// device, giving "1,5" in locales that use a comma.
				messagePart = String.format("%.1f", duration / 3600.0f);
			}
			
			message = resources.getString(R.string.videoplayer_error_optimising_video_with_estimate, messagePart, resources.getString(label));
		}
		else if (duration > 0) {
			message = App.getInstance().getResources().getString(R.string.videoplayer_error_optimising_video_in_seconds);
		}
		else {
			message = App.getInstance().getResources().getString(R.string.videoplayer_error_optimising_video);
		}
		
		return message;
	}

	private String getPlayingFromText(MediaDevice device) {
		String text;
		// Types 1 and 2 give null, so no "playing from" text is shown. Types 8, 32 and 1024 use
		// fixed labels, and any other type shows the device name.
		switch (device.getType()) {
			case 1:
			case 2:
				text = null;
				break;
				
			case 8:
				text = String.format(getString(R.string.videoplayer_message_playingfrom),
									 getString(R.string.videoplayer_message_playing_cloud));
				break;
				
			case 32:
				text = String.format(getString(R.string.videoplayer_message_playingfrom),
									 getString(R.string.videoplayer_message_playing_nimbus));
				break;
			
			case 1024:
				text = String.format(getString(R.string.videoplayer_message_playingfrom),
									 getString(R.string.videoplayer_message_playing_web));
				break;
			
			default:
				text = String.format(getString(R.string.videoplayer_message_playingfrom),
									 device.getName());
				break;
		}
		return text;
	}
	
	// Creates engine configuration for current media configuration.
	private EngineSelection createEngineConfig(MediaUpdateResult result, int type, MediaItem target, MediaDevice device) {
		// Branches are tried in order: casting, HLS delivery (type 1), items whose local file
		// location has bit 4, then a container and codec lookup. config.attempt and config.engine
		// keep the result flags and the device; onError later reads the engine's type and
		// nativeHls.
		EngineSelection config = new EngineSelection();
		config.attempt = result.getFlags();
		config.engine = device;
		
		if (casting) {
			config.set(3, 3, false);
		}
		else if (type == 1) {
			Logger2.debug("RP-VideoPlayer", "Media is delivered for HLS playback.");
			
			// HLS uses set(4, 4, false) on small screens and on one manufacturer/model pair
			// matched by substring at API level JELLY_BEAN_MR2 or later, and set(0, 0, false)
			// elsewhere. nativeHls is set in both cases, and onError uses it when deciding on an
			// automatic restart.
			if (isSmallScreen() || (Build.MANUFACTURER.toLowerCase().contains("asus") && 
				Build.MODEL.toLowerCase().contains("nexus 7") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)) {
				config.set(4, 4, false);
			}
			else {
				config.set(0, 0, false);
			}
			
			config.nativeHls = true;
		}
		else if ((target.getLocalFileLocation() & 4) != 0) {
			Logger2.debug("RP-VideoPlayer", "Media is imported from media store - it can be played from native player (don't care about codecs).");
			config.set(0, 2, true);
			config.statusText = "STORE";
		}
		else {
			// The result's getPlayCount, getSkipCount and getWatchCount are read here as
			// container, video and audio type. statusText collects the container extension
			// followed by "-" and each codec name.
			final int containerType = result.getPlayCount();
			Logger2.debug("RP-VideoPlayer", "Media container type: " + MediaFormats.getMimeForContainer(containerType) + "(" + containerType + ")");

			config.statusText = MediaFormats.getContainerExtension(containerType);
			
			int videoType = result.getSkipCount();
			
			String videoCodec = MediaFormats.getVideoCodecName(videoType);
			Logger2.debug("RP-VideoPlayer", "Video codec: " + videoCodec + "(" + videoType + ")");

			EngineSelection.appendStatus(config, "-" + videoCodec);

			int audioType = result.getWatchCount();
			
			String audioCodec = MediaFormats.getAudioCodecName(audioType);
			Logger2.debug("RP-VideoPlayer", "Audio codec: " + audioCodec + "(" + audioType + ")");

			EngineSelection.appendStatus(config, "-" + audioCodec);
			
			Logger2.debug("RP-VideoPlayer", "Prefer Helix Playback switch: " + isPreferHelix());
			
			// For each container, the video-type bits choose between set(2, 0, true) and set(0, 2,
			// true). Containers 1, 8, 9, 10 and 12 always use set(0, 0, true), as does container 5
			// with video bit 4. Containers not listed fall to set(0, 2, true).
			switch (containerType) {
				case 1: {
					config.set(0, 0, true);
					break;
				}
				case 2: {
					if (hasFlag(videoType, 1) || hasFlag(videoType, 16384) || hasFlag(videoType, 0)) {
						config.set(2, 0, true);
					}
					else {
						config.set(0, 2, true);
					}
					break;
				}
				case 4: {
					if (hasFlag(videoType, 1) || hasFlag(videoType, 2) || hasFlag(videoType, 16384) ||
						hasFlag(videoType, 0)) {
						config.set(2, 0, true);
					}
					else {
						config.set(0, 2, true);
					}
					break;
				}
				case 5: {
					if (hasFlag(videoType, 4)) {
						config.set(0, 0, true);
					}
					else if (hasFlag(videoType, 1) || hasFlag(videoType, 16384) || hasFlag(videoType, 0)) {
						config.set(2, 0, true);
					}
					else {
						config.set(0, 2, true);
					}
					break;
				}
				case 6: {
					if (hasFlag(videoType, 1) || hasFlag(videoType, 16384) || hasFlag(videoType, 0)) {
						config.set(2, 0, true);
					}
					else {
						config.set(0, 2, true);
					}
					break;
				}
				case 8: {
					config.set(0, 0, true);
					break;
				}
				case 9: {
					config.set(0, 0, true);
					break;
				}
				case 10: {
					config.set(0, 0, true);
					break;
				}
				case 12: {
					config.set(0, 0, true);
					break;
				}
				default: {
					config.set(0, 2, true);
					break;
				}
			}
		}
		return config;
	}
	
	private void showUnableToPlay(Uri mediaUri) {
		synchronized (lock) {
			if (finishing) return;
		}
		hideProgress();
		
		if (DeviceType.getInstance().isTv()) {
			AlertDialogFragment.show(
				R.string.videoplayer_title_unable_to_play_uppercase,
				R.string.videoplayer_error_unable_to_play,
				R.string.ok,
				new DismissListener(this));
		}
		else {
			AlertDialogFragment.show(
				R.string.videoplayer_title_unable_to_play_uppercase, 
				R.string.videoplayer_error_unable_to_play,
				R.string.videoplayer_button_open_in_web, 
				R.string.cancel, 
				null, 
				new OpenInBrowserListener(this, mediaUri));
		}
	}

    /**
     * Opens one URI on the active view. The previous proxy reservation is released first, per-URI
     * error handling is re-armed, and the special-transcoding flag is refreshed and passed to
     * systemView. Engine 2 plays through systemView, so its URI is first rewritten to a reserved
     * RTSP proxy URL that releaseProxy frees later. The URL change itself is posted to the app
     * thread, and any throwable here is reported through handleError with code 0.
     */
    void initPlayer(Uri uri, int type, int what) {
    	Logger2.debug("RP-VideoPlayer", "initPlayer(): thread = " + Thread.currentThread());

        boolean isHls;

    	try {
    		releaseProxy();
    		currentUri = uri;
    		
    		synchronized (lock) {
    			isHls = playerEngine == 2;
    			errorHandled = false;
        		
    			refreshSpecialTranscoding();

    			VideoPlayer player = getActiveView();

    			if (player instanceof SystemVideoView) {
    				((SystemVideoView) player).setIsSpecialTranscodingHandling(specialTranscoding);
    			}

    		}

			// use the local proxy to serve HLS as RTSP
			if (isHls) {
				String newUrl = RtspProxy.getServer(getActivity()).reserveResource(uri.toString(), 2, null, null);
				Logger2.debug("RP-VideoPlayer", "Using HLS->RTSP proxy [" + newUrl + "] -> " + uri.toString());

				uri = Uri.parse(newUrl);

				proxyUrl = newUrl;
			}

			postToApp(new SetVideoUrlRunnable(this, uri, what, type));
        }  
        catch (Throwable ex) {
			handleError(new PlaybackException("Exception during opening", ex, 0));
		}
    }
	
	/**
	 * A helper method to open a video URL.
	 * @param target The URL to open.
	 */
	public static void openVideo(Uri target, boolean isForLes, DialogCallback callback) {
		// A null target is ignored. While a player is active, the URI is queued through
		// runWhenReady, which dismisses the current player before the task can run; otherwise the
		// URI opens directly.
		if (target != null) {
			if (playerActive) {
				OpenUriRunnable task = new OpenUriRunnable(target, isForLes, callback);
				getInstance().runWhenReady(task);
			}
			else {
				openRemote(target, isForLes, callback);
			}
		}
	}

	/**
	 * Initializes share and upload buttons and the upload state.
	 */
	private void initButtons(View target) {
		// Both buttons get a shadow, the shared click and touch listeners, a CTA label and their
		// normal icon. The highlight icons are decoded now and kept in fields for the touch
		// listener's icon change.
		android.content.res.Resources resources = App.getInstance().getResources();
		
		shareButton = (TextView) target.findViewById(R.id.heroShareButton);
		// set shadow
		shareButton.setBackgroundDrawable(ThumbnailOverlays.createShadowDrawable());
		shareButton.setOnClickListener(buttonClickListener);
		// otherwise we can't detect if the button is being touched for icon color change	
		shareButton.setOnTouchListener(buttonTouchListener);

		shareButton.setText(MediaCtaHelper.getCtaLabel(3));

		shareIconNormal = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.icon_player_share_normal));
		shareIconHighlight = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.icon_player_share_highlight));

		toggleUploadButton(shareButton, shareIconNormal);

		uploadButton = (TextView) target.findViewById(R.id.heroUploadButton);
		// set shadow
		uploadButton.setBackgroundDrawable(ThumbnailOverlays.createShadowDrawable());
		uploadButton.setOnClickListener(buttonClickListener);
		// otherwise we can't detect if the button is being touched for icon color change	
		uploadButton.setOnTouchListener(buttonTouchListener);

		uploadButton.setText(MediaCtaHelper.getCtaLabel(4));

		uploadIconNormal = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.icon_player_upload_normal));
		uploadIconHighlight = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.icon_player_upload_highlight));

		toggleUploadButton(uploadButton, uploadIconNormal);
		
		// The transfer listener follows mediaItem's transfer and reports to transferListener. If
		// the item is already in the type 8 service, the upload state starts as Uploading instead
		// of WaitForUpload.
		transferStateListener = new TransferStateListener(this);
		uploadTracker = new MediaActionManager();
		
		transferStateListener.setMediaItem(mediaItem);
		transferStateListener.setView(transferListener);
		
		MediaDevice device = DeviceManager.getInstance().getDeviceByType(8);
		if (MediaItemManager.getInstance().isItemInService(mediaItem, device)) {
			uploadState = UploadState.Uploading;
		}
	}
	
    void toggleUploadButton(TextView button, BitmapDrawable drawable) {
		// Bounds are the drawable's minimum size scaled by screen density, rounded by adding 0.5
		// before the int cast: 24 at density 1.5 gives 36.5, which becomes 36.
		float density = App.getInstance().getResources().getDisplayMetrics().density;
		drawable.setBounds(0, 0, (int) (drawable.getMinimumWidth() * density + 0.5),
								 (int) (density * drawable.getMinimumHeight() + 0.5));

		button.setCompoundDrawables(drawable, null, null, null);
	}

	public static void showVideoPlayer(MediaItem item, boolean resume) {
		showVideoPlayerWithCallback(item, resume, null, null);
	}
	
	public static void showVideoPlayerWithCallback(MediaItem item, boolean resume, DialogCallback callback, PlayerVeilFragment veil) {
		// Ignored for a null item or while a player is active. If casting mode has active
		// playback, the new session starts in casting state.
		if (item != null && !playerActive) {
			if (AppConfig.chromecastMode && ChromeController.getInstance().isPlaybackActive()) {
				showVideoPlayerInternal(item, resume, true, callback, veil);
			}
			else {
				showVideoPlayerInternal(item, resume, false, callback, veil);
			}
		}
	}
	
	private static void showVideoPlayerInternal(MediaItem item, boolean resume, boolean isPlayable, 
											    DialogCallback callback, PlayerVeilFragment veil)
	{
		// The metadata lock acquired here is released by finishInitialization for the cast engine
		// and some system-player configurations, and again by onDestroy.
		MetadataLock.getInstance().acquire("showVideoPlayer");
		
		playerActive = true;

		if (MediaItemManager.getInstance().isSharedItem(item)) {
			MediaItemManager.getInstance().unshareItem(item, new ShareErrorLogger());
		}

		// A passed veil marks this launch as a restart, so onError will not restart it
		// automatically a second time.
		if (veil == null) {
			finishCallback = PlayerVeilFragment.newInstance();
			restartReason = RestartState.None;
		}
		else {
			finishCallback = veil;
			restartReason = RestartState.RestartedOnce;
		}

    	if (Logger2.isLoggable("RP-VideoPlayer", 2)) {
    		Logger2.verbose("RP-VideoPlayer", item.toString());
    	}
    	
    	VideoPlayerController controller = getInstance();
    	// The item and resume flag are set before showDialog because createContentView reads
    	// mediaItem.
    	controller.setMediaItem(item);
    	controller.setResumeFlag(resume);
    	controller.showDialog(callback);
    	controller.setCasting(isPlayable);
    	MediaAnalytics.getInstance().createEvent(item.getTypeName() + "Video_Play");
    	MediaAnalytics.getInstance().setPurchaseFlow(true);
	}
	
	/**
	 * Shared between "show error" and "failed to cast" errors.
	 */
	void showErrorDialog(String title, String message, String label) {
		// Check-and-set under lock, so only one caller shows a dialog and nothing is shown while
		// finishing.
		synchronized (lock) {
			if (!finishing && !errorShown) {
				errorShown = true;
			}
			else {
				return;
			}
		}
		
		hideProgress();
		AlertDialogFragment.show(title, message, label, new DialogCompleteListener(this));
	}
	
	void logException(Throwable exception) {
		if (exception != null) {
			Logger2.error("RP-VideoPlayer", "Exception:", exception);
			
			Throwable cause = exception.getCause();
			
			if (cause != null) {
				Logger2.error("RP-VideoPlayer", "Cause:", cause);
			}
		}
	}
	
	/**
	 * Queries the media library for the current media item.
	 */
	void requestMediaInfo(StateChangeListener callback) {		
		// Queries by persistent id with distinct rows. The answer arrives asynchronously through
		// MediaQueryCallback, which also receives callback.
		LibraryQuery query = new LibraryQuery(0);
		query.setDistinct(true);
		query.addCondition(new MediaFilter(mediaItem.getPersistentId(), MediaItem.PROPERTY_PERSISTENT_ID, 0));
		
		MediaLibrary.getInstance().queryCallbackAsync(query, new MediaQueryCallback(this, callback));
	}
	
	/**
	 * Selects the player engine for the given fallback stage and sets up the active view.
	 */
	void finishInitialization(EngineFallbackStage stage, int ios, MediaUpdateResult result, MediaDevice device) {
		Logger2.debug("RP-VideoPlayer", "Video player finishing initialization at " + stage);
		
		// Only the main stage builds a new configuration; fallback stages reuse engineConfig and
		// pick another engine index from it.
		if (stage == EngineFallbackStage.MainEngineSelection) {
			EngineSelection engine = createEngineConfig(result, ios, mediaItem, device);
			
			synchronized (lock) {
				engineConfig = engine;
			}
		}

		synchronized (lock) {
			Logger2.debug("RP-VideoPlayer", "Using player engine = " + engineConfig.describe(stage));
			// From here on, getActiveView and updateViewVisibility follow the new engine.
			playerEngine = engineConfig.indexFor(stage);

			if (playerEngine == 3) {

				ChromeController castController = ChromeController.getInstance();
				
				castController.setVideoView(chromeCastView);
				
				// For the cast engine, the metadata lock is released here.
				MetadataLock.getInstance().release();
				
				CastDevice2 castDevice = castController.getCurrentDevice();
				if (castDevice != null) {
					MediaAnalytics.getInstance().setTargetId(castDevice.getId());
				}
				MediaAnalytics.getInstance().setTarget("Chromecast");
			}
			else if (playerEngine == 1) {
				MediaAnalytics.getInstance().setTargetId(null);
				MediaAnalytics.getInstance().setTarget("Local");
			}
			else {
				// HLS delivery or engine 2 puts the active view in HLS mode; for engine 2 that
				// view is systemView.
				if (ios == 1 || playerEngine == 2) {
					getActiveView().enableHLSPlaybackMode();
				}
				
				// The metadata lock is released early when the configuration's alternate-fallback
				// engine index is 0.
				if (playerEngine == 0 || playerEngine == 4) {
					if (engineConfig.indexFor(EngineFallbackStage.AlternateEngineFallback) == 0 || 
						engineConfig.indexFor(EngineFallbackStage.AlternateEngineFallback) == 0) {
						MetadataLock.getInstance().release();
					}
				}
				
				MediaAnalytics.getInstance().setTarget("Local");
			}
			
			// A single tap hides the overlay for every engine except the cast view.
			mediaController.setSingleTapHidesOverlay(playerEngine != 3);
		}
		
		// Runs outside the lock; the scrub display update is posted to the app thread with the
		// stage and delivery type.
		mediaController.setVideoView(getActiveView());
		//update display
		postToApp(new ScrubUpdateRunnable(this, device, stage, ios));
	}
	
	void updatePlayingInfo(MediaDevice device, int flags) {
		String playingFrom = getPlayingFromText(device);

		// Locally, the flag passed to setInfo is true only for device type 8 with flags equal to
		// 1. When casting it is always true, and the cast view's title bar names the current cast
		// device.
		if (!casting) {
			infoLayout.setInfo(null, playingFrom, null, device.getType() == 8 && flags == 1 ? true : false);
		}
		else {
			ChromeController castController = ChromeController.getInstance();
			String playingOn = String.format(getString(R.string.videoplayer_message_playingon), castController.getCurrentDevice().getName());
			
			infoLayout.setInfo(null, playingFrom, null, true);
			
			chromeCastView.setTitleBarText(playingOn);
		}
	}
	
	private static boolean hasFlag(int value, int flag) {
		return (value & flag) != 0;
	}

	// Indicates whether the player should try to use the native Android player
	// in the case we are unable to otherwise support a format.
	boolean shouldUseNativePlayer(int flags, MediaDevice device) {
		// True only when flags is 0 and the device type has bit 0 or bit 1 set. For example, type
		// 2 with flags 0 gives true, while type 8 gives false whatever the flags.
		boolean shouldTry = flags == 0;
		
		if ((device.getType() & 3) == 0) {
			shouldTry = false;
		}
		
		return shouldTry;
	}

	/**
	 * Indicates whether we are close to the start of the playback.
	 */
	private boolean isNearStart(MediaPlayer player) {
		// A missing player counts as near the start; otherwise only the first 500 ms do.
		return player == null || player.getCurrentPosition() <= 500;
	}

	public static String getErrorTitle(int code) {
		String title;
		
		// Titles for handleError's codes. Codes 1 and 5 share the optimising title, and unknown
		// codes get the playback-error title.
		switch (code) {
			case 1:
			case 5: {
				title = App.getInstance().getResources().getString(R.string.videoplayer_title_optimising_video);
				break;
			}
			case 2: {
				title = App.getInstance().getResources().getString(R.string.videoplayer_title_playbackerror);
				break;
			}
			case 3: {
				title = App.getInstance().getResources().getString(R.string.videoplayer_title_unable_to_play);
				break;
			}
			case 4: {
				title = App.getInstance().getResources().getString(R.string.playback_err_title);
				break;
			}
			default: {
				title = App.getInstance().getResources().getString(R.string.videoplayer_title_playbackerror);
				break;
			}
		}
		
		return title;
	}
	
	private void handleMediaError(int what, int extra) {
		int message = R.string.videoplayer_error_general;
		// Maps the player's error to a message and errorCode. With what equal to 1, the extra
		// picks the message: -10, -4 and -2 have their own texts and errorCodes 5, 2 and 4, while
		// other extras keep the general text with errorCode 2. Server death and code 200 give
		// errorCode 3 with the general text, and any other what gives 2.
		switch (what)
		{
			case 1:
				switch (extra)
				{				 
					case -10:
						message = R.string.media_file_corrupted;
						errorCode = 5;
						break;

					case -4:
						message = R.string.media_file_type_not_supported;
						errorCode = 2;
						break;
	
					case -2:
						message = R.string.error_due_to_cancelation;
						errorCode = 4;
						break;
						
					default:
						errorCode = 2;
						break;
				}
				break;

			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				Logger2.debug("RP-VideoPlayer", " MediaPlayer.MEDIA_ERROR_SERVER_DIED !");
				errorCode = 3;
				break;

			case 200: // MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
				Logger2.debug("RP-VideoPlayer", " MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK !");
				errorCode = 3;
				break;
				
			default:
				errorCode = 2;
				break;
		}
		
		showErrorDialog(getString(R.string.videoplayer_title_playbackerror), getString(message), getString(R.string.dialog_button_ok));
	}
	
    static void showVideoPlayerWithVeil(MediaItem media, boolean resume, PlayerVeilFragment veil) {
    	showVideoPlayerWithCallback(media, resume, null, veil);
    }

	/**
	 * The resume prompt for the item the player shows: resume at its saved point (button 0) or
	 * start over (button 1, which drops the point). Either way the player restarts on the item.
	 */
	static void mediaResumeInfoChange(MediaItem item) {
		// Only acts for the item the active player shows. restartReason is set before the prompt,
		// so dismissing the player leads to a restart with resume.
		if (!playerActive || instance == null || instance.mediaItem != item) {
			return;
		}
		restartReason = RestartState.DoRestartWithResume;
		String at = AppUtils.formatDuration((long) (item.getLastPlayedPosition() * 1000.0));
		AlertDialogFragment.show(R.string.videoplayer_title_resume, App.getInstance().getString(R.string.videoplayer_message_resume, at),
				R.string.videoplayer_button_start_over, R.string.videoplayer_button_resume, new ResetVideoListener(instance));
	}

	/** Drops the item's saved resume point, so its next playback starts at the beginning. */
	static void clearResumePoint(MediaItem item) {
		// The position is stored through setItemVolume, the same call saveMediaProgress uses to
		// save seconds, so 0.0 is the beginning.
		MediaItemManager.getInstance().setItemVolume(item, 0.0);
	}

	/**
	 * Demand that we prefer to play back files through the Helix Framework.
	 */
	public static void setPreferHelix(boolean preferHelix) {
		VideoPlayerController.preferHelix = preferHelix;
		AppUtils.setBooleanPreference("prefer_helix_playback", preferHelix);
	}
	
	public static int mapErrorCode(int code) {
		// Code 1 maps to 3; every other code maps to 2.
		int mapped = 2;
		
		switch (code) {
			case 1: {
				mapped = 3;
				break;
			}

			default: {
				break;
			}
		}
		return mapped;
	}
    
    static void openRemote(Uri uri, boolean fromStart, DialogCallback callback) {
		new VideoPlayerFragment().setSource(uri, fromStart, callback);
	}

	private void setMediaItem(MediaItem mediaItem) {
		this.mediaItem = mediaItem;
	}

	/**
	 * Demand that we always show the info text (true) or make it only occasionally appear (false)
	 */
	public static void setShowInfoText(boolean show) {
		VideoPlayerController.showInfoText = show;
		AppUtils.setBooleanPreference("show_info_text", show);
	}

	static void requestUpload(MediaItem item) {
		// Uploads at once when the network policy allows it. Otherwise the current activity, which
		// must be a Home, runs the upload after confirmation.
		if (NetworkPolicy.canUploadWithoutPrompt()) {
			uploadItem(item);
		}
		else {
			UploadConfirmedTask task = new UploadConfirmedTask(item);
			((Home) App.getInstance().getCurrentActivity()).runAfterConfirmation(task);
		}
	}

	private void setResumeFlag(boolean resume) {
		resumeAfterPlayback = resume;
	}

	static void uploadItem(MediaItem item) {
		// getDeviceByType(8) must return a CloudSession here, or the cast throws
		// ClassCastException.
		CloudSession cloud = (CloudSession) DeviceManager.getInstance().getDeviceByType(8);
		MediaItemManager.getInstance().sendItemToService(item, cloud, null);
	}

	void showControls(boolean showIfPaused) {
		// In paused mode, share shows when the item has media-type bit 0x4000 and is removable,
		// and upload shows when the item has no entry on device type 8. If either shows, the
		// overlay stays up until told to hide and single taps stop hiding it. The other mode hides
		// both buttons and restores the default overlay behaviour.
		if (showIfPaused) {
	        // always show share and upload while paused
	        MediaItemManager manager = MediaItemManager.getInstance();
			boolean shared;
	        if ((mediaItem.getMediaType() & 0x4000) != 0 && manager.isRemovable(mediaItem)) {
	        	shareButton.setVisibility(View.VISIBLE);
	        	shared = true;
	        }
	        else {
	        	shared = false;
	        }
	        
	        if (mediaItem.getEntriesOnDevice(8).size() == 0) {
	        	uploadButton.setVisibility(View.VISIBLE);
	        	shared = true;
	        }
	
	        if (shared) {
				mediaController.show(0); // keep visible until told to hide
				mediaController.setSingleTapHidesOverlay(false);
				mediaController.setCloseVolumeDoesNotRestartOverlay(true);
			}
		} else {
			shareButton.setVisibility(View.INVISIBLE);
			uploadButton.setVisibility(View.INVISIBLE);
			mediaController.setSingleTapHidesOverlay(true);
			mediaController.setCloseVolumeDoesNotRestartOverlay(false);
			mediaController.showDefault();
		}
	}

	private boolean usesBufferingProgress(MediaItem media) {
		// True when the item's source flags share any bit with mask 0x163c; createContentView
		// passes the answer to the overlay.
		return (media.getSourceFlags() & 0x163c) != 0;
	}

	final void saveMediaProgress(MediaItem item) {
		int total = getActiveView().getDuration();
		Logger2.debug("RP-VideoPlayer", "updateMediaInfo media duration: " + total);

		// Nothing is saved when the duration is 0 or less.
		if (total > 0) {
			endContinuousPlayback();

			int savePosition = getActiveView().getCurrentPosition();

			Logger2.debug("RP-VideoPlayer", "updateMediaInfo current position: " + savePosition);

			// A position is saved after a long enough play or when it lies within 5000 ms of the
			// end; within 2000 ms of the end it is saved as 0. For example, total 600000 and
			// position 599000 give delta 604000 >= total with 1000 left, so 0 is stored. Position
			// 30000 after a short play is not saved. Values are stored in seconds.
			long delta = savePosition + 5000;

			if (playedLongEnough || delta >= total) {
				if ((total - savePosition) <= 2000) {
					savePosition = 0;
				}

				Logger2.debug("RP-VideoPlayer", "updateMediaInfo updated to position: " + savePosition);

				MediaItemManager manager = MediaItemManager.getInstance();
				manager.setItemVolume(item, savePosition / 1000.0);
			} else {
				Logger2.debug("RP-VideoPlayer", "media item not updated, because it wasn't played long enough.");
			}
		}

	}
	
	final void stopPlaybackSession(MediaItem of) {		
		Logger2.debug("RP-VideoPlayer", "stopPlaybackSession ++ mVideoPlayURL : " + videoPlayUrl);

		if (videoPlayUrl != null) {
			// The session id comes from the play URL's sid query parameter; with no URL or no id,
			// no stop is sent.
			String id = videoPlayUrl.getQueryParam("sid");

			if (id != null) {
				Logger2.debug("RP-VideoPlayer", "stopPlaybackSession sessionId: " + id);

				MediaItemManager manager = MediaItemManager.getInstance();
				manager.stopPlaybackSession(of, id);				
			}
		}

        Logger2.debug("RP-VideoPlayer", "stopPlaybackSession -- mVideoPlayURL : " + videoPlayUrl);
	}

	public static VideoPlayerController getInstance() {
		// Creates the instance on first use and returns the same one afterwards.
		if (instance == null) {
			instance = new VideoPlayerController();
		}
		else {
			Logger2.debug("RP-VideoPlayer", "Video player view controller using present singleton instance.");
		}
		return instance;
	}
	
    /**
     * The title the player's header shows for an item.
     */
    final String getPlayerTitle(MediaItem item) {
    	return item.getTitle();
    }

    /**
     * Returns the key of the given media item.
     */
    private String getMediaKey(MediaItem item) {
    	return item.getKey();
    }

	/**
	 * @return true when we prefer to play video files through Helix
	 */
	public static boolean isPreferHelix() {
		// Read from preferences on first use and cached in the static Boolean; setPreferHelix
		// updates both.
		if (preferHelix == null) {
			// Read the value from the preferences for the first time
			preferHelix = AppUtils.getBooleanPreference("prefer_helix_playback", false);
		}

		return preferHelix;
	}

	/**
	 * @return true when we prefer to show the info text all the time
	 */
	public static boolean isShowInfoText() {
		// Same lazy read-and-cache as isPreferHelix, kept in step by setShowInfoText.
		if (showInfoText == null) {
			// Read the value from the preferences for the first time
			showInfoText = AppUtils.getBooleanPreference("show_info_text", false);
		}

		return showInfoText;
	}
	
	@Override
	public void onPlaybackReady() {
		Logger2.debug("RP-VideoPlayer", "onPlaybackReady: thread = " + Thread.currentThread());
		
		// Both timestamps start now. playbackStartTime opens a continuous-playback stretch, and
		// playbackReadyTime lets runWhenReady report how long the video ran.
		postToApp(new OverlayUpdateTask(this));

		playbackStartTime = System.currentTimeMillis();
		playbackReadyTime = System.currentTimeMillis();
		
		MediaAnalytics.getInstance().incrementSessionCount();
	}
	
	@Override
	public void dismissDialog(int decision) {
		boolean expected;
		
		synchronized (lock) {
			//consume
			expected = pendingStart;
			pendingStart = false;
		}
		
		// Reaches the superclass only if showDialog had set pendingStart, so a second dismiss does
		// nothing.
		if (expected) {
			super.dismissDialog(decision);
		}
	}

	@Override
	public void onAction(Menu menu) {
		// The supported set is built once. A new MediaActionManager is made on each call for the
		// current item, and onGesture uses the latest one, so onAction must run before onGesture.
		if (mediaItem != null) {
			
			if (supportedActions == null) {
				supportedActions = buildSupportedFlags();
			}
			
			// create selection set from current active item
			SelectionSet selection = new SelectionSet(mediaItem);
			// and use selection and mapped flags to build menu
			gestureController = new MediaActionManager(this, null, selection, supportedActions);
			
			gestureController.setListener(playerEventListener);
			
			gestureController.populateMenu(menu);
		}
	}
	
	@Override
	public void onGesture(MenuPresenter presenter, MenuItem item) {
		gestureController.handleMenuItem(item);
	}
	
	@Override
	public void showDialog(DialogCallback callback) {
		boolean started;
		synchronized (lock) {
			//consume
			started = pendingStart;
			pendingStart = true;
		}
		
		// Only the first showDialog after a dismiss reaches the superclass.
		if (!started) {
			super.showDialog(callback);
		}
	}
	
	final void runWhenReady(Runnable action) {
		long media = 0;

		synchronized (lock) {
			// Before the view appears, a non-null action is parked and replayed by onVisible.
			// Dismissal happens only when a dialog was shown, the view has appeared and no
			// dismissal is under way. Setting finishing under the lock lets only one caller get
			// past.
			if (!viewAppeared && action != null) {
				hasPendingAction = true;
				pendingAction = action;
			}
			if (!pendingStart || finishing || !viewAppeared) {
				return;
			}
			finishing = true;
			pendingAction = null;
		}
		
		SubtitleManager.getInstance().reset();

		// Elapsed time since onPlaybackReady, or 0 if it never fired; PlaybackStopCallback
		// receives it along with the action.
		if (playbackReadyTime > 0) {
			media = System.currentTimeMillis() - playbackReadyTime;
		}
		
		PlaybackStopCallback task = new PlaybackStopCallback(this, media, action);
		dismiss(task);
	}

	/**
	 * Dismisses the player; listener hears (true) once the dialog is gone.
	 */
	final void dismiss(StateChangeListener listener) {
		// The listener is told true right after dismiss() returns.
		dismiss();
		listener.onStateChanged(true);
	}

	@Override
	public void showSubtitle(String text) {
		// Subtitle text is parsed as HTML; null clears it.
		mediaController.setSubtitleText(text != null ? Html.fromHtml(text) : text);
	}

	final void postEngineSelection(EngineFallbackStage stage) {		
		// The Handler binds to the calling thread's looper, so this must run on a thread that has
		// one. The engine lookup starts 500 ms later.
		new Handler().postDelayed(new AssetResolveStarter(this, stage), 500L);
	}
	
	/**
	 * Handles any deferred exception reports (playback/platform/transcoding problems).
	 * @param error The error to report during attached state. When null, will use deferred exception.
	 */
	final void handleError(PlaybackException error) {
		Logger2.debug("RP-VideoPlayer", (error == null ? "Dumping deferred exceptions " : "Raising error for exception: " + (error)) 
			+ "(thread: " + Thread.currentThread() + ").");
		
		synchronized (lock) {
			if (!finishing) {
				Integer code = null;
				Object payload = null;
				
				// Once the view is shown, a given error is reported; with null, the parked error
				// is reported and cleared. Before that, only the first error is parked and nothing
				// is shown.
				if (viewAppeared) {
					if (error != null) {
						code = error.getErrorCode();
						payload = error.getPayload();
						
						logException(error);

					}
					else if (deferredException != null) {
						code = deferredException.getErrorCode();
						payload = deferredException.getPayload();
						
						logException(deferredException);
						
						deferredException = null;
					}
				}
				else if (deferredException == null) {
					deferredException = error;
				}
					
				// Example: code 1 with payload 90L gives the optimising title, a 2-minute estimate
				// and errorCode 3. When casting, the cast media is cleared first and a cast
				// failure there is ignored. The dialog is posted to the app thread.
				if (code != null) {
					String title = getErrorTitle(code.intValue());
					String message = getErrorMessage(code.intValue(), payload);
					
					errorCode = mapErrorCode(code.intValue());

					if (casting) {
						try {
							ChromeController.getInstance().setMediaItemToCast(null, false, true);
						}
						catch (CastErrorException e) {
							//squelch
						}
					}
					postToApp(new ErrorDialogRunnable(this, title, message));
				}
			}
			else {
				Logger2.debug("RP-VideoPlayer", "Already finishing, ignoring exception.");
			}
		}
	}

	public void setCasting(boolean val) {
		casting = val;
	}
    
    @Override
	protected void onVisible() {
		Logger2.debug("RP-VideoPlayer", "Video player view controller view will appear.");
		
		synchronized (lock) {
			// Runs once per controller: it flushes any parked error, then replays a parked
			// runWhenReady action. Both calls take lock again, which Java allows on the same
			// thread.
			if (!viewAppeared) {
				viewAppeared = true;

				handleError((PlaybackException) null);
				
				if (hasPendingAction) {
					hasPendingAction = false;
					runWhenReady(pendingAction);
				}
			}
		}
	}

	@Override
	public void onPlaybackStopped() {
		Logger2.debug("RP-VideoPlayer", "onPlaybackStopped");
		// Closes the current stretch first, so a long final stretch still counts.
		endContinuousPlayback();
		if (playedLongEnough) {
			MediaAnalytics.logVideoPlayed();
		}
	}

	@Override
	public void onPlaybackStarted() {
		VideoZoomController zoomController = getActiveView().getVideoViewZoomController();
		// While a pinch zoom or its animation is in progress, the start time and controls are left
		// alone; the subtitle is restored either way.
		if (zoomController == null || !zoomController.isPinchEnabled()
				|| !zoomController.isPinching() && !zoomController.isAnimating()) {
			Logger2.debug("RP-VideoPlayer", "onPlaybackStarted");
			playbackStartTime = System.currentTimeMillis();
			showControls(false);
		}
		restoreSubtitle();
	}

	@Override
	public void onPlaybackSeekStarted() {
		Logger2.debug("RP-VideoPlayer", "onPlaybackSeekStarted");
		endContinuousPlayback();
		// seeking is set after the stretch is closed and before showProgress, so the seek spinner
		// records no buffer event. The overlay is then held for 3600000 ms, one hour.
		seeking = true;
		if (getActiveView().isReady()) {
			showProgress();
			mediaController.show(3600000);
		}
	}

	@Override
	public void onPlaybackPaused() {
		Logger2.debug("RP-VideoPlayer", "onPlaybackPaused");
		endContinuousPlayback();
	}

	@Override
	public void onPlaybackSeekCompleted() {
		Logger2.debug("RP-VideoPlayer", "onPlaybackSeekCompleted");
		// A new stretch begins after the seek. seeking is cleared only after hideProgress, so the
		// seek's spinner does not update playback timers.
		mediaController.applyPendingSeek();
		playbackStartTime = System.currentTimeMillis();
		if (getActiveView().isReady()) {
			hideProgress();
			mediaController.showDefault();
		}
		seeking = false;
	}

	/*
	 * Open item on chrome cast device.
	 */
	public synchronized void switchToChromeCast() {

		VideoPlayer player = getActiveView();

		// Does nothing if already on the cast view. A nonzero cast status asks through
		// ResumePlaybackPrompt, unless the item is a cloud item and a cast device is active;
		// otherwise the engine is reset at once.
		if (!(player instanceof ChromeCastVideoView)) {

			Logger2.info("RP-ChromeCast", "Switch to chromecast view called.");

			player.pause();
			mediaController.hideSubtitle();

			casting = true;

			int status = CastStatusFactory.createStatus(mediaItem).getStatus();
			
			if (status != 0 && (!CloudSession.isCloudItem(mediaItem) || !ChromeController.getInstance().isDeviceActive())) {
				ResumePlaybackPrompt prompt = new ResumePlaybackPrompt(mediaItem, status);
				prompt.startResumePlayback(new ChromecastActionListener(this, prompt));
			}
			else {
				resetToMainEngine();
			}
		}
	}

	@Override
	public void onHideRequested() {
		VideoPlayer player = getActiveView();
		// Dismisses unless a playing video was touched within the last 1500 ms.
		if (player == null || !player.isPlaying() || System.currentTimeMillis() - lastTouchTime > 1500L) {
			restartPlayback();
		}
	}

	@Override
	public void onShowRequested() {
		Logger2.debug("RP-VideoPlayer", "onVolumeButtonSecretClick.");
		// Flips the stored show-info-text preference and shows or clears infoText on the overlay
		// to match.
		boolean show = !isShowInfoText();
		setShowInfoText(show);
		mediaController.setInfoText(show ? infoText : null);
		mediaController.showDefault();
	}

	public boolean isCasting() {
		return casting;
	}

	@Override
	protected void onHidden() {
		Logger2.debug("RP-VideoPlayer", "Video player view controller view did disappear.");

		mViewHidden = Boolean.TRUE;
	}
	
	@Override
	protected void onPaused() {
		Logger2.debug("RP-VideoPlayer", "Video player view controller view will pause.");

		// Position and play state are saved before reset() so onResumed can restore them; the cast
		// view is not reset.
		pausedPlaying = getActiveView().isPlaying();

		savedPosition = getActiveView().getCurrentPosition();
		
		mViewHidden = Boolean.FALSE;

		VideoPlayer player = getActiveView();

		if (!(player instanceof ChromeCastVideoView)) {
			player.reset();
		}
	}

	@Override
	protected void onResumed() {
		Logger2.debug("RP-VideoPlayer", "Video player view controller did resume.");

		VideoPlayer player = getActiveView();

		if (!(player instanceof ChromeCastVideoView)) {

			// Restores only after onHidden set mViewHidden to TRUE. Audio focus is requested
			// before the saved play state and position (0 if none) are applied.
			if (mViewHidden != null && mViewHidden) {
				int position = 0;
				if (savedPosition != null) {
					position = savedPosition;
					savedPosition = null;
				}

				if (pausedPlaying != null) {
					mediaController.requestAudioFocus(false);
					getActiveView().setPlaybackState(pausedPlaying.booleanValue(), position);
					pausedPlaying = null;
				}
				mViewHidden = null;
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Logger2.debug("RP-VideoPlayer", "onCompletion");

		boolean casting = false;
		
		// The local flag, not the field, decides here; it is true only when casting mode has
		// active playback.
		if (AppConfig.chromecastMode && ChromeController.getInstance().isPlaybackActive()) {
			casting = true;
		}
		
	    // Items whose local file location has bit 8 stay open with share and upload controls; all
	    // others dismiss the player.
	    if ((mediaItem.getLocalFileLocation() & 8) != 0 && !casting) {
			showControls(true);
		} else {
			restartPlayback();
		}
	}

	@Override
	public void onDestroy() {
		Logger2.debug("RP-VideoPlayer", "Video player view controller onDestroy.");
		synchronized (lock) {
			// finishing is held for the whole teardown, so errors and dialogs raised meanwhile are
			// dropped.
			finishing = true;
		}

		if (!(getActiveView() instanceof ChromeCastVideoView)) {
			getActiveView().stopPlayback();
		}

		releaseProxy();
		if (mediaController != null) {
			mediaController.release();
		}

		if (infoLayout != null) {
			infoLayout.destroy();
		}

		hideProgress();

		getActiveView().prepare();

		MetadataLock.getInstance().release();

		playerActive = false;
		MediaAnalytics.getInstance().setPurchaseFlow(false);
		// A pending restart is posted 2000 ms later; otherwise the veil is asked to dismiss
		// itself.
		boolean shouldRestart = restartReason == RestartState.DoRestart || restartReason == RestartState.DoRestartWithResume;

		if (shouldRestart) {
			// post restart
			new Handler().postDelayed(new RestartPlaybackRunnable(this), 2000L);
		}
		else {
			finishCallback.scheduleDismiss();
		}
		// restore state
		synchronized (lock) {
			// Cleared again so the reused singleton can accept the next session.
			finishing = false;
		}
		super.onDestroy();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		Logger2.error("RP-VideoPlayer", "onError("+ what + ", " + extra + ", thread: " + Thread.currentThread() + ")");

		boolean showError = false;
		boolean hlsEngine;
		int deviceType;
		
		// Only the first error after initPlayer is handled. The engine's nativeHls flag and device
		// type are copied under the lock for the checks below.
		synchronized (lock) {
			if (errorHandled) {
				return true;
			}
			hlsEngine = this.engineConfig.nativeHls;
			deviceType = this.engineConfig.engine.getType();
			errorHandled = true;
		}
		
		// a failure right at the start of the first attempt restarts the player
		if ((mediaPlayer == null || mediaPlayer.getCurrentPosition() == 0) && 
			playerEngine == 0 && (hlsEngine || deviceType == 8) && 
			restartReason != RestartState.RestartedOnce) {
			
			// This branch covers a failure with a null player or at position 0 on engine 0 for HLS
			// or type 8 delivery, unless this launch is already a restart. With special
			// transcoding and extra Integer.MIN_VALUE the restart resumes; otherwise a plain
			// restart is requested with errorCode 3.
			if (isSpecialTranscoding() && (what == 1001 || what == MediaPlayer.MEDIA_ERROR_UNKNOWN) && 
				extra == Integer.MIN_VALUE) {
				
				Logger2.error("RP-VideoPlayer", "Restarting player and canceling transcode for media error:" + what + "," + extra);
				restartWithResume();

			}
			else {
				Logger2.error("RP-VideoPlayer", "Restarting player for media error:" + what + "," + extra);
	
				restartReason = RestartState.DoRestart;
	
				errorCode = 3;
				restartPlayback();
			}

		}
		else {
			// The error pair 1776/1783 skips the engine ladder and goes straight to
			// tryCloudFallback.
			if (what == 1776 && extra == 1783) {
				if (!tryCloudFallback()) {
					showError = true;
				}
			}
			else {
				// Outside the restart branch, the same special-transcoding error also restarts
				// with resume, and no dialog follows.
				if (isSpecialTranscoding() && (what == 1001 || what == MediaPlayer.MEDIA_ERROR_UNKNOWN) && 
					extra == Integer.MIN_VALUE) {
					Logger2.error("RP-VideoPlayer", "Restarting player and canceling transcode for media error in:" + what + "," + extra);
					restartWithResume();
					
					return true;
				}
				if (isNearStart(mediaPlayer)) {
					EngineSelection engineConfig;
					
					synchronized (lock) {
						engineConfig = this.engineConfig;
					}
					
					// Near the start, device types with any of bits 0x600 get the unable-to-play
					// prompt. At the main stage, a pending engine change retries with the
					// alternate engine, a forced engine tries the cloud fallback, and anything
					// else is an error. A forced alternate engine also tries the cloud fallback.
					// Failing those, special transcoding restarts with resume. Later in the video,
					// any error goes to the dialog.
					if ((deviceType & 0x600) != 0) {
						showUnableToPlay(currentUri);
					}
					else if (engineStage == EngineFallbackStage.MainEngineSelection) {
						if (engineConfig.hasPendingChange()) {
							showProgress();

							postEngineSelection(EngineFallbackStage.AlternateEngineFallback);
						}
						else if (engineConfig.isForced()) {
							if (!tryCloudFallback()) {
								showError = true;
							}	
						}
						else {
							showError = true;
						}
					}
					else if (engineStage == EngineFallbackStage.AlternateEngineFallback && engineConfig.isForced()) {
						if (!tryCloudFallback()) {
							showError = true;
						}
					}
					else if (isSpecialTranscoding()) {
						restartWithResume();
					}
					else {
						showError = true;
					}
				}
				else {
					showError = true;
				}
			}
			
			if (showError) {
				handleMediaError(what, extra);
			}
		}

		// Returning true tells MediaPlayer the error was handled, so OnCompletionListener is not
		// invoked for it.
		return true;
	}
    
    @Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Logger2.error("RP-VideoPlayer", "onInfo("+ what + ", " + extra + ", thread: " + Thread.currentThread() + ")");
		// Returning false leaves info events to the player's default handling.
		return false;
	}

	public void showOverlayIfPending() {
		// Consumes the pending flag, so the default overlay is shown once per request.
		if (overlayPendingShow) {
			overlayPendingShow = false;

			mediaController.showDefault();
		}
	}
    
    final void restartPlayback() {
		// Only dismisses the player; whether it starts again depends on restartReason, which
		// onDestroy reads.
		runWhenReady((Runnable) null);
	}
	
	public void showCastingFailed() {
		showErrorDialog(getString(R.string.videoplayer_title_casting_failed), 
						getString(R.string.videoplayer_error_unable_to_cast, 
						ChromeController.getInstance().getCurrentDevice().getName()), 
						getString(R.string.dialog_button_ok));
	}
	
	public final void startPlayback() {
		getActiveView().start();
	}
	
	/**
	 * @return The view of the currently selected player engine.
	 */
	public VideoPlayer getActiveView() {
		VideoPlayer currentView;
		synchronized (lock) {
			// Engine 2 and any value not listed fall to systemView.
			if (playerEngine == 3) {
				currentView = chromeCastView;
			}
			else if (playerEngine == 1) {
				currentView = helixView;
			}
			else if (playerEngine == 4) {
				currentView = hlsView;
			}
			else {
				currentView = systemView;
			}
		}
		return currentView;
	}

	/*
	 * Open item in local video player.
	 */
	public synchronized void switchToLocal() {

		VideoPlayer player = getActiveView();

		// Only acts when the cast view is active. The saved position uses integer division, so
		// 2500 ms becomes 2.0 s. playerActive is cleared and engine selection reruns with resume.
		if (player instanceof ChromeCastVideoView) {

			Logger2.info("RP-ChromeCast", "Switch to local view called.");
			casting = false;

			mediaController.showSubtitle();
			mediaController.setShouldPausePlaybackOnFocusLoss(true);

			int pos = getActiveView().getCurrentPosition();
			mediaItem.setLastPlayedPosition((double) (pos / 1000));

			hideProgress();
			playerActive = false;

			ChromeController.getInstance().setVideoView((ChromeCastVideoView) null);
			setResumeFlag(true);
			postEngineSelection(EngineFallbackStage.MainEngineSelection);

			ChromeController.getInstance().setPlaybackCallback(this);
		}
	}

	public synchronized void resetToMainEngine() {
		// The position is saved as fractional seconds (2500 ms gives 2.5). The active view is
		// stopped and its proxy released, and the cast controller gets the millisecond start
		// position before engine selection reruns with resume.
		int pos = getActiveView().getCurrentPosition();
		mediaItem.setLastPlayedPosition(pos / 1000.0);

		mediaController.setShouldPausePlaybackOnFocusLoss(false);
		systemView.setIsVirtual(false);
		systemView.setIsPlaybackReady(false);
		getActiveView().stopPlayback();
		releaseProxy();

		hideProgress();
		playerActive = false;
		MediaAnalytics.getInstance().setPurchaseFlow(false);
		ChromeController.getInstance().setStartPosition(pos);
		ChromeController.getInstance().setVideoView(chromeCastView);

		setResumeFlag(true);
		postEngineSelection(EngineFallbackStage.MainEngineSelection);
		ChromeController.getInstance().setPlaybackCallback(this);
	}
	
	public void hideMediaOverlay() {
	    // Delegates entirely to the overlay's syncPlaybackState.
	    mediaController.syncPlaybackState();
	}

	public MediaItem getMediaItem() {
		return mediaItem;
	}
}
