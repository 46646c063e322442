package com.altarel.IMP.activity.gallery;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.chromecast.ChromecastManager;
import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.DeviceManager2;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.BillingChannel;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.IMP.realtimes.engine.ErrorListener;
import com.altarel.IMP.realtimes.engine.EngineProgressListener;
import com.altarel.IMP.realtimes.engine.ControlsActionListener;
import com.altarel.IMP.realtimes.engine.PreparedListener;
import com.altarel.IMP.realtimes.engine.CompositionChangeListener;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.NetworkManager;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;
import com.altarel.widget.FadingProgressBar;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@TargetApi(18)
public final class RealTimesPresenterPage extends MediaPresenterPage implements SurfaceHolder.Callback,
        Choreographer.FrameCallback, ControlsActionListener, CompositionChangeListener, View.OnClickListener,
        RealTimesPlayerControlsView.PlayerControlsHandler, EngineProgressListener,
        RealTimesPlayerControlsView.ControlsVisibilityController, ErrorListener,
        RealTimesConfigurationController.OnConfigChangeListener, RealTimesGroup.ProgressListener, PreparedListener,
        RealTimesSurfaceView.SurfaceViewOnDoubleTapListener, NotificationListener, CoachMarkPopover.CompletionHandler,
        BillingChannel.PurchaseFinishedHandler {

    private static final String MARK = "RealTimesPresenterPage ";
    private static final int PROGRESS_MAX = 100;
    private static final long PROGRESS_FADE_OUT_ANIM_DURATION = 150L;
    protected static final int AFTER_START_OVERLAY_TIMEOUT = 1500;
    private static final long CONFIG_APPLY_DELAY = 330L;
    private static final long DESTROY_CONFIG_CONTROLLER_DELAY = 300L;

    private static final long CENTER_OVERLAY_ANIM_DURATION = 350L;
    private static final float ALPHA_ON = 1f;
    private static final float ALPHA_OFF = 0f;
    public static final String SHOULD_SKIP_RT_CREATOR_COACHMARK_POPUP_PREF_KEY =
            "rtcreator.should.skip.coachmark.popup";

    private static final int OVERLAY_SHARE_BUTTON_ALPHA = 240;
    private static final long FIVE_SECONDS_MILIS = 5000;

    private final Object mLock = new Object();

    private ViewGroup mControlsFrame;
    private RealTimesSurfaceView mPlayerSurfaceView;

    private Runnable mDoPauseRunnable;
    private Runnable mDoPlayRunnable;

    private View mCancelRecordingButton;

    private View mCancelUpsellHeaderOverlayButton;

    private TextView mEditScenesActionButton;

    private TextView mSaveItActionButton;

    private TextView mShareActionButton;

    private TextView mShareYourStoryActionButton;

    private ViewGroup mProgressBarOverlay;
    private FadingProgressBar mFadingProgressBar;

    private ViewGroup mPlaybackCompletionOverlay;

    private ViewGroup mPlaybackPausedOverlay;

    private ImageButton mStartPresentationButton;

    private Composition mComposition;
    private EglCore mEglCore;
    private EglWindowSurface mDisplaySurface;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    private boolean mIsDisplayingError;

    private Handler mRestartPlaybackOnDialogChangesHandler;

    private boolean mIsEglInitComplete = false;

    private TextView mProgressText;

    private RealTimesConfigurationController mConfigController;

    private long mLastSeekBarUpdate = -1;
    private SurfaceHolder mSurfaceHolder;
    private boolean mIsPlaybackStopped = true;

    private GestureDetector mGestureDetector;

    private CompositionPlayer mCompositionPlayer;
    private RealTimesPlayerControlsView mPlayerControlsView;
    private boolean mIsPlaybackReady;
    private boolean mIsPlaybackRequested;
    private boolean mIsPlaybackCompleted;
    private boolean mSaveResetGroupOnCompositionResolve;
    private RealTimesGroup mLastStableGroup;
    private boolean mIsSuspended;
    private boolean mIsPaused;
    private boolean mIsUserRequestedPause;
    /**
     * POSITION_UNINITIALIZED is a compile-time constant, so it is already -1 here even though it
     * is declared further down.
     */
    private int mOnSuspendPosition = POSITION_UNINITIALIZED;
    private int mOnReleaseResourcesPosition = POSITION_UNINITIALIZED;

    private boolean mResetSurfaceSizeBeforePlayback;
    private boolean mDidReportPlaybackActivity;
    private boolean mShouldUpdateLastPlayedPosition;

    private static final int POSITION_UNINITIALIZED = -1;

    private int mAddPhotoCounter = 0;
    private int mAddVideoCounter = 0;
    private int mRemovePhotoCounter = 0;
    private int mRemoveVideoCounter = 0;
    private PhotoExtractor.Scaling mScaleMode = PhotoExtractor.Scaling.aspectFit;

    private Theme mLastSavedTheme;
    private int mVideoPlayCount = 1;

    private int mFooterTotalHeight;
    private int mHeaderTotalHeight;

    private UpdateWatermarkPositionRunnable mUpdateWatermarkPositionRunnable;
    private ViewGroup mArtworkOverlay;
    private ImageView mArtworkThumbnail;
    private ImageView mWatermarkOverlay;
    private ImageView mWatermarkOverlayBackupRef;

    private Runnable mPostPurchaseRunnable;

    private boolean mIsNetworkDisconnected;

    private PlayerMode mPlayerMode = PlayerMode.PLAYING;

    private TextView mCommitRecordingActionButton;
    private TextView mResumeRecordingActionButton;
    private ViewGroup mRecordingHeaderOverlay;
    private ViewGroup mRecordingCompletionOverlay;
    private ViewGroup mRecordingPausedOverlay;
    private TextView mSaveOnRecordingPauseActionButton;
    private TextView mSaveOnRecordingCompletionActionButton;
    private TextView mRecordAgainOnRecordingPauseActionButton;
    private TextView mRecordAgainOnRecordingCompletionActionButton;

    private int mCurrentRecordingMaxAmplitude;

    private ViewGroup mCountdownOverlay;

    private TextView mCountdownTextView;

    private boolean mIsSeekToPositionIssued;

    /**
     * Any nonzero count, not only 1, means editing mode.
     */
    private synchronized boolean getIsEditingMode() {
        return mIsEditingCount != 0;
    }

    private boolean mIsErrorState;

    private volatile int mIsEditingCount;

    private int mRemixCount;

    private static final long SECONDS_IN_MINUTE = 60L;
    private static final long SECONDS_IN_HOUR = 60L * 60L;

    private boolean mShouldRestartPlaybackOnStop;

    private static final String MUSIC_TYPE_FREE_TRACK = "Free_Track";
    private static final String MUSIC_TYPE_PREMIUM_TRACK = "Premium_Track";
    private static final String MUSIC_TYPE_VOICE_OVER = "Voice_over";
    private static final String MUSIC_TYPE_PERSONAL = "Personal_music";
    private static final String MUSIC_TYPE_AUDIO_FROM_VIDEO = "Audio_from_video";

    private int mTrimCount = 0;
    private CountdownTimer mCountDownTimer;
    private long mCurrentDuration;
    private Runnable mAnimateRecordingButtonRunnable;
    protected boolean mIsRecordingIntroDone;
    private HelperAsyncTask mSaveRecordingAsyncTask;
    private int mSelectTransitionCount;
    private int mSelectFilterCount;
    private int mSelectContentCount;
    private int mSelectMusicCount;
    private int mDuplicateSceneCount = 0;
    private int mCompositionResolveRequestCnt;
    private boolean mIsInitialResolve = true;
    private boolean mUpdateLastSavedDataOnCompositionResolve = false;
    private Runnable mStartPlaybackRunnable;
    private MediaItem mRecordingAudioItem;
    private boolean mSaved;
    private boolean mSavedAs;
    private boolean mReorder;
    private boolean mTitleEdited;
    private boolean mIsResumedAfterMusicPicker;
    private boolean mIsUserSeeking;
    private boolean mWasPlayingPriorToSeek;
    private RealTimesGroup mOriginalRTGroup;
    private boolean mWasPausedBeforeEdit;
    private boolean mIsGalleryPageActive = true;
    private boolean mWasMusicPickerCanceled;
    private CompositionAvailablityValidatorAsyncTask mCompositioinValidator;

    private boolean mIsPurchaseExecuted;
    private int mOverlayTimeoutOnDialogActivation;
    private boolean mRestartPlaybackOnDialogDeactivated;
    private boolean mUserHasConfirmedIntentionToExit;
    private StoryPreviewUpgradePopover mStoryPreviewUpgradePopover;

    private PowerManager.WakeLock mWakeLock;

    protected enum PlayerMode {
        PLAYING, VOICE_RECORDING;
    }

    /**
     * Runs one runnable in the background and another one on the UI thread afterwards.
     */
    private final class HelperAsyncTask extends AsyncTask<Void, Void, Void> {
        private Runnable mBackgroundRunnable;
        private Runnable mUiRunnable;

        public HelperAsyncTask(Runnable backgroundRunnable, Runnable uiRunnable) {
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
     * Checks whether the composition can be prepared, which offline requires the group to be available locally.
     */
    private final class CompositionAvailablityValidatorAsyncTask extends AsyncTask<RealTimesGroup, Void, Boolean> {
        public CompositionAvailablityValidatorAsyncTask() {
        }

        /**
         * Exactly one group is expected, and an empty argument array throws. While connected the
         * composition always counts as available. Offline it counts only if the group is available
         * offline.
         */
        @Override
        protected Boolean doInBackground(RealTimesGroup... groups) {
            RealTimesGroup group = groups[0];
            if (!NetworkManager.getInstance().isConnected()) {
                return group.isAvailableOffline();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isAvailable) {
            if (isAvailable) {
                requestResolvePlayableComposition();
            } else {
                showNotConnectedAlertForCompositionPrepare();
            }
        }
    }

    /**
     * Decides whether the watermark overlay is shown. A free account with a non-premium group and
     * the free-user watermark option enabled sees it unless the group is upgraded and its theme
     * has no watermark. Otherwise a premium group follows its theme, and any other group follows
     * the global watermark setting.
     */
    private void checkWatermarkVisibility(RealTimesGroup rtGroup) {
        boolean isVisible = false;
        boolean isFreeUser = UIUtils.getAccountType() == User.AccountType.FREE
                && !rtGroup.isPremium();

        Theme theme = rtGroup.getTheme();

        // The theme's watermark-changed flag is cleared on every call, whichever branch follows.
        theme.setWatermarkChanged(false);

        if (isFreeUser && AppConfiguration.getInstance().isWatermarkForFreeUsersEnabled()) {
            isVisible = !rtGroup.isUpgraded() || theme.hasWatermark();
            AppSettings.putBoolean("useWatermark", true);
        } else {
            isVisible = rtGroup.isPremium() ? theme.hasWatermark() : IMPUtil.isWatermarkEnabled();
        }

        if (isVisible) {
            restoreWatermarkOverlay();
        } else {
            disableWatermarkOverlay();
        }
    }

    /**
     * Pending position updates are removed first so a queued runnable cannot move the overlay
     * after it is hidden. Clearing the field makes later calls no-ops until the overlay is
     * restored.
     */
    private void disableWatermarkOverlay() {
        ImageView watermarkOverlay = mWatermarkOverlay;
        if (watermarkOverlay != null) {
            UpdateWatermarkPositionRunnable updateRunnable = mUpdateWatermarkPositionRunnable;
            if (updateRunnable != null) {
                watermarkOverlay.removeCallbacks(updateRunnable);
            }
            mWatermarkOverlay.setVisibility(View.GONE);
            mWatermarkOverlay = null;
        }
    }

    private void dismissPlayer() {
        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
        // The bound group is read before the presentation finishes, and that same reference is
        // passed to the device manager afterwards.
        finishPresentation();
        if (AppConfiguration.getInstance().isChromecastEnabled()) {
            // Failures while disconnecting the cast session are only logged, so
            // onPresentationDismissed still runs.
            try {
                if (ChromecastManager.isInitialized()) {
                    ChromecastManager.getInstance().disconnect();
                }
            } catch (Exception e) {
                Logger.error("RP-ChromeCast", "Error disconnecting chromecast: " + e);
            }
            DeviceManager2.getInstance().onPresentationDismissed(group);
        }
    }

    private void dismissProgress(final boolean startPlayback) {
        hidePlaybackPausedOverlay();
        ViewGroup progressBarOverlay = mProgressBarOverlay;
        // With no overlay nothing is posted, so the controls are not re-enabled and playback is
        // not started even when startPlayback is true.
        if (progressBarOverlay != null) {
            // The work is posted to the overlay's queue, so it runs on the UI thread after the
            // current pass. The field is checked again inside because it may have been cleared by
            // the time the runnable runs.
            progressBarOverlay.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("RP-Gallery", "RealTimesPresenterPage dismissProgress");
                    if (mProgressBarOverlay != null) {
                        if (mProgressBarOverlay.getVisibility() != View.GONE) {
                            mProgressBarOverlay.setVisibility(View.GONE);
                            mFadingProgressBar.setText(null);
                            mFadingProgressBar.reset();
                        }
                        if (startPlayback) {
                            setHeaderOptionsEnabled(true);
                            mPlayerControlsView.setTitleButtonEnabled(true);
                            mPlayerControlsView.setRemixButtonEnabled(true);
                            mPlayerControlsView.setConfigButtonEnabled(true);
                            mPlayerControlsView.setFilterMusicButtonEnabled(true);
                            mPlayerControlsView.setFilterContentButtonEnabled(true);
                            // Posting rather than calling directly lets the re-enabled controls
                            // take effect before playback starts.
                            mProgressBarOverlay.post(mStartPlaybackRunnable);
                        }
                    }
                }
            });
        }
    }

    /**
     * Pauses playback before asking the user to reset to the free version or upgrade. The limit in
     * the message is in whole seconds; for example, 30000 ms gives 30.
     */
    private void displayEnforcePurchaseDialog() {
        requestPause(false);
        String alertMessage = getResources().getString(
                AppConfiguration.getInstance().getEnforcePurchaseMessageId(),
                (long) (Theme.getFreeVersionMaxDurationMs() / 1000L));
        ViewController.PresentationCompletionHandler presentationHandler =
                new ViewController.PresentationCompletionHandler() {

            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                // Result 1 is the reset button and 2 is upgrade; cancel and any other result do
                // nothing further.
                switch (result) {
                case 1:
                    resetStoryToFreeVersion();
                    break;

                case 2:
                    showPurchaseDialog();
                    break;

                default:
                    break;
                }
            }
        };

        AlertPresenter.showAlert(
                AppConfiguration.getInstance().getEnforcePurchaseTitleId(),
                alertMessage,
                R.string.reset_to_free,
                R.string.upgrade,
                R.string.cancel,
                presentationHandler);
    }

    public RealTimesPresenterPage() {
        // register for notifications
        NotificationCenter nc = NotificationCenter.getDefault();
        nc.addObserver(this, "com.altarel.nm.didConnect");
        nc.addObserver(this, "com.altarel.nm.didDisconnect");
        nc.addObserver(this, "app.screen_orientation_changed");
        nc.addObserver(this, "actvitiy.music_picker.did_finish");
        nc.addObserver(this, "activity.music_picker.canceled");
    }

    private void doEngineCleanup(boolean flush, boolean reminLibrary) {
        doEngineCleanup(flush, reminLibrary, false);
    }

    private void enablePlayingModeUi() {
        mPlayerControlsView.enterPlaybackMode();
    }

    private void enableRecordingModeUi() {
        mPlayerControlsView.enterRecordingMode();
    }

    /**
     * Returns an empty string when there is no bound group or the group has no theme. The title
     * shows the selected and total counts.
     */
    private String composeTextForHeaderTitle() {
        String headerTitle = "";
        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
        if (group != null) {
            Theme theme = group.getTheme();
            if (theme != null) {
                final int selectedCount = theme.getSelectedCount();
                final int totalCount = theme.getTotalCount();

                Resources res = getResources();
                headerTitle = res.getString(R.string.rt_header_title, selectedCount, totalCount);
            }
        }

        return headerTitle;
    }

    /**
     * Scenes without a media item are skipped, and the set keeps a media item only once even if
     * several selections share it.
     */
    private Set<MediaItem> extractMediaItems(List<SceneSelection> mediaItems) {
        Set<MediaItem> ret = new HashSet<MediaItem>();
        for (SceneSelection selection : mediaItems) {
            MediaItem item = selection.getScene().getMediaItem();
            if (null != item) {
                ret.add(item);
            }
        }

        return ret;
    }

    /**
     * The bound entity must be a non-null RealTimesGroup, because the cast and the getTheme call
     * are not guarded.
     */
    private Theme getTheme() {
        RealTimesGroup rtGroup = (RealTimesGroup) getBoundMediaEntity();
        return rtGroup.getTheme();
    }

    /**
     * Builds its result from the current theme's selected scenes that are compared by scene key
     * against the last saved theme. Without a saved theme the key set is empty, so the list is
     * empty.
     */
    private List<MediaItem> getNewItems() {
        List<MediaItem> selItems = new ArrayList<MediaItem>();
        Theme themeCurrent = getTheme();

        Set<Object> lstSavedSet = new HashSet<Object>();
        if (null != mLastSavedTheme) {
            List<SceneSelection> lstSaved = mLastSavedTheme.getSceneSelections();

            for (SceneSelection sel : lstSaved) {
                lstSavedSet.add(sel.getScene().getKey());
            }
        }

        for (SceneSelection sel : themeCurrent.getSceneSelections()) {
            if (sel.isSelected() && lstSavedSet.contains(sel.getScene().getKey())) {
                selItems.add(sel.getScene().getMediaItem());
            }
        }

        return selItems;
    }

    private String getVideoErrorMessage(int errorType, Object data) {
        switch (errorType) {
        case 1:
            long timeLeftSeconds = 0;
            // Type 1 expects the seconds left as a Long. Any other data yields 0 and is shown as
            // "0" seconds.
            if (data instanceof Long) {
                timeLeftSeconds = (Long) data;
            }

            String timeLeftMsg = getOptimisingVideoMessage(timeLeftSeconds);
            return timeLeftMsg;

        case 2:
            return getString(R.string.videoplayer_error_legal);

        case 3:
            return getString(R.string.pc_err_update_required);

        case 4:
            return getString(R.string.playback_err_not_available);

        case 5:
            return getString(R.string.videoplayer_error_optimising_video);
        }

        return getString(R.string.videoplayer_error_general);
    }

    /**
     * Maps a remaining time in seconds to a number and unit. Below 60 the raw count is used (45
     * gives "45" seconds, and a negative value also lands here). Exactly 60 and exactly 3600 use
     * the singular unit with the "one" string. From 61 to 3599 minutes are rounded up, so 61 and
     * 90 both give "2". Above 3600 hours are shown with one decimal, so 5400 gives "1.5".
     */
    private String getOptimisingVideoMessage(long timeLeftSeconds) {
        Resources res = getResources();
        String strTimeLeft = null;
        int timeUnitId = 0;
        if (timeLeftSeconds < SECONDS_IN_MINUTE) {
            timeUnitId = R.string.unit_seconds;
            strTimeLeft = Long.toString(timeLeftSeconds);
        } else if (timeLeftSeconds == SECONDS_IN_MINUTE) {
            timeUnitId = R.string.unit_minute;
            strTimeLeft = res.getString(R.string.value_one);
        } else if (timeLeftSeconds < SECONDS_IN_HOUR) {
            timeUnitId = R.string.unit_minutes;
            strTimeLeft = Integer.toString((int) Math.ceil((float) timeLeftSeconds / SECONDS_IN_MINUTE));
        } else if (timeLeftSeconds == SECONDS_IN_HOUR) {
            timeUnitId = R.string.unit_hour;
            strTimeLeft = res.getString(R.string.value_one);
        } else {
            timeUnitId = R.string.unit_hours;
            // String.format uses the default locale, so the decimal separator may be a comma.
            strTimeLeft = String.format("%.1f", (float) timeLeftSeconds / SECONDS_IN_HOUR);
        }

        String timeUnit = res.getString(timeUnitId);
        String timeLeftMsg = res.getString(R.string.realtimes_incomplete_story_with_estimate, strTimeLeft, timeUnit);

        return timeLeftMsg;
    }

    /**
     * Returns null when the bound entity is not a RealTimesGroup. Both local and music assets
     * count as personal music, and any unmatched asset type falls through to personal as well.
     */
    private String getSelectedMusicType() {
        MediaEntity me = getBoundMediaEntity();
        if (me instanceof RealTimesGroup) {
            final RealTimesGroup rtGroup = (RealTimesGroup) me;

            switch (rtGroup.getTheme().getMusicAssetType()) {
            case ASSET_TYPE_LOCAL_TRACK:
                return MUSIC_TYPE_PERSONAL;
            case ASSET_TYPE_BUNDLED_TRACK:
                return MUSIC_TYPE_FREE_TRACK;
            case ASSET_TYPE_FEATURED_TRACK:
                return MUSIC_TYPE_PREMIUM_TRACK;
            case ASSET_TYPE_VIDEO:
                return MUSIC_TYPE_AUDIO_FROM_VIDEO;
            case ASSET_TYPE_NARRATION:
                return MUSIC_TYPE_VOICE_OVER;
            case ASSET_TYPE_MUSIC:
                return MUSIC_TYPE_PERSONAL;
            }

            // Default
            return MUSIC_TYPE_PERSONAL;
        } else {
            return null;
        }
    }

    private int getSelectedVideosCount() {
        // media type mask of video items
        return getSelectedItemsNumberByType(65280);
    }

    private int getSelectedPhotosCount() {
        // media type mask of photo items
        return getSelectedItemsNumberByType(65536);
    }

    /**
     * An item counts if its media type shares any bit with the mask, so an item is counted once no
     * matter how many mask bits it matches. This returns 0 when the bound entity is not a
     * RealTimesGroup or when the theme or its item list is null.
     */
    private int getSelectedItemsNumberByType(final int mediaType) {
        int count = 0;
        MediaEntity me = getBoundMediaEntity();
        if (me instanceof RealTimesGroup) {
            final Theme theme = ((RealTimesGroup) me).getTheme();
            if (theme != null) {
                List<MediaItem> items = theme.getMediaItems();
                if (items != null) {
                    for (MediaItem item : items) {
                        if ((item.getMediaType() & mediaType) != 0) {
                            count++;
                        }
                    }
                }
            }
        }

        return count;
    }

    private View getRecordingOverlayHeaderView() {
        return mRecordingHeaderOverlay;
    }

}
