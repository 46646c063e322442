package com.altarel.IMP.activity.gallery;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Handler;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import common.app.api.jobs.JobManager;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.configuration.VerizonAppConfig;
import com.altarel.IMP.configuration.VerizonPlusAppConfig;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibrarySaveListener;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.UpdateOperation;
import com.altarel.IMP.purchase.BillingChannel;
import com.altarel.IMP.purchase.VerizonPartnerBilling;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.AudioItemResolver;
import com.altarel.IMP.realtimes.engine.AudioExtractor;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.IMP.realtimes.engine.ErrorListener;
import com.altarel.IMP.realtimes.engine.EngineProgressListener;
import com.altarel.IMP.realtimes.engine.ControlsActionListener;
import com.altarel.IMP.realtimes.engine.PreparedListener;
import com.altarel.IMP.realtimes.engine.CompositionChangeListener;
import com.altarel.IMP.realtimes.notifications.RTNotificationService;
import com.altarel.IMP.ui.action.ActionSet;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.PermissionHelper;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.NotificationListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * MediaPresenterPage subclass responsible for displaying a RealTimes preview.
 */
@TargetApi(18)
public final class RealTimesPresenterPage extends MediaPresenterPage implements SurfaceHolder.Callback,
        Choreographer.FrameCallback, PreparedListener, CompositionChangeListener, View.OnClickListener,
        RealTimesPlayerControlsView.PlayerControlsHandler, ControlsActionListener,
        RealTimesPlayerControlsView.ControlsVisibilityController, ErrorListener,
        RealTimesConfigurationController.OnConfigChangeListener,
        RealTimesGroup.ProgressListener, EngineProgressListener, RealTimesSurfaceView.SurfaceViewOnDoubleTapListener,
        NotificationListener, CoachMarkPopover.CompletionHandler, BillingChannel.PurchaseFinishedHandler {
    private boolean mIsPlaybackStopped = true;
    private PhotoExtractor.Scaling mScaleMode = PhotoExtractor.Scaling.aspectFit;
    private boolean mWasPausedBeforeEdit;
    private Composition mComposition;
    private CompositionPlayer mCompositionPlayer;
    private boolean mIsPlaybackReady;

    private RealTimesPlayerControlsView mPlayerControlsView;
    private ViewGroup mControlsFrame;
    private ViewGroup mPlaybackPausedOverlay;

    private int mFooterTotalHeight;
    private int mHeaderTotalHeight;

    private int mSelectMusicCount;
    private int mSelectFilterCount;
    private int mSelectTransitionCount;

    private RealTimesGroup mOriginalRTGroup;
    private MediaItem mRecordingAudioItem;

    private Theme mLastSavedTheme;

    private void toggleAspectMode() {
        if (mCompositionPlayer != null) {
            // The scale mode toggles only while playback is prepared and running; otherwise the
            // call does nothing. mScaleMode takes the player's return value, so it follows the
            // mode the player reports.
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
        try {
            group.beginUpdate();
            group.setDisplayTitle(newTitle);

            MediaQuery mediaQuery = new MediaQuery(1);
            // The in-memory title and the stored entity, matched by persistent id, are both
            // updated. Changing only one would leave them out of step.
            mediaQuery.addPredicate(new MediaPropertyPredicate(group.getPersistentId(), MediaEntity.PERSISTENT_ID_KEY, 0));

            List<UpdateOperation> updateOperationList = new ArrayList<UpdateOperation>(1);
            UpdateOperation updateTitle = new UpdateOperation(newTitle, MediaEntity.TITLE_KEY, UpdateOperation.OperationType.SET);
            updateOperationList.add(updateTitle);

            MediaLibrary.getInstance().updateEntities(mediaQuery, updateOperationList, new MediaLibrarySaveListener() {
                @Override
                public void mediaLibraryDidSave(MediaLibrary mediaLibrary, Exception e) {
                    // endUpdate runs in the save callback whether or not e is set. The
                    // beginUpdate/endUpdate pair spans the asynchronous library write.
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
        try {
            final MediaEntity mediaEntity = getBoundMediaEntity();
            // The cast requires a RealTimesGroup. A story with no items gets no play date.
            if (IMPUtil.isEmpty(((RealTimesGroup)mediaEntity).getStoryItems())) {
                return;
            }
            mediaEntity.beginUpdate();
            // One Date is used for the in-memory fields and both stored fields, so the play and
            // modification times match exactly.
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

            MediaLibrary.getInstance().updateEntities(mediaQuery, updateOperationList, new MediaLibrarySaveListener() {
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
        // A new Theme is built from the group's current theme and kept apart from the group's own
        // instance.
        mLastSavedTheme = new Theme(group.getOrCreateTheme());
    }

    /**
     * Adjusts the paused overlay padding to the header and footer when controls are showing/hiding.
     * @param visible flag to determine which padding to apply.
     */
    private void updateOnPausedOverlayPosition(boolean visible) {
        if (mPlaybackPausedOverlay != null) {
            // When controls are hidden, the overlay loses its top and bottom padding. Left and
            // right padding are kept.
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
                // 8388608 equals 1 << 23, a single bit. Setting and clearing use the same mask, so
                // the two branches differ only in operation type.
                updateMarkedValue = new UpdateOperation(Integer.valueOf(8388608), MediaEntity.FLAGS_KEY,
                        UpdateOperation.OperationType.BIT_SET);
            }
            else {
                updateMarkedValue = new UpdateOperation(Integer.valueOf(8388608), MediaEntity.FLAGS_KEY,
                        UpdateOperation.OperationType.BIT_CLEAR);
            }
            updateOperationList.add(updateMarkedValue);

            MediaLibrary.getInstance().updateEntities(mediaQuery, updateOperationList, new MediaLibrarySaveListener() {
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
        RealTimesGroup boundStory = (RealTimesGroup)getBoundMediaEntity();

        // Clear preview state on group bound to this controller.
        updatePreviewState(boundStory, false);

        // The bound story is cleared and stable-saved before the other preview stories. Promotions
        // are cancelled only after every story is cleared.
        saveStableState(boundStory);

        // Clear preview state on all remaining preview stories.
        for (RealTimesGroup story : queryForAllPreviewStories()) {
            updatePreviewState(story, false);
        }
        RTNotificationService.cancelPreviewStoryPromotions();
    }

    public void autoSaveStory() {
        RealTimesGroup boundStory = (RealTimesGroup)getBoundMediaEntity();
        RealTimesGroup group = new RealTimesGroup(boundStory);

        // The library state is read before persistTheme. These first steps sit outside the try, so
        // their exceptions propagate.
        int state = boundStory.getLibraryState();
        boundStory.setSceneSelectionCount(boundStory.getOrCreateTheme().getSceneSelectionCount());
        boundStory.persistTheme();
        try {
            // The insertion date is set only for a story that is still new.
            if (boundStory.isNew()) {
                group.setLibraryInsertionDate(new Date());
            }
            group.setFlags(64);
            group.setPersistentId(boundStory.getPersistentId());
            group.setDeviceId(boundStory.getDeviceId());

            List<MediaEntity> deleteList = new ArrayList<>();
            deleteList.add(group);
            MediaLibrary.getInstance().saveEntities(deleteList, null, 8, state, 4, null);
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
        // mOriginalRTGroup keeps the instance passed in, while the page is bound to a new
        // RealTimesGroup built from it. The theme is refreshed first, so the new group is built
        // after the refresh.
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
        // Playback restarts only when the coach mark was closed with save.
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
        // The counter counts selections, including ones whose delayed apply later fails.
        mSelectMusicCount++;
        if (didResultOfPurchase) {
            // A purchase forces this flag to true, so a later cancel does not auto-resume
            // playback.
            mWasPausedBeforeEdit = true;
        }

        mPlayerControlsView.hideConfigurationFrame(false);
        // The theme change runs on the view's UI thread 330 ms after the frame is hidden. Any
        // exception inside is swallowed, so neither the save nor the engine reset happens and
        // nothing is logged.
        mPlayerControlsView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Theme theme = getTheme();
                    String gpid = audioItem.getGlobalPersistentId();

                    theme.setAudio(gpid, audioType);
                    // After a purchase, the gpid is recorded as one-time purchased unless the
                    // result is 2. The audio selection itself is stored in both cases.
                    if (didResultOfPurchase && executedPurchaseResult != 2) {
                        theme.addOneTimePurchasedGpid(gpid);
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
        mPlayerControlsView.hideConfigurationFrame(false);
        // The cancel path resumes only if playback was not paused before editing. If the player is
        // prepared it presses play; otherwise it rebuilds the engine.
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
        final Theme theme = getTheme();

        // Get audio start time
        final int startSeconds = theme.getAudioStartTime();

        AudioTrack currentAudioTrack = mComposition.getCurrentAudioTrack();
        TrackSection section = currentAudioTrack.getSectionAt(0);

        // Build single-section AudioTrack to represent the selected audio track
        AudioTrack audioTrack = new AudioTrack(currentAudioTrack.getTrackType());
        AudioTrackSection audioTrackSection = new AudioTrackSection(section.getUrl(),
                0, -1, 0, -1, AudioTrackSection.AudioEffect.None, 0);
        int duration = AudioExtractor.getDuration(section);
        // The -1 end values passed to the constructor are replaced by the full duration, so source
        // and target both span the whole file with no trimming. Only section 0's URL is used.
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
        // If both names are present, the result is "Title - Alternative". With only the
        // alternative name, that name is used. With neither, title is passed on as returned.
        if (hasAlternativeName && hasTitle) {
            title += " - " + alternativeTrackName;
        } else if (hasAlternativeName) {
            title = alternativeTrackName;
        }

        waveformController.setTrackName(title);
        waveformController.setAudioTrack(audioTrack);
        // The theme stores whole seconds and the waveform takes milliseconds: 12 seconds becomes
        // 12000.
        waveformController.setAudioStartPosition(startSeconds * 1000);


        ViewController.PresentationCompletionHandler handler = new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {

                // Only result 1 applies the new start time; any other result leaves the theme
                // unchanged.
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

        mSelectFilterCount++;
        if (didResultOfPurchase) {
            mWasPausedBeforeEdit = true;
        }
        mPlayerControlsView.hideConfigurationFrame(false);

        mPlayerControlsView.postDelayed(new Runnable() {
            private void applyFilterChange() {

                // With a live player, the filter is applied to both the composition and the player
                // so they stay consistent. Without a player, the engine is rebuilt from the saved
                // theme.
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
        // Config controls stay disabled while the music selector is in edit mode.
        mPlayerControlsView.setConfigControlsEnabled(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void configRequestAudioFromVideoAudioTrack() {
        final RealTimesGroup rtg = (RealTimesGroup) getBoundMediaEntity();

        SelectVideoForRealtimesAudioViewController viewController = new SelectVideoForRealtimesAudioViewController();
        viewController.setStory(rtg);
        viewController.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {

                if (result == 1) {

                    MediaEntity selectedVideo = ((SelectVideoForRealtimesAudioViewController) viewController).getSelectedVideo();

                    // Videos shorter than 3, in the units getDuration returns, are rejected with
                    // an error, and the music count is not incremented. The cast requires the
                    // selected entity to be a MediaItem.
                    if(((MediaItem)selectedVideo).getDuration() < 3){

                        showSelectedAudioFromVideoHasNoMinLengthError();

                    } else {

                        mSelectMusicCount++;
                        mPlayerControlsView.hideConfigurationFrame(false);
                        mPlayerControlsView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    rtg.getOrCreateTheme().setAudioFromVideo(selectedVideo.getGlobalPersistentId());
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

        try {
            // The try guards only the post call. An exception thrown inside run() happens later on
            // the view's message queue and is not caught here.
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
        RealTimesGroup rtg = (RealTimesGroup) getBoundMediaEntity();
        // The recording item is created before the permission check, so both the granted and the
        // already-permitted paths use it.
        mRecordingAudioItem = AudioItemResolver.createRecordingItem(rtg);

        // Request the record-audio permission first if it is still needed
        App app = App.getInstance();
        if (app.shouldRequestPermission("android.permission.RECORD_AUDIO") == true) {
            app.requestPermission("android.permission.RECORD_AUDIO", new PermissionHelper.PermissionRequestListener() {
                @Override
                public void onRequestCompleted(String[] permissions, boolean[] grantResults) {
                    // Only the first result is checked because exactly one permission is
                    // requested. On denial nothing happens, although mRecordingAudioItem has
                    // already been created.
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

        try {
            mPlayerControlsView.post(new Runnable() {

                @Override
                public void run() {
                    RealTimesGroup rtg = (RealTimesGroup) getBoundMediaEntity();
                    // Deletion publishes the theme and then saves it, both on the UI thread.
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

        mSelectTransitionCount++;
        if (didResultOfPurchase) {
            mWasPausedBeforeEdit = true;
        }
        mPlayerControlsView.hideConfigurationFrame(false);

        mPlayerControlsView.postDelayed(new Runnable() {
            private void applyTransitionChange(int inputAngle) {

                // This has the same rule as the filter path: apply the transition live when a
                // player exists, otherwise rebuild.
                if (mCompositionPlayer != null) {
                    mComposition.setTransition(transition, inputAngle);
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

                    // Java's % keeps the dividend's sign, so the angle ranges from -3 to 3, not 0
                    // to 3. For example, seed 10 gives 2 and seed -7 gives -3. It is read before
                    // the transition is stored and captured as final for the delayed callback.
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
        ActionSet ret = super.createAllowedActionSet(type);
        RealTimesGroup boundStory = (RealTimesGroup)getBoundMediaEntity();

        boolean isPremiumSubscriber = AppConfiguration.getCurrent() instanceof VerizonAppConfig
                || AppConfiguration.getCurrent() instanceof VerizonPlusAppConfig;
        if (isPremiumSubscriber && VerizonPartnerBilling.isPartnerBillingActive()) {
            // Action 40 is added only for the two config classes and only while partner billing is
            // active.
            ret.addAction(40);
        }

        ret.addAction(31);

        ret.remove(4);
        ret.remove(5);
        ret.remove(18);
        ret.remove(20);
        ret.remove(1);

        AppConfig config = AppConfiguration.getCurrent();

        if (JobManager.getInstance().getJobsForEntity(boundStory).isEmpty() == false) {
            // Action 31 is added unconditionally above and removed here while any job exists for
            // the story, so the add must come before this check.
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
        int layoutId = R.layout.realtimes_presenter_footer_layout;
        // With a null parent, the root element's layout_ attributes are not applied at inflation
        // time.
        ViewGroup layout = (ViewGroup) inflater.inflate(layoutId, null,
                false);
        mPlayerControlsView = (RealTimesPlayerControlsView) layout.findViewById(R.id.media_overlay);
        mPlayerControlsView.setPlayerControlsHandler(this);
        mPlayerControlsView.setVisibilityController(this);
        mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.STOPPED);
        mControlsFrame = (ViewGroup) layout.findViewById(R.id.controls_frame);
        mPlayerControlsView.setSeekBarEnabled(false);

        // The page starts stopped with every editing control disabled; of the controls configured
        // here, only the volume bar is allowed.
        mPlayerControlsView.setTitleButtonEnabled(false);
        mPlayerControlsView.setRemixButtonEnabled(false);
        mPlayerControlsView.setConfigButtonEnabled(false);
        mPlayerControlsView.setFilterMusicButtonEnabled(false);
        mPlayerControlsView.setFilterContentButtonEnabled(false);
        mPlayerControlsView.setCanDisplayVolumeBar(true);

        setHeaderOptionsEnabled(false);

        return layout;
    }
}
