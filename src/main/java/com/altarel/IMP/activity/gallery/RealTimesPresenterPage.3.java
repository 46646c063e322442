package com.altarel.IMP.activity.gallery;

import android.annotation.TargetApi;
import android.app.Activity;
import android.opengl.GLES20;
import android.os.PowerManager;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.DeviceManager2;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.eventtracker.realtimes.RTEventTrackerWrapper;
import com.altarel.IMP.eventtracker.realtimes.RealTimesEventBuilder;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.BillingChannel;
import com.altarel.IMP.purchase.GooglePlayPurchase;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.ErrorListener;
import com.altarel.IMP.realtimes.engine.EngineProgressListener;
import com.altarel.IMP.realtimes.engine.ControlsActionListener;
import com.altarel.IMP.realtimes.engine.PreparedListener;
import com.altarel.IMP.realtimes.engine.CompositionChangeListener;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
import com.altarel.IMP.ui.viewcontroller.purchase.StoryUpsellPurchase;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.Logger;
import com.altarel.util.NotificationListener;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This annotation only silences lint; it does not guard calls on older API levels at runtime.
 */
@TargetApi(18)
public final class RealTimesPresenterPage extends MediaPresenterPage
        implements SurfaceHolder.Callback, Choreographer.FrameCallback,
        PreparedListener, CompositionChangeListener,
        View.OnClickListener, RealTimesPlayerControlsView.PlayerControlsHandler, ControlsActionListener,
        RealTimesPlayerControlsView.ControlsVisibilityController, ErrorListener,
        RealTimesConfigurationController.OnConfigChangeListener, RealTimesGroup.ProgressListener, EngineProgressListener,
        RealTimesSurfaceView.SurfaceViewOnDoubleTapListener, NotificationListener,
        CoachMarkPopover.CompletionHandler, BillingChannel.PurchaseFinishedHandler {

    private PowerManager.WakeLock mWakeLock = null;

    private RealTimesPlayerControlsView mPlayerControlsView;

//  ----------------------------------------------------------------------
//  RealTimes Engine / EGL
//  ----------------------------------------------------------------------

    // OpenGL ES related

    private boolean mIsEglInitComplete = false;
    private SurfaceHolder mSurfaceHolder;
    private EglCore mEglCore;
    private EglWindowSurface mDisplaySurface;

    // RealTimes Engine

    private CompositionPlayer mCompositionPlayer;
    private final Object mLock = new Object();

    // Scene/playback related

    private Composition mComposition;

    protected enum PlayerMode {
        PLAYING,
        VOICE_RECORDING
    }

    private PlayerMode mPlayerMode = PlayerMode.PLAYING;

    /**
     * Denotes whether playback is ready to be started.
     */
    private boolean mIsPlaybackReady;

    /**
     * Denotes whether playback is being requested by the user.
     */
    private boolean mIsPlaybackRequested;

    /**
     * Denotes whether playback has completely ended.
     */
    private boolean mIsPlaybackCompleted;
    private boolean mIsUserSeeking;
    private boolean mIsUserRequestedPause;
    private long mCurrentDuration;

    private ViewGroup mPlaybackPausedOverlay;
    private ViewGroup mRecordingPausedOverlay;
    private ViewGroup mPlaybackCompletionOverlay;
    private ViewGroup mRecordingCompletionOverlay;
    private ImageView mWatermarkOverlay;

    private Runnable mAnimateRecordingButtonRunnable;

    /**
     * Incremented for every resolve request, including ones made while no group is bound.
     */
    private int mCompositionResolveRequestCnt;

    private boolean mIsNetworkDisconnected;

    // True until the first composition resolve has been handled.
    private boolean mIsInitialResolve = true;

    // When set, the last saved data is updated once the next composition resolve completes.
    private boolean mUpdateLastSavedDataOnCompositionResolve = false;

    // When set, the group is saved to the media library once the next composition resolve completes.
    private boolean mSaveResetGroupOnCompositionResolve;

    private int mAddPhotoCounter = 0;
    private int mAddVideoCounter = 0;
    private int mRemovePhotoCounter = 0;
    private int mRemoveVideoCounter = 0;
    private int mVideoPlayCount = 1;
    private int mSelectFilterCount, mSelectMusicCount, mSelectTransitionCount;

    private int mSelectContentCount;
    private boolean mTitleEdited;
    private boolean mSaved;
    private boolean mSavedAs;
    private boolean mReorder;

    private int mRemixCount;

    private int mTrimCount = 0;

    private int mDuplicateSceneCount = 0;

    private View mCancelUpsellHeaderOverlayButton;
    private StoryPreviewUpgradePopover mStoryPreviewUpgradePopover;

    private void performSaveAction() {
        // For a story preview the upgrade popover is shown instead of the action.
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

    private void performShareAction() {
        if (shouldShowStoryPreviewUpgradePopover()) {
            showStoryPreviewUpgradePopover(false);
        } else {
            // Unlike the save actions, no listener is attached here.
            MediaActionViewController actionController = new MediaActionViewController();
            Selection selection = new Selection(getBoundMediaEntity());
            actionController.setSelection(selection, null);
            actionController.performAction(1);
        }
    }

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

    private void hidePlaybackPausedOverlay() {
        if (mPlaybackPausedOverlay != null) {
            mIsUserRequestedPause = false;
            // The pause flag is cleared at once, but the overlay is hidden later on the view's
            // queue. The runnable checks the field again because it may be null by the time it
            // runs.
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

    private void hideWatermarkOverlay() {
        if (mWatermarkOverlay != null) {
            mWatermarkOverlay.post(new Runnable() {
                @Override
                public void run() {
                    mWatermarkOverlay.setVisibility(View.GONE);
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
        // One lock guards EGL and player creation, so concurrent callers cannot create two
        // players. initEgl takes the same lock again, which works because Java monitors are
        // reentrant.
        synchronized (mLock) {
            // At most one player is ever created, and later calls do nothing. Creation goes ahead
            // if either the composition or the display surface exists.
            if (mCompositionPlayer != null || (mComposition == null && mDisplaySurface == null)) {
                return;
            }
            if (!mIsEglInitComplete) {
                initEgl();
            }
            // initEgl returns early while no surface holder is set, so this second check is
            // needed. Player creation is then left to a later call.
            if (!mIsEglInitComplete) {
                Logger.warn("RP-RealTimes", "InitCompositionPlayer skipping init since EGL init is not complete!");
                return;
            }

            Activity activity = App.getInstance().getCurrentActivity();

            mCompositionPlayer = new CompositionPlayer(mDisplaySurface, mComposition, activity);
            // The prepared and change listeners are attached before prepareAsync so the
            // preparation callback has a target.
            mCompositionPlayer.setPreparedListener((PreparedListener) this);
            mCompositionPlayer.setCompositionChangeListener((CompositionChangeListener) this);
            mCompositionPlayer.prepareAsync(mWakeLock);

            mCompositionPlayer.setControlsActionListener((ControlsActionListener) this);
            mCompositionPlayer.setErrorListener((ErrorListener) this);
            mCompositionPlayer.setProgressListener(this);
            // This schedules a single doFrame call on the next display frame; each further frame
            // needs its own post.
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    /**
     * Initialize the EGL environment and surface.
     */
    private void initEgl() {

        synchronized (mLock) {
            // EGL is set up once per surface holder, and a null holder leaves it uninitialised.
            if (mIsEglInitComplete || mSurfaceHolder == null) {
                return;
            }

            mEglCore = new EglCore(null, 3);

            mDisplaySurface = new EglWindowSurface(mEglCore, mSurfaceHolder.getSurface(), true, false);

            // GLES20 calls act on the context current on the calling thread, so the surface must
            // be made current before the state changes below.
            mDisplaySurface.makeCurrent(false);

            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDisable(GLES20.GL_CULL_FACE);

            EglCore.checkEglError("Main Activity EGL check");

            // The flag is set only after every step succeeds. If a step throws, it stays false and
            // the next call tries again.
            mIsEglInitComplete = true;
        }
    }

    private boolean isPlaybackCompletionOverlayActive() {
        return mPlaybackCompletionOverlay != null && mPlaybackCompletionOverlay.getVisibility() == View.VISIBLE;
    }

    private boolean isStoryPreview() {
        MediaEntity entity = getBoundMediaEntity();
        // A null bound entity is never a story preview.
        return entity != null && entity.isMarked();
    }

    private void loadStoryUpsellHeaderOverlay() {
        LayoutInflater layoutInflater = App.getInstance().getCurrentActivity().getLayoutInflater();
        View viewGroup = layoutInflater.inflate(R.layout.realtimes_presenter_page_upsell_header_overlay_layout, null, false);
        mUpsellHeaderOverlay = (ViewGroup) viewGroup;
        setupUpsellHeaderOverlay();

        mUpsellHeaderOverlayButton.setOnClickListener(this);
        mCancelUpsellHeaderOverlayButton = mUpsellHeaderOverlay.findViewById(R.id.top_upsell_view_button_dismiss);
        mCancelUpsellHeaderOverlayButton.setOnClickListener(this);
    }

    private void offerUpgradePreviewStory() {
        PurchaseViewController<GooglePlayPurchase> purchaseViewController = new StoryUpsellPurchase();
        purchaseViewController.setProperty("Origination", "Story_Upsell_Banner");
        purchaseViewController.setPurchaseFinishListener(new PurchaseViewController.PurchaseFinishListener() {
            @Override
            public void purchaseViewDidFinish(int result) {
                // Any result other than 2 counts as an upgrade and dismisses the popover.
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
        // For example, a group holding {A, B, C} with scenes using {B, C, D} loses A and gains D.
        // Set membership follows MediaItem equality, and duplicates collapse.
        Set<MediaItem> contentMediaItems = extractMediaItems(scenes);
        Set<MediaItem> groupMediaItems = extractMediaItems(realTimesGroup);

        // MediaItems in the group that no scene uses
        Set<MediaItem> itemsToRemove = new HashSet<>(groupMediaItems);
        itemsToRemove.removeAll(contentMediaItems);

        // MediaItems used by scenes that the group does not hold yet
        Set<MediaItem> itemsToAdd = new HashSet<>(contentMediaItems);
        itemsToAdd.removeAll(groupMediaItems);

        // Both difference sets are computed before the group changes, so removals cannot affect
        // what gets added.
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
        // Only scenes with an available segment whose item ID is in the map are rebound. All other
        // scenes keep their current item.
        for (SceneSelection sceneSelection : sceneSelectionsNeedingItem) {
            if (sceneSelection.isSegmentAvailable()) {
                MediaItem mediaItem = itemsById.get(sceneSelection.getSegment().getItem().getId());
                if (mediaItem != null) {
                    sceneSelection.getSegment().setItem(mediaItem);
                }
            }
        }
    }

    private void reportRealTimesCreatorEvent() {
        // This requires the bound entity to be a non-null RealTimesGroup.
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
        // Integer division truncates: 65400 becomes 65.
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

        EventTracker.getInstance().trackEvent(eventBuilder);

    }

    /**
     * Causes playback to be paused.
     *
     * @param isUserRequestedPause true if the pause was requested by the user, otherwise false.
     * @return true if a request has been made to pause playback, otherwise false.
     */
    private boolean requestPause(boolean isUserRequestedPause) {
        // Nothing changes and false is returned while seeking, when playback isn't requested or
        // ready, or when no player exists.
        if ((mIsUserSeeking) ||
                (mIsPlaybackRequested == false) ||
                (mIsPlaybackReady == false) ||
                (mCompositionPlayer == null)) {
            return false;
        }

        mIsUserRequestedPause = isUserRequestedPause;

        showOverlay(-1);  // Show an overlay right from the get go.
        // The request flag is cleared before the player is paused, so later pause calls are no-ops
        // until playback is requested again.
        mIsPlaybackRequested = false;
        mCompositionPlayer.pause();
        // In voice recording mode the screen stays on and the recording button animation is
        // stopped. Only a user pause shows the recording paused overlay.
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

    private boolean requestPlayback() {

        // Playback cannot start while the user is seeking.
        if (mIsUserSeeking) {
            return false;
        }

        setKeepScreenOn(true);
        mIsPlaybackCompleted = false;
        mIsPlaybackRequested = true;

        ImageManager.getInstance().cancelPendingRequests();

        setControlsFrameVisible(true);
        // When disconnected, initialization is restarted and false is returned. The request flag
        // and keep-screen-on both stay set.
        if (mIsNetworkDisconnected) {
            startCompositionInitialization();
            return false;
        }

        showProgress(false);
        boolean success = startVideoIfNeeded();
        // Keep-screen-on is reverted only when the video could not be started.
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
            // The counter is incremented under the lock before the null check, so a request is
            // counted even when no group is bound.
            mCompositionResolveRequestCnt++;

            group = (RealTimesGroup) getBoundMediaEntity();
            if (group == null) {
                return;
            }
        }
        group.resolvePlayableComposition(this, new RealTimesGroup.CompositionListener() {
            @Override
            public void realTimesGroupDidResolvePlayableComposition(final RealTimesGroup group,
                                                                    final Composition composition,
                                                                    final Throwable error) {
                // The result is handled on the UI thread no matter which thread delivers it, so
                // view and flag changes below happen there.
                RealTimesPresenterPage.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The save runs before the bound-entity check, so it happens even if the
                        // page has been unbound by then. An exception from the save is dropped and
                        // handling continues.
                        if (mSaveResetGroupOnCompositionResolve) {
                            // save will happen even if resolve fails
                            mSaveResetGroupOnCompositionResolve = false;

                            try {
                                MediaLibrary.getInstance().save(group, null);
                            } catch (Exception ex) {
                            }
                        }


                        // Returning here leaves the update-last-saved-data flag set, so the next
                        // resolve that finds a bound entity performs it.
                        MediaEntity groupCurrentOnScreen = getBoundMediaEntity();
                        if (groupCurrentOnScreen == null) {
                            return;
                        }

                        if (mUpdateLastSavedDataOnCompositionResolve) {
                            updateLastSavedData(group);
                            mUpdateLastSavedDataOnCompositionResolve = false;
                        }

                        // Sync and the purchase checks run only for the first resolve. The flag is
                        // cleared right after the purchase flow is started, not when it finishes,
                        // so later resolves skip these checks even while a flow is still open.
                        if (mIsInitialResolve) {
                            if (AppConfiguration.getInstance().isDeviceSyncEnabled()) {
                                DeviceManager2.getInstance().syncGroup(group);
                            }

                            if (group.isEditable() || AppConfiguration.getInstance().isEditingEnabled()) {
                                if (composition != null && AppConfiguration.getInstance().requiresPurchaseCheck(group)) {
                                    final Runnable mPostPurchaseRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            requestPlayback();
                                        }

                                    };

                                    User.AccountType accountType = UIUtils.getAccountType();

                                    int compositionEnd = composition.getMaxTrackEnd();

                                    // Unlimited account types skip all duration checks.
                                    if (accountType == User.AccountType.UNLIMITED || accountType == User.AccountType.UNLIMITED_STORIES) {
                                        handlePostResolveCompositionAvailabilityCheck(group, composition, error);

                                    } else {
                                        boolean canOfferUpsell = UIUtils.canOfferUpsell();

                                        // Playback proceeds only when an upsell can be offered, a
                                        // FREE account's composition ends within the free limit
                                        // plus a 1000 tolerance, and a PREMIUM account's
                                        // composition ends within the premium limit (or that limit
                                        // is disabled). If the free limit were 30000, an end of
                                        // 31000 would pass and 31001 would not.
                                        if (canOfferUpsell
                                                && (accountType != User.AccountType.FREE
                                                        || compositionEnd <= Theme.getFreeDurationLimit() + 1000L)
                                                && (accountType != User.AccountType.PREMIUM
                                                        || !UIUtils.isPremiumLimitEnabled()
                                                        || compositionEnd <= Theme.getPremiumDurationLimit())) {
                                            handlePostResolveCompositionAvailabilityCheck(group, composition, error);
                                        } else if (group.isUnlocked() && compositionEnd <= Theme.getPremiumDurationLimit()) {
                                            handlePostResolveCompositionAvailabilityCheck(group, composition, error);
                                        } else {
                                            // The origination depends only on whether the
                                            // composition ends past the premium limit.
                                            int origination = ((compositionEnd > Theme.getPremiumDurationLimit()) ? 3 : 2);

                                            PurchaseFlow flow = new PurchaseFlow(origination, new PurchaseViewController.PurchaseFinishListener() {

                                                @Override
                                                public void purchaseViewDidFinish(int storyPurchaseResult) {
                                                    // A result of 2 re-resolves the group with limited
                                                    // options instead of continuing. A result of 0 also
                                                    // passes the runnable that restarts playback. Any
                                                    // other result goes straight to the availability
                                                    // check.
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
                                // A group that is not editable, with editing disabled, has its
                                // last saved data recorded before the availability check.
                                updateLastSavedData(group);
                                handlePostResolveCompositionAvailabilityCheck(group, composition, error);
                            }

                            mIsInitialResolve = false;
                        } else {
                            handlePostResolveCompositionAvailabilityCheck(group, composition, error);
                        }
                    }
                });

            }
        });
    }

}
