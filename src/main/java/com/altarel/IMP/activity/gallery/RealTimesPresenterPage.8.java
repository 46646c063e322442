package com.altarel.IMP.activity.gallery;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.chromecast.ChromecastEvent;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.BillingChannel;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;
import com.altarel.IMP.realtimes.engine.CompositionEngine;
import com.altarel.IMP.realtimes.engine.ErrorListener;
import com.altarel.IMP.realtimes.engine.EngineProgressListener;
import com.altarel.IMP.realtimes.engine.ControlsActionListener;
import com.altarel.IMP.realtimes.engine.PreparedListener;
import com.altarel.IMP.realtimes.engine.CompositionChangeListener;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.ui.chromecast.CCButtonOrigin;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.Logger;
import com.altarel.util.NotificationListener;
import java.util.List;

/*
 * Presenter page for the RealTimes story player.
 */
@TargetApi(18)
public final class RealTimesPresenterPage extends MediaPresenterPage
        implements
        // callbacks
        SurfaceHolder.Callback,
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

    private ImageView mArtworkThumbnail;
    private View mCancelRecordingButton;
    private View mCancelUpsellHeaderOverlayButton;
    private TextView mCommitRecordingActionButton;
    private Composition mComposition;
    private CompositionPlayer mCompositionPlayer;
    private RealTimesConfigurationController mConfigController;
    private Runnable mDoPlayRunnable;
    private TextView mEditScenesActionButton;
    private boolean mIsDisplayingError;
    private boolean mIsNetworkDisconnected;
    private boolean mIsUserSeeking;
    private RealTimesGroup mLastStableGroup;
    private RealTimesPlayerControlsView mPlayerControlsView;
    private TextView mRecordAgainOnRecordingCompletionActionButton;
    private TextView mRecordAgainOnRecordingPauseActionButton;
    private TextView mResumeRecordingActionButton;
    private TextView mSaveOnRecordingCompletionActionButton;
    private TextView mSaveOnRecordingPauseActionButton;
    private boolean mSaved;
    private boolean mSavedAs;
    private TextView mShareActionButton;
    private TextView mShareYourStoryActionButton;
    private ImageButton mStartPresentationButton;
    private SurfaceHolder mSurfaceHolder;
    private UpdateWatermarkPositionRunnable mUpdateWatermarkPositionRunnable;
    private boolean mUserHasConfirmedIntentionToExit;
    /**
     * This guards mIsDisplayingError between error callbacks and the alert's completion handler.
     */
    private final Object mLock = new Object();
    private PlayerMode mPlayerMode = PlayerMode.PLAYING;
    /**
     * This is set only when a remix goes through purchase handling.
     */
    private boolean mUpdateLastSavedDataOnCompositionResolve = false;

    private int mSelectContentCount;

    private boolean mIsSeekToPositionIssued;
    private boolean mWasPlayingPriorToSeek;

    private boolean mIsResumedAfterMusicPicker;
    private boolean mWasMusicPickerCanceled;

    /**
     * These counters add up over the page's lifetime. mReorder holds only the last session.
     */
    private int mDuplicateSceneCount = 0;
    private int mTrimCount = 0;
    private int mAddVideoCounter = 0;
    private int mAddPhotoCounter = 0;
    private int mRemoveVideoCounter = 0;
    private int mRemovePhotoCounter = 0;
    private boolean mReorder = false;

    @Override
    protected CCButtonOrigin getChromecastButtonOrigin() {
        return CCButtonOrigin.GALLERY_REALTIMES;
    }

    @Override
    public long getCurrentPosition() {
        CompositionEngine player = mCompositionPlayer;
        // The field is copied into a local, so the null check and the call use the same reference.
        return player != null ? player.getCurrentPosition() : 0L;
    }

    @Override
    public long getDuration() {
        CompositionEngine player = mCompositionPlayer;
        return player != null ? player.getDuration() : 0L;
    }

    @Override
    protected void handleShareButton() {
        handleShareAction();
    }

    @Override
    protected void onHeaderOverlayLayoutCreated(View view) {
        super.onHeaderOverlayLayoutCreated(view);
        // Header options stay disabled from the moment the overlay layout is created.
        setHeaderOptionsEnabled(false);
    }

    @Override
    public void onFilterContentButtonClick() {
        // Without a composition, the click is ignored.
        if (mComposition == null) {
            return;
        }

        /* If the story qualifies for Upgrade Preview Popover,
        no need to open the content selection window - just show Upgrade Preview Popover*/
        if (shouldShowStoryPreviewUpgradePopover()) {
            showStoryPreviewUpgradePopover(false);
        } else if (shouldDisplayEnforcePurchaseDialog()) {
            displayEnforcePurchaseDialog();
        } else {
            handleFilterContentButtonClick();
        }
    }

    protected void handleFilterContentButtonClick() {
        // Editing mode is entered and the paused state recorded before playback is paused.
        setIsEditingMode(true);
        setWasPausedBeforeEdit();
        requestPause(false);

        final RealTimesContentFilterViewController vc =
                new RealTimesContentFilterViewController();
        vc.setVideoStory((RealTimesGroup) getBoundMediaEntity());
        vc.showModal(new ViewController.PresentationCompletionHandler() {
            public void viewControllerDidFinishPresentation(
                    ViewController controller, int result) {

                // Editing mode is turned off first, whatever the result.
                setIsEditingMode(false);
                RealTimesContentFilterViewController cfvc =
                        (RealTimesContentFilterViewController)controller;

                RealTimesGroup group =
                        (RealTimesGroup) getBoundMediaEntity();
                Theme theme = group.getOrCreateTheme();

                // These use the outer vc, which is the same controller as cfvc. The counts add up
                // across editing sessions for the life of the page.
                mAddVideoCounter += vc.getAddVideoCount();
                mAddPhotoCounter += vc.getAddPhotoCount();
                mRemoveVideoCounter += vc.getRemoveVideoCount();
                mRemovePhotoCounter += vc.getRemovePhotoCount();

                // Unlike the counters, this is overwritten and so reflects only the most recent
                // session.
                mReorder = vc.isOrderChanged();

                // Updating downloaded media items in theme which might have
                // been newly added by user from content selection screen,
                // whether the changes were committed or canceled
                reconcileDownloadedItems(cfvc.getDownloadedItemsByGpid(),
                        theme.getSceneSelectionList());

                // -1: remix with the settings chosen in the editing session
                if (result == -1) {
                    RealTimesRemixController rmxController = cfvc.getRealTimesRemixControllerInstance();
                    final Integer rmxPurchaseResult = rmxController.getPurchaseResult();
                    // The group is snapshotted before the theme is changed.
                    saveStableState(group);

                    // Update the target duration with the one user has chosen in
                    // the content editing session
                    theme.setTargetDuration(rmxController.getConfigTargetDuration());

                    saveThemeSettings();

                    // The remix restart is posted with a 400 ms delay on the root view.
                    Runnable startRemixRunnable = new Runnable() {
                        @Override
                        public void run() {
                            getRootView().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    restartPlaybackWithRemix();
                                }
                            }, 400);
                        }
                    };

                    // With a purchase result, the remix runs through purchase handling. The flag
                    // makes the last-saved data update once the composition resolves.
                    if (rmxPurchaseResult != null) { // We have IAP processed
                        mUpdateLastSavedDataOnCompositionResolve = true;
                        handleStorySettingChangedWithPurchase(rmxPurchaseResult, startRemixRunnable);
                    } else {
                        startRemixRunnable.run();
                    }
                } else if (result == 1) {
                    // 1: apply the edited scene selection
                    saveStableState(group);
                    List<SceneSelection> workingContentSelectionList = cfvc.getWorkingContentSelectionList();
                    Integer rmxPurchaseResult = cfvc.getPurchaseResult();
                    // A changed selection is reconciled, the random seed is reset to 0 and the
                    // engine is reset. An unchanged selection only resumes playback after 330 ms.
                    if (false == theme.isSameSelections(workingContentSelectionList)) {
                        reconcileContent(group, workingContentSelectionList);
                        theme.setRandomSeed(0);
                        theme.setSceneSelectionList(workingContentSelectionList);

                        mSelectContentCount++;

                        final Runnable finalizeSwitchRunnable = new Runnable() {
                            @Override
                            public void run() {
                                resetEngineForCompositionChange();
                            }
                        };

                        if (rmxPurchaseResult != null) { // We have IAP processed
                            handleStorySettingChangedWithPurchase(rmxPurchaseResult, finalizeSwitchRunnable);
                        } else {
                            finalizeSwitchRunnable.run();
                        }
                    } else {
                        Runnable startRemixRunnable = new Runnable() {
                            @Override
                            public void run() {
                                getRootView().postDelayed(mDoPlayRunnable, 330);
                            }
                        };
                        if (rmxPurchaseResult != null) { // We have IAP processed
                            handleStorySettingChangedWithPurchase(rmxPurchaseResult, startRemixRunnable);
                        } else {
                            startRemixRunnable.run();
                        }
                    }
                } else {
                    // Any other result only restarts the player if that is needed.
                    restartPlayerAfterReleaseIfNeeded();
                }

                //these are the total numbers of such actions
                mTrimCount += cfvc.getTrimCount();
                mDuplicateSceneCount += cfvc.getDuplicateSceneCount();
            }
        });
    }

    @Override
    protected boolean onBackKeyPressed() {
        RealTimesGroup group = (RealTimesGroup)getBoundMediaEntity();

        RealTimesPlayerControlsView view = mPlayerControlsView;
        if (view != null) {
            // Back first closes an open configuration frame, then cancels voice recording. Only
            // after that does it save the premium flag and auto-save.
            if (view.isConfigurationFrameOpen()) {
                view.hideConfigurationFrame(true);
                return true;
            }

            //Detect whether it's during Voice recording mode and cancel it
            if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
                handleCancelRecordingAction();
                return true;
            }
        }

        if (group.isPremium()) {
            group.setAndSavePremiumFlag(true);
        }

        performAutoSave();

        // The back key is always consumed.
        return true;
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity, and clicks from any other view are ignored.
        if (v == mStartPresentationButton) {
            handlePlaybackAction();
        } else if (v == mShareActionButton || v == mShareYourStoryActionButton) {
            handleShareAction();
        } else if (v == mEditScenesActionButton) {
            handleEditScenesAction();
        } else if (v == mRecordAgainOnRecordingPauseActionButton ||
                v == mRecordAgainOnRecordingCompletionActionButton) {
            handleRecordAgainAction();
        } else if (v == mResumeRecordingActionButton) {
            handleResumeRecordingAction();
        } else if (v == mCommitRecordingActionButton ||
                v == mSaveOnRecordingPauseActionButton ||
                v == mSaveOnRecordingCompletionActionButton) {
            handleCommitRecordingAction();
        }
        else if (v == mCancelRecordingButton) {
            handleCancelRecordingAction();
        } else if (v == mUpsellHeaderOverlayButton) {
            handleUpsellHeaderOverlayButtonClick();
        } else if (v == mCancelUpsellHeaderOverlayButton) {
            handleCancelUpsellHeaderOverlayButtonClick("rtcreator.should.skip.upsell.header.overlay");
        }
    }

    @Override
    public boolean onConfigButtonClick(RealTimesPlayerControlsView.ConfigurationSelection newFlow,
                                       ViewGroup configurationFrame) {
        if (mComposition == null) {
            return false;
        }

        // As with the filter button, the upgrade popover is checked before the enforce-purchase
        // dialog. Every blocked case returns false.
        if (shouldShowStoryPreviewUpgradePopover()) {
            showStoryPreviewUpgradePopover(false);
            return false;
        }

        if (shouldDisplayEnforcePurchaseDialog()) {
            // The frame is closed before the purchase dialog is shown.
            mPlayerControlsView.hideConfigurationFrame(true);
            displayEnforcePurchaseDialog();
            return false;
        }

        handleConfigButtonClick(newFlow, configurationFrame);
        return true;
    }

    @Override
    public void onConfigurationFrameWillClose() {
        setIsEditingMode(false);
        mPlayerControlsView.setConfigControlsEnabled(true);
        // Cleanup happens only in PLAYING mode, so a frame closing during voice recording keeps
        // its controller.
        if (mPlayerMode == PlayerMode.PLAYING) {
            restartPlayerAfterReleaseIfNeeded();

            if (mConfigController != null) {
                // The cleanup is delayed 300 ms. It then checks again that the controller still
                // exists and editing has not restarted.
                getRootView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mConfigController != null && !getIsEditingMode()) {
                            mConfigController.doCleanup();
                            mConfigController = null;
                        }
                    }
                }, 300);
            }
        }
    }

    @Override
    public void onConfigurationFrameWillOpen() {
        setWasPausedBeforeEdit();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // CompositionPlayer Callbacks section
    // ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onLastFrameSaved(Bitmap image) {
        // A null image passes through as null artwork.
        setArtworkImage(image != null ? Bitmap.createBitmap(image) : null);
    }

    @Override
    public void handleNotification(String what, Object obj1, Object obj2) {
        // The notification name must be non-null, and it is matched exactly as written.
        if (what.equals("com.altarel.nm.didDisconnect")) {
            mIsNetworkDisconnected = true;
        } else if (what.equals("app.screen_orientation_changed")) {
            RealTimesPlayerControlsView controlsView = mPlayerControlsView;
            // A hidden holder, whether INVISIBLE or GONE, is cycled through GONE and always ends
            // up VISIBLE.
            if (controlsView != null && controlsView.getControlsHolderVisibility() != View.VISIBLE) {
                controlsView.setControlsHolderVisibility(View.GONE);
                controlsView.setControlsHolderVisibility(View.VISIBLE);
            }

            //if the upsell header overlay is shown, reload it after the screen orientation change
            if (shouldShowUpsellHeaderOverlayView() && isOverlayShown()) {
                loadStoryUpsellHeaderOverlay();
                setUpsellHeaderView(getUpsellOverlayHeaderView());
            }

            // The watermark position is recomputed for the new orientation.
            if (mUpdateWatermarkPositionRunnable != null) {
                mUpdateWatermarkPositionRunnable.initDisplay(true);
            }
        } else if (what.equals("actvitiy.music_picker.did_finish")) {
            // Finishing the picker sets only the resume flag. Cancelling also sets the cancel
            // flag, and neither flag is cleared here.
            mIsResumedAfterMusicPicker = true;
        } else if (what.equals("activity.music_picker.canceled")) {
            mIsResumedAfterMusicPicker = true;
            mWasMusicPickerCanceled = true;
        }
    }

    public boolean hasUserSavedVideoStory() {
        // This is true once either Save or Save As has happened.
        return mSaved||mSavedAs;
    }

    // Checks if the passed in media entity is "bound" to this class.
    @Override
    public boolean isPageBoundToMediaEntity(MediaEntity mediaEntity) {
        MediaEntity boundMediaEntity = getBoundMediaEntity();
        if (boundMediaEntity == null || mediaEntity == null) {
            return false;
        }

        if (boundMediaEntity.isSearchable() && mediaEntity.isSearchable()) {
            // Searchable stories are matched by their computed hash rather than by identity, so
            // two instances of the same story count as bound. Both casts assume RealTimesGroup.
            return ((RealTimesGroup)boundMediaEntity).computeHash().compareTo(((RealTimesGroup)mediaEntity).computeHash()) == 0;
        }

        return super.isPageBoundToMediaEntity(mediaEntity);
    }

    public void onExitOptionSelected(int option) {
        MediaActionViewController vc = new MediaActionViewController();
        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
        // When a stable snapshot exists, it is the one saved instead of the bound group.
        if (mLastStableGroup != null) {
            Logger.info("RP-RealTimes", "Using last stable group for save instead of bound group");
            group = mLastStableGroup;
        }

        // This is set before the action starts, so it is already true when the listener is called
        // back.
        mUserHasConfirmedIntentionToExit = true;
        vc.startSelectionAction(new Selection(group), null);
        vc.setListener(this);

        // Any option other than 0, 36 or 37 only starts the selection action and sets the exit
        // flag.
        switch (option) {
            case 0:
                // kick out
                dismissPlayer();
                break;

            case 36:
                vc.notifyActionCompleteWithData(option, getNewItems());
                break;

            case 37:
                vc.notifyActionCompleteWithData(option, null);
                break;
        }
    }

    @Override
    public boolean onError(MediaProducerWrapper mpw, int what, long extra) {
        // see if we need to ignore any video errors
        if ((mpw.getProducerType() == MediaProducerWrapper.MediaProducerType.visualExtractor && what == -4007) ||
                (mpw.getProducerType() == MediaProducerWrapper.MediaProducerType.visualExtractor && what == -4001) ||
                (mpw.getProducerType() == MediaProducerWrapper.MediaProducerType.compositionPlayer && what == -2003)) {
            return true;
        }

        // These two codes reset the engine to release or reacquire its resources instead of
        // showing an alert.
        if (what == -1001) {
            resetEngineForResourceRelease();
        } else if (what == -1002) {
            resetEngineForResourceAcquire();
        } else {
            Logger.error("RP-RealTimes", "Error has occured in player. " +
                    "MPW=" + mpw.getProducerType() + " What=" + what + " Extra=" + extra);

            // mLock guards mIsDisplayingError so only one error alert is up at a time. Errors that
            // arrive while one is showing, or when there is no surface, are dropped but still
            // reported as handled.
            synchronized (mLock) {
                if (mIsDisplayingError || mSurfaceHolder==null) {
                    return true;
                }
                mIsDisplayingError = true;
            }

            // This needs a current activity, because the message and title strings are loaded from
            // it.
            final Activity activity = App.getInstance().getCurrentActivity();
            String detailedMessage = activity.getString(R.string.videoplayer_error_general);
            int titleId = R.string.videoplayer_title_playbackerror;

            // The title and message default to the general playback error. Only composition-player
            // codes choose a more specific text, and other producers always get the default.
            if (mpw.getProducerType() == MediaProducerWrapper.MediaProducerType.compositionPlayer) {
                if (what == -2007) {
                    detailedMessage = getVideoErrorMessage(1, extra);
                    titleId = R.string.videoplayer_title_optimising_video;
                }
                else if (what == -2008) {
                    detailedMessage = activity.getString(R.string.realtimes_prep_transcoding_fail);
                }
                else if (what == -2006) {
                    detailedMessage = activity.getString(R.string.realtimes_prep_general_fail);
                }
                else if (what == -2010) {
                    String deviceName = activity.getString(AppSettings.getInstance().isPhone() ?
                            R.string.phone : R.string.device);
                    detailedMessage = activity.getString(R.string.device_storage_low_creation_details, deviceName);
                    titleId = R.string.device_storage_low;
                }
            }

            AlertPresenter.showAlert(titleId, detailedMessage, R.string.ok,
                    new ViewController.PresentationCompletionHandler() {
                        public void viewControllerDidFinishPresentation(ViewController vc, int result) {
                            dismissPlayer();
                            // The flag is cleared only after the user dismisses the alert and the
                            // player is dismissed, so errors raised in between are never shown.
                            synchronized (mLock) {
                                mIsDisplayingError = false;
                            }
                        }
                    });
        }
        // Every path reports the error as handled.
        return true;
    }

    public boolean onDismissableError(Composition composition, MediaProducerWrapper mpw,
                                      int what, long extra) {
        // This delegates with the final flag set to true.
        return onDismissableError(composition, mpw, what, extra, true);
    }

    @Override
    public void onDoSeekPreprocess() {
        // The player is paused as soon as the user starts seeking, and the flag stays set until
        // onDoSeekPostprocess.
        mIsUserSeeking = true;
        if (mCompositionPlayer != null) {
            mCompositionPlayer.pause();
        }
    }

    @Override
    public void onDoSeekPostprocess(int seekValueInMs) {
        if (mCompositionPlayer != null) {
            // The controls view state is read here. The player itself was already paused in
            // onDoSeekPreprocess.
            mWasPlayingPriorToSeek = (mPlayerControlsView.getPlaybackState()
                    == RealTimesPlayerControlsView.PlaybackState.PLAYING);
            Logger.info("RP-RealTimes", "Seeking to=" + seekValueInMs + ". Was playing prior to seek=" +
                    mWasPlayingPriorToSeek);

            // This is set before seekTo so that anything reacting to the seek can tell it was
            // requested by the user.
            mIsSeekToPositionIssued = true;

            // Force a clear of the preview image, we're changing the seek point
            mArtworkThumbnail.setImageBitmap(null);
            mCompositionPlayer.seekTo(seekValueInMs);
        }
        // This is cleared even when there is no player, so the seeking flag cannot stay set.
        mIsUserSeeking = false;
    }

    @Override
    public void onEvent(ChromecastEvent event) {
        switch (event) {
            // Only a device selection switches presentation, and every other event is ignored.
            case CASTING_DEVICE_SELECTED:
                switchToChromeCastPresentation();
                break;
            default:
                break;
        }
    }
}
