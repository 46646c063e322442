package com.altarel.IMP.activity.gallery;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.DeviceManager2;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.BillingChannel;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.AudioItemResolver;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.IMP.realtimes.engine.ErrorListener;
import com.altarel.IMP.realtimes.engine.EngineProgressListener;
import com.altarel.IMP.realtimes.engine.ControlsActionListener;
import com.altarel.IMP.realtimes.engine.PreparedListener;
import com.altarel.IMP.realtimes.engine.CompositionChangeListener;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.Logger;
import com.altarel.util.NotificationListener;

@TargetApi(18)
public final class RealTimesPresenterPage extends MediaPresenterPage implements SurfaceHolder.Callback,
        Choreographer.FrameCallback, PreparedListener, CompositionChangeListener, View.OnClickListener,
        RealTimesPlayerControlsView.PlayerControlsHandler, ControlsActionListener,
        RealTimesPlayerControlsView.ControlsVisibilityController, ErrorListener,
        RealTimesConfigurationController.OnConfigChangeListener, RealTimesGroup.ProgressListener, EngineProgressListener,
        RealTimesSurfaceView.SurfaceViewOnDoubleTapListener, NotificationListener, CoachMarkPopover.CompletionHandler,
        BillingChannel.PurchaseFinishedHandler {

    /**
     * Delay, in milliseconds, before playback resumes after the player was released for an edit.
     */
    private static final long PLAYER_RELEASE_DELAY_MS = 330;

    protected enum PlayerMode {
        PLAYING,
        VOICE_RECORDING,
    }

    private ViewGroup mArtworkOverlay;
    private ImageView mArtworkThumbnail;
    private CountdownTimer mCountDownTimer;
    private ViewGroup mCountdownOverlay;

    private final Object mLock = new Object();
    private ViewGroup mControlsFrame;
    private TextView mCommitRecordingActionButton;

    private Composition mComposition;
    private CompositionPlayer mCompositionPlayer;
    private RealTimesPlayerControlsView mPlayerControlsView;
    private MediaItem mRecordingAudioItem;
    private Runnable mDoPlayRunnable;

    private boolean mIsPlaybackReady, mIsPlaybackCompleted, mIsSuspended;
    private boolean mIsPlaybackRequested;
    private boolean mIsNetworkDisconnected;
    private boolean mIsSeekToPositionIssued;
    private boolean mShouldRestartPlaybackOnStop;
    private boolean mWasPlayingPriorToSeek;
    private boolean mWasPausedBeforeEdit;
    private volatile int mIsEditingCount;
    private UpdateWatermarkPositionRunnable mUpdateWatermarkPositionRunnable;
    private ImageView mWatermarkOverlay;
    private ImageView mWatermarkOverlayBackupRef;

    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private int mOnReleaseResourcesPosition = -1;
    private PhotoExtractor.Scaling mScaleMode = PhotoExtractor.Scaling.aspectFit;

    protected boolean mIsRecordingIntroDone;
    // This is the count of how many times the user requested content (photos/videos)
    private int mSelectContentCount;
    private int mSelectFilterCount;
    private int mSelectMusicCount;
    private int mSelectTransitionCount;
    // This is the count of how many times the user remixed the content.
    private int mRemixCount;

    private int mVideoPlayCount = 1;
    private boolean mTitleEdited;
    private boolean mSavedAs;
    private boolean mSaved;

    private PlayerMode mPlayerMode = PlayerMode.PLAYING;

    private RealTimesGroup mLastStableGroup;

    private int mCompositionResolveRequestCnt;

    /**
     * Uses up one pending resolve request, then picks limited options by device and account type
     * before resolving. On tablets, a FREE account gets the free options and any other account
     * gets the premium ones. Phones always get the default options, whatever the account.
     */
    private void requestResolvePlayableCompositionWithLimitedOptions(RealTimesGroup group) {
        synchronized (mLock) {
            // The pending-request counter is shared under mLock, so it is decremented under the
            // same lock.
            --mCompositionResolveRequestCnt;
        }

        final User.AccountType accountType = UIUtils.getAccountType();
        final Theme theme = group.getTheme();

        if (UIUtils.isTablet()) {
            if (accountType == User.AccountType.FREE) {
                theme.applyLimitedOptions(Theme.freeLimitedOptions());

            } else {
                theme.applyLimitedOptions(Theme.premiumLimitedOptions());
            }

        } else {
            theme.applyLimitedOptions(Theme.defaultLimitedOptions());
        }
        requestResolvePlayableComposition();
    }

    /**
     * A confirmation is asked for only when the narration file exists and the theme holds a
     * narration track. In every other case the page goes straight into recording mode.
     */
    private void requestVoiceNarrationAudioTrack() {
        if (AudioItemResolver.exists(mRecordingAudioItem.getUrl()))  {
            if (getTheme().getVoiceNarrationTrack() != null) {
                AlertPresenter.showConfirmation(R.string.record_narration_title, R.string.delete_narration_tile,
                        R.string.ok, R.string.cancel, new ViewController.PresentationCompletionHandler() {
                            @Override
                            public void viewControllerDidFinishPresentation(ViewController controller, int result) {
                                // Only result 1 continues. Any other result keeps the narration
                                // and leaves the mode unchanged.
                                if (result == 1) {
                                    resetEngineForRecordingMode();
                                }
                            }
                        });
            } else {
                resetEngineForRecordingMode();
            }
        } else {
            //no prompt if no voice recording
            resetEngineForRecordingMode();
        }
    }

    /**
     * The countdown is stopped before the page leaves recording mode. The audio track is restored
     * and the narration cleared before the rebuild, so the new composition plays without the
     * discarded narration.
     */
    private void resetEngineForCanceledRecording() {
        if (mCountDownTimer != null) {
            mCountDownTimer.doCleanup();
            mCountDownTimer = null;
        }
        setAlternateHeaderView(null);
        setCurrentMode(PlayerMode.PLAYING);
        hideRecordingCompletionOverlay();
        hideRecordingPausedOverlay();
        hideCountdownOverlay();
        if (mComposition != null) {
            mComposition.restoreAudioTrack();
        }
        getTheme().clearVoiceNarration();

        resetEngineForCompositionChange();
    }

    /**
     * startPlayback only matters when a player already exists. Without a player, nothing is
     * initialised.
     */
    private void resetEngineForCleanStart(boolean startPlayback) {
        if (mPlayerControlsView != null) {
            mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.STOPPED);
        }
        mIsNetworkDisconnected = false;
        showProgress(false);

        if (mCompositionPlayer != null) {
            mIsPlaybackRequested = false;
            doEngineCleanup(false, false);
            if (startPlayback) {
                initCompositionPlayer();
            }
        }
        showOverlay(-1);
    }

    /**
     * Unlike a clean start, this dismisses progress and leaves the page marked as disconnected
     * after cleanup.
     */
    private void resetEngineForDisconnectedState() {
        if (mPlayerControlsView != null) {
            mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.STOPPED);
        }

        dismissProgress(false);

        if (mCompositionPlayer != null) {
            mIsPlaybackRequested = false;
            doEngineCleanup(false, false);
        }
        mIsNetworkDisconnected = true;
        showOverlay(-1);
    }

    /**
     * The theme is published and persisted before the switch, so the recording starts from the
     * saved settings.
     */
    private void resetEngineForRecordingMode() {
        ((RealTimesGroup) getBoundMediaEntity()).publishTheme();
        saveThemeSettings();
        setAlternateHeaderView(getRecordingOverlayHeaderView());
        setCurrentMode(PlayerMode.VOICE_RECORDING);
        mPlayerControlsView.hideConfigurationFrame(false);
        mCommitRecordingActionButton.setEnabled(false);
        setControlsFrameVisible(true);

        showOverlay(-1);

        if (mPlayerControlsView != null) {
            mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.STOPPED);
            mPlayerControlsView.setCanDisplayVolumeBar(false);
        }

        // Under mLock, the flags are reset and any running player is stopped and torn down before
        // a fresh player is created and the countdown appears.
        synchronized (mLock) {
            mIsRecordingIntroDone = false;
            mIsNetworkDisconnected = false;
            mIsSeekToPositionIssued = false;

            mComposition.getAudioTrack(mRecordingAudioItem.getLocalPath());

            if (mCompositionPlayer != null) {
                mCompositionPlayer.stop();

                // This is cleared before cleanup, so the stop above is not followed by a playback
                // restart.
                mShouldRestartPlaybackOnStop = false;
                doEngineCleanup(false, true, true);
            }
            initCompositionPlayer();
            showCountdownOverlay();
        }
    }

    /**
     * Does nothing while suspended. Player creation is posted to the controls view. If that view
     * is null, playback is requested but no player is created.
     */
    private void resetEngineForResourceAcquire() {
        if (mIsSuspended) {
            return;
        }

        mIsNetworkDisconnected = false;

        requestPlayback();

        if (mPlayerControlsView != null) {
            mPlayerControlsView.post(new Runnable() {
                @Override
                public void run() {
                    initCompositionPlayer();
                }
            });
        }
    }

    /**
     * The current position is saved before the player reference is dropped. -1 means no position
     * was saved. All listeners are detached first, so a released player can no longer call back
     * into this page.
     */
    private void resetEngineForResourceRelease() {
        mShouldRestartPlaybackOnStop = mWasPlayingPriorToSeek = mShouldRestartPlaybackOnStop = false;
        mIsNetworkDisconnected = false;
        mIsPlaybackReady = mIsPlaybackRequested = false;

        if (mCompositionPlayer != null) {
            mOnReleaseResourcesPosition = mCompositionPlayer.getCurrentPosition();
            // Unregister callbacks.
            mCompositionPlayer.setErrorListener(null);
            // Unregister control events callback.
            mCompositionPlayer.setControlsActionListener(null);
            // Unregister notification callback.
            mCompositionPlayer.setPreparedListener(null);
            // Unregister for composition changes notification.
            mCompositionPlayer.setCompositionChangeListener(null);
            // Stop listening engine progress events
            mCompositionPlayer.setEngineProgressListener(null);

            mCompositionPlayer = null;
        }

        // The UI update is posted, and it checks the controls view again because the view may be
        // gone by the time it runs.
        if (mPlayerControlsView != null) {
            mPlayerControlsView.post(new Runnable() {
                @Override
                public void run() {
                    if (mPlayerControlsView != null) {
                        mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.STOPPED);
                        setControlsEnabled(false);
                    }
                    showProgress(false);
                    showOverlay(-1);
                }
            });
        }
    }

    /**
     * Marks playback as completed, so restartPlayerAfterReleaseIfNeeded will not resume it.
     */
    private void resetEngineForRestart() {
        if (mPlayerControlsView != null) {
            mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.STOPPED);
        }

        if (mCompositionPlayer != null) {
            mIsPlaybackRequested = false;
            doEngineCleanup(false, false);
        }
        mIsNetworkDisconnected = false;
        mIsPlaybackCompleted = true;
        showOverlay(-1);
        showPlaybackCompletionOverlay();
    }

    /**
     * mVideoPlayCount goes back to 1, not 0, to match its field initialiser.
     */
    private void resetRealTimesCreatorEventCountersAndFlags() {
        mSelectContentCount = 0;
        mSelectFilterCount = 0;
        mSelectMusicCount = 0;
        mSelectTransitionCount = 0;
        mRemixCount = 0;
        mVideoPlayCount = 1;
        mTitleEdited = false;
        mSavedAs = false;
        mSaved = false;
    }

    /**
     * The theme reset is applied to a new group built from the bound one, and that new group then
     * replaces the bound entity.
     */
    private void resetStoryToFreeVersion() {
        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
        RealTimesGroup copyGroup = new RealTimesGroup(group);
        copyGroup.resetTheme();
        xSetBoundMediaEntity(copyGroup);

        checkWatermarkVisibility(copyGroup);
        resetEngineForCompositionChange();
    }

    private void restartPlaybackWithRemix() {
        if (mComposition == null) {
            return;
        }

        // The remix is counted only when a composition exists.
        ++mRemixCount;
        resetEngineForCompositionChange();
    }

    /**
     * Completed playback never resumes. If playback was running before the edit, it resumes after
     * PLAYER_RELEASE_DELAY_MS. If it was paused and the player is not ready, the player is rebuilt
     * on the next loop pass. If it was paused and the player is ready, it stays paused.
     */
    private void restartPlayerAfterReleaseIfNeeded() {
        if (mIsPlaybackCompleted) {
            // Nothing to resume
            return;
        }

        if (!mWasPausedBeforeEdit) {
            // Resume playback with some delay
            getRootView().postDelayed(mDoPlayRunnable, PLAYER_RELEASE_DELAY_MS);

        } else if (!mIsPlaybackReady) {
            // Restart playback to reflect the applied changes.
            getRootView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    initCompositionPlayer();
                    requestPlayback();
                }
            }, 0);
        }
    }

    private void restoreWatermarkOverlay() {
        mWatermarkOverlay = mWatermarkOverlayBackupRef;
        showWatermarkOverlay();

        if (mUpdateWatermarkPositionRunnable != null) {
            mUpdateWatermarkPositionRunnable.updatePosition();
        }
    }

    /**
     * If the player is ready, playback starts at once. Otherwise the composition is rebuilt. A
     * flags value of 0 means no overlay is shown.
     */
    private void resumePlaybackAfterWatermarkCompletion(int flags) {
        if (mIsPlaybackReady) {
            // We restart immediately if we have a composition ready
            onPlayButtonClick();

        } else {
            // Rebuild composition using updated options
            resetEngineForCompositionChange();
        }

        if (flags != 0) {
            showOverlay(flags);
        }
    }

    /**
     * Only the first call takes a snapshot. Later calls keep it until mLastStableGroup is cleared.
     */
    private void saveStableState(RealTimesGroup group) {
        if (mLastStableGroup != null) {
            // already marked stable
            return;
        }

        mLastStableGroup = new RealTimesGroup(group);
    }

    private void saveThemeSettings() {
        ((RealTimesGroup) getBoundMediaEntity()).persistTheme();
    }

    /**
     * A null artwork keeps the previous image, but the overlay is still shown.
     */
    private void setArtworkImage(final Bitmap artwork) {
        if (mArtworkThumbnail != null) {
            mArtworkThumbnail.post(new Runnable() {
                @Override
                public void run() {
                    if (mArtworkThumbnail != null) {
                        if (artwork != null) {
                            mArtworkThumbnail.setImageBitmap(artwork);
                        }
                    }
                    showArtworkOverlay();
                }
            });
        }
    }

    /**
     * The null check runs on the calling thread. The posted runnable reads the field again when it
     * runs.
     */
    private void setControlsEnabled(final boolean flag) {
        if (mPlayerControlsView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPlayerControlsView.setControlsEnabled(flag);
                    setHeaderOptionsEnabled(flag);
                }
            });
        }
    }

    private void setControlsFrameVisible(boolean flag) {
        if (mPlayerControlsView != null) {
            setIsTimeoutModeEnabled(flag);
            mPlayerControlsView.setControlsHolderVisibility(flag ? View.VISIBLE : View.GONE);
            mControlsFrame.setVisibility(flag ? View.VISIBLE : View.GONE);
            // The volume bar appears only when the frame is visible and the page is in playing
            // mode.
            mPlayerControlsView.setCanDisplayVolumeBar(flag && (mPlayerMode == PlayerMode.PLAYING));
        }
    }

    private void setCurrentMode(PlayerMode mode) {
        // Setting the same mode again does nothing, so the mode UI is switched only on a real
        // change.
        if (mPlayerMode != mode) {
            mPlayerMode = mode;
            if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
                enableRecordingModeUi();
            } else {
                enablePlayingModeUi();
            }
        }
    }

    private void setHeaderOptionsEnabled(boolean isEnabled) {
        setShareButtonEnabled(isEnabled);
        setChromeCastButtonEnabled(isEnabled);
    }

    /**
     * The count is changed under the page lock and is volatile, so it can be read without locking.
     * Editing stays active until every true call has a matching false call. For example, true,
     * true, false leaves the count at 1.
     */
    private synchronized void setIsEditingMode(boolean flag) {
        if (flag) {
            ++mIsEditingCount;
        } else {
            --mIsEditingCount;
        }
    }

    private void setKeepScreenOn(final boolean keepOn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View rootView = getRootView();
                if (rootView != null) {
                    Logger.debug("RP-RealTimes", "Screen Keep On -> " + keepOn);
                    rootView.setKeepScreenOn(keepOn);
                }
            }
        });
    }


    // Check if we need to adjust the output scaling mode based on the new surface size and/or scale mode.
    private void setNewSurfaceSize() {
        // Requires a non-null player. The offsets are 0, the scale is 1.0, and the scale mode the
        // player returns replaces the current one.
        mScaleMode = mCompositionPlayer.updateOutputScaling(mScaleMode, mSurfaceWidth, mSurfaceHeight, 0, 0, 1.f);
    }

    private void setWasPausedBeforeEdit() {
        // Having no player counts as paused.
        boolean wasPaused =
                mCompositionPlayer == null ||
                        (mPlayerControlsView != null &&
                        mPlayerControlsView.getPlaybackState() == RealTimesPlayerControlsView.PlaybackState.PAUSED);
        mWasPausedBeforeEdit = wasPaused;
    }

    private void setWatermarkPosition(int top, int left) {
        if (mWatermarkOverlay != null) {
            // The runnable is created once and reused, so repeated calls repost the same instance
            // with updated coordinates.
            if (mUpdateWatermarkPositionRunnable == null) {
                mUpdateWatermarkPositionRunnable = new UpdateWatermarkPositionRunnable();
            }
            mUpdateWatermarkPositionRunnable.setSurfacePosition(top, left);
            mWatermarkOverlay.post(mUpdateWatermarkPositionRunnable);
        }
    }

    private void shareIfUserAllowedRTSharing() {
        DeviceManager2.getInstance().checkRealTimesSharingAllowed(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController controller, int result) {
                if (result == 1) {
                    performShareAction();
                }
            }
        });
    }

    /**
     * All three conditions must hold: a FREE account, a non-premium group, and a pending
     * composition rebuild.
     */
    private boolean shouldDisplayEnforcePurchaseDialog() {
        RealTimesGroup mediaEntity = (RealTimesGroup) getBoundMediaEntity();
        return UIUtils.getAccountType() == User.AccountType.FREE &&
                !mediaEntity.isPremium() && mediaEntity.needsCompositionRebuild();
    }

    private boolean shouldShowCoachmarkPopover() {
        boolean canShow = false;
        // The first call returns true and sets the flag, so the popover shows once for as long as
        // the setting persists.
        if (!AppSettings.getBoolean("rtcreator.should.skip.coachmark.popup", false)) {
            canShow = true;
            AppSettings.putBoolean("rtcreator.should.skip.coachmark.popup", true);
        }
        return canShow;
    }

    private boolean shouldShowStoryPreviewUpgradePopover() {
        if (isStoryPreview()) {
            // In preview, NONE, UNKNOWN and FREE accounts get the popover. Every other account
            // type falls through to false.
            switch (UIUtils.getAccountType()) {
                case NONE:
                case UNKNOWN:
                case FREE:
                    return true;
            }
        }
        return false;
    }

    private boolean shouldShowUpsellHeaderOverlayView() {
        // The overlay needs three things: the skip setting must not be set, the configuration must
        // enable it, and the page must not be in story preview.
        return !AppSettings.getBoolean("rtcreator.should.skip.upsell.header.overlay", false) &&
                AppConfiguration.getInstance().isUpsellHeaderOverlayEnabled() &&
                !isStoryPreview();
    }

    private void showArtworkOverlay() {
        dismissProgress(false);
        if (mArtworkOverlay != null) {
            mArtworkOverlay.post(new Runnable() {
                @Override
                public void run() {
                    Logger.info("RP-Gallery", "RealTimesPresenterPage showArtworkOverlay");
                    if (mArtworkOverlay != null) {
                        mArtworkOverlay.setVisibility(View.VISIBLE);
                        // The empty listener replaces any listener left on this view's animator by
                        // an earlier animation.
                        mArtworkOverlay.animate().alpha(1.f).setDuration(350L).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The artwork and completion overlays are hidden first, and the screen is kept on while the
     * countdown shows.
     */
    private void showCountdownOverlay() {
        hideArtworkOverlay();
        hidePlaybackCompletionOverlay();

        if (mCountdownOverlay != null) {
            mCountdownOverlay.post(new Runnable() {
                @Override
                public void run() {
                    Logger.info("RP-Gallery", "RealTimesPresenterPage showCountdownOverlay");
                    if (mCountdownOverlay != null) {
                        setKeepScreenOn(true);
                        mCountdownOverlay.setVisibility(View.VISIBLE);
                        mCountdownOverlay.animate().alpha(1.f).setDuration(350L).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                    }
                }
            });
        }
    }

    private void showNotConnectedAlertForCompositionPrepare() {
        // Whatever the alert result, the engine moves to the disconnected state once the alert
        // closes.
        AlertPresenter.showAlert(R.string.cloud_not_connected, R.string.realtimes_no_conn, R.string.ok,
                new ViewController.PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController controller, int result) {
                        resetEngineForDisconnectedState();
                    }
                });
    }
}
