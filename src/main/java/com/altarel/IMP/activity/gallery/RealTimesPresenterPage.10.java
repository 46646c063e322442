package com.altarel.IMP.activity.gallery;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Choreographer;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.BillingChannel;
import com.altarel.IMP.realtimes.AudioItemResolver;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.ControlsActionListener;
import com.altarel.IMP.realtimes.engine.CompositionChangeListener;
import com.altarel.IMP.realtimes.engine.EngineProgressListener;
import com.altarel.IMP.realtimes.engine.ErrorListener;
import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;
import com.altarel.IMP.realtimes.engine.PreparedListener;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.NonActivatingDialog;
import com.altarel.IMP.ui.viewcontroller.Prompt;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.Logger;
import com.altarel.util.NetworkManager;
import com.altarel.util.NotificationListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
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
        BillingChannel.PurchaseFinishedHandler{

    /**
     * Decides whether a composition can be resolved. Online it always proceeds; offline it
     * proceeds only if the group's selection is still valid, and otherwise shows the not-connected
     * alert.
     */
    private final class CompositionAvailablityValidatorAsyncTask extends AsyncTask<RealTimesGroup, Void, Boolean> {

        public CompositionAvailablityValidatorAsyncTask() {
        }

        @Override
        protected Boolean doInBackground(RealTimesGroup... arg0) {
            RealTimesGroup realTimesGroup = arg0[0];

            if (!NetworkManager.getInstance().isConnected()) {
                return realTimesGroup.isSelectionValid();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean valid) {
            if (valid) {
                requestResolvePlayableComposition();
            } else {
                showNotConnectedAlertForCompositionPrepare();
            }
        }

    }

    // flag indicating the player is suspended
    private boolean mIsSuspended;

    // header and overlays parameters
    private int mFooterTotalHeight;

    // surface parameters
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    // composition
    private Composition mComposition;

    private boolean mResetSurfaceSizeBeforePlayback;

    private SurfaceHolder mSurfaceHolder;
    private CompositionPlayer mCompositionPlayer;

    // engine preparation flags
    private boolean mIsPlaybackRequested;
    private boolean mIsPlaybackReady;
    private boolean mIsPlaybackStopped = true;
    private boolean mIsSeekToPositionIssued;

    private boolean mShouldRestartPlaybackOnStop;

    // watermark
    private ImageView mWatermarkOverlay;

    // egl instance
    private EglCore mEglCore;

    // flag for initialization completion
    private boolean mIsEglInitComplete = false;

    // lock object
    private final Object mLock = new Object();

    private boolean mIsNetworkDisconnected;

    private boolean mIsResumedAfterMusicPicker;

    private boolean mIsDisplayingError;

    private PlayerMode mPlayerMode = PlayerMode.PLAYING;

    // forwards tap gestures to the page
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            handleDoubleTap(e);

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            handleSingleTap(e);

            return true;
        }
    }

    @Override
    public void resumePresentationAfterSuspend() {
        // Repeated resumes are ignored. Only a suspended page resets its state.
        if (!mIsSuspended) {
            return;
        }

        mIsSuspended = false;
        dismissProgress(false);

        // After the music picker the existing setup is kept, and initialization is not restarted.
        if (mIsResumedAfterMusicPicker) {
            return;
        }

        // A composition is rebuilt only if none exists, and never in recording mode.
        if (mPlayerMode == PlayerMode.PLAYING && mComposition == null) {
            startCompositionInitialization();
        }
    }

    @Override
    protected boolean isHeaderTitleVisible() {
        return true;
    }

    @Override
    protected boolean isSaveable() {
        return true;
    }

    @Override
    protected boolean isPageContentCastable() {
        return false;
    }

    @Override
    protected boolean shouldReceiveDialogActivationCallbacks(Object dlgState) {
        // Prompt is tested first, so a Prompt always gets the callbacks even if it is also a
        // NonActivatingDialog.
        if(dlgState instanceof Prompt){
            return true;
        }

        return !(dlgState instanceof NonActivatingDialog);
    }

    @Override
    protected void startMediaUrlResolving(final MediaEntity mediaEntity, boolean isPlaybackRequested) {

        // This only ever sets the flag to true. A call without a playback request leaves an
        // earlier request in place.
        if (isPlaybackRequested) {
            mIsPlaybackRequested = isPlaybackRequested;

            hidePlaybackCompletionOverlay();
            hideArtworkOverlay();
            showProgress(true);
        }

        //verify that the audio track exists

        RealTimesGroup realTimesGroup = (RealTimesGroup) mediaEntity;
        Theme theme = realTimesGroup.getOrCreateTheme();
        final String audioGpid = theme.getAudioGpid();


        boolean shouldCheckExistence = true;

        // Bundled tracks ship with the app, so they skip the background existence check.
        if (Theme.getBundledTrackGpids().contains(audioGpid)) {
            shouldCheckExistence = false;
        }

        // Converts an old bundled ".mp3" id to ".m4a" when the converted id is a bundled track.
        // For example "rt_beach.mp3" becomes "rt_beach.m4a". Because endsWith is checked first,
        // lastIndexOf removes exactly that suffix. If the converted id is not bundled, the old id
        // is kept and checked in the background.
        if (shouldCheckExistence && audioGpid.endsWith(".mp3") && audioGpid.contains("rt_")) {

            // migration of bundled audio tracks from mp3 to m4a
            String newGpid = audioGpid.substring(0, audioGpid.lastIndexOf(".mp3")) + ".m4a";
            if (Theme.getBundledTrackGpids().contains(newGpid)) {
                theme.setAudio(newGpid, Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
                shouldCheckExistence = false;
            }
        }

        if (shouldCheckExistence) { // only check for non-bundled tracks
            CheckIfRealTimesAudioTrackExistsAsyncTask task = new CheckIfRealTimesAudioTrackExistsAsyncTask(audioGpid);
            task.execute();
        } else {
            startCompositionInitialization();
        }
    }

    @Override
    public void startResolvingArtwork(final MediaPresenterAdapter listener) {
        // artwork is reported as resolved right away
        listener.mediaPresenterPageDidResolveArtwork(this);
    }

    @Override
    public void cancelResolvingArtwork() {
    }

    /**
     * Starts playback only once it is requested, prepared and a player exists. If the root view is
     * gone it returns false and leaves the progress indicator showing.
     */
    public boolean startVideoIfNeeded() {
        boolean isStarted = mIsPlaybackRequested && mIsPlaybackReady && mCompositionPlayer != null;

        if (!isStarted) {
            return false;
        }

        if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
            hideRecordingPausedOverlay();
        }

        View rootView = getRootView();

        if (rootView == null) {
            return false;
        }
        dismissProgress(true);
        hidePlaybackCompletionOverlay();
        hideArtworkOverlay();
        setKeepScreenOn(true);

        isStarted = true;

        return isStarted;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.mSurfaceWidth = width;
        this.mSurfaceHeight = height;

        // The new size is applied at once only while a prepared player is running. Otherwise it is
        // stored and applied before playback starts.
        if (mCompositionPlayer == null || !mIsPlaybackReady || mIsPlaybackStopped) {
            mResetSurfaceSizeBeforePlayback = true;
        } else {
            setNewSurfaceSize();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is kept for a later player setup. A player is created now only if a
        // composition exists in playing mode.
        this.mSurfaceHolder = holder;
        if (mComposition != null && mPlayerMode == PlayerMode.PLAYING) {
            initCompositionPlayer();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        doEngineCleanup(true, false);
    }

    @Override
    public boolean surfaceViewOnDoubleTap(MotionEvent e) {
        toggleAspectMode();

        return true;
    }

    @Override
    public void suspendPresentation() {
        // Repeated suspends are ignored, which keeps them paired with resumes.
        if (mIsSuspended) {
            return;
        }

        mIsSuspended = true;

        // Pending seek and restart requests are dropped, so resuming does not act on stale state.
        mIsSeekToPositionIssued = false;
        mShouldRestartPlaybackOnStop = false;

        if (mPlayerMode == PlayerMode.PLAYING) {
            // full engine cleanup only when playback was prepared; the engine is reset in any case
            if (mIsPlaybackReady && mCompositionPlayer != null && mComposition != null) {
                doEngineCleanup(false, false);
            }

            resetEngineForCleanStart(false);
        } else {
            resetEngineForCanceledRecording();
        }
    }

    @Override
    public void coachmarkPopupDidShow() {

    }

    @Override
    public void onDoPerfomSeek(int position) {

    }

    @Override
    public void playerControlsRequestHide() {

    }

    @Override
    public int viewCountIncrease(String sender) {
        return 0;
    }

    @Override
    public boolean viewProviderIsOverlayTimeOutEnabled() {
        return true;
    }

    /**
     * Tears down the player under mLock. The player is set to null afterwards, so later calls do
     * nothing. A stopping exit also drops the surface holder and EGL state.
     */
    private void doEngineCleanup(boolean isStoppingExit, boolean releaseListeners, boolean deleteFiles) {

        synchronized (mLock) {
            mIsPlaybackReady = false;
            if (isStoppingExit) {
                mSurfaceHolder = null;
                mIsEglInitComplete = false;
                mEglCore = null;
            }

            if (mCompositionPlayer != null) {
                // stop frame callbacks before releasing the player
                Choreographer.getInstance().removeFrameCallback(this);

                mCompositionPlayer.stop(isStoppingExit);
                mCompositionPlayer.release();

                if (deleteFiles) {
                    mCompositionPlayer.deleteTemporaryFiles();
                }

                if (releaseListeners) {
                    mCompositionPlayer.setErrorListener((ErrorListener) null);
                    mCompositionPlayer.setControlsActionListener((ControlsActionListener) null);
                    mCompositionPlayer.setPreparedListener((PreparedListener) null);
                    mCompositionPlayer.setCompositionChangeListener((CompositionChangeListener) null);
                    mCompositionPlayer.setEngineProgressListener((EngineProgressListener) null);
                }

                mCompositionPlayer = null;
            }
        }
    }

    public boolean onDismissableError(final Composition composition, MediaProducerWrapper producerWrapper, int type,
                                      long timeStamp, boolean isCanRecover) {

        Logger.error("RP-RealTimes", "Error has occured in player. MPW=" + producerWrapper.getProducerType() + " What=" + type + " Extra=" + timeStamp);

        String errorMessage = null;
        int resId = 0;

        // Only one error alert is shown at a time. Errors are also ignored once the surface is
        // gone. The flag is cleared only after the user answers the alert.
        synchronized (mLock) {
            if (mIsDisplayingError || mSurfaceHolder == null) {
                return true;
            }
            mIsDisplayingError = true;
        }

        boolean analyticsOnly = true;
        // Only the two composition-player error types below show an alert. Every other error,
        // including one without a message or title, closes the player.
        if (producerWrapper.getProducerType() == MediaProducerWrapper.MediaProducerType.compositionPlayer) {
            if (type == -2007) {
                analyticsOnly = false;
                errorMessage = getOptimisingVideoMessage(timeStamp);
                resId = R.string.videoplayer_title_optimising_video;
            } else if (type == -2009) {
                analyticsOnly = false;
                errorMessage = getString(R.string.realtimes_incomplete_story);
                resId = R.string.realtimes_inadequate_connection_title;
            }
        }


        if (analyticsOnly || errorMessage == null || resId == 0) {
            dismissPlayer();
            return true;
        }

        // A recoverable error offers Play or Cancel. Play restores the given composition and
        // rebuilds the player; Cancel resets the engine and closes the player.
        if (isCanRecover) {
            AlertPresenter.showChoice(resId, errorMessage, R.string.action_play, R.string.cancel,
                    new ViewController.PresentationCompletionHandler() {

                        @Override
                        public void viewControllerDidFinishPresentation(ViewController viewController, int result) {

                            if (result == 1) {
                                mComposition = composition;
                                mIsNetworkDisconnected = false;

                                String newTitle = composeTextForHeaderTitle();
                                setHeaderTitle(newTitle);
                                getTheme().setPrepared(true);
                                initCompositionPlayer();
                            } else {
                                resetEngineForCleanStart(false);
                                dismissPlayer();
                            }

                            synchronized (mLock) {
                                mIsDisplayingError = false;
                            }
                        }

                    }
            );
        } else {
            AlertPresenter.showAlert(resId, errorMessage, R.string.ok,
                    new ViewController.PresentationCompletionHandler() {

                        @Override
                        public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                            if (result == 1) {
                                mComposition = composition;
                                mIsNetworkDisconnected = false;

                                String newTitle = composeTextForHeaderTitle();
                                setHeaderTitle(newTitle);
                                getTheme().setPrepared(true);
                                initCompositionPlayer();
                            }
                            synchronized (mLock) {
                                mIsDisplayingError = false;
                            }
                        }
                    });
        }

        // The error is always reported as handled.
        return true;
    }

    /**
     * The set drops duplicate items.
     */
    private Set<MediaItem> extractMediaItems(RealTimesGroup group) {
        Set<MediaItem> mediaItems = new HashSet<>();
        for (MediaItem mediaItem : group.getItems()) {
            mediaItems.add(mediaItem);
        }
        return mediaItems;
    }

    private class UpdateWatermarkPositionRunnable implements Runnable {
        private int mWidthOffset;
        private int mHeightOffset;
        private int mControlsOffset;

        private int mNavBarHorizontalOffset;
        private int mNavBarVerticalOffset;

        private boolean mHasNavBar;

        private boolean mIsPortrait;

        private Point mDisplayPosition;

        public UpdateWatermarkPositionRunnable() {
            mHasNavBar = UIUtils.hasNavigationBar();
            initDisplay(false);
        }

        private void updatePosition() {
            if (mWatermarkOverlay == null) {
                return;
            }
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) mWatermarkOverlay.getLayoutParams();

            mWidthOffset = mWatermarkOverlay.getWidth();
            mHeightOffset = mWatermarkOverlay.getHeight();

            Resources resources = getResources();
            int rightMargin = (int) resources.getDimension(R.dimen.player_watermark_right_margin);

            // Bottom edge of a vertically centred surface, minus the watermark height. For
            // example, display height 1920, surface 1080 and watermark 60 give 1920 - 420 - 60 =
            // 1440.
            int topCenter = (mDisplayPosition.y - (mDisplayPosition.y - mSurfaceHeight) / 2) - mHeightOffset;
            int leftCenter = mDisplayPosition.x  - mWidthOffset;

            int topBottom;
            int leftRight;

            if (isOverlayShown()) {
                if (mHasNavBar) {
                    topBottom = mDisplayPosition.y - mControlsOffset - mNavBarVerticalOffset - mHeightOffset;
                    leftRight = mDisplayPosition.x - mNavBarHorizontalOffset - mWidthOffset;
                } else {
                    topBottom = mDisplayPosition.y - mControlsOffset - mHeightOffset;
                    leftRight = mDisplayPosition.x - mWidthOffset;
                }
            } else {
                topBottom = mDisplayPosition.y - mHeightOffset;
                leftRight = mDisplayPosition.x - mWidthOffset;
            }

            // The smaller value wins, so the watermark stays above both the video's bottom edge
            // and any controls or navigation bar. In the example above, with shown controls 200
            // and no navigation bar, min(1660, 1440) = 1440.
            marginParams.topMargin = Math.min(topBottom, topCenter);
            marginParams.leftMargin = Math.min(leftRight, leftCenter) - rightMargin;

            mWatermarkOverlay.setLayoutParams(marginParams);
        }

        public void initDisplay(boolean updatePosition) {
            Activity activity = App.getInstance().getCurrentActivity();

            Resources resources = getResources();

            Display display = activity.getWindowManager().getDefaultDisplay();

            mDisplayPosition = new Point();
            display.getRealSize(mDisplayPosition);

            if (mHasNavBar) {
                Point navBar = UIUtils.getNavigationBarSize(App.getInstance().getCurrentActivity());
                // A bar wider than it is tall sits along the bottom and takes vertical space.
                // Otherwise it sits at the side and takes horizontal space.
                if (navBar.x > navBar.y) {
                    mNavBarVerticalOffset = navBar.y;
                    mNavBarHorizontalOffset = 0;
                } else {
                    mNavBarVerticalOffset = 0;
                    mNavBarHorizontalOffset = navBar.x;
                }
            }

            // The footer height is copied here, so initDisplay must run again after
            // mFooterTotalHeight changes.
            mControlsOffset = mFooterTotalHeight;

            if (updatePosition) {
                updatePosition();
            }
        }

        @Override
        public void run() {
            updatePosition();
        }

        /**
         * This writes the page's own surface size fields, not fields of this runnable.
         */
        public void setSurfacePosition(int width, int height) {
            mSurfaceWidth = width;
            mSurfaceHeight = height;
        }
    }

    /**
     * The background runnable runs on a worker thread, then the UI runnable runs on the main
     * thread. Neither may be null.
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

    protected enum PlayerMode{
        PLAYING,
        VOICE_RECORDING
    }

    private final class CheckIfRealTimesAudioTrackExistsAsyncTask extends AsyncTask<Void, Void, Boolean>{
        private String mAudioAssetGpid;

        public CheckIfRealTimesAudioTrackExistsAsyncTask(String audioAssetGpid) {
            mAudioAssetGpid = audioAssetGpid;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // tracks with the "ext" prefix must still be selected in the bound group
                if (mAudioAssetGpid.startsWith("ext")) {
                    MediaItemGroup rtg = (RealTimesGroup) getBoundMediaEntity();
                    if (rtg == null) {
                        return false;
                    }

                    for (MediaItem mediaItem : rtg.getItems()) {
                        if (mediaItem.isSelectable() && mediaItem.getGlobalPersistentId().equals(mAudioAssetGpid)) {
                            return true;
                        }
                    }
                }

                // Step 1: check for MediaLibrary entities
                MediaItem mediaItem = (MediaItem) MediaLibrary.getInstance().queryAll(MediaQuery.queryByKey(mAudioAssetGpid)).first();
                if (mediaItem != null && mediaItem.isSelectable()) {
                    return true;
                }

                // Step 1.5: load the selected track lists
                List<String> bundledTrackGpids = AppSettings.getStringList("selected_bundled_tracks_gpids");
                List<String> featuredTrackGpids = AppSettings.getStringList("selected_featured_tracks_gpids");
                List<String> localTrackGpids = AppSettings.getStringList("selected_local_tracks_gpids");

                // Step 2: check for non-downloaded files
                if (mediaItem == null) { // not found in the library
                    // remove GPID from lists
                    if (bundledTrackGpids != null && bundledTrackGpids.contains(mAudioAssetGpid)) {
                        bundledTrackGpids.remove(mAudioAssetGpid);
                        AppSettings.putStringList("selected_bundled_tracks_gpids", bundledTrackGpids);
                    }

                    if (featuredTrackGpids != null && featuredTrackGpids.contains(mAudioAssetGpid)) {
                        featuredTrackGpids.remove(mAudioAssetGpid);
                        AppSettings.putStringList("selected_featured_tracks_gpids", featuredTrackGpids);
                    }

                    if (localTrackGpids != null && localTrackGpids.contains(mAudioAssetGpid)) {
                        localTrackGpids.remove(mAudioAssetGpid);
                        AppSettings.putStringList("selected_local_tracks_gpids", localTrackGpids);
                    }

                    return false;
                }

                // Step 3: check for bad audio files
                if ((bundledTrackGpids != null && !bundledTrackGpids.contains(mAudioAssetGpid)) &&
                        (featuredTrackGpids != null && !featuredTrackGpids.contains(mAudioAssetGpid)) &&
                        (localTrackGpids != null && !localTrackGpids.contains(mAudioAssetGpid))) {
                    return false;
                }

                return true;
            } catch (Exception ignore) {
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Fallback for a missing track. Voice narration is cleared only when its file no
            // longer exists, audio from video is always cleared, and any other track is replaced
            // by a random bundled one.
            if (result == false) {
                try {
                    Theme theme = getTheme();
                    if (mAudioAssetGpid != null && mAudioAssetGpid.equals(theme.getVoiceNarrationGpid())) {
                        if (!AudioItemResolver.exists(mAudioAssetGpid)) {
                            theme.clearVoiceNarration();
                        }

                    } else if (mAudioAssetGpid != null && mAudioAssetGpid.equals(theme.getAudioFromVideoGpid())) {
                        theme.clearAudioFromVideo();
                    } else {
                        theme.setAudio(Theme.pickRandomBundledTrackGpid(), Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
                    }
                    saveThemeSettings();

                    // reset the engine for a clean start
                    resetEngineForCleanStart(true);

                }catch(Exception ignore){
                }
            }

            // Runs whether or not a fallback was applied, so the page never stays waiting on this
            // check.
            startCompositionInitialization();
        }
    }
}
