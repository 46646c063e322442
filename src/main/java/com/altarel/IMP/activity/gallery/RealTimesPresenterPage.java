/*
 * Presents a story group as rendered video. The page resolves a playable composition for the bound
 * group and builds a composition player on an EGL window surface taken from the surface view.
 * Choreographer frame callbacks drive the rendering, while the player reports preparation,
 * playback, seek, progress and error events back to this same instance. Playback starts only when
 * mIsPlaybackRequested and mIsPlaybackReady are both set and a player exists, so requestPlayback,
 * onPrepared and startVideoIfNeeded can arrive in either order before dismissProgress posts the
 * runnable that calls start. Every editing entry point changes and saves the theme, then calls
 * resetEngineForCompositionChange, which tears down the old player and lets onPlaybackStopped or
 * startCompositionInitialization resolve and play the new composition. State shared with
 * background callbacks (resolve count, error flags, EGL and player lifetime) is guarded by mLock.
 */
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
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import android.view.MotionEvent;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.exception.HlsNotReadyException;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.IMP.realtimes.ACMCloudException;
import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.narration.ExitNarrationPrompt;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseEffects;
import com.altarel.transcoder.TranscodingException;
import java.util.concurrent.CancellationException;
import android.app.Activity;
import android.opengl.GLES20;
import android.view.LayoutInflater;
import com.altarel.IMP.eventtracker.realtimes.RTEventTrackerWrapper;
import com.altarel.IMP.eventtracker.realtimes.RealTimesEventBuilder;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.purchase.GooglePlayPurchase;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseEffects;
import java.util.Map;
import android.animation.Animator;
import android.graphics.Bitmap;
import com.altarel.IMP.realtimes.AudioItemResolver;
import android.os.Build;
import com.altarel.IMP.configuration.CarrierConfiguration;
import com.altarel.IMP.configuration.PartnerConfiguration;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.realtimes.engine.CompositionEngine;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.viewcontroller.Prompt;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseEffects;
import android.annotation.SuppressLint;
import unnamed.TransferManager;
import com.altarel.IMP.configuration.VerizonConfiguration;
import com.altarel.IMP.configuration.VerizonPlusAppConfig;
import com.altarel.IMP.medialibrary.MediaLibrarySaveListener;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.UpdateOperation;
import com.altarel.IMP.purchase.VerizonPartnerBilling;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.engine.AudioExtractor;
import com.altarel.IMP.realtimes.notifications.RTNotificationService;
import com.altarel.IMP.ui.action.ActionSet;
import com.altarel.IMP.ui.application.PermissionHelper;
import java.util.Date;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import com.altarel.IMP.ui.viewcontroller.TileIcons;
import java.io.File;
import com.altarel.IMP.chromecast.ChromecastEvent;
import com.altarel.IMP.ui.chromecast.CCButtonOrigin;
import com.altarel.IMP.configuration.FreeConfiguration;
import com.altarel.IMP.configuration.FreeTrialConfiguration;
import android.graphics.Point;
import android.view.Display;
import com.altarel.IMP.ui.viewcontroller.NonActivatingDialog;

/**
 * Acts as the single listener for the surface holder, the frame clock, the composition player, the
 * controls view, the configuration controller, group progress, notifications, coach marks and
 * billing, so every callback lands on the same fields. Several callbacks can arrive off the UI
 * thread. Resolve results are moved onto the UI thread, and progress and amplitude updates are
 * posted to views, before any widget is touched.
 */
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
    /**
     * Same value as the literal 150 ms that createPageLayout passes as the fading progress bar's
     * hide animation duration.
     */
    private static final long PROGRESS_FADE_OUT_ANIM_DURATION = 150L;
    /**
     * Same value as the literal 1500 ms overlay timeout that onPlaybackStarted uses when the
     * gallery page is active and no editing session is open.
     */
    protected static final int AFTER_START_OVERLAY_TIMEOUT = 1500;
    /**
     * Same value as the literal 330 ms delay that the configuration callbacks, the title change
     * and restartPlayerAfterReleaseIfNeeded wait before applying a change or resuming.
     */
    private static final long CONFIG_APPLY_DELAY = 330L;
    /**
     * Same value as the literal 300 ms wait in onConfigurationFrameWillClose before the
     * configuration controller is cleaned up.
     */
    private static final long DESTROY_CONFIG_CONTROLLER_DELAY = 300L;

    /**
     * Same duration as the literal 350 ms fade-in used by every overlay show method in this page.
     */
    private static final long CENTER_OVERLAY_ANIM_DURATION = 350L;
    private static final float ALPHA_ON = 1f;
    private static final float ALPHA_OFF = 0f;
    /**
     * shouldShowCoachmarkPopover reads and writes this preference through the same literal key
     * string. The coach mark therefore appears only until the setting has been stored once.
     */
    public static final String SHOULD_SKIP_RT_CREATOR_COACHMARK_POPUP_PREF_KEY =
            "rtcreator.should.skip.coachmark.popup";

    /**
     * createPageLayout passes the same literal value 240 when it builds the share-your-story
     * button background.
     */
    private static final int OVERLAY_SHARE_BUTTON_ALPHA = 240;
    /**
     * onPlaybackProgressUpdate compares against a literal 5000 ms with the same value to decide
     * that the last-played information is worth writing.
     */
    private static final long FIVE_SECONDS_MILIS = 5000;

    /**
     * Monitor for state that player callbacks, async tasks and the UI thread all touch: the
     * resolve request count, the error flags, EGL setup, player creation and teardown, and the
     * recording amplitude. initCompositionPlayer calls initEgl while already holding it. This
     * works because Java monitors are reentrant.
     */
    private final Object mLock = new Object();

    /**
     * Frame that holds the footer controls. setControlsFrameVisible shows and hides it together
     * with the controls holder inside the controls view.
     */
    private ViewGroup mControlsFrame;
    private RealTimesSurfaceView mPlayerSurfaceView;

    /**
     * Both runnables are built in createPageLayout and set to null in doDestroy. mDoPauseRunnable
     * is posted when the configuration frame opens. mDoPlayRunnable is posted when an edit
     * finishes and playback should resume, or the composition should be rebuilt if the player is
     * not prepared.
     */
    private Runnable mDoPauseRunnable;
    private Runnable mDoPlayRunnable;

    private View mCancelRecordingButton;

    private View mCancelUpsellHeaderOverlayButton;

    private TextView mEditScenesActionButton;

    private TextView mSaveItActionButton;

    private TextView mShareActionButton;

    private TextView mShareYourStoryActionButton;

    /**
     * Overlay with the fading progress bar that covers the surface while a composition is being
     * resolved or prepared. showProgress and dismissProgress toggle it through posted runnables,
     * so it always changes on the UI thread.
     */
    private ViewGroup mProgressBarOverlay;
    private FadingProgressBar mFadingProgressBar;

    private ViewGroup mPlaybackCompletionOverlay;

    private ViewGroup mPlaybackPausedOverlay;

    private ImageButton mStartPresentationButton;

    /**
     * Composition produced by the last successful resolve. resetEngineForCompositionChange sets it
     * to null, and initCompositionPlayer refuses to build a player while it is null.
     */
    private Composition mComposition;
    /**
     * EGL core and window surface created by initEgl from mSurfaceHolder. The window surface is
     * what the composition player renders into. doEngineCleanup drops the core reference when the
     * surface is being destroyed or the page exits.
     */
    private EglCore mEglCore;
    private EglWindowSurface mDisplaySurface;
    /**
     * Latest surface size from surfaceChanged. UpdateWatermarkPositionRunnable.setSurfacePosition
     * also overwrites these fields. The values feed output scaling in setNewSurfaceSize and the
     * vertical centring of the watermark.
     */
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    /**
     * True while an error alert is on screen. onError and onDismissableError set it under mLock
     * and return early while it is set, so at most one error alert shows at a time. The alert's
     * completion handler clears it again.
     */
    private boolean mIsDisplayingError;

    /**
     * Handler that owns the delayed playback restart scheduled by dialogDidDeactivated.
     * dialogDidActivated removes its messages, so a dialog opening during the 350 ms wait does not
     * get played over.
     */
    private Handler mRestartPlaybackOnDialogChangesHandler;

    /**
     * Set by initEgl once the window surface is current. doEngineCleanup clears it when the page
     * exits or the surface is destroyed, so a new surface leads to a fresh EGL setup.
     */
    private boolean mIsEglInitComplete = false;

    private TextView mProgressText;

    /**
     * Controller for the configuration frame. It is created on the first config button click and
     * reused with a new selection on later clicks. onConfigurationFrameWillClose cleans it up 300
     * ms later if no editing session is still open.
     */
    private RealTimesConfigurationController mConfigController;

    /**
     * Frame time in nanoseconds of the last throttled update in doFrame. The starting value of -1
     * lets the first playing frame pass the 100 ms check at once.
     */
    private long mLastSeekBarUpdate = -1;
    /**
     * Holder delivered by surfaceCreated. initEgl cannot build the window surface without it.
     * onError and onDismissableError ignore errors while it is null, because no surface is there
     * to show anything on.
     */
    private SurfaceHolder mSurfaceHolder;
    /**
     * Starts true and flips with onPlaybackStarted and onPlaybackStopped. toggleAspectMode and the
     * immediate rescale in surfaceChanged both require it to be false.
     */
    private boolean mIsPlaybackStopped = true;

    private GestureDetector mGestureDetector;

    /**
     * Player built by initCompositionPlayer. At most one exists at a time. doEngineCleanup stops
     * and releases it and sets the field to null, and resetEngineForResourceRelease only drops the
     * reference.
     */
    private CompositionPlayer mCompositionPlayer;
    private RealTimesPlayerControlsView mPlayerControlsView;
    /**
     * mIsPlaybackReady is set by onPrepared and mIsPlaybackRequested by requestPlayback.
     * startVideoIfNeeded goes ahead only when both are true and a player exists.
     * mIsPlaybackCompleted records that the story ran to its end, which stops automatic resumes.
     */
    private boolean mIsPlaybackReady;
    private boolean mIsPlaybackRequested;
    private boolean mIsPlaybackCompleted;
    /**
     * Set by a save-as whose group has no scene list. The next resolve result then saves the group
     * to the media library before doing anything else, even when resolution failed.
     */
    private boolean mSaveResetGroupOnCompositionResolve;
    /**
     * Copy of the group taken by saveStableState before an edit is applied. hasUnsavedChanges and
     * onExitOptionSelected prefer this copy over the bound group until a composition resolves,
     * which clears it.
     */
    private RealTimesGroup mLastStableGroup;
    /**
     * mIsSuspended and mIsPaused make the suspend/resume and pause/resume pairs ignore repeated
     * calls. mIsUserRequestedPause decides whether onPlaybackPaused shows the paused overlay.
     */
    private boolean mIsSuspended;
    private boolean mIsPaused;
    private boolean mIsUserRequestedPause;
    /**
     * Positions in milliseconds, captured on suspend and on resource release. onPlaybackStarted
     * seeks back to whichever is set and resets it to POSITION_UNINITIALIZED.
     */
    private int mOnSuspendPosition = POSITION_UNINITIALIZED;
    private int mOnReleaseResourcesPosition = POSITION_UNINITIALIZED;

    /**
     * Set by surfaceChanged when the player cannot rescale right away. mStartPlaybackRunnable
     * applies the stored size just before starting playback and clears the flag.
     */
    private boolean mResetSurfaceSizeBeforePlayback;
    /**
     * mDidReportPlaybackActivity limits the playback activity report to the first start after each
     * binding. mShouldUpdateLastPlayedPosition turns true once progress reaches 5000 ms, and
     * doResetPage then writes the last-played date.
     */
    private boolean mDidReportPlaybackActivity;
    private boolean mShouldUpdateLastPlayedPosition;

    private static final int POSITION_UNINITIALIZED = -1;

    /**
     * Tallies of photos and videos added and removed in content editing. They are summed across
     * editing sessions and sent with the creator event.
     */
    private int mAddPhotoCounter = 0;
    private int mAddVideoCounter = 0;
    private int mRemovePhotoCounter = 0;
    private int mRemoveVideoCounter = 0;
    /**
     * Output scaling mode. It is replaced by whatever the player returns from updateOutputScaling
     * or toggleScaleMode, so the player has the final say.
     */
    private PhotoExtractor.Scaling mScaleMode = PhotoExtractor.Scaling.aspectFit;

    /**
     * Theme recorded at the last save, at the first resolve of a non-editable story, or after a
     * purchase or preview reset. hasUnsavedChanges and getNewItems compare the current theme
     * against it.
     */
    private Theme mLastSavedTheme;
    /**
     * Starts at 1. Each replay from the completion overlay and each composition change adds one.
     * resetRealTimesCreatorEventCountersAndFlags sets it back to 1.
     */
    private int mVideoPlayCount = 1;

    /**
     * Footer height is the overlay height plus the theme options frame; header height is the
     * overlay height alone. Both are used to pad the paused overlay, and the footer height also
     * lifts the watermark above the controls.
     */
    private int mFooterTotalHeight;
    private int mHeaderTotalHeight;

    /**
     * Created lazily by setWatermarkPosition and reused afterwards. It reads mWatermarkOverlay
     * each time it runs, so it does nothing once the watermark has been disabled.
     */
    private UpdateWatermarkPositionRunnable mUpdateWatermarkPositionRunnable;
    private ViewGroup mArtworkOverlay;
    private ImageView mArtworkThumbnail;
    private ImageView mWatermarkOverlay;
    /**
     * Keeps the watermark view after disableWatermarkOverlay sets mWatermarkOverlay to null, so
     * restoreWatermarkOverlay can attach the same view again.
     */
    private ImageView mWatermarkOverlayBackupRef;

    /**
     * Action to run after a premium purchase completes. showPurchasedStorySavedDialogIfNeeded runs
     * it once its alert closes and then clears it.
     */
    private Runnable mPostPurchaseRunnable;

    /**
     * Set by a disconnect notification or by resetEngineForDisconnectedState. While it is set,
     * requestPlayback restarts composition initialization instead of trying to start the player.
     */
    private boolean mIsNetworkDisconnected;

    /**
     * PLAYING presents the story. VOICE_RECORDING plays it as a backdrop while narration records.
     * Taps, double taps on the page and the volume bar act only in PLAYING.
     */
    private PlayerMode mPlayerMode = PlayerMode.PLAYING;

    /**
     * Buttons and overlays for recording mode. The header buttons come from a separately inflated
     * layout, and every click on them routes through onClick.
     */
    private TextView mCommitRecordingActionButton;
    private TextView mResumeRecordingActionButton;
    private ViewGroup mRecordingHeaderOverlay;
    private ViewGroup mRecordingCompletionOverlay;
    private ViewGroup mRecordingPausedOverlay;
    private TextView mSaveOnRecordingPauseActionButton;
    private TextView mSaveOnRecordingCompletionActionButton;
    private TextView mRecordAgainOnRecordingPauseActionButton;
    private TextView mRecordAgainOnRecordingCompletionActionButton;

    /**
     * Latest amplitude reported by the recorder. It is written under mLock and read by
     * mAnimateRecordingButtonRunnable on the UI thread.
     */
    private int mCurrentRecordingMaxAmplitude;

    /**
     * Overlay shown before recording starts. mCountdownTextView displays each remaining tick from
     * the countdown timer.
     */
    private ViewGroup mCountdownOverlay;

    private TextView mCountdownTextView;

    /**
     * True between issuing a seek and onSeekComplete. While set, onPlaybackStarted leaves the
     * controls disabled, and onSeekComplete uses it to decide whether the seek was one this page
     * started.
     */
    private boolean mIsSeekToPositionIssued;

    /**
     * Editing sessions can overlap, so editing mode is a count rather than a flag. Any open
     * session makes onPlaybackStarted pause playback again and stops onSeekComplete from resuming.
     */
    private synchronized boolean getIsEditingMode() {
        return mIsEditingCount != 0;
    }

    /**
     * Set when a composition could not be produced. handlePlaybackAction then restarts resolving
     * instead of playing, and doResetPage clears it for the next binding.
     */
    private boolean mIsErrorState;

    /**
     * Changed only through the synchronized setIsEditingMode. Every increment must be matched by a
     * decrement, or the page stays in editing mode and keeps pausing playback.
     */
    private volatile int mIsEditingCount;

    /**
     * Number of remixes applied. It is incremented by restartPlaybackWithRemix and reported with
     * the creator event.
     */
    private int mRemixCount;

    /**
     * Thresholds in seconds that getOptimisingVideoMessage uses to pick the unit of its time
     * estimate.
     */
    private static final long SECONDS_IN_MINUTE = 60L;
    private static final long SECONDS_IN_HOUR = 60L * 60L;

    /**
     * Set when a player is torn down for a composition change. onPlaybackStopped then requests
     * playback and restarts resolving, instead of treating the stop as the end of the story.
     */
    private boolean mShouldRestartPlaybackOnStop;

    /**
     * Labels reported as the music type of the creator event. getSelectedMusicType chooses among
     * them from the theme's audio asset type.
     */
    private static final String MUSIC_TYPE_FREE_TRACK = "Free_Track";
    private static final String MUSIC_TYPE_PREMIUM_TRACK = "Premium_Track";
    private static final String MUSIC_TYPE_VOICE_OVER = "Voice_over";
    private static final String MUSIC_TYPE_PERSONAL = "Personal_music";
    private static final String MUSIC_TYPE_AUDIO_FROM_VIDEO = "Audio_from_video";

    /**
     * Trim and duplicate-scene totals accumulated from every content editing session and sent with
     * the creator event.
     */
    private int mTrimCount = 0;
    /**
     * Countdown shown before recording. It is cleaned up and set to null when it finishes, when a
     * recording is kept, and when a recording is canceled.
     */
    private CountdownTimer mCountDownTimer;
    /**
     * Story duration in milliseconds, cached in onPrepared. reportRealTimesCreatorEvent sends it
     * in whole seconds.
     */
    private long mCurrentDuration;
    private Runnable mAnimateRecordingButtonRunnable;
    /**
     * False until the countdown finishes. Before that, the recording pause and start buttons do
     * nothing, and cancel pauses the countdown rather than recording.
     */
    protected boolean mIsRecordingIntroDone;
    /**
     * Non-null while a recording save runs. A second commit returns early, and the restart
     * scheduled by dialogDidDeactivated skips its playback request.
     */
    private HelperAsyncTask mSaveRecordingAsyncTask;
    /**
     * Counts of configuration changes reported with the creator event.
     * resetRealTimesCreatorEventCountersAndFlags clears them.
     */
    private int mSelectTransitionCount;
    private int mSelectFilterCount;
    private int mSelectContentCount;
    private int mSelectMusicCount;
    private int mDuplicateSceneCount = 0;
    /**
     * Number of composition requests still in flight. Only the result that brings it back to zero
     * is handled; earlier results are dropped.
     */
    private int mCompositionResolveRequestCnt;
    /**
     * True until the first resolve result has been handled. That first result decides device sync,
     * purchase gating, and the saved baseline for non-editable stories.
     */
    private boolean mIsInitialResolve = true;
    /**
     * Asks the next resolve result to record the group's theme as the saved baseline. Purchases,
     * preview resets and some save-as results set it.
     */
    private boolean mUpdateLastSavedDataOnCompositionResolve = false;
    /**
     * Posted by dismissProgress(true). It starts the player once the controls show PAUSED or
     * PREPARED and the page is not paused.
     */
    private Runnable mStartPlaybackRunnable;
    /**
     * Recording target created when narration is requested. resetEngineForCompositionChange sets
     * it to null, so the commit path reads its id before that call.
     */
    private MediaItem mRecordingAudioItem;
    /**
     * Save flags reported with the creator event. hasUserSavedVideoStory returns true if either
     * one is set.
     */
    private boolean mSaved;
    private boolean mSavedAs;
    private boolean mReorder;
    private boolean mTitleEdited;
    /**
     * Set by the music picker notifications. The resume paths then skip their usual handling, and
     * a canceled pick restores playback through configAudioTracksDidCancelChange.
     */
    private boolean mIsResumedAfterMusicPicker;
    private boolean mIsUserSeeking;
    /**
     * Whether playback should continue after a seek, suspend or music picker return.
     * onSeekComplete reads and clears it.
     */
    private boolean mWasPlayingPriorToSeek;
    /**
     * The group exactly as passed to bindPageToMediaEntity. The page binds a copy instead, and
     * onMediaTitleDidChange falls back to this original when the bound copy is in an unexpected
     * state.
     */
    private RealTimesGroup mOriginalRTGroup;
    /**
     * Captured when an edit starts. restartPlayerAfterReleaseIfNeeded auto-resumes only when
     * playback was not paused before the edit.
     */
    private boolean mWasPausedBeforeEdit;
    /**
     * False while a dialog covers the page. Playback that starts during that time is paused at
     * once, and onSeekComplete shows the paused state instead of resuming.
     */
    private boolean mIsGalleryPageActive = true;
    private boolean mWasMusicPickerCanceled;
    /**
     * Latest availability check task. startCompositionInitialization cancels the previous one
     * before starting a new check, and doDestroy cancels it.
     */
    private CompositionAvailablityValidatorAsyncTask mCompositioinValidator;

    /**
     * Records that purchasePremiumStory started a purchase. The next completed save then shows the
     * purchased-story alert.
     */
    private boolean mIsPurchaseExecuted;
    /**
     * Overlay timeout saved when a dialog opens and given back when it closes, unless playback is
     * paused at that point.
     */
    private int mOverlayTimeoutOnDialogActivation;
    private boolean mRestartPlaybackOnDialogDeactivated;
    /**
     * Set once the user picks an exit option. Completed save actions then dismiss the player.
     */
    private boolean mUserHasConfirmedIntentionToExit;
    private StoryPreviewUpgradePopover mStoryPreviewUpgradePopover;

    /**
     * Wake lock from CompositionEngine. It is acquired when composition initialization starts
     * without one held, passed to prepareAsync, and released in doDestroy.
     */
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
            // Runs on the UI thread after the background runnable has returned, so UI work here
            // can rely on what the background step did.
            mUiRunnable.run();
        }
    }

    /**
     * Checks whether the composition can be prepared, which offline requires the group to be available locally.
     */
    private final class CompositionAvailablityValidatorAsyncTask extends AsyncTask<RealTimesGroup, Void, Boolean> {
        public CompositionAvailablityValidatorAsyncTask() {
        }

        @Override
        protected Boolean doInBackground(RealTimesGroup... groups) {
            // Only the first group passed to execute is checked.
            RealTimesGroup group = groups[0];
            // While connected the check always passes. Offline, it passes only if the group can be
            // played without a connection.
            if (!NetworkManager.getInstance().isConnected()) {
                return group.isAvailableOffline();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isAvailable) {
            // Runs on the UI thread. A pass requests the composition. A failure shows the
            // not-connected alert, whose dismissal leaves the engine in the disconnected state.
            if (isAvailable) {
                requestResolvePlayableComposition();
            } else {
                showNotConnectedAlertForCompositionPrepare();
            }
        }
    }

    /**
     * Decides watermark visibility from the account type, the group's premium flag and the
     * configuration. In the free-user branch the group is known not to be premium, so the
     * watermark always shows and the useWatermark setting is forced true. Otherwise a premium
     * group follows its theme's watermark flag, and a non-premium group follows
     * IMPUtil.isWatermarkEnabled. For example, a non-free account on a non-premium story shows the
     * watermark only if that global setting is on.
     */
    private void checkWatermarkVisibility(RealTimesGroup rtGroup) {
        boolean isVisible = false;
        boolean isFreeUser = UIUtils.getAccountType() == User.AccountType.FREE
                && !rtGroup.isPremium();

        Theme theme = rtGroup.getTheme();

        theme.setWatermarkChanged(false);

        if (isFreeUser && AppConfiguration.getInstance().isWatermarkForFreeUsersEnabled()) {
            isVisible = !rtGroup.isPremium() || theme.hasWatermark();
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
     * Removes pending position updates, hides the view and drops the reference, so later show,
     * hide and position calls find null and do nothing. mWatermarkOverlayBackupRef still holds the
     * view for restoreWatermarkOverlay.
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

    /**
     * Reads the bound group before finishPresentation, so the same entity is reported to the
     * device manager afterwards. The disconnect and the dismissal report happen only when
     * Chromecast is enabled. A disconnect failure is logged and does not stop the dismissal.
     */
    private void dismissPlayer() {
        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
        finishPresentation();
        if (AppConfiguration.getInstance().isChromecastEnabled()) {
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
        // The paused overlay is hidden first, outside the posted runnable. That call also clears
        // mIsUserRequestedPause.
        hidePlaybackPausedOverlay();
        ViewGroup progressBarOverlay = mProgressBarOverlay;
        if (progressBarOverlay != null) {
            // Posted so the overlay changes happen on the UI thread. The field is read again
            // inside because the runnable runs later.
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
                        // Starting playback re-enables the header options and the editing buttons
                        // that createFooterOverlayLayout disabled. It then posts
                        // mStartPlaybackRunnable, which therefore runs after this hide.
                        if (startPlayback) {
                            setHeaderOptionsEnabled(true);
                            mPlayerControlsView.setTitleButtonEnabled(true);
                            mPlayerControlsView.setRemixButtonEnabled(true);
                            mPlayerControlsView.setConfigButtonEnabled(true);
                            mPlayerControlsView.setFilterMusicButtonEnabled(true);
                            mPlayerControlsView.setFilterContentButtonEnabled(true);
                            mProgressBarOverlay.post(mStartPlaybackRunnable);
                        }
                    }
                }
            });
        }
    }

    /**
     * Pauses first, then offers reset, upgrade and cancel. The message shows the free limit
     * divided by 1000, so a limit of 30000 prints as 30. Result 1 resets the story to its free
     * version, result 2 opens the purchase dialog, and any other result leaves the story as it is.
     */
    private void displayEnforcePurchaseDialog() {
        requestPause(false);
        String alertMessage = getResources().getString(
                AppConfiguration.getInstance().getEnforcePurchaseMessageId(),
                (long) (Theme.getFreeDurationLimit() / 1000L));
        ViewController.PresentationCompletionHandler presentationHandler =
                new ViewController.PresentationCompletionHandler() {

            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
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

    /**
     * Registers for connectivity, orientation and music picker notifications. doDestroy removes
     * observers for the same five names.
     */
    public RealTimesPresenterPage() {
        // register for notifications
        NotificationCenter nc = NotificationCenter.getDefault();
        nc.addObserver(this, "com.altarel.nm.didConnect");
        nc.addObserver(this, "com.altarel.nm.didDisconnect");
        nc.addObserver(this, "app.screen_orientation_changed");
        nc.addObserver(this, "actvitiy.music_picker.did_finish");
        nc.addObserver(this, "activity.music_picker.canceled");
    }

    /**
     * Keeps temporary files. resetEngineForRecordingMode is the only caller of the three-argument
     * form that asks for deletion.
     */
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
     * Builds the header text from the theme's selected and total scene counts. For example, 5
     * selected of 8 are formatted into the rt_header_title string. The result is empty when no
     * group or theme is bound.
     */
    private String composeTextForHeaderTitle() {
        String headerTitle = "";
        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
        if (group != null) {
            Theme theme = group.getTheme();
            if (theme != null) {
                final int selectedCount = theme.getSelectedSceneCount();
                final int totalCount = theme.getSceneSelectionCount();

                Resources res = getResources();
                headerTitle = res.getString(R.string.rt_header_title, selectedCount, totalCount);
            }
        }

        return headerTitle;
    }

    /**
     * Collects the distinct media items behind the given scenes. Scenes whose segment has no item
     * are skipped, and scenes sharing an item collapse into one set entry.
     */
    private Set<MediaItem> extractMediaItems(List<SceneSelection> mediaItems) {
        Set<MediaItem> ret = new HashSet<MediaItem>();
        for (SceneSelection selection : mediaItems) {
            MediaItem item = selection.getSegment().getMediaItem();
            if (null != item) {
                ret.add(item);
            }
        }

        return ret;
    }

    /**
     * Expects a bound RealTimesGroup. With nothing bound the call throws NullPointerException, and
     * a different entity type throws ClassCastException.
     */
    private Theme getTheme() {
        RealTimesGroup rtGroup = (RealTimesGroup) getBoundMediaEntity();
        return rtGroup.getTheme();
    }

    /**
     * Builds its result from the current theme's selected scenes that are compared by scene key
     * against the last saved theme. Without a saved theme the key set is empty, so every selected
     * scene counts as new.
     */
    private List<MediaItem> getNewItems() {
        List<MediaItem> selItems = new ArrayList<MediaItem>();
        Theme themeCurrent = getTheme();

        // Holds the cache keys of every scene in the saved theme, selected or not. Without a saved
        // theme the set stays empty.
        Set<Object> lstSavedSet = new HashSet<Object>();
        if (null != mLastSavedTheme) {
            List<SceneSelection> lstSaved = mLastSavedTheme.getSceneSelectionList();

            for (SceneSelection sel : lstSaved) {
                lstSavedSet.add(sel.getSegment().getCacheKey());
            }
        }

        // A current scene counts as new only if it is selected and its key is absent from the
        // saved set. For example, saved keys {a, b} and selected scenes a and c yield only the
        // item behind c.
        for (SceneSelection sel : themeCurrent.getSceneSelectionList()) {
            if (sel.isSelected() && !lstSavedSet.contains(sel.getSegment().getCacheKey())) {
                selItems.add(sel.getSegment().getMediaItem());
            }
        }

        return selItems;
    }

    /**
     * Maps an internal error type to a message. Type 1 reads the remaining seconds from data when
     * it is a Long, so the long extra from onError, autoboxed, feeds the time estimate; any other
     * data gives an estimate of 0 seconds. Types 2 to 5 pick fixed strings, and any other type
     * falls back to the general error.
     */
    private String getVideoErrorMessage(int errorType, Object data) {
        switch (errorType) {
        case 1:
            long timeLeftSeconds = 0;
            if (data instanceof Long) {
                timeLeftSeconds = (Long) data;
            }

            return getOptimisingVideoMessage(timeLeftSeconds);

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
     * Picks a unit and a number for the estimate. 45 gives 45 seconds, exactly 60 gives one
     * minute, 61 rounds up to 2 minutes, 3599 rounds up to 60 minutes, exactly 3600 gives one
     * hour, and 5400 gives 1.5 hours. The hour case formats with the default locale, so its
     * decimal separator follows the device settings.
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
            strTimeLeft = String.format("%.1f", (float) timeLeftSeconds / SECONDS_IN_HOUR);
        }

        String timeUnit = res.getString(timeUnitId);
        return res.getString(R.string.realtimes_incomplete_story_with_estimate, strTimeLeft, timeUnit);
    }

    /**
     * Maps the theme's audio asset type to a reported music label. Local tracks, music and any
     * unlisted type all report as personal music. A bound entity that is not a story gives null.
     */
    private String getSelectedMusicType() {
        MediaEntity me = getBoundMediaEntity();
        if (me instanceof RealTimesGroup) {
            final RealTimesGroup rtGroup = (RealTimesGroup) me;

            switch (rtGroup.getTheme().getAudioAssetType()) {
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
     * Counts selected items whose media type shares at least one bit with the mask, so an item
     * matching both masks is counted by both callers. A missing story, theme or item list gives 0.
     */
    private int getSelectedItemsNumberByType(final int mediaType) {
        int count = 0;
        MediaEntity me = getBoundMediaEntity();
        if (me instanceof RealTimesGroup) {
            final Theme theme = ((RealTimesGroup) me).getTheme();
            if (theme != null) {
                List<MediaItem> items = theme.getSelectedMediaItems();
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

    /**
     * Pauses through a posted runnable, so the pause runs after the current click handling.
     * Editing mode is entered only if no session is open; onConfigurationFrameWillClose later
     * decrements. The controller is created once, and later clicks only switch its selection.
     */
    private void handleConfigButtonClick(RealTimesPlayerControlsView.ConfigurationSelection selection,
                                         ViewGroup group) {
        getRootView().post(mDoPauseRunnable);
        if (!getIsEditingMode()) {
            setIsEditingMode(true);
        }
        if (mConfigController == null) {
            mConfigController = new RealTimesConfigurationController(
                    (RealTimesGroup) getBoundMediaEntity(), group, selection);
            mConfigController.setListener(this);
        } else {
            mConfigController.setConfig(selection);
        }
    }

    /**
     * Handles a tap on the watermark. If the overlay is up, its remaining timeout is kept and the
     * overlay is pinned until the outcome is known. A free user on a non-premium story, with
     * purchases allowed, first goes through a purchase flow. Result 2 resumes playback; any other
     * result goes through the purchase handling and then the removal alert, which uses the
     * free-user wording only when the result was 0. Everyone else gets the alert directly.
     */
    private void handleWatermarkClick() {
        int timeoutValue = 0;
        if (isOverlayShown()) {
            timeoutValue = getOverlayTimeOut();
            // pause the timer to prevent the overlay from being hidden before the premium status of
            // this story changes
            showOverlay(-1);
        }

        requestPause(false);
        if (UIUtils.getAccountType() == User.AccountType.FREE
                && !((RealTimesGroup) getBoundMediaEntity()).isPremium()
                && !AppConfiguration.getInstance().isPurchasingDisabled()) {
            // Copied into a final local so the anonymous listener can capture it.
            final int overlayTimeOut = timeoutValue;
            new PurchaseFlow(6, new PurchaseViewController.PurchaseFinishListener() {
                @Override
                public void purchaseViewDidFinish(final int resultCode) {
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
            // The free-user wording applies here only to a free account on a premium story whose
            // watermark the configuration allows to be removed.
            boolean showOverlaysAttribution = UIUtils.getAccountType() == User.AccountType.FREE
                    && ((RealTimesGroup) getBoundMediaEntity()).isPremium()
                    && AppConfiguration.getInstance().isPremiumStoryWatermarkRemovable();
            showRemoveWatermarkAlert(timeoutValue, showOverlaysAttribution);
        }
    }

    /**
     * Double taps change the aspect mode only in PLAYING mode; recording mode ignores them.
     */
    private void handleDoubleTap(MotionEvent event) {
        if (mPlayerMode == PlayerMode.PLAYING) {
            toggleAspectMode();
        }
    }

    /**
     * Single taps toggle the overlay only in PLAYING mode, so the recording controls stay as they
     * are.
     */
    private void handleSingleTap(MotionEvent event) {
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
        // The decrement and the zero test happen under mLock, the same lock the request path
        // increments under. With two requests in flight, the first result takes the count from 2
        // to 1 and is dropped, and the second takes it to 0 and is handled.
        boolean shouldProceed;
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

        // Failure path. A cancellation is only logged. Any other failure, including a null
        // composition with no error, marks the error state. A cancellation with no earlier error
        // skips the dialogs and continues below, where a null composition makes
        // initCompositionPlayer return without building a player.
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

                // Maps the failure to an engine error code. TranscodingException becomes -2008,
                // and NotEnoughStorageException becomes -2010. HlsNotReadyException becomes a
                // dismissable -2007 with its retry time. ACMCloudException with a composition
                // becomes -2009, or -2007 when its cause is HlsNotReadyException. Anything else
                // becomes -2006. The -2007 alert offers to play anyway only on the first resolve.
                if (error != null && error instanceof TranscodingException) {
                    onError(pw, -2008, -1);

                } else if (error != null && error instanceof HlsNotReadyException) {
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

                // Tears down any player and leaves the progress and overlay showing. The error
                // state stays set, so the next start button press resolves again.
                resetEngineForCleanStart(false);
                return;
            }
        }

        // The theme is marked not prepared here. onDismissableError marks it prepared when the
        // user chooses to play an incomplete composition.
        getTheme().setPrepared(false);
        mComposition = composition;

        Logger.debug("RP-RealTimes",
                "Bound group reached stable state (composition generation complete)");
        // A resolved composition makes the bound group the stable one again, so the copy taken
        // before the edit is dropped.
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
        // Shows the missing-scenes alert when the composition lacks scenes, and continues the same
        // way once the alert is dismissed, whichever button was used.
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

    /**
     * Rebinds to the saved copy only once it has been persisted, then rechecks watermark
     * visibility for the group that was passed in.
     */
    private void handleRealtimesSaveAsDidComplete(RealTimesGroup group) {
        if (group != null) {
            if (group.isPersisted()) {
                xSetBoundMediaEntity(group);
            }
            checkWatermarkVisibility(group);
        }
    }

    /**
     * Hides the completion overlay on the UI thread, but dismisses the upgrade popover right away
     * without waiting for the post.
     */
    private void hidePlaybackCompletionOverlay() {
        // Hides the overlay.
        if (mPlaybackCompletionOverlay != null) {
            mPlaybackCompletionOverlay.post(new Runnable() {
                @Override
                public void run() {
                    Logger.verbose("RP-Gallery", "RealTimesPresenterPage hideCompletionOverlay");
                    if (mPlaybackCompletionOverlay != null) {
                        // Alpha is reset to 0, so the next show fades in from transparent.
                        if (mPlaybackCompletionOverlay.getVisibility() != View.GONE) {
                            mPlaybackCompletionOverlay.setAlpha(0f);
                            mPlaybackCompletionOverlay.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }

        hideStoryPreviewUpgradePopover();
    }

    /**
     * Same pattern as the other hide methods: posted to the UI thread, field rechecked inside,
     * alpha reset to 0 for the next fade-in.
     */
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

    /**
     * Hides the recording countdown, resetting alpha so the next countdown fades in from
     * transparent.
     */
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

    /**
     * During the countdown the timer is paused while the prompt is up, and resumed if the user
     * chooses to keep recording. Choice 0 discards the recording, choice 1 keeps it, and anything
     * else continues where it was.
     */
    private void handleCancelRecordingAction() {
        if (!mIsRecordingIntroDone && mCountDownTimer != null) {
            mCountDownTimer.pause();
        }
        ExitNarrationPrompt prompt = new ExitNarrationPrompt(mIsRecordingIntroDone);
        prompt.show(new ExitNarrationPrompt.ExitNarrationPromptListener() {
            @Override
            public void handleExitNarrationRecordingPromptSelection(int choice) {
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

    /**
     * The keep button is disabled at once, so repeated taps cannot start a second save. It is
     * enabled again only when a later countdown finishes.
     */
    private void handleCommitRecordingAction() {
        if (mCommitRecordingActionButton != null) {
            mCommitRecordingActionButton.setEnabled(false);
        }

        // A save is already in progress.
        if (mSaveRecordingAsyncTask != null) {
            return;
        }

        // Progress shows while the save runs. The UI runnable below ends in a composition change,
        // which shows progress again and rebuilds the player with the saved narration.
        showProgress(false);

        mSaveRecordingAsyncTask =
                new HelperAsyncTask(new Runnable() {
                    public void run() {
                        if (mCompositionPlayer != null) {
                            // save runs off the UI thread; all view and theme updates wait for
                            // onPostExecute.
                            mCompositionPlayer.save();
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

                        // The narration id is read here, before resetEngineForCompositionChange
                        // sets mRecordingAudioItem to null.
                        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
                        group.getOrCreateTheme().setVoiceNarrationGpid(mRecordingAudioItem.getGlobalPersistentId());
                        saveThemeSettings();

                        resetEngineForCompositionChange();

                        // Cleared last, so a deactivating dialog does not request playback while
                        // the save is still finishing.
                        mSaveRecordingAsyncTask = null;
                    }
                });
        mSaveRecordingAsyncTask.execute(new Void[0]);

    }

    /**
     * Record again restarts recording mode from the beginning, including a new countdown and a new
     * player.
     */
    private void handleRecordAgainAction() {
        resetEngineForRecordingMode();
    }

    /**
     * Resume goes through the normal play button path, which checks for casting and requests
     * playback.
     */
    private void handleResumeRecordingAction() {
        onPlayButtonClick();
    }

    private void handleEditScenesAction() {
        onFilterContentButtonClick();
    }

    /**
     * Preview stories get the upgrade popover instead. Otherwise action 38 runs on the bound
     * entity with this page as the listener.
     */
    private void handleRenameButton() {
        if (shouldShowStoryPreviewUpgradePopover()) {
            showStoryPreviewUpgradePopover(false);
            return;
        }
        MediaActionViewController controller = new MediaActionViewController();
        MediaEntity boundMediaEntity = getBoundMediaEntity();
        controller.setSelection(new Selection(boundMediaEntity), null);
        controller.setListener(this);
        controller.performAction(38);
    }

    /**
     * Shows the upgrade modal tagged with the upsell banner origin. Its result is not handled
     * here.
     */
    private void handleUpsellHeaderOverlayButtonClick() {
        PurchaseEffects upsellController = new PurchaseEffects();
        upsellController.setEventParameter("Origination", "Story_Upsell_Banner");
        upsellController.showModal(null);
    }

    /**
     * Returns false when there is no controls view. The paused state is captured before the remix
     * dialog opens, so cancelling can resume correctly.
     */
    private boolean handleRemixOptions() {
        if (mPlayerControlsView != null) {
            final RealTimesGroup rtg = (RealTimesGroup) getBoundMediaEntity();
            final RealTimesRemixViewController remixController = new RealTimesRemixViewController();

            setWasPausedBeforeEdit();

            remixController.setVideoStory(rtg);
            remixController.showModal(new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController viewController,
                                                                int retval) {
                    // Result 1 applies the remix. The pre-edit group is kept once, the dialog's
                    // shuffle, track-change and duration choices go into the theme, and playback
                    // restarts 400 ms later. A purchase result goes through
                    // handleStorySettingChangedWithPurchase and asks the next resolve to refresh
                    // the saved baseline. Any other result only resumes if needed.
                    if (retval == 1) {
                        final RealTimesRemixViewController remixVC =
                                (RealTimesRemixViewController) viewController;
                        final Integer purchaseResult = remixVC.getPurchaseResult();

                        saveStableState(rtg);

                        Theme theme = getTheme();
                        theme.setSceneOrderShuffledOnRemix(remixVC.getConfigIsSceneOrderShuffledOnRemix());
                        theme.setTrackChangedOnRemix(remixVC.getConfigIsTrackChangedOnRemix());
                        theme.setTargetDuration(remixVC.getConfigTargetDuration());
                        saveThemeSettings();

                        Runnable remixUpdates = new Runnable() {
                            @Override
                            public void run() {
                                getRootView().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        restartPlaybackWithRemix();
                                    }
                                }, 400L);
                            }
                        };


                        if (purchaseResult != null) {
                            mUpdateLastSavedDataOnCompositionResolve = true;
                            handleStorySettingChangedWithPurchase(purchaseResult, remixUpdates);
                        }

                        else {
                            remixUpdates.run();
                        }
                    }

                    else {
                        restartPlayerAfterReleaseIfNeeded();
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Preview stories get the upgrade popover. When sharing requires sign-in, a signed-in user
     * must still pass the device-side sharing check. A signed-out user is sent to sign in, and on
     * result 1 the configuration and share permissions reload before the share runs.
     */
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
        // Read under mLock because the resolve path writes the flag there.
        synchronized (mLock) {
            isErrorState = mIsErrorState;
        }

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
        // Result 0 starts a premium purchase for the bound story. If a purchase starts, the action
        // waits in mPostPurchaseRunnable; if none starts, the action runs now. Any other result
        // runs the action at once. A null action is skipped in every case.
        if (resultCode == 0) {
            mPostPurchaseRunnable = action;
            RealTimesGroup realTimesGroup = (RealTimesGroup) getBoundMediaEntity();
            mIsPurchaseExecuted = AppConfiguration.getInstance().purchasePremiumStory(realTimesGroup, this);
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
        // Before the first resolve nothing counts as changed, and without a saved baseline
        // everything does. After an edit the stable copy holds the pre-edit theme, so that copy,
        // not the edited bound group, is compared with the baseline.
        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
        if (mIsInitialResolve) {
            return false;
        }
        if (mLastStableGroup != null) {
            group = mLastStableGroup;
        }
        if (mLastSavedTheme == null) {
            return true;
        }
        return !mLastSavedTheme.isSameAs(group.getOrCreateTheme());
    }

    /**
     * Preview stories get the upgrade popover. Otherwise action 36 runs on the bound story, with
     * this page receiving the completion.
     */
    private void performSaveAction() {
        if (shouldShowStoryPreviewUpgradePopover()) {
            showStoryPreviewUpgradePopover(false);
        } else {
            MediaActionViewController actionController = new MediaActionViewController();
            actionController.setListener(this);
            Selection selection = new Selection(getBoundMediaEntity());
            actionController.setSelection(selection, null);
            actionController.performAction(36);
        }
    }

    /**
     * Preview stories get the upgrade popover. Otherwise action 43 runs on the bound story, with
     * this page receiving the completion.
     */
    private void performSaveToDeviceAction() {
        if (shouldShowStoryPreviewUpgradePopover()) {
            showStoryPreviewUpgradePopover(false);
        } else {
            MediaActionViewController actionController = new MediaActionViewController();
            actionController.setListener(this);
            Selection selection = new Selection(getBoundMediaEntity());
            actionController.setSelection(selection, null);
            actionController.performAction(43);
        }
    }

    /**
     * Preview stories get the upgrade popover. Otherwise action 1 runs on the bound story.
     */
    private void performShareAction() {
        if (shouldShowStoryPreviewUpgradePopover()) {
            showStoryPreviewUpgradePopover(false);
        } else {
            MediaActionViewController actionController = new MediaActionViewController();
            Selection selection = new Selection(getBoundMediaEntity());
            actionController.setSelection(selection, null);
            actionController.performAction(1);
        }
    }

    /**
     * Queries every group that matches the item-type and group-type predicates and whose flags
     * carry the bit that updatePreviewState sets and clears.
     */
    private MediaQueryResult<RealTimesGroup> queryForAllPreviewStories() {
        MediaQuery mediaQuery = new MediaQuery(1);
        mediaQuery.addPredicate(
                new MediaPropertyPredicate(Integer.valueOf(8), MediaItemGroup.ITEM_TYPE, 0));

        mediaQuery.addPredicate(
                new MediaPropertyPredicate(Integer.valueOf(4), MediaItemGroup.GROUP_TYPE, 0));

        mediaQuery.addPredicate(
                new MediaPropertyPredicate(Integer.valueOf(8388608), MediaEntity.FLAGS, 8));

        return MediaLibrary.getInstance().queryAll(mediaQuery);
    }

    /**
     * mIsUserRequestedPause is cleared at once, so a later onPlaybackPaused does not bring the
     * overlay back unless a new user pause sets it again.
     */
    private void hidePlaybackPausedOverlay() {
        if (mPlaybackPausedOverlay != null) {
            mIsUserRequestedPause = false;
            mPlaybackPausedOverlay.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("RP-Gallery", "RealTimesPresenterPage hidePlaybackPausedOverlay");

                    if (mPlaybackPausedOverlay != null
                            && mPlaybackPausedOverlay.getVisibility() != View.GONE) {
                        mPlaybackPausedOverlay.setAlpha(0);
                        mPlaybackPausedOverlay.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void hideRecordingCompletionOverlay() {
        if (mRecordingCompletionOverlay != null) {
            mRecordingCompletionOverlay.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("RP-Gallery", "RealTimesPresenterPage hideRecordingCompletionOverlay");

                    if (mRecordingCompletionOverlay != null
                            && mRecordingCompletionOverlay.getVisibility() != View.GONE) {
                        mRecordingCompletionOverlay.setAlpha(0);
                        mRecordingCompletionOverlay.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void hideRecordingPausedOverlay() {
        if (mRecordingPausedOverlay != null) {
            mRecordingPausedOverlay.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("RP-Gallery", "RealTimesPresenterPage hideRecordingPausedOverlay");

                    if (mRecordingPausedOverlay != null
                            && mRecordingPausedOverlay.getVisibility() != View.GONE) {
                        mRecordingPausedOverlay.setAlpha(0);
                        mRecordingPausedOverlay.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void hideStoryPreviewUpgradePopover() {
        if (mStoryPreviewUpgradePopover != null)
            mStoryPreviewUpgradePopover.dismiss();
    }

    /**
     * Posted to the UI thread. The reference is checked again inside because
     * disableWatermarkOverlay may set it to null first.
     */
    private void hideWatermarkOverlay() {
        if (mWatermarkOverlay != null) {
            mWatermarkOverlay.post(new Runnable() {
                @Override
                public void run() {
                    if (mWatermarkOverlay != null) {
                        mWatermarkOverlay.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

//  ----------------------------------------------------------------------
//  Engine / rendering
//  ----------------------------------------------------------------------

    /**
     * Creates the composition player once the EGL environment is set up.
     */
    private void initCompositionPlayer() {
        // Returns at once if a player already exists or there is no composition. Otherwise EGL is
        // set up on demand. If the surface is not ready yet, initEgl does nothing, this call logs
        // and returns, and surfaceCreated calls back in once a holder arrives.
        synchronized (mLock) {
            // At most one player is ever created, and later calls do nothing. Creation goes ahead
            // only when a composition exists.
            if (mCompositionPlayer != null || mComposition == null) {
                return;
            }
            if (!mIsEglInitComplete) {
                initEgl();
            }
            if (!mIsEglInitComplete) {
                Logger.warn("RP-RealTimes", "InitCompositionPlayer skipping init since EGL init is not complete!");
                return;
            }

            Activity activity = App.getInstance().getCurrentActivity();

            // The player renders into the window surface built by initEgl and receives the current
            // activity.
            mCompositionPlayer = new CompositionPlayer(mDisplaySurface, mComposition, activity);
            // The prepared and composition-change listeners are attached before prepareAsync
            // starts. The error, controls and progress listeners follow right after.
            mCompositionPlayer.setPreparedListener((PreparedListener) this);
            mCompositionPlayer.setCompositionChangeListener((CompositionChangeListener) this);
            mCompositionPlayer.prepareAsync(mWakeLock);

            mCompositionPlayer.setControlsActionListener((ControlsActionListener) this);
            mCompositionPlayer.setErrorListener((ErrorListener) this);
            mCompositionPlayer.setProgressListener(this);
            // Starts the frame loop. doFrame keeps reposting itself while a player exists.
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    /**
     * Initialize the EGL environment and surface.
     */
    private void initEgl() {

        // Needs the holder from surfaceCreated. It returns without effect before that, and when
        // EGL is already set up.
        synchronized (mLock) {
            if (mIsEglInitComplete || mSurfaceHolder == null) {
                return;
            }

            mEglCore = new EglCore(null, 3);

            mDisplaySurface = new EglWindowSurface(mEglCore, mSurfaceHolder.getSurface(), true, false);

            // The window surface is made current on this thread, so the GL state calls that follow
            // apply to its context.
            mDisplaySurface.makeCurrent(false);

            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDisable(GLES20.GL_CULL_FACE);

            EglCore.checkEglError("Main Activity EGL check");

            // Set only after the surface is current, so initCompositionPlayer can rely on a usable
            // display surface.
            mIsEglInitComplete = true;
        }
    }

    private boolean isPlaybackCompletionOverlayActive() {
        return mPlaybackCompletionOverlay != null && mPlaybackCompletionOverlay.getVisibility() == View.VISIBLE;
    }

    /**
     * A marked entity is treated as a preview story. This check drives the upgrade popover and
     * keeps the upsell header away from preview stories.
     */
    private boolean isStoryPreview() {
        MediaEntity entity = getBoundMediaEntity();
        return entity != null && entity.isMarked();
    }

    /**
     * Inflates a new upsell header on every call, because the header is reloaded whenever the
     * overlay shows and after rotation. Both of its buttons route to onClick.
     */
    private void loadStoryUpsellHeaderOverlay() {
        LayoutInflater layoutInflater = App.getInstance().getCurrentActivity().getLayoutInflater();
        View viewGroup = layoutInflater.inflate(R.layout.realtimes_presenter_page_upsell_header_overlay_layout, null, false);
        mUpsellHeaderOverlay = (ViewGroup) viewGroup;
        setupUpsellHeaderOverlay();

        mUpsellHeaderOverlayButton.setOnClickListener(this);
        mCancelUpsellHeaderOverlayButton = mUpsellHeaderOverlay.findViewById(R.id.top_upsell_view_button_dismiss);
        mCancelUpsellHeaderOverlayButton.setOnClickListener(this);
    }

    /**
     * Any result other than 2 counts as an upgrade. The popover closes, and the preview state is
     * cleared on this story and on every other preview story.
     */
    private void offerUpgradePreviewStory() {
        PurchaseViewController<GooglePlayPurchase> purchaseViewController = new PurchaseEffects();
        purchaseViewController.setEventParameter("Origination", "Story_Upsell_Banner");
        purchaseViewController.setPurchaseFinishListener(new PurchaseViewController.PurchaseFinishListener() {
            @Override
            public void purchaseViewDidFinish(int result) {
                if (result != 2) {
                    mStoryPreviewUpgradePopover.dismiss();
                    userDidUpgradePreviewStory();
                }
            }
        });
        purchaseViewController.showModal(null);
    }

    /**
     * Makes the MediaItems of the RealTimesGroup match the MediaItems used by the Composition scenes.
     */
    private void reconcileContent(RealTimesGroup realTimesGroup, List<SceneSelection> scenes) {
        Set<MediaItem> contentMediaItems = extractMediaItems(scenes);
        Set<MediaItem> groupMediaItems = extractMediaItems(realTimesGroup);

        // MediaItems in the group that no scene uses
        Set<MediaItem> itemsToRemove = new HashSet<>(groupMediaItems);
        itemsToRemove.removeAll(contentMediaItems);

        // MediaItems used by scenes that the group does not hold yet
        Set<MediaItem> itemsToAdd = new HashSet<>(contentMediaItems);
        itemsToAdd.removeAll(groupMediaItems);

        // Example: a group holding {A, B} with scenes using {B, C} removes A and adds C, and B
        // stays.
        for (MediaItem item : itemsToRemove) {
            realTimesGroup.removeItem(item);
        }
        for (MediaItem item : itemsToAdd) {
            realTimesGroup.addItem(item);
        }
    }

    /**
     * Reconcile SceneSelections with MediaItems.
     *
     * @param itemsById                  MediaItems mapped by ID
     * @param sceneSelectionsNeedingItem SceneSelections that need an associated MediaItem
     */
    private void reconcileDownloadedItems(Map<String, MediaItem> itemsById, List<SceneSelection> sceneSelectionsNeedingItem) {
        // Swaps in the downloaded item with the same global id. Segments that are unavailable, or
        // have no downloaded match, keep their current item.
        for (SceneSelection sceneSelection : sceneSelectionsNeedingItem) {
            if (sceneSelection.isSegmentAvailable()) {
                MediaItem mediaItem = itemsById.get(sceneSelection.getSegment().getMediaItem().getGlobalPersistentId());
                if (mediaItem != null) {
                    sceneSelection.getSegment().setMediaItem(mediaItem);
                }
            }
        }
    }

    /**
     * Gathers the session's counters and story details into one creator event. The duration is
     * sent in whole seconds, so 65400 ms reports as 65.
     */
    private void reportRealTimesCreatorEvent() {
        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
        RealTimesEventBuilder eventBuilder = new RealTimesEventBuilder();
        RTEventTrackerWrapper.GenerationType generationType = group.getGenerationType();
        RTEventTrackerWrapper.SelectionType selectionType = group.getSelectionType();
        RTEventTrackerWrapper.GenerationType generationTypeByName = group.getGenerationTypeByName();
        String storyID = (group.getPersistentId());

        int numOfVideo = getSelectedVideosCount();
        int numOfPhoto = getSelectedPhotosCount();
        String theme = getSelectedMusicType();
        String filter = group.getOrCreateTheme().getFilterType().toString();

        eventBuilder.setGenerationType(generationType);
        eventBuilder.setSelectionType(selectionType);
        eventBuilder.setGenerationTypeByName(generationTypeByName);
        eventBuilder.setSaved(mSaved);
        eventBuilder.setSavedAs(mSavedAs);
        eventBuilder.setStoryId(storyID);
        eventBuilder.setDuration(mCurrentDuration / 1000L);
        eventBuilder.setRemixCount(mRemixCount);

        eventBuilder.setSelectContentCount(mSelectContentCount);
        eventBuilder.setSelectFilterCount(mSelectFilterCount);
        eventBuilder.setSelectMusicCount(mSelectMusicCount);
        eventBuilder.setSelectTransitionCount(mSelectTransitionCount);

        eventBuilder.setTitleEdited(mTitleEdited);
        eventBuilder.setVideoPlayCount(mVideoPlayCount);

        eventBuilder.setPhotoCount(numOfPhoto);
        eventBuilder.setVideoCount(numOfVideo);
        eventBuilder.setSceneCount(group.getSceneCount());
        eventBuilder.setMusicType(theme);
        eventBuilder.setFilter(filter);

        eventBuilder.setTrimCount(mTrimCount);
        eventBuilder.setDuplicateSceneCount(mDuplicateSceneCount);

        eventBuilder.setAddPhotoCount(mAddPhotoCounter);
        eventBuilder.setAddVideoCount(mAddVideoCounter);

        eventBuilder.setRemovePhotoCount(mRemovePhotoCounter);
        eventBuilder.setRemoveVideoCount(mRemoveVideoCounter);

        eventBuilder.setReordered(mReorder);

        eventBuilder.setOriginPage(mOriginPage);

        EventTracker.getInstance().trackRealTimeCreator(eventBuilder);

    }

    /**
     * Causes playback to be paused.
     *
     * @param isUserRequestedPause true if the pause was requested by the user, otherwise false.
     * @return true if a request has been made to pause playback, otherwise false.
     */
    private boolean requestPause(boolean isUserRequestedPause) {
        // Returns false without doing anything while the user is seeking, when no playback is
        // requested, before the player is prepared, or when there is no player.
        if ((mIsUserSeeking) ||
                (mIsPlaybackRequested == false) ||
                (mIsPlaybackReady == false) ||
                (mCompositionPlayer == null)) {
            return false;
        }

        mIsUserRequestedPause = isUserRequestedPause;

        // The overlay is pinned with -1, so it stays up for as long as playback is paused.
        showOverlay(-1);  // Show an overlay right from the get go.
        mIsPlaybackRequested = false;
        mCompositionPlayer.pause();
        // In recording mode only a user pause shows the recording paused overlay, the amplitude
        // animation is cancelled, and the screen stays on. In playing mode the screen may turn off
        // again.
        if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
            if (mIsUserRequestedPause) {
                showRecordingPausedOverlay();
            }
            if (mPlayerControlsView != null) {
                mPlayerControlsView.removeCallbacks(mAnimateRecordingButtonRunnable);
            }
        } else {
            setKeepScreenOn(false);
        }

        return true;
    }

    /**
     * Marks playback as wanted, then tries to start. Returns false while seeking, after a
     * disconnect (composition initialization restarts instead), or when startVideoIfNeeded cannot
     * start yet. onPrepared tries again once the player is ready, because the request flag stays
     * set.
     */
    private boolean requestPlayback() {

        if (mIsUserSeeking) {
            return false;
        }

        setKeepScreenOn(true);
        mIsPlaybackCompleted = false;
        mIsPlaybackRequested = true;

        ImageManager.getInstance().cancelPendingRequests();

        setControlsFrameVisible(true);
        if (mIsNetworkDisconnected) {
            startCompositionInitialization();
            return false;
        }

        showProgress(false);
        boolean success = startVideoIfNeeded();
        if (!success) {
            setKeepScreenOn(false);
        }

        return success;
    }

    /**
     * Requests a playable composition for the bound group and handles the result on the UI thread.
     */
    private void requestResolvePlayableComposition() {
        setKeepScreenOn(true);
        ImageManager.getInstance().cancelPendingRequests();

        RealTimesGroup group;

        synchronized (mLock) {
            // Counted before the bound entity is looked up. handleCompositionDidResolved
            // decrements, and the limited-options retry also decrements before it requests again.
            mCompositionResolveRequestCnt++;

            group = (RealTimesGroup) getBoundMediaEntity();
            if (group == null) {
                return;
            }
        }
        group.requestComposition(this, new RealTimesGroup.CompositionListener() {
            @Override
            public void realTimesGroupDidResolvePlayableComposition(final RealTimesGroup group,
                                                                    final Composition composition,
                                                                    final Throwable error) {
                RealTimesPresenterPage.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A save-as that left the group without a scene list asked for a library
                        // save here. The save runs whether or not resolution succeeded, and save
                        // failures are ignored.
                        if (mSaveResetGroupOnCompositionResolve) {
                            // save will happen even if resolve fails
                            mSaveResetGroupOnCompositionResolve = false;

                            try {
                                MediaLibrary.getInstance().save(group, null);
                            } catch (Exception ex) {
                            }
                        }


                        // Nothing more happens once the page is no longer bound to an entity.
                        MediaEntity groupCurrentOnScreen = getBoundMediaEntity();
                        if (groupCurrentOnScreen == null) {
                            return;
                        }

                        if (mUpdateLastSavedDataOnCompositionResolve) {
                            updateLastSavedData(group);
                            mUpdateLastSavedDataOnCompositionResolve = false;
                        }

                        // Only the first result reaches this branch. It syncs the group if device
                        // sync is on, then applies purchase gating to editable stories.
                        // Non-editable stories take their current theme as the saved baseline
                        // before continuing.
                        if (mIsInitialResolve) {
                            if (AppConfiguration.getInstance().isDeviceSyncEnabled()) {
                                DeviceManager2.getInstance().syncGroup(group);
                            }

                            if (group.isEditable() || AppConfiguration.getInstance().isEditingEnabled()) {
                                if (composition != null && AppConfiguration.getInstance().requiresPurchaseCheck(group)) {
                                    // Local runnable that requests playback once a purchase made
                                    // from this flow completes.
                                    final Runnable mPostPurchaseRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            requestPlayback();
                                        }

                                    };

                                    User.AccountType accountType = UIUtils.getAccountType();

                                    int compositionEnd = composition.getMaxTrackEnd();

                                    // Unlimited accounts play without any duration check.
                                    if (accountType == User.AccountType.UNLIMITED || accountType == User.AccountType.UNLIMITED_STORIES) {
                                        handlePostResolveCompositionAvailabilityCheck(group, composition, error);

                                    } else {
                                        boolean canOfferUpsell = AppConfiguration.getInstance().isPurchaseEnabled();

                                        // Plays when purchases are enabled and the account's limit
                                        // is met. A free account needs an end within the free
                                        // limit plus 1000 ms. A premium account needs the end
                                        // within the premium limit when that limit is enforced.
                                        // With a free limit of 30000, an end of 30800 plays and
                                        // 32000 does not. An unlocked group within the premium
                                        // limit also plays; otherwise a purchase flow starts, with
                                        // origination 3 beyond the premium limit and 2 below it.
                                        if (canOfferUpsell
                                                && (accountType != User.AccountType.FREE
                                                        || compositionEnd <= Theme.getFreeDurationLimit() + 1000L)
                                                && (accountType != User.AccountType.PREMIUM
                                                        || !AppConfiguration.getInstance().isLimitEnforced()
                                                        || compositionEnd <= Theme.getPremiumDurationLimit())) {
                                            handlePostResolveCompositionAvailabilityCheck(group, composition, error);
                                        } else if (group.isUnlocked() && compositionEnd <= Theme.getPremiumDurationLimit()) {
                                            handlePostResolveCompositionAvailabilityCheck(group, composition, error);
                                        } else {
                                            int origination = ((compositionEnd > Theme.getPremiumDurationLimit()) ? 3 : 2);

                                            PurchaseFlow flow = new PurchaseFlow(origination, new PurchaseViewController.PurchaseFinishListener() {

                                                @Override
                                                public void purchaseViewDidFinish(int storyPurchaseResult) {
                                                    // Result 2 shortens the story with limited options
                                                    // and resolves again. Other results play the current
                                                    // composition, and result 0 first starts the
                                                    // purchase, with playback requested once it
                                                    // completes.
                                                    if (storyPurchaseResult == 2) {
                                                        requestResolvePlayableCompositionWithLimitedOptions(group);
                                                    } else {
                                                        if (storyPurchaseResult == 0) {
                                                            handleStorySettingChangedWithPurchase(storyPurchaseResult, mPostPurchaseRunnable);
                                                        }

                                                        handlePostResolveCompositionAvailabilityCheck(group, composition, error);
                                                    }
                                                }
                                            });

                                            flow.start();
                                        }
                                    }
                                } else {
                                    handlePostResolveCompositionAvailabilityCheck(group, composition, error);
                                }
                            } else {
                                updateLastSavedData(group);
                                handlePostResolveCompositionAvailabilityCheck(group, composition, error);
                            }

                            // Cleared after the first result, even when a purchase flow is still
                            // open.
                            mIsInitialResolve = false;
                        } else {
                            handlePostResolveCompositionAvailabilityCheck(group, composition, error);
                        }
                    }
                });

            }
        });
    }

    private static final long PLAYER_RELEASE_DELAY_MS = 330;

    /**
     * Consumes the pending request, because its result was never passed to
     * handleCompositionDidResolved, so the count stays balanced before the new request adds one.
     * Tablets get the free or premium limited options by account type, and phones always get the
     * default set.
     */
    private void requestResolvePlayableCompositionWithLimitedOptions(RealTimesGroup group) {
        synchronized (mLock) {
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
     * Asks before replacing an existing narration. Confirmation is needed only when a recording
     * file exists and the theme already has a narration id, and result 1 proceeds. Otherwise
     * recording mode starts straight away.
     */
    private void requestVoiceNarrationAudioTrack() {
        if (AudioItemResolver.exists(mRecordingAudioItem.getUrl()))  {
            if (getTheme().getVoiceNarrationGpid() != null) {
                AlertPresenter.showConfirmation(R.string.record_narration_title, R.string.delete_narration_tile,
                        R.string.ok, R.string.cancel, new ViewController.PresentationCompletionHandler() {
                            @Override
                            public void viewControllerDidFinishPresentation(ViewController controller, int result) {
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
     * Undoes recording mode. It stops the countdown, restores the normal header and playing UI,
     * puts the composition's original audio track back, clears the narration from the theme and
     * rebuilds.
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
     * Marks the controls stopped, shows progress, tears down any player and leaves the overlay
     * pinned. A player is built again only when startPlayback is true and one existed before.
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
     * Like a clean start, but hides progress and sets mIsNetworkDisconnected, so the next playback
     * request restarts composition initialization.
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
     * Publishes and saves the theme, switches the header and controls to recording, and disables
     * keep until the countdown ends. mComposition and mRecordingAudioItem must both be set. Under
     * the lock, the narration track goes onto the composition, and any player is stopped with
     * restart-on-stop cleared and its temporary files deleted. A new player is then built; in
     * recording mode its onPrepared starts the countdown.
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

        synchronized (mLock) {
            mIsRecordingIntroDone = false;
            mIsNetworkDisconnected = false;
            mIsSeekToPositionIssued = false;

            mComposition.setNarrationTrack(mRecordingAudioItem.getUrl());

            if (mCompositionPlayer != null) {
                mCompositionPlayer.stop();

                mShouldRestartPlaybackOnStop = false;
                doEngineCleanup(false, true, true);
            }
            initCompositionPlayer();
            showCountdownOverlay();
        }
    }

    /**
     * Ignored while suspended. Otherwise playback is requested now and the player is rebuilt on
     * the UI thread, so playback resumes once resources are back.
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
     * Reached through error -1001. Remembers the position so onPlaybackStarted can seek back,
     * detaches every listener and drops the player reference. doFrame stops reposting once it sees
     * no player, which ends the frame loop. The controls update is posted to the UI thread.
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
     * Called after the story plays to its end. Tears down the player, marks completion so
     * automatic resumes are skipped, and shows the completion overlay. onPlayButtonClick rebuilds
     * the player while that overlay is visible.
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
     * Clears the per-session configuration counts and save flags after they have been reported.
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
     * Resets the theme on a copy of the bound group and binds the copy, so the previously bound
     * instance keeps its theme. The watermark is then rechecked and the composition rebuilt.
     */
    private void resetStoryToFreeVersion() {
        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
        RealTimesGroup copyGroup = new RealTimesGroup(group);
        copyGroup.resetTheme();
        xSetBoundMediaEntity(copyGroup);

        checkWatermarkVisibility(copyGroup);
        resetEngineForCompositionChange();
    }

    /**
     * Counts and rebuilds only when a composition exists.
     */
    private void restartPlaybackWithRemix() {
        if (mComposition == null) {
            return;
        }

        ++mRemixCount;
        resetEngineForCompositionChange();
    }

    /**
     * Nothing resumes after completion. If playback was running before the edit, play resumes
     * after PLAYER_RELEASE_DELAY_MS. If it was paused and the player is not prepared, the player
     * is rebuilt and playback requested on the next pass of the UI queue. A paused, prepared
     * player stays paused.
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

    /**
     * Attaches the backed-up view again. If the configuration disabled the watermark, the backup
     * is null and nothing shows.
     */
    private void restoreWatermarkOverlay() {
        mWatermarkOverlay = mWatermarkOverlayBackupRef;
        showWatermarkOverlay();

        if (mUpdateWatermarkPositionRunnable != null) {
            mUpdateWatermarkPositionRunnable.updatePosition();
        }
    }

    /**
     * The parameter is an overlay timeout, and 0 leaves the overlay unchanged. A prepared player
     * resumes; otherwise the composition is rebuilt with the new options.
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
     * Keeps only the first copy, so several edits in a row still compare against the state from
     * before the first edit.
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
     * Posted to the UI thread. A null bitmap keeps the previous image, but the overlay still
     * shows.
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
     * Runs on the UI thread because player callbacks can call it from other threads.
     */
    private void setControlsEnabled(final boolean enabled) {
        if (mPlayerControlsView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPlayerControlsView.setControlsEnabled(enabled);
                    setHeaderOptionsEnabled(enabled);
                }
            });
        }
    }

    /**
     * Also switches the overlay timeout mode. The volume bar shows only while the frame is visible
     * and the page is in playing mode.
     */
    private void setControlsFrameVisible(boolean visible) {
        if (mPlayerControlsView != null) {
            setIsTimeoutModeEnabled(visible);
            mPlayerControlsView.setControlsHolderVisibility(visible ? View.VISIBLE : View.GONE);
            mControlsFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
            mPlayerControlsView.setCanDisplayVolumeBar(visible && (mPlayerMode == PlayerMode.PLAYING));
        }
    }

    /**
     * The UI changes only when the mode actually changes, so repeated calls do nothing.
     */
    private void setCurrentMode(PlayerMode mode) {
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
     * Synchronized together with getIsEditingMode, so the count is read and changed under the same
     * monitor.
     */
    private synchronized void setIsEditingMode(boolean editing) {
        if (editing) {
            ++mIsEditingCount;
        } else {
            --mIsEditingCount;
        }
    }

    /**
     * Posted to the UI thread because some callers are background callbacks. It does nothing if
     * the root view is gone.
     */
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
        // Stores the mode the player returns, which can differ from the one passed in.
        mScaleMode = mCompositionPlayer.updateOutputScaling(mScaleMode, mSurfaceWidth, mSurfaceHeight, 0, 0, 1.f);
    }

    /**
     * Counts as paused when there is no player, or when the controls report PAUSED.
     */
    private void setWasPausedBeforeEdit() {
        boolean wasPaused =
                mCompositionPlayer == null ||
                        (mPlayerControlsView != null &&
                        mPlayerControlsView.getPlaybackState() == RealTimesPlayerControlsView.PlaybackState.PAUSED);
        mWasPausedBeforeEdit = wasPaused;
    }

    /**
     * onPlaybackSizeUpdate passes width and height in as top and left. setSurfacePosition stores
     * them as the surface size before the position update is posted.
     */
    private void setWatermarkPosition(int top, int left) {
        if (mWatermarkOverlay != null) {
            if (mUpdateWatermarkPositionRunnable == null) {
                mUpdateWatermarkPositionRunnable = new UpdateWatermarkPositionRunnable();
            }
            mUpdateWatermarkPositionRunnable.setSurfacePosition(top, left);
            mWatermarkOverlay.post(mUpdateWatermarkPositionRunnable);
        }
    }

    /**
     * Result 1 from the device sharing check lets the share go ahead; any other result stops it.
     */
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
     * Free accounts on non-premium stories that need a rebuilt composition are sent to the
     * reset-or-upgrade prompt before editing.
     */
    private boolean shouldDisplayEnforcePurchaseDialog() {
        RealTimesGroup mediaEntity = (RealTimesGroup) getBoundMediaEntity();
        return UIUtils.getAccountType() == User.AccountType.FREE &&
                !mediaEntity.isPremium() && mediaEntity.needsCompositionRebuild();
    }

    /**
     * Returns true only on the first call until the setting is cleared, and records that call at
     * the same moment. Every later caller sees false, including onPlaybackStarted, which uses this
     * check to decide when to enable the controls.
     */
    private boolean shouldShowCoachmarkPopover() {
        boolean canShow = false;
        if (!AppSettings.getBoolean("rtcreator.should.skip.coachmark.popup", false)) {
            canShow = true;
            AppSettings.putBoolean("rtcreator.should.skip.coachmark.popup", true);
        }
        return canShow;
    }

    /**
     * Only preview stories with no account, an unknown account or a free account qualify.
     */
    private boolean shouldShowStoryPreviewUpgradePopover() {
        if (isStoryPreview()) {
            switch (UIUtils.getAccountType()) {
                case NONE:
                case UNKNOWN:
                case FREE:
                    return true;
            }
        }
        return false;
    }

    /**
     * Needs the banner not to have been dismissed before, the banner enabled in the configuration,
     * and a story that is not a preview.
     */
    private boolean shouldShowUpsellHeaderOverlayView() {
        return !AppSettings.getBoolean("rtcreator.should.skip.upsell.header.overlay", false) &&
                AppConfiguration.getInstance().isUpsellHeaderOverlayEnabled() &&
                !isStoryPreview();
    }

    /**
     * Hides progress, then fades the artwork in over 350 ms from the alpha of 0 that the hide
     * method left.
     */
    private void showArtworkOverlay() {
        dismissProgress(false);
        if (mArtworkOverlay != null) {
            mArtworkOverlay.post(new Runnable() {
                @Override
                public void run() {
                    Logger.info("RP-Gallery", "RealTimesPresenterPage showArtworkOverlay");
                    if (mArtworkOverlay != null) {
                        mArtworkOverlay.setVisibility(View.VISIBLE);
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
     * Clears the artwork and completion overlays, keeps the screen on and fades the countdown in.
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

    /**
     * Any button leaves the engine in the disconnected state, ready to restart initialization on
     * the next play.
     */
    private void showNotConnectedAlertForCompositionPrepare() {
        AlertPresenter.showAlert(R.string.cloud_not_connected, R.string.realtimes_no_conn, R.string.ok,
                new ViewController.PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController controller, int result) {
                        resetEngineForDisconnectedState();
                    }
                });
    }

    /**
     * Result 0 starts the purchase with no follow-up action. Other results do nothing.
     */
    private void showPurchaseDialog() {
        if (!(AppConfiguration.getCurrent() instanceof PartnerConfiguration)) {
            boolean isCarrierConfiguration = AppConfiguration.getCurrent() instanceof CarrierConfiguration;
        }

        PurchaseViewController<GooglePlayPurchase> purchaseViewController = new PurchaseEffects();

        purchaseViewController.setPurchaseFinishListener(new PurchaseViewController.PurchaseFinishListener() {
            @Override
            public void purchaseViewDidFinish(int buttonIndex) {
                if (buttonIndex == 0) {
                    handleStorySettingChangedWithPurchase(buttonIndex, null);
                }
            }
        });
        purchaseViewController.showModal(null);
    }

    private void startRecordingCountdown() {

        // Counts down 3000 in ticks of 1000 and writes each remaining tick to the countdown text
        // on the main thread.
        mCountDownTimer = new CountdownTimer(3000, 1000, new CountdownTimer.TickHandler() {
            @Override
            public void onTick(final long remainingTicks) {
                final long countDown = remainingTicks;
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mCountdownTextView.setText(String.valueOf(countDown));
                    }
                });
            }

            @Override
            public void onCountdown() {

                // At the end, the posted part enables keep and clears the timer. The intro flag,
                // the overlay hiding and the playback request run directly in this callback
                // without waiting for that post.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCountDownTimer != null) {
                            mCommitRecordingActionButton.setEnabled(true);
                            mCountdownTextView.setText("");
                            mCountDownTimer.doCleanup();
                            mCountDownTimer = null;
                        }
                    }
                });
                mIsRecordingIntroDone = true;
                hideRecordingPausedOverlay();
                hideRecordingCompletionOverlay();
                hideCountdownOverlay();

                requestPlayback();
            }
        });

        // And start the timer ...
        mCountDownTimer.start();
    }

    /**
     * Offers option 36 only for stories that are already saved, always offers option 37, and
     * offers exit without saving (0). The chosen value goes to onExitOptionSelected, and a
     * dismissal without a choice does nothing.
     */
    private void showOnExitDialog() {
        final Prompt prompt = new Prompt();

        prompt.setPromptTitleResId(R.string.realtimes_exitdialog_title);

        RealTimesGroup timesGroup = (RealTimesGroup) getBoundMediaEntity();

        if (timesGroup.isSaved()) {
            // Inside this branch isSaved is true, so the first label is always used.
            prompt.addChoice(timesGroup.isSaved() ? R.string.action_save_story : R.string.action_save_story_to_album, 36);
        }

        // Persisted or imported stories show the plain save label for action 37; others show the
        // save-as label.
        prompt.addChoice(timesGroup.isPersisted() || timesGroup.isImported() ? R.string.action_save_story : R.string.action_save_story_as, 37);

        prompt.addChoice(R.string.realtimes_exitdialog_exit_without_saving, 0);

        prompt.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController vc, int cause) {
                Prompt.Choice choice = prompt.getSelectedChoice();
                if (choice != null)
                    onExitOptionSelected((Integer) choice.getValue());
            }
        });
    }

    /**
     * Runs once per executed purchase. It clears the flag, pauses and shows the alert. When the
     * alert closes, a stored post-purchase action runs and playback is requested, and the
     * composition is rebuilt if playback cannot start.
     */
    private boolean showPurchasedStorySavedDialogIfNeeded() {
        boolean alertShown = false;
        if (mIsPurchaseExecuted) {
            mIsPurchaseExecuted = false;

            requestPause(false);

            AlertPresenter.showAlert(R.string.purchased_story_saved_title, R.string.purchased_story_saved_message, new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                    if (mPostPurchaseRunnable != null) {
                        mPostPurchaseRunnable.run();
                        mPostPurchaseRunnable = null;
                        if (!onPlayButtonClick()) {
                            resetEngineForCompositionChange();
                        }
                    }
                }
            });

            alertShown = true;
        }
        return alertShown;
    }

    /**
     * Cancels any running availability check, takes the wake lock if none is held, and starts a
     * new check for the bound group. On first use only, the coach mark shows 200 ms later.
     */
    private void startCompositionInitialization() {
        if (mCompositioinValidator != null) {
            mCompositioinValidator.cancel(true);
        }

        if (mWakeLock == null || !mWakeLock.isHeld()) {
            mWakeLock = CompositionEngine.acquireWakeLock();
        }

        mCompositioinValidator = new CompositionAvailablityValidatorAsyncTask();
        mCompositioinValidator.execute((RealTimesGroup) getBoundMediaEntity());

        if (mPlayerControlsView != null && shouldShowCoachmarkPopover()) {
            mPlayerControlsView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPlayerControlsView.showCoachMarkPopup(RealTimesPresenterPage.this);
                }
            }, 200);
        }
    }

    /**
     * Fades the recording completion overlay in and lets the screen turn off while it waits for a
     * choice.
     */
    private void showRecordingCompletionOverlay() {
        if (mRecordingCompletionOverlay != null) {
            mRecordingCompletionOverlay.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("RP-Gallery", "RealTimesPresenterPage showRecordingCompletionOverlay");

                    if (mRecordingCompletionOverlay != null) {
                        setKeepScreenOn(false);

                        mRecordingCompletionOverlay.setVisibility(View.VISIBLE);

                        mRecordingCompletionOverlay.animate()
                                .alpha(1.0f)
                                .setDuration(350)
                                .setListener(new Animator.AnimatorListener() {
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
     * Unless told to restart, pauses first. In that case playback restarts on dismissal only if it
     * was running and the pause succeeded. Upgrade opens the purchase. Reset clears the preview
     * flag, keeps a pre-edit copy, commits and saves the theme, asks the next resolve to refresh
     * the baseline, and rebuilds 400 ms later if a composition exists.
     */
    private void showStoryPreviewUpgradePopover(final boolean shouldRestart) {
        final boolean doRestartPlayback;
        if (!shouldRestart) {
            boolean wasPaused = mPlayerControlsView.getPlaybackState() == RealTimesPlayerControlsView.PlaybackState.PAUSED;
            doRestartPlayback = mIsPlaybackRequested && !wasPaused && requestPause(false);
        } else {
            doRestartPlayback = shouldRestart;
        }
        mStoryPreviewUpgradePopover = new StoryPreviewUpgradePopover();

        mStoryPreviewUpgradePopover.presentFromView(getRootView(), new StoryPreviewUpgradePopover.CompletionHandler() {

            @Override
            public void onUpgrade(StoryPreviewUpgradePopover popover) {
                offerUpgradePreviewStory();
            }

            @Override
            public void onDismissed(StoryPreviewUpgradePopover popover) {
                mStoryPreviewUpgradePopover = null;
                if (doRestartPlayback) {
                    requestPlayback();
                }
            }

            @Override
            public void onReset(StoryPreviewUpgradePopover popover) {
                popover.dismiss();
                RealTimesGroup realTimesGroup = (RealTimesGroup) getBoundMediaEntity();

                updatePreviewState(realTimesGroup, false);

                saveStableState(realTimesGroup);

                getTheme().commitChanges();
                saveThemeSettings();

                mUpdateLastSavedDataOnCompositionResolve = true;

                getRootView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mComposition != null) {
                            resetEngineForCompositionChange();
                        }
                    }
                }, 400);
            }
        });
    }

    /**
     * Hides the artwork and paused overlays, then shows the progress overlay if it is not already
     * visible. shouldAnimate decides whether the preparing text shows. Calls made while the
     * overlay is visible change nothing.
     */
    private void showProgress(final boolean shouldAnimate) {
        hideArtworkOverlay();
        hidePlaybackPausedOverlay();

        if (mProgressBarOverlay != null) {
            mProgressBarOverlay.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("RP-Gallery", "RealTimesPresenterPage showProgress");

                    if (mProgressBarOverlay != null) {
                        if (mProgressBarOverlay.getVisibility() != View.VISIBLE) {
                            mProgressBarOverlay.setVisibility(View.VISIBLE);

                            mProgressText.setVisibility((shouldAnimate) ? View.VISIBLE : View.INVISIBLE);

                            mFadingProgressBar.setText(null);
                            mFadingProgressBar.show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Starts the cast presentation when casting is enabled, and finalizes the story in every case.
     */
    private synchronized void switchToChromeCastPresentation() {
        if (AppConfiguration.getInstance().isCastingEnabled()) {
            RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
            DeviceManager.getInstance().startCastPresentation(group);
        }
        ActionManager.getInstance().finalizeStory((RealTimesGroup) getBoundMediaEntity());
    }

    /**
     * Same fade pattern as the other overlays. The screen is kept on while recording is paused.
     */
    private void showRecordingPausedOverlay() {
        hideArtworkOverlay();
        hidePlaybackCompletionOverlay();

        if (mRecordingPausedOverlay != null) {
            mRecordingPausedOverlay.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("RP-Gallery", "RealTimesPresenterPage showRecordingPausedOverlay");

                    if (mRecordingPausedOverlay != null) {
                        setKeepScreenOn(true);
                        mRecordingPausedOverlay.setVisibility(View.VISIBLE);
                        mRecordingPausedOverlay.animate()
                                .alpha(1.0f)
                                .setDuration(350)
                                .setListener(new Animator.AnimatorListener() {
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
     * Reached from onPlaybackPaused only for user pauses in playing mode.
     */
    private void showPlaybackPausedOverlay() {
        if (mPlaybackPausedOverlay != null) {
            mPlaybackPausedOverlay.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("RP-Gallery", "RealTimesPresenterPage showPlaybackPausedOverlay");

                    if (mPlaybackPausedOverlay != null) {
                        mPlaybackPausedOverlay.setVisibility(View.VISIBLE);

                        mPlaybackPausedOverlay.animate()
                                .alpha(1.0f)
                                .setDuration(350)
                                .setListener(new Animator.AnimatorListener() {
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
     * Posted to the UI thread. onPlaybackStarted calls it every time playback starts.
     */
    private void showWatermarkOverlay() {
        if (mWatermarkOverlay != null) {
            mWatermarkOverlay.post(new Runnable() {
                @Override
                public void run() {
                    mWatermarkOverlay.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Result 1 reopens the video picker on the next pass of the UI queue. Exceptions from it are
     * ignored.
     */
    private void showSelectedAudioFromVideoHasNoMinLengthError() {

        AlertPresenter.showAlert(R.string.realtimes_picked_track_no_min_length_title,
                R.string.realtimes_picked_track_no_min_length_message,
                R.string.realtimes_no_picked_track_in_medialibrary_reselect,
                R.string.dialog_button_cancel,
                new ViewController.PresentationCompletionHandler() {

                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int result) {

                        if (1 == result) {
                            mPlayerControlsView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        configRequestAudioFromVideoAudioTrack();
                                    } catch (Exception e) {

                                    }

                                }
                            }, 0);
                        }
                    }
                });
    }

    /**
     * Hides progress, fades the completion overlay in, disables the seek bar, and enables the
     * editing buttons and header options. Preview stories also get the upgrade popover.
     */
    private void showPlaybackCompletionOverlay() {
        dismissProgress(false);

        if (mPlaybackCompletionOverlay != null) {
            mPlaybackCompletionOverlay.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("RP-Gallery", "RealTimesPresenterPage showCompletionOverlay");

                    if (mPlaybackCompletionOverlay != null) {
                        setKeepScreenOn(false);

                        mPlaybackCompletionOverlay.setVisibility(View.VISIBLE);

                        mPlaybackCompletionOverlay.animate()
                                .alpha(1.0f)
                                .setDuration(350)
                                .setListener(new Animator.AnimatorListener() {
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

                        mPlayerControlsView.setSeekBarEnabled(false);
                        mPlayerControlsView.setTitleButtonEnabled(true);
                        mPlayerControlsView.setRemixButtonEnabled(true);
                        mPlayerControlsView.setConfigButtonEnabled(true);
                        mPlayerControlsView.setFilterMusicButtonEnabled(true);
                        mPlayerControlsView.setFilterContentButtonEnabled(true);
                        setHeaderOptionsEnabled(true);
                    }
                }
            });
        }

        if (shouldShowStoryPreviewUpgradePopover()) {
            showStoryPreviewUpgradePopover(false);
        }
    }

    /**
     * Picks the wording from the flag, which callers derive from the account and the story's
     * premium state.
     */
    private void showRemoveWatermarkAlert(int overlayTimeOut, boolean isFreeUser) {
        if (isFreeUser) {
            showRemoveWatermarkAlertForFreeUser(overlayTimeOut);
        } else {
            showRemoveWatermarkAlertForPremiumUser(overlayTimeOut);
        }
    }

    /**
     * Result 1 turns off the theme's watermark and hides it. Playback resumes whatever was chosen.
     */
    private void showRemoveWatermarkAlertForFreeUser(final int overlayTimeOut) {
        AlertPresenter.showConfirmation(R.string.remove_watermark,
                R.string.remove_wm_msg_free_user,
                R.string.dialog_button_remove,
                R.string.dialog_button_cancel,
                new ViewController.PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                        if (result == 1) {
                            ((RealTimesGroup) getBoundMediaEntity()).getOrCreateTheme().setHasWatermark(false);
                            disableWatermarkOverlay();
                        }
                        resumePlaybackAfterWatermarkCompletion(overlayTimeOut);
                    }
                });
    }

    /**
     * Result 1 removes the watermark for this story only. Result 2 also turns it off in settings
     * when the account is not free and the story is not a preview, or in a premium edition,
     * because && binds tighter than ||. Playback resumes in every case.
     */
    private void showRemoveWatermarkAlertForPremiumUser(final int overlayTimeOut) {
        AlertPresenter.showAlert(R.string.remove_watermark,
                R.string.remove_wm_msg_premium_user,
                R.string.this_time_only,
                R.string.every_time,
                R.string.cancel,
                new ViewController.PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                        if (result == 1) {
                            getTheme().setHasWatermark(false);
                            disableWatermarkOverlay();
                        } else if (result == 2) {
                            RealTimesGroup realTimesGroup = (RealTimesGroup) getBoundMediaEntity();
                            realTimesGroup.getOrCreateTheme().setHasWatermark(false);
                            if (UIUtils.getAccountType() != User.AccountType.FREE && !realTimesGroup.isPreviewStory()
                                    || AppConfiguration.getInstance().isPremiumEdition()) {
                                AppSettings.putBoolean("useWatermark", false);
                            }
                            getTheme().setHasWatermark(false);
                            disableWatermarkOverlay();
                        }
                        resumePlaybackAfterWatermarkCompletion(overlayTimeOut);
                    }
                });
    }

    /**
     * Toggles only while the player is prepared and playing, and keeps the mode the player
     * returns.
     */
    private void toggleAspectMode() {
        if (mCompositionPlayer != null) {
            if (mIsPlaybackReady && mIsPlaybackStopped == false) {
                mScaleMode = mCompositionPlayer.toggleScaleMode();
            }
        }
    }

    /**
     * Updates story title in Media Library.
     *
     * @param group <code>RealTimesGroup</code> to have title changed.
     * @param newTitle String with new title.
     */
    private void updateGroupTitle(final RealTimesGroup group, String newTitle) {
        // Begins an update, sets the title locally and writes it to the library entry with the
        // same persistent id. The update ends in the save callback. Exceptions are logged.
        try {
            group.beginUpdate();
            group.setDisplayTitle(newTitle);

            MediaQuery mediaQuery = new MediaQuery(1);
            mediaQuery.addPredicate(new MediaPropertyPredicate(group.getPersistentId(), MediaEntity.PERSISTENT_ID_KEY, 0));

            List<UpdateOperation> updateOperationList = new ArrayList<UpdateOperation>(1);
            UpdateOperation updateTitle = new UpdateOperation(newTitle, MediaEntity.TITLE_KEY, UpdateOperation.OperationType.SET);
            updateOperationList.add(updateTitle);

            MediaLibrary.getInstance().update(mediaQuery, updateOperationList, new MediaLibrarySaveListener() {
                @Override
                public void mediaLibraryDidSave(MediaLibrary mediaLibrary, Exception e) {
                    group.endUpdate();
                }
            });
        }
        catch (Exception e) {
            Logger.logError("RP-RealTimes", "updateTitle error " + e);
        }

    }

    /**
     * Updates story last-played date in Media Library.
     */
    private void updateLastPlayedInfo() {
        // Stories with no items are skipped. Both dates get the same instant, and the update ends
        // in the save callback.
        try {
            final MediaEntity mediaEntity = getBoundMediaEntity();
            if (IMPUtil.isEmpty(((RealTimesGroup)mediaEntity).getStoryItems())) {
                return;
            }
            mediaEntity.beginUpdate();
            Date now = new Date();
            RealTimesGroup group = (RealTimesGroup)mediaEntity;
            group.setLastPlayDate(now);
            mediaEntity.setLastModificationDate(now);

            MediaQuery mediaQuery = new MediaQuery(1);
            mediaQuery.addPredicate(new MediaPropertyPredicate(mediaEntity.getPersistentId(), MediaEntity.PERSISTENT_ID_KEY, 0));

            List<UpdateOperation> updateOperationList = new ArrayList<UpdateOperation>(2);
            // Update last play date.
            UpdateOperation updateLastPlayDate = new UpdateOperation(now, RealTimesGroup.LAST_GROUP_PLAY_DATE_KEY, UpdateOperation.OperationType.SET);
            // Update last modification date.
            UpdateOperation updateModificationDate = new UpdateOperation(now, MediaEntity.LAST_MODIFICATION_DATE_KEY, UpdateOperation.OperationType.SET);
            updateOperationList.add(updateLastPlayDate);
            updateOperationList.add(updateModificationDate);

            MediaLibrary.getInstance().update(mediaQuery, updateOperationList, new MediaLibrarySaveListener() {
                @Override
                public void mediaLibraryDidSave(MediaLibrary mediaLibrary, Exception e) {
                    mediaEntity.endUpdate();
                }
            });
        }
        catch (Exception e) {
            Logger.logError("RP-RealTimes", "updateLastPlayedInfo error " + e);
        }
    }

    /**
     * Updates story saved list with latest saved theme.
     *
     * @param group <code>RealTimesGroup</code> whose theme is copied as the last saved theme.
     */
    private void updateLastSavedData(RealTimesGroup group){
        // Takes the group's theme, creating one if needed, as the new saved baseline.
        mLastSavedTheme = new Theme(group.getOrCreateTheme());
    }

    /**
     * Adjusts the paused overlay padding to the header and footer when controls are showing/hiding.
     * @param visible flag to determine which padding to apply.
     */
    private void updateOnPausedOverlayPosition(boolean visible) {
        // With the controls showing, the top padding is the header height and the bottom padding
        // is the footer height. With them hidden, both are 0. Side padding is left as it is.
        if (mPlaybackPausedOverlay != null) {
            int topPadding = visible ? mHeaderTotalHeight: 0;
            int bottomPadding = visible ? mFooterTotalHeight: 0;
            mPlaybackPausedOverlay.setPadding(mPlaybackPausedOverlay.getPaddingLeft(),
                    topPadding, mPlaybackPausedOverlay.getPaddingRight(), bottomPadding);
        }
    }

    /**
     * Sets or clears the preview state of a story in the Media Library.
     * @param group <code>RealTimesGroup</code> to be updated in Media Library.
     * @param state <code>boolean</code> to toggle preview state.
     */
    private void updatePreviewState(final RealTimesGroup group, boolean state) {
        // Sets or clears the marked flag locally and the matching flag bit in the library entry.
        // The update ends in the save callback, and exceptions are logged.
        try {
            group.beginUpdate();
            group.setMarked(state);

            MediaQuery mediaQuery = new MediaQuery(1);
            mediaQuery.addPredicate(new MediaPropertyPredicate(group.getPersistentId(),
                    MediaEntity.PERSISTENT_ID_KEY, 0));

            List<UpdateOperation> updateOperationList = new ArrayList<UpdateOperation>(1);
            UpdateOperation updateMarkedValue;
            // Mark or clear the preview bit.
            if (state) {
                updateMarkedValue = new UpdateOperation(Integer.valueOf(8388608), MediaEntity.FLAGS_KEY,
                        UpdateOperation.OperationType.BIT_SET);
            }
            else {
                updateMarkedValue = new UpdateOperation(Integer.valueOf(8388608), MediaEntity.FLAGS_KEY,
                        UpdateOperation.OperationType.BIT_CLEAR);
            }
            updateOperationList.add(updateMarkedValue);

            MediaLibrary.getInstance().update(mediaQuery, updateOperationList, new MediaLibrarySaveListener() {
                @Override
                public void mediaLibraryDidSave(MediaLibrary mediaLibrary, Exception e) {
                    group.endUpdate();
                }
            });
        }
        catch (Exception e) {
            Logger.logError("RP-RealTimes", "updatePreviewState error " + e);
        }
    }

    /**
     * Clears the preview state of the bound story and of all other preview stories, then cancels
     * preview story promotions.
     */
    private void userDidUpgradePreviewStory() {
        // Keeps a pre-edit copy, then clears the preview state here and on every other preview
        // story, and finally cancels preview promotions.
        RealTimesGroup boundStory = (RealTimesGroup)getBoundMediaEntity();

        // Clear preview state on group bound to this controller.
        updatePreviewState(boundStory, false);

        saveStableState(boundStory);

        // Clear preview state on all remaining preview stories.
        for (RealTimesGroup story : queryForAllPreviewStories()) {
            updatePreviewState(story, false);
        }
        RTNotificationService.cancelPreviewStoryPromotions();
    }

    /**
     * Copies the story, then stores the scene count and the theme on the original before saving
     * the copy. A copy with id 0 is added through story reconciliation; a copy with an id is saved
     * asynchronously. Failures are logged.
     */
    public void autoSaveStory() {
        RealTimesGroup boundStory = (RealTimesGroup)getBoundMediaEntity();
        RealTimesGroup group = new RealTimesGroup(boundStory);

        int state = boundStory.getLibraryState();
        boundStory.setSceneSelectionCount(boundStory.getOrCreateTheme().getSceneSelectionCount());
        boundStory.persistTheme();
        try {
            if (boundStory.isNew()) {
                group.setLibraryInsertionDate(new Date());
            }
            group.setFlags(64);
            group.setPersistentId(boundStory.getPersistentId());
            group.setDeviceId(boundStory.getDeviceId());

            List<MediaEntity> deleteList = new ArrayList<>();
            deleteList.add(group);
            if (group.getId() == 0) {
                // a new story is added as the story generator adds its stories
                MediaLibrary.getInstance().reconcileChangesForStories(Collections.singletonList(group), null, 8, 64, 4, null);
            } else {
                MediaLibrary.getInstance().saveEntitiesAsync(deleteList, null);
            }
        }

        catch (Exception e) {
            Logger.logException("RP-RealTimes", "RealTimes autosave failed.", e);
        }
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public synchronized void bindPageToMediaEntity(MediaEntity mediaEntity, ShareEvent shareEvent, MediaItemGroup assetGroup,
                                                   boolean startPlaybackForSlideshow, boolean startWithHighestResolution, int slideshowInterval, int scrollDelayMs) {
        // Keeps the gallery's group in mOriginalRTGroup after refreshing its theme, and binds a
        // copy, so edits stay on the copy until they are saved.
        mOriginalRTGroup = (RealTimesGroup)mediaEntity;
        mOriginalRTGroup.refreshTheme();
        RealTimesGroup group = new RealTimesGroup(mOriginalRTGroup);

        checkWatermarkVisibility(group);
        super.bindPageToMediaEntity(group, shareEvent, assetGroup, startPlaybackForSlideshow, startWithHighestResolution, slideshowInterval, scrollDelayMs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void coachmarkPopupDidDismiss(boolean savePressed) {
        // Save on the coach mark starts playback; other dismissals leave it paused.
        if (savePressed) {
            requestPlayback();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void configAudioTrackDidChange(final MediaItem audioItem, final Theme.AudioAssetType audioType, final boolean didResultOfPurchase,
                                          final int executedPurchaseResult) {
        // Counts the change, keeps playback paused after a purchase, closes the frame, and applies
        // the track 330 ms later.
        mSelectMusicCount++;
        if (didResultOfPurchase) {
            mWasPausedBeforeEdit = true;
        }

        mPlayerControlsView.hideConfigurationFrame(false);
        mPlayerControlsView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Theme theme = getTheme();
                    String gpid = audioItem.getGlobalPersistentId();

                    theme.setAudio(gpid, audioType);
                    // A track bought through this flow is recorded as a one-time purchase unless
                    // the result was 2. Exceptions while applying are ignored.
                    if (didResultOfPurchase && executedPurchaseResult != 2) {
                        theme.addOneTimePurchasedFeaturedAudioGpid(gpid);
                    }
                    saveThemeSettings();

                    if (didResultOfPurchase) {
                        handleStorySettingChangedWithPurchase(executedPurchaseResult, new Runnable() {
                            @Override
                            public void run() {
                                resetEngineForCompositionChange();
                            }
                        });
                    } else {
                        resetEngineForCompositionChange();
                    }
                } catch (Exception e) {
                }
            }
        }, 330);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void configAudioTracksDidCancelChange(boolean didResultOfPurchase, final int executedPurchaseResult) {
        // Resumes playback if it was running before the edit, rebuilding when no prepared player
        // exists. A purchase result other than 2 is handled 330 ms later and rebuilds the
        // composition.
        mPlayerControlsView.hideConfigurationFrame(false);
        if (!mWasPausedBeforeEdit) {
            if (mIsPlaybackReady) {
                onPlayButtonClick();
            }
            else {
                resetEngineForCompositionChange();
            }
        }

        if (didResultOfPurchase && executedPurchaseResult != 2 ) {
            mPlayerControlsView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleStorySettingChangedWithPurchase(executedPurchaseResult, new Runnable() {
                        @Override
                        public void run() {
                            resetEngineForCompositionChange();
                        }
                    });
                }
            }, 330);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void configEditAudioStartTime() {
        // Builds a single-section track over the whole source, so the waveform editor shows the
        // full track starting at the theme's saved start. The saved start is multiplied by 1000
        // for the editor, so 12 becomes 12000.
        final Theme theme = getTheme();

        // Get audio start time
        final int startSeconds = theme.getAudioStartTime();

        AudioTrack currentAudioTrack = mComposition.getCurrentAudioTrack();
        // Only the first section of the current audio track is used as the source.
        TrackSection section = currentAudioTrack.getSectionAt(0);

        // Build single-section AudioTrack to represent the selected audio track
        AudioTrack audioTrack = new AudioTrack(currentAudioTrack.getTrackType());
        AudioTrackSection audioTrackSection = new AudioTrackSection(section.getUrl(),
                0, -1, 0, -1, AudioTrackSection.AudioEffect.None, 0);
        int duration = AudioExtractor.getSourceLength(section);
        audioTrackSection.setTargetEnd(duration);
        audioTrackSection.setSourceEnd(duration);
        audioTrack.addSection(audioTrackSection);

        final WaveformViewController waveformController = new WaveformViewController();

        MediaItem trackItem = AudioItemResolver.resolveAudioItem(theme.getAudioGpid(),
                theme.getAudioAssetType());
        String alternativeTrackName = trackItem.getAlternativeTitle();
        String title = trackItem.getTitle();

        // Set track name
        boolean hasTitle = IMPUtil.hasText(title);
        boolean hasAlternativeName = IMPUtil.hasText(alternativeTrackName);
        // A title and an alternate name join with a dash, as in Song - Live. An alternate name
        // alone replaces a missing title.
        if (hasAlternativeName && hasTitle) {
            title += " - " + alternativeTrackName;
        } else if (hasAlternativeName) {
            title = alternativeTrackName;
        }

        waveformController.setTrackName(title);
        waveformController.setAudioTrack(audioTrack);
        waveformController.setAudioStartPosition(startSeconds * 1000);


        ViewController.PresentationCompletionHandler handler = new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {

                // Result 1 stores the new start time in the theme and rebuilds; other results
                // leave the start unchanged.
                if (result == 1) {

                    int newValue;
                    newValue = waveformController.getStartTime();
                    // Set new start time and reset engine for composition.
                    theme.setAudioStartTime(newValue);
                    resetEngineForCompositionChange();
                }
            }
        };

        waveformController.showModal(handler);
        mPlayerControlsView.hideConfigurationFrame(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void configFilterTypeDidChange(final RealTimesFilter filter, final boolean didResultOfPurchase, final int executedPurchaseResult) {

        // Counts the change, closes the frame and applies the filter 330 ms later. A running
        // player takes the filter live on both the composition and the player; without a player
        // the composition is rebuilt. Exceptions while applying are ignored.
        mSelectFilterCount++;
        if (didResultOfPurchase) {
            mWasPausedBeforeEdit = true;
        }
        mPlayerControlsView.hideConfigurationFrame(false);

        mPlayerControlsView.postDelayed(new Runnable() {
            private void applyFilterChange() {

                if (mCompositionPlayer != null) {
                    mComposition.setFilter(filter);
                    mCompositionPlayer.setFilter(filter);
                }
                else {
                    resetEngineForCompositionChange();
                }
            }

            @Override
            public void run() {
                try {
                    Theme theme = getTheme();
                    theme.setFilterType(filter);
                    saveThemeSettings();

                    if (didResultOfPurchase) {
                        handleStorySettingChangedWithPurchase(executedPurchaseResult, new Runnable() {
                            @Override
                            public void run() {
                                applyFilterChange();
                            }
                        });
                    } else {
                        applyFilterChange();
                    }
                } catch (Exception e) {
                }
            }
        }, 330);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void configMusicSelectorWillEnterEditMode() {
        // The config controls stay disabled until onConfigurationFrameWillClose enables them
        // again.
        mPlayerControlsView.setConfigControlsEnabled(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void configRequestAudioFromVideoAudioTrack() {
        // Result 1 with a video whose duration is under 3 shows the too-short alert, which can
        // reopen this picker. Otherwise the video's audio becomes the story audio 330 ms later and
        // the composition is rebuilt.
        final RealTimesGroup rtg = (RealTimesGroup) getBoundMediaEntity();

        SelectVideoForRealtimesAudioViewController viewController = new SelectVideoForRealtimesAudioViewController();
        viewController.setStory(rtg);
        viewController.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {

                if (result == 1) {

                    MediaEntity selectedVideo = ((SelectVideoForRealtimesAudioViewController) viewController).getSelectedVideo();

                    if(((MediaItem)selectedVideo).getDuration() < 3){

                        showSelectedAudioFromVideoHasNoMinLengthError();

                    } else {

                        mSelectMusicCount++;
                        mPlayerControlsView.hideConfigurationFrame(false);
                        mPlayerControlsView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    rtg.getOrCreateTheme().setAudioFromVideoGpid(selectedVideo.getGlobalPersistentId());
                                    saveThemeSettings();
                                    resetEngineForCompositionChange();
                                } catch (Exception e) {
                                }
                            }
                        }, 330);
                    }
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void configRequestAudioFromVideoTrackDeletion() {

        // Clears the audio-from-video and saves the theme on the UI thread. No rebuild starts
        // here.
        try {
            mPlayerControlsView.post(new Runnable() {
                @Override
                public void run() {
                    getTheme().clearAudioFromVideo();
                    saveThemeSettings();
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void configRequestVoiceNarrationAudioTrack() {
        // Creates the recording target first, then starts recording once the record-audio
        // permission is available. A fresh grant waits 300 ms, and a denial does nothing.
        RealTimesGroup rtg = (RealTimesGroup) getBoundMediaEntity();
        mRecordingAudioItem = AudioItemResolver.createRecordingItem(rtg);

        // Request the record-audio permission first if it is still needed
        App app = App.getInstance();
        if (app.shouldRequestPermission("android.permission.RECORD_AUDIO") == true) {
            app.requestPermission("android.permission.RECORD_AUDIO", new PermissionHelper.PermissionRequestListener() {
                @Override
                public void onRequestCompleted(String[] permissions, boolean[] grantResults) {
                    if (grantResults[0]) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestVoiceNarrationAudioTrack();
                            }
                        }, 300);
                    }
                }
            });
        }
        else {
            requestVoiceNarrationAudioTrack();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void configRequestVoiceNarrationAudioTrackDeletion() {

        // Publishes and saves the theme on the UI thread. No rebuild starts here.
        try {
            mPlayerControlsView.post(new Runnable() {

                @Override
                public void run() {
                    RealTimesGroup rtg = (RealTimesGroup) getBoundMediaEntity();
                    rtg.publishTheme();

                    saveThemeSettings();
                }
            });

        } catch (Exception e) {
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void configTransitionTypeDidChange(final RealTimesTransition transition, final boolean didResultOfPurchase, final int executedPurchaseResult) {

        // Counts the change, closes the frame and applies the transition 330 ms later. The input
        // angle is the theme's random seed modulo 4, so a seed of 10 gives 2; a negative seed
        // gives a value from 0 down to -3 under Java's remainder rule.
        mSelectTransitionCount++;
        if (didResultOfPurchase) {
            mWasPausedBeforeEdit = true;
        }
        mPlayerControlsView.hideConfigurationFrame(false);

        mPlayerControlsView.postDelayed(new Runnable() {
            private void applyTransitionChange(int inputAngle) {

                // A running player gets the transition added to the composition and set live;
                // without a player the composition is rebuilt.
                if (mCompositionPlayer != null) {
                    mComposition.addTransition(transition, inputAngle);
                    mCompositionPlayer.setTransition(transition);
                }
                else {
                    resetEngineForCompositionChange();
                }
            }

            @Override
            public void run() {
                try {
                    Theme theme = getTheme();

                    final int inputAngle = (int) (theme.getRandomSeed() % 4L);

                    theme.setRealTransitionType(transition);
                    saveThemeSettings();

                    if (didResultOfPurchase) {
                        handleStorySettingChangedWithPurchase(executedPurchaseResult, new Runnable() {
                            @Override
                            public void run() {
                                applyTransitionChange(inputAngle);
                            }
                        });
                    }
                    else {
                        applyTransitionChange(inputAngle);
                    }
                }
                catch (Exception e) {
                }
            }
        }, 330);
    }

    /**
     * {@inheritDoc}
     *
     * Disables actions that should not be enabled on <code>RealTimesPresenterPage</code>.
     */
    @Override
    protected ActionSet createAllowedActionSet(int type) {
        // Starts from the base set. Adds 40 for partner configurations with a plan that can be
        // canceled, adds 31, and removes 4, 5, 18, 20 and 1. Then 31 is removed again while the
        // story has transfers, and 36 when editing is disabled.
        ActionSet ret = super.createAllowedActionSet(type);
        RealTimesGroup boundStory = (RealTimesGroup)getBoundMediaEntity();

        boolean isPremiumSubscriber = AppConfiguration.getCurrent() instanceof VerizonConfiguration
                || AppConfiguration.getCurrent() instanceof VerizonPlusAppConfig;
        if (isPremiumSubscriber && VerizonPartnerBilling.hasCancelablePlan()) {
            ret.add(40);
        }

        ret.add(31);

        ret.remove(4);
        ret.remove(5);
        ret.remove(18);
        ret.remove(20);
        ret.remove(1);

        AppConfiguration config = AppConfiguration.getInstance();

        if (TransferManager.getInstance().getTransfers(boundStory).isEmpty() == false) {
            ret.remove(31);
        }

        if (config.isEditingEnabled() == false) {
            ret.remove(36);
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("InflateParams")
    @Override
    protected View createFooterOverlayLayout(LayoutInflater inflater) {
        // Builds the footer with the seek bar, editing buttons and header options disabled.
        // dismissProgress(true) and showPlaybackCompletionOverlay enable them later.
        int layoutId = R.layout.realtimes_presenter_footer_layout;
        ViewGroup layout = (ViewGroup) inflater.inflate(layoutId, null,
                false);
        mPlayerControlsView = (RealTimesPlayerControlsView) layout.findViewById(R.id.media_overlay);
        mPlayerControlsView.setPlayerControlsHandler(this);
        mPlayerControlsView.setVisibilityController(this);
        mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.STOPPED);
        mControlsFrame = (ViewGroup) layout.findViewById(R.id.controls_frame);
        mPlayerControlsView.setSeekBarEnabled(false);

        mPlayerControlsView.setTitleButtonEnabled(false);
        mPlayerControlsView.setRemixButtonEnabled(false);
        mPlayerControlsView.setConfigButtonEnabled(false);
        mPlayerControlsView.setFilterMusicButtonEnabled(false);
        mPlayerControlsView.setFilterContentButtonEnabled(false);
        mPlayerControlsView.setCanDisplayVolumeBar(true);

        setHeaderOptionsEnabled(false);

        return layout;
    }

    /**
     * onDown returns true so the detector keeps receiving the rest of the gesture. Single taps
     * toggle the overlay and double taps change the aspect mode.
     */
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
    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    protected View createPageLayout(LayoutInflater inflater) {
        // Wires up the surface, overlays, recording views and watermark, and builds the runnables
        // the rest of the page posts.
        ViewGroup group = (ViewGroup) inflater.inflate(R.layout.realtimes_presenter_page_layout, null, false);
        Resources resources = group.getResources();

        mPlayerSurfaceView = (RealTimesSurfaceView) group.findViewById(R.id.player_surface);
        // This page receives the surface create, change and destroy events, which drive EGL setup,
        // rescaling and teardown.
        mPlayerSurfaceView.getHolder().addCallback(this);
        mPlayerSurfaceView.setZOrderOnTop(false);
        mPlayerSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPlayerMode == PlayerMode.PLAYING) {
                    toggleOverlay();
                }
            }
        });

        // Heights come from dimension resources and are truncated to whole pixels.
        mFooterTotalHeight = (int) (resources.getDimension(R.dimen.player_overlay_height)
                + resources.getDimension(R.dimen.rt_player_theme_options_frame_height));
        mHeaderTotalHeight = (int) resources.getDimension(R.dimen.player_overlay_height);

        // The recording header is inflated separately and swapped in by setAlternateHeaderView
        // when recording mode starts.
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
        mFadingProgressBar.setTextColor(-1);
        mFadingProgressBar.setTextSize(resources.getDimension(R.dimen.rt_player_progress_text_size));
        mFadingProgressBar.setHideAnimationDuration(150L);

        mArtworkOverlay = (ViewGroup) group.findViewById(R.id.artwork_overlay);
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

        // The watermark is set up only when the configuration enables it; otherwise both
        // references stay null.
        if (AppConfiguration.getInstance().isWatermarkEnabled()) {
            mWatermarkOverlay = (ImageView) group.findViewById(R.id.watermark_overlay_img);
            // the watermark is either a drawable resource id or an image file
            Object watermarkImage = AppConfiguration.getInstance().getWatermarkImage();
            if (watermarkImage instanceof Integer) {
                mWatermarkOverlay.setImageResource((Integer) watermarkImage);
            } else if (watermarkImage instanceof File) {
                Bitmap bitmap = BitmapFactory.decodeFile(((File) watermarkImage).getAbsolutePath());
                Drawable drawable = new BitmapDrawable(resources, bitmap);
                // scale the image so that it has the configured watermark height
                float intrinsicHeight = drawable.getIntrinsicHeight();
                // Scales a file watermark to the configured height while keeping its aspect. A 200
                // by 100 image with a 50-pixel target gives a scale of 0.5 and a 100 by 50 view.
                float scale = resources.getDimension(R.dimen.player_watermark_height) / intrinsicHeight;
                mWatermarkOverlay.getLayoutParams().height = (int) (drawable.getIntrinsicHeight() * scale);
                mWatermarkOverlay.getLayoutParams().width = (int) (drawable.getIntrinsicWidth() * scale);
                mWatermarkOverlay.setImageDrawable(drawable);
            }
            mWatermarkOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In playing mode a tap first checks for the enforce-purchase prompt.
                    // Otherwise the presentation is dismissed and the click is handled only if the
                    // user is signed in afterwards.
                    if (mPlayerMode == PlayerMode.PLAYING) {
                        if (shouldDisplayEnforcePurchaseDialog()) {
                            displayEnforcePurchaseDialog();
                        } else {
                            UIUtils.dismissPresentation(new ViewController.PresentationCompletionHandler() {
                                @Override
                                public void viewControllerDidFinishPresentation(ViewController controller, int resultCode) {
                                    if (UIUtils.isUserSignedIn()) {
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
        mWatermarkOverlayBackupRef = mWatermarkOverlay;

        // Touches anywhere on the page go through the gesture detector.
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

        // Starts the player only when the controls show PAUSED or PREPARED and the page is not
        // paused. A deferred surface size is applied first.
        mStartPlaybackRunnable = new Runnable() {
            @Override
            public void run() {
                if (mCompositionPlayer != null && mPlayerControlsView != null) {
                    RealTimesPlayerControlsView.PlaybackState playbackState = mPlayerControlsView.getPlaybackState();
                    if (playbackState == RealTimesPlayerControlsView.PlaybackState.PAUSED
                            || playbackState == RealTimesPlayerControlsView.PlaybackState.PREPARED) {
                        Logger.debug("RP-RealTimes", "Requesting system garbage collection..");
                        System.gc();
                        if (mResetSurfaceSizeBeforePlayback) {
                            mResetSurfaceSizeBeforePlayback = false;
                            setNewSurfaceSize();
                        }
                        if (!mIsPaused) {
                            mCompositionPlayer.start();
                        }
                    }
                }
            }
        };

        // Animates the record button with the latest amplitude stored by
        // onRecordingProgressUpdate.
        mAnimateRecordingButtonRunnable = new Runnable() {
            @Override
            public void run() {
                mPlayerControlsView.animateRecordingButton(mCurrentRecordingMaxAmplitude);
            }
        };

        return group;
    }

    @Override
    protected void dialogDidActivated(Object dialog) {
        Handler handler = mRestartPlaybackOnDialogChangesHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            mRestartPlaybackOnDialogChangesHandler = null;
        }

        if (mIsGalleryPageActive) {
            mOverlayTimeoutOnDialogActivation = getOverlayTimeOut();
        }
        showOverlay(-1);
        mIsGalleryPageActive = false;

        if (isPlaybackCompletionOverlayActive()) {
            return;
        }

        boolean isPaused = mPlayerControlsView.getPlaybackState() == RealTimesPlayerControlsView.PlaybackState.PAUSED;
        if (mIsPlaybackRequested && !isPaused && requestPause(false)) {
            mRestartPlaybackOnDialogDeactivated = true;
        }
    }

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
                    mRestartPlaybackOnDialogDeactivated = false;
                    if (mSaveRecordingAsyncTask == null) {
                        requestPlayback();
                    }
                }
            }, 350L);
        }

        if (mIsGalleryPageActive) {
            showOverlay(mPlayerControlsView.getPlaybackState() == RealTimesPlayerControlsView.PlaybackState.PAUSED ? -1
                    : mOverlayTimeoutOnDialogActivation);
        }
    }

    @Override
    protected void doBindPageToMediaEntity(MediaEntity entity) {
        // Rejects anything that is not a story group, and resets the playback activity report for
        // the new binding.
        if (!entity.isRealTimesGroup()) {
            throw new IllegalArgumentException("doBindPageToMediaEntity: invalid item! " + entity);
        }
        mDidReportPlaybackActivity = false;
        AppSettings.putBoolean("firstSuggestedRealTimesPlayed", true);
    }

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

    @Override
    public void doFrame(long frameTimeNanos) {
        CompositionPlayer player = mCompositionPlayer;
        if (player != null) {
            player.processFrame(frameTimeNanos);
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

    @Override
    protected void doResetPage() {
        if (getBoundMediaEntity() instanceof RealTimesGroup) {
            reportRealTimesCreatorEvent();
            resetRealTimesCreatorEventCountersAndFlags();

            Theme theme = ((RealTimesGroup) getBoundMediaEntity()).getTheme();
            theme.reset();
            theme.setInUse(false);

            if (mShouldUpdateLastPlayedPosition) {
                updateLastPlayedInfo();
            }
        }

        mOriginalRTGroup = null;
        mOnReleaseResourcesPosition = -1;
        mOnSuspendPosition = -1;
        mIsPlaybackReady = false;
        mIsPlaybackRequested = false;
        mIsErrorState = false;
        mIsDisplayingError = false;

        doEngineCleanup(true, false);
    }

    @Override
    protected CCButtonOrigin getChromecastButtonOrigin() {
        return CCButtonOrigin.GALLERY_REALTIMES;
    }

    /**
     * Returns 0 when there is no player.
     */
    @Override
    public long getCurrentPosition() {
        CompositionEngine player = mCompositionPlayer;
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
        setHeaderOptionsEnabled(false);
    }

    /**
     * Ignored until a composition exists. Preview stories and stories that need the purchase
     * prompt are sent to those flows instead.
     */
    @Override
    public void onFilterContentButtonClick() {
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

    /**
     * Opens content selection in editing mode with playback paused. When it closes, the tallies
     * are added and downloaded items are attached to the theme, whatever the result.
     */
    protected void handleFilterContentButtonClick() {
        setIsEditingMode(true);
        setWasPausedBeforeEdit();
        requestPause(false);

        final RealTimesContentFilterViewController vc =
                new RealTimesContentFilterViewController();
        vc.setVideoStory((RealTimesGroup) getBoundMediaEntity());
        vc.showModal(new ViewController.PresentationCompletionHandler() {
            public void viewControllerDidFinishPresentation(
                    ViewController controller, int result) {

                setIsEditingMode(false);
                RealTimesContentFilterViewController cfvc =
                        (RealTimesContentFilterViewController)controller;

                RealTimesGroup group =
                        (RealTimesGroup) getBoundMediaEntity();
                Theme theme = group.getOrCreateTheme();

                mAddVideoCounter += vc.getAddVideoCount();
                mAddPhotoCounter += vc.getAddPhotoCount();
                mRemoveVideoCounter += vc.getRemoveVideoCount();
                mRemovePhotoCounter += vc.getRemovePhotoCount();

                mReorder = vc.isOrderChanged();

                // Updating downloaded media items in theme which might have
                // been newly added by user from content selection screen,
                // whether the changes were committed or canceled
                reconcileDownloadedItems(cfvc.getDownloadedItemsByGpid(),
                        theme.getSceneSelectionList());

                // -1: remix with the settings chosen in the editing session
                if (result == -1) {
                    // The remix controller's duration choice becomes the theme's target. The
                    // pre-edit group is kept, and playback restarts 400 ms later, after a purchase
                    // if one was made.
                    RealTimesRemixController rmxController = cfvc.getRealTimesRemixControllerInstance();
                    final Integer rmxPurchaseResult = rmxController.getPurchaseResult();
                    saveStableState(group);

                    // Update the target duration with the one user has chosen in
                    // the content editing session
                    theme.setTargetDuration(rmxController.getConfigTargetDuration());

                    saveThemeSettings();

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
                    // Only a changed selection rebuilds. The group's items are reconciled, the
                    // seed is reset to 0, the selection is stored, and the composition is rebuilt
                    // after any purchase. An unchanged selection only resumes play 330 ms later.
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
                    // Canceled or any other result: resume only if playback was running before the
                    // edit.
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
            group.refreshPremiumFlag();
        }

        performAutoSave();

        return true;
    }

    /**
     * Routes clicks by view identity. Both share buttons share, and the keep button plus both save
     * buttons commit the recording.
     */
    @Override
    public void onClick(View v) {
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

    /**
     * Returns true only when the frame may open. It stays closed without a composition, for
     * preview stories, or when the purchase prompt is needed.
     */
    @Override
    public boolean onConfigButtonClick(RealTimesPlayerControlsView.ConfigurationSelection newFlow,
                                       ViewGroup configurationFrame) {
        if (mComposition == null) {
            return false;
        }

        if (shouldShowStoryPreviewUpgradePopover()) {
            showStoryPreviewUpgradePopover(false);
            return false;
        }

        if (shouldDisplayEnforcePurchaseDialog()) {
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
        if (mPlayerMode == PlayerMode.PLAYING) {
            restartPlayerAfterReleaseIfNeeded();

            if (mConfigController != null) {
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
        setArtworkImage(image != null ? Bitmap.createBitmap(image) : null);
    }

    @Override
    public void handleNotification(String what, Object data, Object sender) {
        if (what.equals("com.altarel.nm.didDisconnect")) {
            mIsNetworkDisconnected = true;
        } else if (what.equals("app.screen_orientation_changed")) {
            RealTimesPlayerControlsView controlsView = mPlayerControlsView;
            if (controlsView != null && controlsView.getControlsHolderVisibility() != View.VISIBLE) {
                controlsView.setControlsHolderVisibility(View.GONE);
                controlsView.setControlsHolderVisibility(View.VISIBLE);
            }

            //if the upsell header overlay is shown, reload it after the screen orientation change
            if (shouldShowUpsellHeaderOverlayView() && isOverlayShown()) {
                loadStoryUpsellHeaderOverlay();
                setUpsellHeaderView(getUpsellOverlayHeaderView());
            }

            if (mUpdateWatermarkPositionRunnable != null) {
                mUpdateWatermarkPositionRunnable.initDisplay(true);
            }
        } else if (what.equals("actvitiy.music_picker.did_finish")) {
            mIsResumedAfterMusicPicker = true;
        } else if (what.equals("activity.music_picker.canceled")) {
            mIsResumedAfterMusicPicker = true;
            mWasMusicPickerCanceled = true;
        }
    }

    public boolean hasUserSavedVideoStory() {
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
            return ((RealTimesGroup)boundMediaEntity).computeHash().compareTo(((RealTimesGroup)mediaEntity).computeHash()) == 0;
        }

        return super.isPageBoundToMediaEntity(mediaEntity);
    }

    /**
     * Saves the stable copy when there is one. Option 0 dismisses, 36 completes with the new
     * items, and 37 completes with no data. The exit flag is set first, so the save completion
     * dismisses the player.
     */
    public void onExitOptionSelected(int option) {
        MediaActionViewController vc = new MediaActionViewController();
        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
        if (mLastStableGroup != null) {
            Logger.info("RP-RealTimes", "Using last stable group for save instead of bound group");
            group = mLastStableGroup;
        }

        mUserHasConfirmedIntentionToExit = true;
        vc.startSelectionAction(new Selection(group));
        vc.setListener(this);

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

        if (what == -1001) {
            resetEngineForResourceRelease();
        } else if (what == -1002) {
            resetEngineForResourceAcquire();
        } else {
            Logger.error("RP-RealTimes", "Error has occured in player. " +
                    "MPW=" + mpw.getProducerType() + " What=" + what + " Extra=" + extra);

            synchronized (mLock) {
                if (mIsDisplayingError || mSurfaceHolder==null) {
                    return true;
                }
                mIsDisplayingError = true;
            }

            final Activity activity = App.getInstance().getCurrentActivity();
            String detailedMessage = activity.getString(R.string.videoplayer_error_general);
            int titleId = R.string.videoplayer_title_playbackerror;

            if (mpw.getProducerType() == MediaProducerWrapper.MediaProducerType.compositionPlayer) {
                if (what == -2007) {
                    // -2007 passes the retry time as extra, which getVideoErrorMessage reads as
                    // the remaining seconds.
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
                            synchronized (mLock) {
                                mIsDisplayingError = false;
                            }
                        }
                    });
        }
        return true;
    }

    /**
     * Treats the error as recoverable by default.
     */
    public boolean onDismissableError(Composition composition, MediaProducerWrapper mpw,
                                      int what, long extra) {
        return onDismissableError(composition, mpw, what, extra, true);
    }

    @Override
    public void onDoSeekPreprocess() {
        mIsUserSeeking = true;
        if (mCompositionPlayer != null) {
            mCompositionPlayer.pause();
        }
    }

    @Override
    public void onDoSeekPostprocess(int seekValueInMs) {
        if (mCompositionPlayer != null) {
            mWasPlayingPriorToSeek = (mPlayerControlsView.getPlaybackState()
                    == RealTimesPlayerControlsView.PlaybackState.PLAYING);
            Logger.info("RP-RealTimes", "Seeking to=" + seekValueInMs + ". Was playing prior to seek=" +
                    mWasPlayingPriorToSeek);

            mIsSeekToPositionIssued = true;

            // Force a clear of the preview image, we're changing the seek point
            mArtworkThumbnail.setImageBitmap(null);
            mCompositionPlayer.seekTo(seekValueInMs);
        }
        mIsUserSeeking = false;
    }

    @Override
    public void onEvent(ChromecastEvent event) {
        switch (event) {
            case CASTING_DEVICE_SELECTED:
                switchToChromeCastPresentation();
                break;
            default:
                break;
        }
    }

    @Override
    public void realTimesGroupDidUpdateProgress(RealTimesGroup realTimesGroup, int fileIndex, final float progress) {
        App.getInstance().postOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getRootView() != null) {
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
			default:
				return;
		}
		// The baseline always comes from the bound group, which the save-as branch may just have
		// replaced.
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
			mControlsFrame.postDelayed(new Runnable() {
				@Override
				public void run() {
					resetEngineForCompositionChange();
				}
			}, 330);
		}
		// pick the group whose title is to be updated
		RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
		if (group.getState() != 64) {
			if (mOriginalRTGroup.getState() == 4) {
				group = mOriginalRTGroup;
			} else {
				group = null;
			}
		}
		if (group != null) {
			updateGroupTitle(group, newTitle);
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
        if (ChromecastManager.isEnabled()) {
            switchToChromeCastPresentation();
            return true;
        }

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

		// Saved positions are restored with a seek and then consumed. onSeekComplete re-enables
		// the controls afterwards.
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
		
		// Without a pending seek the controls are enabled now, except on the first coach mark use,
		// whose check also records that use.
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
		
		// Reported once per binding.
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
		
		if (mShouldRestartPlaybackOnStop) {
			mShouldRestartPlaybackOnStop = false;
			if (mPlayerMode == PlayerMode.PLAYING) {
				requestPlayback();
				startMediaUrlResolving(getBoundMediaEntity(), true);
			}
		}
		else {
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
		// The recording start button works only after the countdown has finished.
		if (mIsRecordingIntroDone) {
			requestPlayback();
		}
	}
	
	/*
	 * Called when the remix button on the controls view is clicked
	 */
	@Override
	public void onRemixButtonClick() {
		// Stories that need the purchase prompt get it instead of the remix options.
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
		if (mIsSeekToPositionIssued) {
			setControlsEnabled(true);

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
		if (mIsPaused) {
			return;
		}

		mIsPaused = true;
		mIsUserRequestedPause = false;

		if (mIsPlaybackReady && mCompositionPlayer != null) {
			mWasPlayingPriorToSeek = mCompositionPlayer.isPlaying();
			mCompositionPlayer.pause();
			if (mComposition != null) {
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
		mVideoPlayCount++;

		if (mPlayerControlsView != null) {
			mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.STOPPED);
			setControlsEnabled(false);
		}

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
				doEngineCleanup(false, false);
			}
			else {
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
			if (isPlaybackCompletionOverlayActive()) {
				return;
			}

			if(GalleryViewController.isActiveDialog()) {
				requestPlayback();
			}
		}
	}

    /**
     * Picks the save by library state. States 16 and 32 run action 37, and state 64 runs action 36
     * with the new items, but only when there are unsaved changes. Any other state uses
     * autoSaveStory. The player is dismissed in every case.
     */
    public void performAutoSave() {
        MediaActionViewController mediaActionViewController = new MediaActionViewController();
        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
        Selection groupSelection = new Selection(group);
        mediaActionViewController.setSelection(groupSelection, null);
        mediaActionViewController.setListener(this);
		int state = group.getState();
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
		dismissPlayer();
    }

    @Override
    public void resumePresentationAfterSuspend() {
        if (!mIsSuspended) {
            return;
        }

        mIsSuspended = false;
        dismissProgress(false);

        if (mIsResumedAfterMusicPicker) {
            return;
        }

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
        if(dlgState instanceof Prompt){
            return true;
        }

        return !(dlgState instanceof NonActivatingDialog);
    }

    @Override
    protected void startMediaUrlResolving(final MediaEntity mediaEntity, boolean isPlaybackRequested) {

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

        if (Theme.getBundledTrackGpids().contains(audioGpid)) {
            shouldCheckExistence = false;
        }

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
     * Starts only when playback is requested, the player is prepared and exists, and the root view
     * is there. It then dismisses progress with start, hides the other overlays and keeps the
     * screen on.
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

        if (mCompositionPlayer == null || !mIsPlaybackReady || mIsPlaybackStopped) {
            mResetSurfaceSizeBeforePlayback = true;
        } else {
            setNewSurfaceSize();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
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
        if (mIsSuspended) {
            return;
        }

        mIsSuspended = true;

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
    public int viewCountIncrease(String statisticType) {
        return 0;
    }

    @Override
    public boolean viewProviderIsOverlayTimeOutEnabled() {
        return true;
    }

    /**
     * Marks the player not ready. An exit also clears the holder, the EGL flag and the core. Any
     * player first stops receiving frames, then is stopped and released, optionally deletes its
     * temporary files and optionally detaches its listeners.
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

                mCompositionPlayer.stop();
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

    /**
     * One alert at a time, skipped when there is no surface. Only -2007 and -2009 from the
     * composition player get a dialog, and anything else dismisses the player. A recoverable error
     * offers play anyway or cancel, and cancel resets and dismisses. Otherwise only an OK result
     * of 1 plays. Playing keeps the composition, marks the theme prepared and builds the player.
     */
    public boolean onDismissableError(final Composition composition, MediaProducerWrapper producerWrapper, int type,
                                      long timeStamp, boolean isCanRecover) {

        Logger.error("RP-RealTimes", "Error has occured in player. MPW=" + producerWrapper.getProducerType() + " What=" + type + " Extra=" + timeStamp);

        String errorMessage = null;
        int resId = 0;

        synchronized (mLock) {
            if (mIsDisplayingError || mSurfaceHolder == null) {
                return true;
            }
            mIsDisplayingError = true;
        }

        boolean analyticsOnly = true;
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

        return true;
    }

    /**
     * Every item of the group, with duplicates removed by the set.
     */
    private Set<MediaItem> extractMediaItems(RealTimesGroup group) {
        Set<MediaItem> mediaItems = new HashSet<>();
        for (MediaItem mediaItem : group.getItems()) {
            mediaItems.add(mediaItem);
        }
        return mediaItems;
    }

    /**
     * Places the watermark inside the displayed video area, lifting it above the controls, and the
     * navigation bar when there is one, while the overlay shows.
     */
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

        /**
         * Example: display 1080 by 1920, surface height 1080, watermark 200 by 80, overlay hidden.
         * topCenter is 1920 - 420 - 80 = 1420 and topBottom is 1840, so the top margin is 1420.
         * The left margin is min(880, 880) minus the right margin.
         */
        private void updatePosition() {
            if (mWatermarkOverlay == null) {
                return;
            }
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) mWatermarkOverlay.getLayoutParams();

            mWidthOffset = mWatermarkOverlay.getWidth();
            mHeightOffset = mWatermarkOverlay.getHeight();

            Resources resources = getResources();
            int rightMargin = (int) resources.getDimension(R.dimen.player_watermark_right_margin);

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

            marginParams.topMargin = Math.min(topBottom, topCenter);
            marginParams.leftMargin = Math.min(leftRight, leftCenter) - rightMargin;

            mWatermarkOverlay.setLayoutParams(marginParams);
        }

        /**
         * Measures the full display and the navigation bar. A bar wider than tall offsets
         * vertically by its height; otherwise it offsets horizontally by its width.
         */
        public void initDisplay(boolean updatePosition) {
            Activity activity = App.getInstance().getCurrentActivity();

            Resources resources = getResources();

            Display display = activity.getWindowManager().getDefaultDisplay();

            mDisplayPosition = new Point();
            display.getRealSize(mDisplayPosition);

            if (mHasNavBar) {
                Point navBar = UIUtils.getNavigationBarSize(App.getInstance().getCurrentActivity());
                if (navBar.x > navBar.y) {
                    mNavBarVerticalOffset = navBar.y;
                    mNavBarHorizontalOffset = 0;
                } else {
                    mNavBarVerticalOffset = 0;
                    mNavBarHorizontalOffset = navBar.x;
                }
            }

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
         * Writes into the page's surface size fields, which updatePosition reads for vertical
         * centring.
         */
        public void setSurfacePosition(int width, int height) {
            mSurfaceWidth = width;
            mSurfaceHeight = height;
        }
    }

    /**
     * Checks in the background whether the theme's audio can still be used, and falls back to
     * other audio before initialization when it cannot.
     */
    private final class CheckIfRealTimesAudioTrackExistsAsyncTask extends AsyncTask<Void, Void, Boolean>{
        private String mAudioAssetGpid;

        public CheckIfRealTimesAudioTrackExistsAsyncTask(String audioAssetGpid) {
            mAudioAssetGpid = audioAssetGpid;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Ids prefixed with ext pass when a selectable item of the bound story has that id;
            // otherwise checking continues. A selectable library item passes. A missing item is
            // removed from the three saved lists and fails. A found but unselectable item fails
            // only when all three lists exist and none contains its id. Any exception fails.
            try {
                // tracks with the "ext" prefix must still be selected in the bound group
                if (mAudioAssetGpid.startsWith("ext")) {
                    RealTimesGroup rtg = (RealTimesGroup) getBoundMediaEntity();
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
            // A narration whose file is missing is cleared, an audio-from-video id is cleared, and
            // anything else is replaced by a random bundled track. The theme is then saved and the
            // engine reset. Initialization starts in every case.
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

            startCompositionInitialization();
        }
    }
}
