package com.altarel.IMP.activity.gallery;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.device.User;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.exception.HlsNotReadyException;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.BillingChannel;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.IMP.realtimes.ACMCloudException;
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
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.narration.ExitNarrationPrompt;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
import com.altarel.IMP.ui.viewcontroller.purchase.UpsellViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.transcoder.TranscodingException;
import com.altarel.util.Logger;
import com.altarel.util.NotificationListener;
import java.util.concurrent.CancellationException;

/**
 * Presents and plays back a RealTimes group (story).
 */
@TargetApi(18)
public final class RealTimesPresenterPage extends MediaPresenterPage
        implements SurfaceHolder.Callback,
        Choreographer.FrameCallback,
        PreparedListener,
        CompositionChangeListener,
        View.OnClickListener,
        RealTimesPlayerControlsView.PlayerControlsHandler,
        ControlsActionListener,
        RealTimesPlayerControlsView.ControlsVisibilityController,
        ErrorListener,
        RealTimesConfigurationController.OnConfigChangeListener,
        RealTimesGroup.ProgressListener,
        EngineProgressListener,
        RealTimesSurfaceView.SurfaceViewOnDoubleTapListener,
        NotificationListener,
        CoachMarkPopover.CompletionHandler,
        BillingChannel.PurchaseFinishedHandler {

    protected enum PlayerMode {
        PLAYING,
        VOICE_RECORDING
    }

    /**
     * Runs the first runnable on a worker thread, then the second on the UI thread once it
     * finishes. Both runnables must be non-null, or run() throws a NullPointerException.
     */
    private final class HelperAsyncTask extends AsyncTask<Void, Void, Void> {
        private Runnable mBackgroundRunnable;
        private Runnable mUiRunnable;

        public HelperAsyncTask(Runnable backgroundRunnable, Runnable uiRunnable) {
            super();
            mBackgroundRunnable = backgroundRunnable;
            mUiRunnable = uiRunnable;
        }

        @Override
        protected Void doInBackground(Void... params) {
            mBackgroundRunnable.run();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mUiRunnable.run();
        }
    }

    /**
     * Guards the pending resolve count and the error flag wherever the shown code synchronizes on
     * them.
     */
    private final Object mLock = new Object();

    // errors
    private boolean mIsErrorState;
    private boolean mIsNetworkDisconnected;

    // page state members
    private boolean mIsSuspended;

    // engine members
    private CompositionPlayer mCompositionPlayer;
    private Composition mComposition;

    // overlays
    private ViewGroup mCountdownOverlay;
    private ViewGroup mArtworkOverlay;
    private ViewGroup mPlaybackCompletionOverlay;

    // intro overlay
    protected boolean mIsRecordingIntroDone;

    // countdown timer
    private CountdownTimer mCountDownTimer;

    private TextView mCommitRecordingActionButton;

    // Voice recording
    private MediaItem mRecordingAudioItem;

    // presentation mode
    private PlayerMode mPlayerMode = PlayerMode.PLAYING;

    // number of composition resolve requests still pending
    private int mCompositionResolveRequestCnt;

    private boolean mIsInitialResolve = true;

    private Runnable mDoPauseRunnable;

    private boolean mIsPurchaseExecuted;
    private Runnable mPostPurchaseRunnable;

    // editing options
    private RealTimesConfigurationController mConfigController;
    private HelperAsyncTask mSaveRecordingAsyncTask;

    private RealTimesPlayerControlsView mPlayerControlsView;

    /**
     * When set, hasUnsavedChanges compares against this group instead of the bound one.
     */
    private RealTimesGroup mLastStableGroup;

    private Theme mLastSavedTheme;
    private boolean mUpdateLastSavedDataOnCompositionResolve = false;

    private void handleConfigButtonClick(RealTimesPlayerControlsView.ConfigurationSelection selection,
                                         ViewGroup group) {
        // Posted rather than run directly, so the pause happens on a later UI loop pass.
        getRootView().post(mDoPauseRunnable);
        if (!getIsEditingMode()) {
            setIsEditingMode(true);
        }
        // Created once with the group bound at that time; later clicks only switch the selection.
        if (mConfigController == null) {
            mConfigController = new RealTimesConfigurationController(
                    (RealTimesGroup) getBoundMediaEntity(), group, selection);
            mConfigController.setListener(this);
        } else {
            mConfigController.setConfig(selection);
        }
    }

    private void handleWatermarkClick() {
        // Stays 0 when no overlay is showing, so no timeout is restored later.
        int timeoutValue = 0;
        if (isOverlayShown()) {
            timeoutValue = getOverlayTimeOut();
            // pause the timer to prevent the overlay from being hidden before the premium status of
            // this story changes
            showOverlay(-1);
        }

        requestPause(false);
        // The purchase flow opens only for a free account on a non-premium story while purchasing
        // is enabled.
        if (UIUtils.getAccountType() == User.AccountType.FREE
                && !((RealTimesGroup) getBoundMediaEntity()).isPremium()
                && !AppConfiguration.getAppConfig().isPurchasingDisabled()) {
            final int overlayTimeOut = timeoutValue;
            new PurchaseFlow(6, new PurchaseViewController.PurchaseFinishListener() {
                @Override
                public void purchaseViewDidFinish(final int resultCode) {
                    // Result 2 skips the purchase handling and just resumes playback. Result 0 can
                    // start a purchase and passes true to the alert.
                    if (resultCode != 2) {
                        handleStorySettingChangedWithPurchase(resultCode, new Runnable() {
                            @Override
                            public void run() {
                                showRemoveWatermarkAlert(overlayTimeOut, resultCode == 0);
                            }
                        });
                    } else {
                        resumePlaybackAfterWatermarkCompletion(overlayTimeOut);
                    }
                }
            }).start();
        } else {
            boolean showOverlaysAttribution = UIUtils.getAccountType() == User.AccountType.FREE
                    && ((RealTimesGroup) getBoundMediaEntity()).isPremium()
                    && AppConfiguration.getAppConfig().isPremiumStoryWatermarkRemovable();
            showRemoveWatermarkAlert(timeoutValue, showOverlaysAttribution);
        }
    }

    private void handleDoubleTap(MotionEvent event) {
        // Double taps are ignored in voice-recording mode.
        if (mPlayerMode == PlayerMode.PLAYING) {
            toggleAspectMode();
        }
    }

    private void handleSingleTap(MotionEvent event) {
        // Single taps are ignored in voice-recording mode.
        if (mPlayerMode == PlayerMode.PLAYING) {
            toggleOverlay();
        }
    }

    /**
     * Handles a resolved composition: reports preparation errors, or stores the composition and
     * starts a composition player for it.
     */
    private void handleCompositionDidResolved(final RealTimesGroup group,
                                              final Composition composition,
                                              final Throwable error) {
        boolean shouldProceed;
        // The decrement comes before any early return so that every finished request is counted
        // exactly once, even one that is then skipped. With two overlapping requests the count is
        // 2; the first result drops it to 1 and is ignored, and only the second, at 0, is handled.
        synchronized (mLock) {
            // Decrements the composition request count
            // (this should be zero if there are no other compositions being resolved).
            mCompositionResolveRequestCnt--;

            // Proceed only if this was the last pending request.
            shouldProceed = mCompositionResolveRequestCnt == 0;
        }

        // Skips handling the resolved composition if there are other requests being processed,
        // the page is suspended or destroyed, or the page is bound to another entity.
        if (!shouldProceed || mIsSuspended || isPageDestroyed() ||
                !isPageBoundToMediaEntity(group)) {
            Logger.debug("RP-RealTimes",
                    "Skipping handleCompositionDidResolved: cnt: "
                            + mCompositionResolveRequestCnt
                            + " susp: " + mIsSuspended);
            return;
        }

        // A null composition with no error also counts as a failure. A cancellation only logs and
        // does not set the error flag itself.
        if ((composition == null) || (error != null)) {
            if (error != null && error instanceof CancellationException) {
                Logger.warn("RP-RealTimes",
                        "Composition preparation was cancelled");

            } else {
                Logger.error("RP-RealTimes",
                        "RealTimesPresenterPage handleCompositionDidResolved composition: " +
                                composition + " error: " + error);
                if (error != null) {
                    error.printStackTrace();
                }
                synchronized (mLock) {
                    mIsErrorState = true;
                }
            }

            // If we were unable to generate a composition, sets the appropriate error message.
            if (mIsErrorState) {
                MediaProducerWrapper pw = new MediaProducerWrapper(mCompositionPlayer);

                if (error != null && error instanceof TranscodingException) {
                    onError(pw, -2008, -1);

                } else if (error != null && error instanceof HlsNotReadyException) {
                    // The first resolve uses the shorter call; later resolves pass an extra false.
                    if (mIsInitialResolve) {
                        onDismissableError(composition, pw, -2007,
                                ((HlsNotReadyException) error).getRetryTime());
                    } else {
                        onDismissableError(composition, pw, -2007,
                                ((HlsNotReadyException) error).getRetryTime(), false);
                    }

                } else if (error != null && error instanceof ACMCloudException &&
                        composition != null) {
                    Throwable cause = error.getCause();
                    if (cause == null || !(cause instanceof HlsNotReadyException)) {
                        onDismissableError(composition, pw, -2009, -1);
                    } else {
                        if (mIsInitialResolve) {
                            onDismissableError(composition, pw, -2007,
                                    ((HlsNotReadyException) cause).getRetryTime());
                        } else {
                            onDismissableError(composition, pw, -2007,
                                    ((HlsNotReadyException) cause).getRetryTime(), false);
                        }
                    }

                } else if (error != null && error instanceof NotEnoughStorageException) {
                    onError(pw, -2010, -1);
                } else {
                    onError(pw, -2006, -1);
                }

                // After the error is reported the engine is reset and the method returns, so no
                // composition player is created.
                resetEngineForCleanStart(false);
                return;
            }
        }

        getTheme().setPrepared(false);
        mComposition = composition;

        Logger.debug("RP-RealTimes",
                "Bound group reached stable state (composition generation complete)");
        // Clearing the stable group makes hasUnsavedChanges compare against the bound group again.
        mLastStableGroup = null;

        mIsNetworkDisconnected = false;

        // Create the composition player for the newly created composition.
        initCompositionPlayer();
    }

    /**
     * Warns the user when the composition lacks some of its scenes before handling the resolved
     * composition.
     */
    private void handlePostResolveCompositionAvailabilityCheck(final RealTimesGroup group,
                                                               final Composition composition,
                                                               final Throwable error) {
        // When scenes are missing, the resolved result is handled only after the user dismisses
        // the alert, so the request count stays raised until then.
        if (composition != null && !composition.hasAllScenes()) {
            AlertPresenter.showAlert(R.string.realtimes_missing_scenes_title,
                    R.string.realtimes_missing_scenes_message, R.string.ok,
                    new ViewController.PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController viewController,
                                                                        int result) {
                            handleCompositionDidResolved(group, composition, error);
                        }
                    });
        } else {
            handleCompositionDidResolved(group, composition, error);
        }
    }

    private void handleRealtimesSaveAsDidComplete(RealTimesGroup group) {
        if (group != null) {
            // Only persisted groups are rebound, but the watermark check runs for any non-null
            // group.
            if (group.isPersisted()) {
                xSetBoundMediaEntity(group);
            }
            checkWatermarkVisibility(group);
        }
    }

    private void hidePlaybackCompletionOverlay() {
        // Hides the overlay.
        if (mPlaybackCompletionOverlay != null) {
            // Hiding is posted to the UI thread. The field is checked again inside because it may
            // be cleared before the runnable runs.
            mPlaybackCompletionOverlay.post(new Runnable() {
                @Override
                public void run() {
                    Logger.verbose("RP-Gallery", "RealTimesPresenterPage hideCompletionOverlay");
                    if (mPlaybackCompletionOverlay != null) {
                        if (mPlaybackCompletionOverlay.getVisibility() != View.GONE) {
                            mPlaybackCompletionOverlay.setAlpha(0f);
                            mPlaybackCompletionOverlay.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }

        // The popover is hidden right away, not posted with the overlay.
        hideStoryPreviewUpgradePopover();
    }

    private void hideArtworkOverlay() {
        if (mArtworkOverlay != null) {
            mArtworkOverlay.post(new Runnable() {
                @Override
                public void run() {
                    Logger.verbose("RP-Gallery", "RealTimesPresenterPage hideArtworkOverlay");
                    if (mArtworkOverlay != null) {
                        if (mArtworkOverlay.getVisibility() != View.GONE) {
                            mArtworkOverlay.setAlpha(0f);
                            mArtworkOverlay.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    private void hideCountdownOverlay() {
        if (mCountdownOverlay != null) {
            mCountdownOverlay.post(new Runnable() {
                @Override
                public void run() {
                    Logger.verbose("RP-Gallery", "RealTimesPresenterPage hideCountdownOverlay");
                    if (mCountdownOverlay != null) {
                        if (mCountdownOverlay.getVisibility() != View.GONE) {
                            mCountdownOverlay.setAlpha(0f);
                            mCountdownOverlay.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    private void handleCancelRecordingAction() {
        // The countdown is paused only before the intro is done, and the default branch resumes it
        // under the same condition.
        if (!mIsRecordingIntroDone && mCountDownTimer != null) {
            mCountDownTimer.pause();
        }
        ExitNarrationPrompt prompt = new ExitNarrationPrompt(mIsRecordingIntroDone);
        prompt.show(new ExitNarrationPrompt.ExitNarrationPromptListener() {
            @Override
            public void handleExitNarrationRecordingPromptSelection(int choice) {
                // 0 discards the recording, 1 commits it, and any other choice keeps recording.
                switch (choice) {
                    case 0:
                        resetEngineForCanceledRecording();
                        break;
                    case 1:
                        handleCommitRecordingAction();
                        break;
                    default:
                        // continue recording
                        if (!mIsRecordingIntroDone && mCountDownTimer != null) {
                            mCountDownTimer.resume();
                        }
                }
            }
        });
    }

    private void handleCommitRecordingAction() {
        if (mCommitRecordingActionButton != null) {
            mCommitRecordingActionButton.setEnabled(false);
        }

        // A save is already in progress.
        if (mSaveRecordingAsyncTask != null) {
            return;
        }

        showProgress(false);

        mSaveRecordingAsyncTask =
                new HelperAsyncTask(new Runnable() {
                    public void run() {
                        if (mCompositionPlayer != null) {
                            // save2 runs off the UI thread; all view and theme updates wait for
                            // onPostExecute.
                            mCompositionPlayer.save2();
                        }
                    }
                }, new Runnable() {
                    public void run() {

                        if (mCountDownTimer != null) {
                            mCountDownTimer.doCleanup();
                            mCountDownTimer = null;
                        }

                        setAlternateHeaderView(null);

                        setCurrentMode(PlayerMode.PLAYING);

                        hideRecordingCompletionOverlay();

                        hideRecordingPausedOverlay();

                        hideCountdownOverlay();

                        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
                        // This needs mRecordingAudioItem to be set. The narration id is stored and
                        // the theme saved before the engine reset, so the rebuilt composition
                        // picks up the new narration.
                        group.getOrCreateTheme().setVoiceNarrationGpid(mRecordingAudioItem.getGlobalPersistentId());
                        saveThemeSettings();

                        resetEngineForCompositionChange();

                        mSaveRecordingAsyncTask = null;
                    }
                });
        mSaveRecordingAsyncTask.execute(new Void[0]);

    }

    private void handleRecordAgainAction() {
        resetEngineForRecordingMode();
    }

    private void handleResumeRecordingAction() {
        onPlayButtonClick();
    }

    private void handleEditScenesAction() {
        onFilterContentButtonClick();
    }

    private void handleRenameButton() {
        if (shouldShowStoryPreviewUpgradePopover()) {
            showStoryPreviewUpgradePopover(false);
            return;
        }
        MediaActionViewController controller = new MediaActionViewController();
        MediaEntity boundMediaEntity = getBoundMediaEntity();
        controller.setSelection(new Selection(boundMediaEntity), null);
        controller.setDelegate(this);
        controller.performAction(38);
    }

    private void handleUpsellHeaderOverlayButtonClick() {
        UpsellViewController upsellController = new UpsellViewController();
        upsellController.setTrackingParameter("Origination", "Story_Upsell_Banner");
        upsellController.showModal(null);
    }

    private boolean handleRemixOptions() {
        if (mPlayerControlsView != null) {
            final RealTimesGroup rtg = (RealTimesGroup) getBoundMediaEntity();
            final RealTimesRemixViewController remixController = new RealTimesRemixViewController();

            // Called before the remix modal opens.
            setWasPausedBeforeEdit();

            remixController.setVideoStory(rtg);
            remixController.showModal(new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController viewController,
                                                                int retval) {
                    if (retval == 1) {
                        final RealTimesRemixViewController remixVC =
                                (RealTimesRemixViewController) viewController;
                        final Integer purchaseResult = remixVC.getPurchaseResult();

                        // The stable state is saved before the theme is modified below.
                        saveStableState(rtg);

                        Theme theme = getTheme();
                        theme.setSceneOrderShuffledOnRemix(remixVC.getConfigIsSceneOrderShuffledOnRemix());
                        theme.setTrackChangedOnRemix(remixVC.getConfigIsTrackChangedOnRemix());
                        theme.setTargetDuration(remixVC.getConfigTargetDuration());
                        saveThemeSettings();

                        Runnable remixUpdates = new Runnable() {
                            @Override
                            public void run() {
                                // The remix restart runs 400 ms after being posted, not
                                // immediately.
                                getRootView().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        restartPlaybackWithRemix();
                                    }
                                }, 400L);
                            }
                        };


                        // A non-null purchase result marks the saved data for refresh on the next
                        // composition resolve and routes the restart through the purchase
                        // handling.
                        if (purchaseResult != null) {
                            mUpdateLastSavedDataOnCompositionResolve = true;
                            handleStorySettingChangedWithPurchase(purchaseResult, remixUpdates);
                        }

                        else {
                            remixUpdates.run();
                        }
                    }

                    else {
                        // Any result other than 1 discards the remix and only restarts the player
                        // if needed.
                        restartPlayerAfterReleaseIfNeeded();
                    }
                }
            });
            return true;
        }
        return false;
    }

    private void handleShareAction() {
        if (shouldShowStoryPreviewUpgradePopover()) {
            showStoryPreviewUpgradePopover(false);
        } else {
            final AppConfig configuration = AppConfiguration.getAppConfig();
            // Shares the story if the User has signed in or if the app does not
            // require the user to sign in in order to share the story.
            if (configuration.isSignInRequiredForSharing()) {
                if (UIUtils.isUserSignedIn()) {
                    shareIfUserAllowedRTSharing();
                } else {
                    EventTracker.getInstance().setEventCategory(14);
                    EventTracker.getInstance().trackEvent(8);

                    UIUtils.dismissPresentationAsync(
                            new ViewController.PresentationCompletionHandler() {
                                @Override
                                public void viewControllerDidFinishPresentation(
                                        ViewController viewController, int result) {
                                    // Only result 1 continues. The config is reloaded and share
                                    // permissions updated before sharing; other results drop the
                                    // share.
                                    if (result == 1) {
                                        AppConfig.reload();
                                        // Updates the Share permissions for the app after
                                        // the user has signed in.
                                        configuration.updateSharePermissions();
                                        performShareAction();
                                    }
                                }
                            }, 1);
                }
            } else {
                performShareAction();
            }
        }
    }

    /**
     * Restarts resolving after an error; otherwise requests playback.
     */
    private void handlePlaybackAction() {
        boolean isErrorState;
        synchronized (mLock) {
            isErrorState = mIsErrorState;
        }

        // After an error the play action re-resolves the bound entity instead of playing.
        if (isErrorState) {
            startMediaUrlResolving(getBoundMediaEntity(), true);
        } else {
            requestPlayback();
        }
    }

    /**
     * Starts a purchase when the user chose to buy; the action then runs after the purchase
     * finishes, or right away if no purchase was started.
     */
    private void handleStorySettingChangedWithPurchase(int resultCode, Runnable action) {
        // Only result code 0 starts a purchase; the action is kept for when the purchase finishes.
        // If the purchase does not start, the action runs at once. A null action is allowed on
        // every path.
        if (resultCode == 0) {
            mPostPurchaseRunnable = action;
            RealTimesGroup realTimesGroup = (RealTimesGroup) getBoundMediaEntity();
            mIsPurchaseExecuted = AppConfiguration.getAppConfig().purchasePremiumStory(realTimesGroup, this);
            if (!mIsPurchaseExecuted && action != null) {
                action.run();
            }
        } else {
            if (action != null) {
                action.run();
            }
        }

    }

    /**
     * Compares the last saved theme with the theme of the stable (or else the bound) group.
     */
    private boolean hasUnsavedChanges() {
        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
        // While the first resolve is still pending, nothing counts as unsaved.
        if (mIsInitialResolve) {
            return false;
        }
        if (mLastStableGroup != null) {
            group = mLastStableGroup;
        }
        // Without a saved theme, any state counts as changed.
        if (mLastSavedTheme == null) {
            return true;
        }
        // getOrCreateTheme creates a theme on the group if it has none.
        return !mLastSavedTheme.hasSameSettings(group.getOrCreateTheme());
    }

}
