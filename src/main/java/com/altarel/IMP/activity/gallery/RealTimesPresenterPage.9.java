package com.altarel.IMP.activity.gallery;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import com.altarel.IMP.chromecast.ChromecastManager;
import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.configuration.FreeConfiguration;
import com.altarel.IMP.configuration.FreeTrialConfiguration;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.BillingChannel;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;
import com.altarel.IMP.realtimes.engine.ErrorListener;
import com.altarel.IMP.realtimes.engine.EngineProgressListener;
import com.altarel.IMP.realtimes.engine.ControlsActionListener;
import com.altarel.IMP.realtimes.engine.PreparedListener;
import com.altarel.IMP.realtimes.engine.CompositionChangeListener;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.util.Logger;
import com.altarel.util.NotificationListener;
import com.altarel.widget.FadingProgressBar;

/**
 * Presenter page for a RealTimes group; it receives surface, frame, engine, control and purchase
 * callbacks and drives one CompositionPlayer, rebuilding it whenever the composition changes.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class RealTimesPresenterPage extends MediaPresenterPage implements SurfaceHolder.Callback, Choreographer.FrameCallback,
		PreparedListener, CompositionChangeListener, View.OnClickListener, RealTimesPlayerControlsView.PlayerControlsHandler,
		ControlsActionListener, RealTimesPlayerControlsView.ControlsVisibilityController, ErrorListener,
		RealTimesConfigurationController.OnConfigChangeListener,
        RealTimesGroup.ProgressListener, EngineProgressListener, RealTimesSurfaceView.SurfaceViewOnDoubleTapListener,
		NotificationListener, CoachMarkPopover.CompletionHandler, BillingChannel.PurchaseFinishedHandler
{
	/**
	 * Composition player
	 */
	private CompositionPlayer mCompositionPlayer;

	private boolean mIsEglInitComplete = false;

	private FadingProgressBar mFadingProgressBar;
	
	private boolean mIsPaused;

	protected boolean mIsRecordingIntroDone;

	private boolean mIsPlaybackReady;

	private boolean mDidReportPlaybackActivity;

	private long mCurrentDuration;

	/**
	 * Playback controls layout
	 */
	private RealTimesPlayerControlsView mPlayerControlsView;

	private ViewGroup mControlsFrame;

	private boolean mTitleEdited;

	/**
	 * A pending 'seek to' position.
	 * It is assigned when the presentation is paused and restored once playback starts.
	 */
	private int mOnSuspendPosition = -1;
	/**
	 * Another pending 'seek to' position restored once playback starts.
	 */
	private int mOnReleaseResourcesPosition = -1;

	/**
	 * Indicates whether a seek to a pending position was issued.
	 */
	private boolean mIsSeekToPositionIssued;

	/**
	 * Indicates whether the playback is stopped
	 */
	private boolean mIsPlaybackStopped = true;

	/**
	 * Lock guarding the engine and recording state
	 */
	private final Object mLock = new Object();

	/**
	 * Set by resetEngineForCompositionChange when an engine exists and consumed in
	 * onPlaybackStopped.
	 */
	private boolean mShouldRestartPlaybackOnStop;

	/**
	 * Starts at 1 and grows with each rebuild and each replay.
	 */
	private int mVideoPlayCount = 1;

	/**
	 * The composition engine instance
	 */
	private Composition mComposition;

	private boolean mIsUserRequestedPause;

	private boolean mIsUserSeeking;

	/**
	 * Becomes true once playback passes 5000 ms.
	 */
	private boolean mShouldUpdateLastPlayedPosition;

	private boolean mIsNetworkDisconnected;

	private Theme mLastSavedTheme;

	private RealTimesGroup mLastStableGroup;

	private RealTimesGroup mOriginalRTGroup;

	/**
	 * True when a "Save As" option was performed
	 */
	private boolean mSavedAs;

	private boolean mUserHasConfirmedIntentionToExit;
	
	/**
	 * Current mode of the player, playing or voice recording
	 */
	private PlayerMode mPlayerMode = PlayerMode.PLAYING;
	
	/**
	 * Whether the presentation resumes after the music picker was shown
	 */
	private boolean mIsResumedAfterMusicPicker;
	
	/**
	 * Whether the music picker was canceled
	 */
	private boolean mWasMusicPickerCanceled;
	
	/**
	 * Whether the playback was running before the pending seek
	 */
	private boolean mWasPlayingPriorToSeek;
	
	/**
	 * Whether or not the gallery page is visible and therefore active
	 */
	private boolean mIsGalleryPageActive = true;
	
	private UpdateWatermarkPositionRunnable mUpdateWatermarkPositionRunnable;
	
	/*
	 * Handles recording amplitude values
	 */
	private int mCurrentRecordingMaxAmplitude;
	
	private Runnable mAnimateRecordingButtonRunnable;

	/*
	 * The PlayerMode enum represents various states of the player
	 */
	protected enum PlayerMode {
		/**
		 * Standard play operation
		 */
		PLAYING,
		/**
		 * Recording operation
		 */
		VOICE_RECORDING
	}

	private MediaItem mRecordingAudioItem;

	private boolean mSaved;

	private boolean mSaveResetGroupOnCompositionResolve;

	private boolean mUpdateLastSavedDataOnCompositionResolve = false;

    @Override
    public void realTimesGroupDidUpdateProgress(RealTimesGroup realTimesGroup, int fileIndex, final float progress) {
        App.getInstance().postToMainThread(new Runnable() {
			@Override
			public void run() {
				if (getRootView() != null) {
					// Progress is a fraction that the cast truncates, so 0.42 shows "42%" and
					// 0.999 shows "99%". The update is skipped when the page has no root view.
					mFadingProgressBar.setText((int) (progress * 100) + "%");
				}
			}
		});
    }

	/*
	 * Called when a media action such as save or save as completes
	 */
	@Override
    protected void onMediaActionViewControllerActionDidComplete(MediaActionViewController vc, int action, Object data) {
		boolean needsReset = false;
		switch (action) {
			case 1:
			case 31:
				showOverlay();
				return;
			case 36:
				break;
			case 37:
				if (data instanceof RealTimesGroup) {
					RealTimesGroup group = (RealTimesGroup) data;
					Theme theme = group.getOrCreateTheme();
					// A reset is needed when the saved theme has no scene selection list, or when
					// the rebuild flag differs between the bound group and the saved group.
					boolean saveResetGroupOnCompositionResolve = theme.getSceneSelectionList() == null;
					boolean needsCompositionRebuild =
							((RealTimesGroup) getBoundMediaEntity()).needsCompositionRebuild() !=
							group.needsCompositionRebuild();
					needsReset = saveResetGroupOnCompositionResolve || needsCompositionRebuild;
					mSaveResetGroupOnCompositionResolve = saveResetGroupOnCompositionResolve;
					mUpdateLastSavedDataOnCompositionResolve = needsReset;
					mSavedAs = true;
					boolean isFreeUser =
							AppConfiguration.getInstance() instanceof FreeConfiguration
							|| AppConfiguration.getInstance() instanceof FreeTrialConfiguration;
					// Free and free-trial configurations clear the premium flag on the bound
					// group, refresh the configuration and always force a reset.
					if (isFreeUser) {
						RealTimesGroup boundGroup = (RealTimesGroup) getBoundMediaEntity();
						boundGroup.setPremiumFlag(false);
						AppConfiguration.getInstance().refresh();
						needsReset = true;
					}
					else {
						handleRealtimesSaveAsDidComplete(group);
					}
					if (mUserHasConfirmedIntentionToExit) {
						dismissPlayer();
					}
				}
				break;
			// Any other action returns without touching the saved data; actions 1 and 31 only show
			// the overlay.
			default:
				return;
		}
		updateLastSavedData((RealTimesGroup) getBoundMediaEntity());
		updateLastPlayedInfo();
		showOverlay();
		mSaved = true;
		// Only reset engine on save without dialog
		if (!showPurchasedStorySavedDialogIfNeeded() && needsReset) {
			resetEngineForCompositionChange();
		}
		if (mUserHasConfirmedIntentionToExit) {
			dismissPlayer();
		}
    }

	/*
	 * Called when an edit of the group title occurs via any ViewController
	 */
	@Override
	protected void onMediaTitleDidChange(String newTitle) {
		mTitleEdited = true;
		setHeaderTitle(newTitle);
		// reset the engine after a short delay
		if(mControlsFrame != null ) {
			// The reset is posted 330 ms later on the controls frame. With no frame, the engine is
			// not reset here.
			mControlsFrame.postDelayed(new Runnable() {
				@Override
				public void run() {
					resetEngineForCompositionChange();
				}
			}, 330);
		}
		// pick the group whose title is to be updated
		RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
		// The title goes to the bound group only in state 64. Otherwise it goes to the original
		// group if that is in state 4, or to no group at all, though the header still changes.
		if (group.getState() != 64) {
			if (mOriginalRTGroup.getState() == 4) {
				group = mOriginalRTGroup;
			} else {
				group = null;
			}
		}
		if (group != null) {
			updateGroupTitle(group, newTitle);
			// The stable group and saved theme also take the new title, so later comparisons
			// against them see it.
			if (mLastStableGroup != null) {
				mLastStableGroup.setDisplayTitle(newTitle);
				mLastStableGroup.getOrCreateTheme().setPresentationTitle(newTitle);
			}
			if (mLastSavedTheme != null) {
				mLastSavedTheme.setPresentationTitle(newTitle);
			}
		}
	}
	
	/*
	 * Called when the overlay is hidden on the pager and repositions the watermark
	 */
	@Override
	protected void onPagerOverlayDidHide() {
		if (mUpdateWatermarkPositionRunnable != null) {
			mUpdateWatermarkPositionRunnable.updatePosition();
		}
		updateOnPausedOverlayPosition(false);
		if (shouldShowUpsellHeaderOverlayView()) {
			setUpsellHeaderView(null);
		}
	}
	
	/*
	 * Called when the overlay is shown on the pager and repositions the watermark
	 */
	@Override
	protected void onPagerOverlayDidShow() {
		if (mUpdateWatermarkPositionRunnable != null) {
			mUpdateWatermarkPositionRunnable.updatePosition();
		}
		updateOnPausedOverlayPosition(true);
		if (shouldShowUpsellHeaderOverlayView()) {
			loadStoryUpsellHeaderOverlay();
			setUpsellHeaderView(getUpsellOverlayHeaderView());
		}
	}

	/*
	 * Called when the overlay on the pager will hide and checks if the configuration frame is open
	 */
	@Override
	protected boolean onPagerOverlayWillHide() {
		if (mPlayerControlsView != null) {
			mPlayerControlsView.setVolumeControlVisibility(false);
			// An open configuration frame consumes this hide request: it is closed and false keeps
			// the overlay shown.
			if (mPlayerControlsView.isConfigurationFrameOpen()) {
				mPlayerControlsView.hideConfigurationFrame(false);
				return false;
			}
		}
		return true;
	}

	/*
	 * Called when the pause button on the controls view is clicked
	 */
	@Override
	public boolean onPauseButtonClick() {
		return requestPause(true);
	}

	/*
	 * Called when the play button on the controls layout is clicked
	 */
	@Override
	public boolean onPlayButtonClick() {
        // While casting is enabled, play switches to the cast presentation and local playback is
        // not requested.
        if (ChromecastManager.isEnabled()) {
            switchToChromeCastPresentation();
            return true;
        }

		// Replaying from the completion overlay rebuilds the player and counts as another play.
		if (isPlaybackCompletionOverlayActive()) {
			mVideoPlayCount++;
			initCompositionPlayer();
		}
		return requestPlayback();
	}

	@Override
	protected void onPresenterPrimaryFocusReceived(int i) {
		setIsPagingEnabled(false);
		if (shouldShowUpsellHeaderOverlayView()) {
			loadStoryUpsellHeaderOverlay();
			setUpsellHeaderView(getUpsellOverlayHeaderView());
		}
	}

	@Override
	public void onPurchaseFinished(int resultCode) {
		handlePurchaseFinished(resultCode);
	}

	/*
	 * Called when the player has paused playback and shows the paused overlay on a user pause
	 */
	@Override
	public void onPlaybackPaused() {
        Logger.log("RP-RealTimes", "Playback paused.");
		if (mPlayerControlsView != null && !mIsUserSeeking) {
			mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.PAUSED);
			if (mPlayerMode != PlayerMode.VOICE_RECORDING) {
				if (mIsUserRequestedPause) {
					showPlaybackPausedOverlay();
				}
			}
		}
	}

	/*
	 * Called when the playback state progress changes and sets the position of the seek bar accordingly
	 */
	@Override
	public void onPlaybackProgressUpdate(long currentTime, long timeDelta) {
		if (mPlayerControlsView != null) {
			mPlayerControlsView.onPlaybackProgressUpdate(currentTime, timeDelta);
		}
		if (!mShouldUpdateLastPlayedPosition) {
			// The last played position is flagged for saving only after 5000 ms of playback. A
			// resume at 3000 ms sets it once progress passes 5000. It never resets to false here.
			if (currentTime >= 5000L) {
				mShouldUpdateLastPlayedPosition = true;
			}
		}
	}

	/*
	 * Called when the playback state container size is updated and updates the watermark position as well
	 */
	@Override
	public void onPlaybackSizeUpdate(int width, int height) {
		setWatermarkPosition(width, height);
	}

	/*
	 * Called when the playback state starts and shows the overlay if this object is in edit mode
	 */
	@Override
	public void onPlaybackStarted(boolean isResuming) {
        Logger.log("RP-RealTimes", "Playback started. IsResuming=" + isResuming);
		mIsPlaybackStopped = false;
		
		if (mPlayerControlsView != null) {
			mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.PLAYING);

			if (mPlayerMode == PlayerMode.VOICE_RECORDING || getIsEditingMode()) {
				showOverlay(getOverlayTimeOut());
			}
			else {
				if (mIsGalleryPageActive) {
					showOverlay(1500);
				}
				else {
					showOverlay(-1);
				}
			}
			showWatermarkOverlay();
		}

		// Each pending position is applied once and reset to -1. If both are set, both seeks are
		// issued, the release position last.
		if (mOnSuspendPosition != -1) {
			mIsSeekToPositionIssued = true;
			mCompositionPlayer.seekTo(mOnSuspendPosition);
			mOnSuspendPosition = -1;
		}
		
		if (mOnReleaseResourcesPosition != -1) {
			mIsSeekToPositionIssued = true;
			mCompositionPlayer.seekTo(mOnReleaseResourcesPosition);
			mOnReleaseResourcesPosition = -1;
		}
		
		// While a seek is outstanding the controls stay disabled; onSeekComplete enables them.
		if (!mIsSeekToPositionIssued) {
			if (!shouldShowCoachmarkPopover()) {
				setControlsEnabled(true);
			}
		}

		// pause while editing or when the gallery page is not active
		if (getIsEditingMode() || !mIsGalleryPageActive) {
			requestPause(false);
		}

		if (mPlayerControlsView != null && mPlayerControlsView.isShowingCoachmarkPopup()) {
			// if coachmarks are showing, pause
			mPlayerControlsView.post(new Runnable() {
				@Override
				public void run() {
					requestPause(false);
				}
			});
		}
		
		// Playback activity is reported once per page instance, not on every restart.
		if (!mDidReportPlaybackActivity) {
			mDidReportPlaybackActivity = true;
			EventTracker.getInstance().reportPlaybackActivity(getBoundMediaEntity());
		}
	}

	/*
	 * Called when the playback state has stopped and will reset the engine if the
	 * RealTimes was played to completion
	 */
	@Override
	public void onPlaybackStopped(boolean playedSuccessfully) {
        Logger.log("RP-RealTimes", "Playback stopped. Completed=" + playedSuccessfully);

		hideWatermarkOverlay();

		if (mPlayerControlsView != null) {
			mPlayerControlsView.setPlaybackState(playedSuccessfully ? RealTimesPlayerControlsView.PlaybackState.COMPLETED :
					RealTimesPlayerControlsView.PlaybackState.STOPPED);
		}

		mIsPlaybackStopped = true;
		
		// The restart flag is consumed once. In recording mode playback is not restarted.
		if (mShouldRestartPlaybackOnStop) {
			mShouldRestartPlaybackOnStop = false;
			if (mPlayerMode == PlayerMode.PLAYING) {
				requestPlayback();
				startMediaUrlResolving(getBoundMediaEntity(), true);
			}
		}
		else {
			// A completed run shows the recording completion overlay in recording mode and
			// otherwise resets the engine for a restart; an unsuccessful stop does nothing more.
			if (playedSuccessfully) {
				if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
					showRecordingCompletionOverlay();
				}
				else {
					resetEngineForRestart();
				}
			}
		}
	}
	
	/*
	 * Called when the composition player is prepared and updates the control state and cached duration
	 */
	@Override
	public void onPrepared(MediaProducerWrapper mediaProducerWrapper, boolean isPrewarmed) {
        Logger.log("RP-RealTimes", "Playback prepared. StartImmediate=" + isPrewarmed);

		// Prepared callbacks from other producer types are ignored.
		if (mediaProducerWrapper.getProducerType() == MediaProducerWrapper.MediaProducerType.compositionPlayer) {

			mIsPlaybackReady = true;

			if (mPlayerControlsView != null) {
				mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.PREPARED);
			}

			mCurrentDuration = getDuration();
			if (mPlayerMode == PlayerMode.PLAYING) {
				startVideoIfNeeded();
			}
			else {
				// The recording countdown starts 500 ms after the player is prepared.
				mPlayerControlsView.postDelayed(new Runnable() {
					@Override
					public void run() {
						startRecordingCountdown();
					}
				}, 500);
			}
		}
	}

	/*
	 * Called when the pause button on the overlay in recording mode is clicked and pauses
	 * if the reference mIsRecordingIntroDone is true
	 */
	@Override
	public void onRecordingPauseButtonClick() {
		if (mIsRecordingIntroDone) {
			requestPause(true);
		}
	}

	/*
	 * Called with the latest recording amplitude and animates the recording button
	 */
	@Override
	public void onRecordingProgressUpdate(int maxAmplitudeSinceLastCall) {
		if (mPlayerControlsView != null) {
			// The amplitude is stored under the lock before the runnable is posted, so the
			// runnable reads the latest value; pausing in recording mode removes pending posts.
			synchronized (mLock) {
				mCurrentRecordingMaxAmplitude = maxAmplitudeSinceLastCall;
				mPlayerControlsView.post(mAnimateRecordingButtonRunnable);
			}
		}
	}

	/*
	 * Called when the start button is clicked on the overlay.  Requests a voice recording if the reference
	 * mIsRecordingIntroDone is true
	 */
	@Override
	public void onRecordingStartButtonClick() {
		if (mIsRecordingIntroDone) {
			requestPlayback();
		}
	}
	
	/*
	 * Called when the remix button on the controls view is clicked
	 */
	@Override
	public void onRemixButtonClick() {
		if(shouldDisplayEnforcePurchaseDialog()) {
			displayEnforcePurchaseDialog();
		}
		else {
			handleRemixOptions();
		}
	}

	@Override
	protected void onSaveToDevice() {
		performSaveToDeviceAction();
	}

	/*
	 * The callback that is invoked after a seek operation completes.
	 */
	@Override
	public void onSeekComplete(MediaProducerWrapper mediaProducerWrapper) {
        Logger.log("RP-RealTimes", "Seek completed. Was playing prior to seek="+ mWasPlayingPriorToSeek);
		// Only seeks flagged through mIsSeekToPositionIssued are handled; the flag is cleared
		// afterwards so later seeks do not re-enter this path.
		if (mIsSeekToPositionIssued) {
			setControlsEnabled(true);

			// Playback resumes only if it was running before the pause, the page is not editing
			// and the gallery page is active. Otherwise the artwork and paused state are shown,
			// except while editing.
			if (mWasPlayingPriorToSeek) {
				mWasPlayingPriorToSeek = false;
				if (!getIsEditingMode()) {
					if (mIsGalleryPageActive) {
						mCompositionPlayer.start();
					}
					else {
						showArtworkOverlay();
						onPlaybackPaused();
					}
				}
			}
			else {
				showArtworkOverlay();
				onPlaybackPaused();
			}
			mIsSeekToPositionIssued = false;
		}
	}

	@Override
	public void onTitleButtonClick() {
		if(shouldShowStoryPreviewUpgradePopover()) {
			showStoryPreviewUpgradePopover(false);
		}
		else {
			if (getTheme().getSceneSelectionList() != null) {
				final TitleSlideEditController controller = new TitleSlideEditController();
				controller.setGroup((RealTimesGroup) getBoundMediaEntity());
				controller.showModal(new ViewController.PresentationCompletionHandler() {
					@Override
					public void viewControllerDidFinishPresentation(ViewController viewController, int action) {
						if (action == 1) {
							saveThemeSettings();
							resetEngineForCompositionChange();
							checkForTitleChange();
						}
					}
				});
			}
		}
	}

	/*
	 * Pauses the playback and remembers the position to resume from
	 */
	@Override
	public void pausePresentation() {
		// Repeated calls without a resume do nothing; resumePresentationAfterPause clears the
		// flag.
		if (mIsPaused) {
			return;
		}

		mIsPaused = true;
		// This pause is not user requested, so onPlaybackPaused will not show the paused overlay.
		mIsUserRequestedPause = false;

		if (mIsPlaybackReady && mCompositionPlayer != null) {
			// The playing state is captured before pausing so onSeekComplete can decide whether to
			// resume after the restored seek.
			mWasPlayingPriorToSeek = mCompositionPlayer.isPlaying();
			mCompositionPlayer.pause();
			if (mComposition != null) {
				// The position is remembered only when a composition exists. The player is
				// suspended only if it was already paused.
				mOnSuspendPosition = mCompositionPlayer.getCurrentPosition();
				if (!mWasPlayingPriorToSeek) {
					mCompositionPlayer.suspend();
				}
			}
			if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
				if (mPlayerControlsView != null) {
					mPlayerControlsView.removeCallbacks(mAnimateRecordingButtonRunnable);
				}
			}
			else {
				setKeepScreenOn(false);
			}
		}
	}

	/**
	 * Callback from mPlayerControlsView
	 */

	@Override
	public boolean playerControlsIsOverlayShown() {
		return isOverlayShown();
	}

	@Override
	public void playerControlsRequestShow(int duration) {
		// A duration of -1 selects the default overlay timeout.
		if (duration == -1) {
			showOverlay(getOverlayTimeOut());
		}
		else {
			showOverlay(duration);
		}
	}

	/*
	 * Drops the current composition and rebuilds the engine
	 */
	public void resetEngineForCompositionChange() {
		// Every rebuild counts as another play, as does a replay from the completion overlay.
		mVideoPlayCount++;

		if (mPlayerControlsView != null) {
			mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.STOPPED);
			setControlsEnabled(false);
		}

		// Pending seek positions are cleared so the rebuilt composition is not seeked to a
		// position taken from the old one.
		synchronized (mLock) {
			mIsNetworkDisconnected = false;
			mIsSeekToPositionIssued = false;
			mComposition = null;
			mRecordingAudioItem = null;
			mOnReleaseResourcesPosition = -1;
			mOnSuspendPosition = -1;

			if (mCompositionPlayer != null) {
				// playback restarts once the old engine reports it stopped
				mShouldRestartPlaybackOnStop = true;
				// With the restart flag set, onPlaybackStopped from the old engine requests
				// playback again and restarts URL resolving, so nothing more is started here.
				doEngineCleanup(false, false);
			}
			else {
				// With no engine there is no stopped callback to wait for, so playback and
				// composition initialization are started directly.
				requestPlayback();
				startCompositionInitialization();
			}
			hidePlaybackCompletionOverlay();
			showProgress(true);
		}
		showOverlay(RealTimesPlayerControlsView.getDefaultOverlayTimeout());
	}

	@Override
	public void resumePresentationAfterPause() {
		if (!mIsPaused) {
			return;
		}

		mIsPaused = false;

		// Returning from the music picker counts as playing before the seek, so the restored
		// position resumes playback. On cancel the player is rebuilt only once EGL init is
		// complete.
		if(mIsResumedAfterMusicPicker) {
			mIsResumedAfterMusicPicker = false;
			mWasPlayingPriorToSeek = true;

			if (mWasMusicPickerCanceled) {
				mWasMusicPickerCanceled = false;

				if (mIsEglInitComplete) {
					initCompositionPlayer();
				}

				configAudioTracksDidCancelChange(false, 0);
			}
		}
		else {
			// After a completed playback the page stays on the completion overlay instead of
			// resuming.
			if (isPlaybackCompletionOverlayActive()) {
				return;
			}

			if(GalleryViewController.isActiveDialog()) {
				requestPlayback();
			}
		}
	}

    public void performAutoSave() {
        MediaActionViewController mediaActionViewController = new MediaActionViewController();
        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
        Selection groupSelection = new Selection(group);
        mediaActionViewController.setSelection(groupSelection, null);
        mediaActionViewController.setListener(this);
		int state = group.getState();
		// States 16 and 32 run action 37; state 64 runs action 36 only when there are unsaved
		// changes; other states call autoSaveStory. Completion comes back to
		// onMediaActionViewControllerActionDidComplete through this listener.
		if (state == 16 || state == 32) {
			mediaActionViewController.performAction(37, null);
		}
		else if (state == 64) {
			if (hasUnsavedChanges()) {
				mediaActionViewController.performAction(36, getNewItems());
			}
		}
		else {
			autoSaveStory();
		}
		// The player is dismissed whichever branch ran.
		dismissPlayer();
    }
}
