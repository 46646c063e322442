package com.altarel.IMP.activity.gallery;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.altarel.IMP.chromecast.ChromecastManager;
import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.BillingChannel;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.CompositionEngine;
import com.altarel.IMP.realtimes.engine.ErrorListener;
import com.altarel.IMP.realtimes.engine.EngineProgressListener;
import com.altarel.IMP.realtimes.engine.ControlsActionListener;
import com.altarel.IMP.realtimes.engine.PreparedListener;
import com.altarel.IMP.realtimes.engine.CompositionChangeListener;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.TileIcons;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;
import com.altarel.widget.FadingProgressBar;

import java.io.File;

/**
 * Gallery page that plays a RealTimes composition on a SurfaceView and switches between playback
 * and voice recording modes. Requires API 18 (JELLY_BEAN_MR2).
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class RealTimesPresenterPage extends MediaPresenterPage implements SurfaceHolder.Callback,
        Choreographer.FrameCallback, PreparedListener, CompositionChangeListener, View.OnClickListener, RealTimesPlayerControlsView.PlayerControlsHandler, ControlsActionListener,
        RealTimesPlayerControlsView.ControlsVisibilityController, ErrorListener, RealTimesConfigurationController.OnConfigChangeListener, RealTimesGroup.ProgressListener, EngineProgressListener, RealTimesSurfaceView.SurfaceViewOnDoubleTapListener, NotificationListener, CoachMarkPopover.CompletionHandler, BillingChannel.PurchaseFinishedHandler {
    /*========================================================================================================================================================
     * Instance Variables
     *======================================================================================================================================================*/
    protected enum PlayerMode {
        PLAYING,
        VOICE_RECORDING,
    }

    private RealTimesSurfaceView mPlayerSurfaceView;
    private int mHeaderTotalHeight;
    private ViewGroup mRecordingHeaderOverlay;
    private View mCancelRecordingButton;
    private TextView mCommitRecordingActionButton;
    private int mFooterTotalHeight;
    private GestureDetector mGestureDetector;
    private boolean mResetSurfaceSizeBeforePlayback;
    private ImageButton mStartPresentationButton;
    private ViewGroup mProgressBarOverlay;
    private TextView mProgressText;
    private FadingProgressBar mFadingProgressBar;
    private TextView mShareYourStoryActionButton;
    private CompositionPlayer mCompositionPlayer;
    private RealTimesPlayerControlsView mPlayerControlsView;
    private long mLastSeekBarUpdate = -1L;
    private Runnable mDoPauseRunnable;
    private Runnable mDoPlayRunnable;
    private Runnable mStartPlaybackRunnable;
    private int mCurrentRecordingMaxAmplitude;
    private Runnable mAnimateRecordingButtonRunnable;
    private ViewGroup mArtworkOverlay;
    private ImageView mArtworkThumbnail;
    private ViewGroup mRecordingCompletionOverlay;
    private TextView mRecordAgainOnRecordingPauseActionButton;
    private TextView mSaveOnRecordingPauseActionButton;
    private ViewGroup mRecordingPausedOverlay;
    private RealTimesConfigurationController mConfigController;
    /**
     * Guards the teardown in doDestroy.
     */
    private final Object mLock = new Object();
    private boolean mIsPaused;
    private boolean mIsPlaybackReady;
    private boolean mIsPlaybackRequested;
    private boolean mIsDisplayingError;
    private boolean mIsErrorState;
    private int mOnSuspendPosition = -1;
    private int mOnReleaseResourcesPosition = -1;
    private TextView mShareActionButton;
    private TextView mEditScenesActionButton;
    private TextView mCountdownTextView;
    private ViewGroup mCountdownOverlay;
    private PowerManager.WakeLock mWakeLock;
    private PlayerMode mPlayerMode = PlayerMode.PLAYING;
    private TextView mResumeRecordingActionButton;
    private HelperAsyncTask mSaveRecordingAsyncTask;
    private boolean mShouldUpdateLastPlayedPosition;
    private ViewGroup mPlaybackCompletionOverlay;
    private ViewGroup mPlaybackPausedOverlay;
    private ImageView mWatermarkOverlay;
    private UpdateWatermarkPositionRunnable mUpdateWatermarkPositionRunnable;
    private boolean mDidReportPlaybackActivity;
    private boolean mIsGalleryPageActive = true;
    private TextView mRecordAgainOnRecordingCompletionActionButton;
    private TextView mSaveOnRecordingCompletionActionButton;
    private boolean mRestartPlaybackOnDialogDeactivated;
    private int mOverlayTimeoutOnDialogActivation;
    private Handler mRestartPlaybackOnDialogChangesHandler;
    private CompositionAvailablityValidatorAsyncTask mCompositioinValidator;
    private ImageView mWatermarkOverlayBackupRef;
    private RealTimesGroup mOriginalRTGroup;

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * onDown must return true. Otherwise GestureDetector ignores the rest of the gesture, and
         * taps and double taps are never reported through the page's touch listener.
         */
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
    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    protected View createPageLayout(LayoutInflater inflater) {
        // Inflated with a null root, so layout params on the layout's root element are ignored;
        // the page positions the view itself.
        ViewGroup group = (ViewGroup) inflater.inflate(R.layout.realtimes_presenter_page_layout, null, false);
        Resources resources = group.getResources();

        mPlayerSurfaceView = (RealTimesSurfaceView) group.findViewById(R.id.player_surface);
        mPlayerSurfaceView.getHolder().addCallback(this);
        mPlayerSurfaceView.setZOrderOnTop(false);
        mPlayerSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In voice recording mode, taps on the surface do not toggle the player overlay.
                if (mPlayerMode == PlayerMode.PLAYING) {
                    toggleOverlay();
                }
            }
        });

        // The footer covers both the player overlay and the theme options frame, while the header
        // covers the overlay only.
        mFooterTotalHeight = (int) (resources.getDimension(R.dimen.player_overlay_height)
                + resources.getDimension(R.dimen.rt_player_theme_options_frame_height));
        mHeaderTotalHeight = (int) resources.getDimension(R.dimen.player_overlay_height);

        mRecordingHeaderOverlay = (ViewGroup) inflater.inflate(R.layout.recording_header_overlay, null, false);
        mCancelRecordingButton = mRecordingHeaderOverlay.findViewById(R.id.close_button);
        mCancelRecordingButton.setOnClickListener(this);
        mCommitRecordingActionButton = (TextView) mRecordingHeaderOverlay.findViewById(R.id.keep_button);
        mCommitRecordingActionButton.setOnClickListener(this);

        mPlayerSurfaceView.setOnDoubleTapListener(this);

        mStartPresentationButton = (ImageButton) group.findViewById(R.id.start_presentation_button);
        mStartPresentationButton.setOnClickListener(this);

        mProgressBarOverlay = (ViewGroup) group.findViewById(R.id.progress_bar_overlay);
        mProgressText = (TextView) group.findViewById(R.id.progress_text);
        mProgressText.setText(R.string.preparing_realtimes);
        mFadingProgressBar = (FadingProgressBar) group.findViewById(R.id.fading_progress_bar);
        // -1 is the ARGB int 0xFFFFFFFF, opaque white.
        mFadingProgressBar.setTextColor(-1);
        mFadingProgressBar.setTextSize(resources.getDimension(R.dimen.rt_player_progress_text_size));
        mFadingProgressBar.setHideAnimationDuration(150L);

        mArtworkOverlay = (ViewGroup) group.findViewById(R.id.artwork_overlay);
        // The artwork starts fully transparent.
        mArtworkOverlay.setAlpha(0.0f);
        mArtworkThumbnail = (ImageView) group.findViewById(R.id.artwork_image);

        mPlaybackPausedOverlay = (ViewGroup) group.findViewById(R.id.playback_paused_overlay);
        mPlaybackPausedOverlay.setVisibility(View.GONE);
        mShareYourStoryActionButton = (TextView) group.findViewById(R.id.share_your_story_button);
        mShareYourStoryActionButton.setBackground(TileIcons.createShareButtonBackground(240));
        mShareYourStoryActionButton.setOnClickListener(this);

        mPlaybackCompletionOverlay = (ViewGroup) group.findViewById(R.id.playback_completion_overlay);
        mPlaybackCompletionOverlay.setVisibility(View.GONE);
        mShareActionButton = (TextView) group.findViewById(R.id.share_it_button);
        mShareActionButton.setBackground(TileIcons.createActionButtonBackground());
        mShareActionButton.setOnClickListener(this);
        mEditScenesActionButton = (TextView) group.findViewById(R.id.edit_scenes_button);
        mEditScenesActionButton.setBackground(TileIcons.createActionButtonBackground());
        mEditScenesActionButton.setOnClickListener(this);

        mStartPresentationButton = (ImageButton) group.findViewById(R.id.start_presentation_button);
        mStartPresentationButton.setOnClickListener(this);

        mCountdownOverlay = (ViewGroup) group.findViewById(R.id.countdown_overlay);
        mCountdownOverlay.setVisibility(View.GONE);
        mCountdownTextView = (TextView) group.findViewById(R.id.countdown_text);

        mRecordingPausedOverlay = (ViewGroup) group.findViewById(R.id.paused_recording_overlay);
        mRecordingPausedOverlay.setVisibility(View.GONE);
        mResumeRecordingActionButton = (TextView) group.findViewById(R.id.resume_recording_button);
        mResumeRecordingActionButton.setBackground(TileIcons.createRecordingActionButtonBackground());
        mResumeRecordingActionButton.setOnClickListener(this);
        mRecordAgainOnRecordingPauseActionButton = (TextView) group.findViewById(R.id.record_again_button);
        mRecordAgainOnRecordingPauseActionButton.setBackground(TileIcons.createRecordingActionButtonBackground());
        mRecordAgainOnRecordingPauseActionButton.setOnClickListener(this);
        mSaveOnRecordingPauseActionButton = (TextView) group.findViewById(R.id.paused_save_button);
        mSaveOnRecordingPauseActionButton.setBackground(TileIcons.createRecordingActionButtonBackground());
        mSaveOnRecordingPauseActionButton.setOnClickListener(this);

        mRecordingCompletionOverlay = (ViewGroup) group.findViewById(R.id.completed_recording_overlay);
        mRecordingCompletionOverlay.setVisibility(View.GONE);
        mRecordAgainOnRecordingCompletionActionButton = (TextView) group.findViewById(R.id.completed_record_again);
        mRecordAgainOnRecordingCompletionActionButton.setBackground(TileIcons.createRecordingActionButtonBackground());
        mRecordAgainOnRecordingCompletionActionButton.setOnClickListener(this);
        mSaveOnRecordingCompletionActionButton = (TextView) group.findViewById(R.id.completed_save);
        mSaveOnRecordingCompletionActionButton.setBackground(TileIcons.createRecordingActionButtonBackground());
        mSaveOnRecordingCompletionActionButton.setOnClickListener(this);

        if (AppConfiguration.getInstance().isWatermarkEnabled()) {
            mWatermarkOverlay = (ImageView) group.findViewById(R.id.watermark_overlay_img);
            // the watermark is either a drawable resource id or an image file
            Object watermarkImage = AppConfiguration.getInstance().getWatermarkImage();
            // Any other watermark type leaves the image view as laid out.
            if (watermarkImage instanceof Integer) {
                mWatermarkOverlay.setImageResource((Integer) watermarkImage);
            } else if (watermarkImage instanceof File) {
                Bitmap bitmap = BitmapFactory.decodeFile(((File) watermarkImage).getAbsolutePath());
                Drawable drawable = new BitmapDrawable(resources, bitmap);
                // scale the image so that it has the configured watermark height
                float intrinsicHeight = drawable.getIntrinsicHeight();
                // The bitmap is scaled so its height equals player_watermark_height, keeping its
                // aspect ratio. For example, a 200×300 px image with a 40 px target gives scale
                // 0.2 and a 40×60 px view.
                float scale = resources.getDimension(R.dimen.player_watermark_height) / intrinsicHeight;
                mWatermarkOverlay.getLayoutParams().height = (int) (drawable.getIntrinsicHeight() * scale);
                mWatermarkOverlay.getLayoutParams().width = (int) (drawable.getIntrinsicWidth() * scale);
                mWatermarkOverlay.setImageDrawable(drawable);
            }
            mWatermarkOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mPlayerMode == PlayerMode.PLAYING) {
                        // The purchase dialog takes precedence. Otherwise the watermark action
                        // runs only after presentIfRequired completes and the requirement is met.
                        if (shouldDisplayEnforcePurchaseDialog()) {
                            displayEnforcePurchaseDialog();
                        } else {
                            UIUtils.presentIfRequired(new ViewController.PresentationCompletionHandler() {
                                @Override
                                public void viewControllerDidFinishPresentation(ViewController controller, int resultCode) {
                                    if (UIUtils.isRequirementMet()) {
                                        handleWatermarkClick();
                                    }
                                }
                            }, 2);
                        }
                    }
                }
            });
        } else {
            mWatermarkOverlay = null;
        }
        // Holds the same watermark view, or null when watermarks are disabled.
        mWatermarkOverlayBackupRef = mWatermarkOverlay;

        mGestureDetector = new GestureDetector(App.getInstance().getAppContext(), new GestureListener());
        group.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        mDoPauseRunnable = new Runnable() {
            @Override
            public void run() {
                requestPause(false);
            }
        };

        // If the engine is not ready yet, a play request rebuilds the engine for the current
        // composition instead of pressing play.
        mDoPlayRunnable = new Runnable() {
            @Override
            public void run() {
                if (mIsPlaybackReady) {
                    onPlayButtonClick();
                } else {
                    resetEngineForCompositionChange();
                }
            }
        };

        // Starts playback only from PAUSED or PREPARED, so a runnable posted late does nothing
        // once playback has moved to another state.
        mStartPlaybackRunnable = new Runnable() {
            @Override
            public void run() {
                if (mCompositionPlayer != null && mPlayerControlsView != null) {
                    RealTimesPlayerControlsView.PlaybackState playbackState = mPlayerControlsView.getPlaybackState();
                    if (playbackState == RealTimesPlayerControlsView.PlaybackState.PAUSED
                            || playbackState == RealTimesPlayerControlsView.PlaybackState.PREPARED) {
                        Logger.debug("RP-RealTimes", "Requesting system garbage collection..");
                        System.gc();
                        // A pending surface resize is applied once, just before start, and the
                        // flag is cleared first so it is never applied twice.
                        if (mResetSurfaceSizeBeforePlayback) {
                            mResetSurfaceSizeBeforePlayback = false;
                            setNewSurfaceSize();
                        }
                        // A pause requested after this runnable was posted wins over the start.
                        if (!mIsPaused) {
                            mCompositionPlayer.start();
                        }
                    }
                }
            }
        };

        mAnimateRecordingButtonRunnable = new Runnable() {
            @Override
            public void run() {
                mPlayerControlsView.animateRecordingButton(mCurrentRecordingMaxAmplitude);
            }
        };

        return group;
    }

    /**
     * A dialog is covering the page. Pause playback and remember whether this page did the
     * pausing, so only that pause is undone when the dialog closes.
     */
    @Override
    protected void dialogDidActivated(Object dialog) {
        // Drop any pending delayed restart from an earlier dialog close. Otherwise playback could
        // resume underneath a dialog opened within 350 ms of the last one closing.
        Handler handler = mRestartPlaybackOnDialogChangesHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            mRestartPlaybackOnDialogChangesHandler = null;
        }

        // Save the timeout only while the page is still active. With stacked dialogs,
        // mIsGalleryPageActive is already false, so a second dialog cannot overwrite the value
        // saved by the first.
        if (mIsGalleryPageActive) {
            mOverlayTimeoutOnDialogActivation = getOverlayTimeOut();
        }
        showOverlay(-1);
        mIsGalleryPageActive = false;

        // Nothing is playing on the completion overlay, so there is nothing to pause or restart.
        if (isPlaybackCompletionOverlayActive()) {
            return;
        }

        boolean isPaused = mPlayerControlsView.getPlaybackState() == RealTimesPlayerControlsView.PlaybackState.PAUSED;
        // The restart flag is set only if a pause was requested and requestPause reports success.
        // An already paused or never started presentation is left alone when the dialog closes.
        if (mIsPlaybackRequested && !isPaused && requestPause(false)) {
            mRestartPlaybackOnDialogDeactivated = true;
        }
    }

    /**
     * Restart needs three things: this page paused playback for a dialog, the page is active
     * again, and the dialog allows a restart. Each new close replaces any earlier pending restart.
     */
    @Override
    protected void dialogDidDeactivated(Object dialog, boolean isGalleryPageActive) {
        mIsGalleryPageActive = isGalleryPageActive;

        if (mRestartPlaybackOnDialogDeactivated && isGalleryPageActive && doRestartPlaybackAfterDialogDeactivated(dialog)) {
            Handler handler = mRestartPlaybackOnDialogChangesHandler;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            mRestartPlaybackOnDialogChangesHandler = new Handler();
            mRestartPlaybackOnDialogChangesHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared before the check, so a running recording save cancels
                    // the restart instead of leaving it pending.
                    mRestartPlaybackOnDialogDeactivated = false;
                    if (mSaveRecordingAsyncTask == null) {
                        requestPlayback();
                    }
                }
            }, 350L);
        }

        // A paused presentation keeps its overlay shown (-1). Otherwise the timeout saved when the
        // first dialog opened is restored.
        if (mIsGalleryPageActive) {
            showOverlay(mPlayerControlsView.getPlaybackState() == RealTimesPlayerControlsView.PlaybackState.PAUSED ? -1
                    : mOverlayTimeoutOnDialogActivation);
        }
    }

    /**
     * Only RealTimes groups can be bound; any other entity throws IllegalArgumentException. The
     * playback activity report is reset for every new binding.
     */
    @Override
    protected void doBindPageToMediaEntity(MediaEntity entity) {
        if (!entity.isRealTimesGroup()) {
            throw new IllegalArgumentException("doBindPageToMediaEntity: invalid item! " + entity);
        }
        mDidReportPlaybackActivity = false;
        AppSettings.putBoolean("firstSuggestedRealTimesPlayed", true);
    }

    /**
     * Engine teardown and the clearing of listeners and runnables happen under mLock. The wake
     * lock, notification observers and Chromecast listener are released after the lock is dropped.
     */
    @Override
    public void doDestroy() {
        synchronized (mLock) {
            doEngineCleanup(true, true);

            if (mArtworkThumbnail != null) {
                mArtworkThumbnail.setImageBitmap(null);
            }

            if (mPlayerControlsView != null) {
                mPlayerControlsView.setPlayerControlsHandler(null);
                mPlayerControlsView.setVisibilityController(null);
                mPlayerSurfaceView.setOnDoubleTapListener(null);
            }

            // cancel(true) also interrupts the validator if it is already running.
            if (mCompositioinValidator != null) {
                mCompositioinValidator.cancel(true);
                mCompositioinValidator = null;
            }

            if (mConfigController != null) {
                mConfigController.doCleanup();
                mConfigController = null;
            }

            mDoPauseRunnable = null;
            mDoPlayRunnable = null;
            mStartPlaybackRunnable = null;
            mAnimateRecordingButtonRunnable = null;
            mUpdateWatermarkPositionRunnable = null;
        }

        CompositionEngine.releaseWakeLock(mWakeLock);

        NotificationCenter notificationCenter = NotificationCenter.getInstance();
        notificationCenter.removeObserver(this, "com.altarel.nm.didConnect");
        notificationCenter.removeObserver(this, "com.altarel.nm.didDisconnect");
        notificationCenter.removeObserver(this, "app.screen_orientation_changed");
        notificationCenter.removeObserver(this, "actvitiy.music_picker.did_finish");
        notificationCenter.removeObserver(this, "activity.music_picker.canceled");

        ChromecastManager.getInstance().removeListener(this);
    }

    /**
     * Called once per display frame while a player exists. It re-posts itself only while a player
     * is present, so clearing the player ends the frame loop. mCompositionPlayer is read again
     * after onFrame, so a player cleared during that call also stops the loop.
     */
    @Override
    public void doFrame(long frameTimeNanos) {
        CompositionPlayer player = mCompositionPlayer;
        if (player != null) {
            player.onFrame(frameTimeNanos);
            CompositionEngine engine = mCompositionPlayer;
            if (engine != null) {
                // throttle seek bar updates to one every 100 ms
                if (engine.isPlaying() && frameTimeNanos - mLastSeekBarUpdate > 100000000L) {
                    mLastSeekBarUpdate = frameTimeNanos;
                }
                Choreographer.getInstance().postFrameCallback(this);
            }
        }
    }

    /**
     * The creator event is reported before its counters are reset, and the last played position is
     * saved before the state below is cleared.
     */
    @Override
    protected void doResetPage() {
        if (getBoundMediaEntity() instanceof RealTimesGroup) {
            reportRealTimesCreatorEvent();
            resetRealTimesCreatorEventCountersAndFlags();

            Theme theme = ((RealTimesGroup) getBoundMediaEntity()).getTheme();
            // The theme is shared with the bound group. It is reset and marked unused so the next
            // page or binding starts from clean theme state.
            theme.reset();
            theme.setInUse(false);

            if (mShouldUpdateLastPlayedPosition) {
                updateLastPlayedInfo();
            }
        }

        mOriginalRTGroup = null;
        // -1 is the reset value for both saved positions.
        mOnReleaseResourcesPosition = -1;
        mOnSuspendPosition = -1;
        mIsPlaybackReady = false;
        mIsPlaybackRequested = false;
        mIsErrorState = false;
        mIsDisplayingError = false;

        doEngineCleanup(true, false);
    }
}
