/*
 * Drives the two configuration panels of a group's player controls: a theme panel where a filter
 * and a transition are chosen, and a music panel carousel where the audio track is chosen. Each
 * panel is inflated once on demand, tagged with its ConfigurationSelection, cached, and then shown
 * or hidden as the selection changes. setInitialSelection replays the theme's stored filter,
 * transition and audio gpid as programmatic clicks while mIsInitializing is raised, so listener
 * callbacks are suppressed. The music carousel places special tracks (narration, audio from video)
 * at its front, followed by bundled, featured and local tracks; their gpids are persisted in
 * AppSettings, and featured and local tracks are resolved from the media library by an AsyncTask.
 * User choices, purchase outcomes, cancels and requests for narration or audio-from-video tracks
 * flow out through OnConfigChangeListener.
 */
package com.altarel.IMP.activity.gallery;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.medialibrary.EditableMediaItem;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.medialibrary.MediaSortOrder;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.engine.AudioExtractor;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.view.HorizontalMultiView;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.MediaItemDownloadViewController;
import com.altarel.IMP.ui.viewcontroller.Prompt;
import com.altarel.IMP.ui.viewcontroller.TileIcons;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;
import com.altarel.util.URL;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Implements NotificationListener so it can receive the music picker's finish notification;
 * handleNotification turns that into the local-track selection flow. The constructor registers for
 * it, and the registration is removed at the end of doCleanup.
 */
public class RealTimesConfigurationController implements NotificationListener
{
    // interface

    public interface OnConfigChangeListener
    {
        /**
         * Reports a new filter. didPurchase and purchaseResult are false and 0 for a direct
         * selection. When the choice went through PurchaseFlow, they are true and that flow's
         * result code.
         */
        void configFilterTypeDidChange(RealTimesFilter filterType, boolean didPurchase, int purchaseResult);
        /**
         * Same contract as configFilterTypeDidChange, applied to the transition carousel.
         */
        void configTransitionTypeDidChange(RealTimesTransition transitionType, boolean didPurchase, int purchaseResult);
        /**
         * Reports the chosen audio item together with an asset type. For a carousel tap, that type
         * is the one stamped by the tapped tile's listener. The add-tracks flows pass an explicit
         * type instead.
         */
        void configAudioTrackDidChange(MediaItem item, Theme.AudioAssetType trackSource,  boolean didPurchase, int purchaseResult);
        /**
         * Also sent when a prompt, picker or alert is dismissed without a change, when the close
         * button is tapped, and when remove mode finishes with nothing removed.
         */
        void configAudioTracksDidCancelChange(boolean didPurchase, int purchaseResult); // in case for some reason the users selects a music track and then cancels
        /**
         * Fired by the edit-audio button. The controller keeps no start time itself; the listener
         * owns that editing.
         */
        void configEditAudioStartTime();
        /**
         * Sent from switchMusicSelectorToEditMode, after the delete buttons are shown and the
         * remove-mode flag is already set.
         */
        void configMusicSelectorWillEnterEditMode();
        /**
         * Sent when the record voice narration choice is picked from the add-tracks prompt.
         * Creating the track is left entirely to the listener.
         */
        void configRequestVoiceNarrationAudioTrack();
        /**
         * Sent from removeTrack after the narration item has been dropped from this controller's
         * field. It is also sent when adjustSpecialTracks finds the narration gone from the theme.
         */
        void configRequestVoiceNarrationAudioTrackDeletion();
        /**
         * Sent when the audio-from-video choice is picked from the add-tracks prompt. That choice
         * is offered only when AppConfiguration allows it for the group.
         */
        void configRequestAudioFromVideoAudioTrack();
        /**
         * Sent from removeTrack after the audio-from-video item has been cleared from this
         * controller's field.
         */
        void configRequestAudioFromVideoTrackDeletion();
    }

    // data - members

    public static final int SELECTED_TRACKS_START_POSITION = 0;
    /**
     * hasSelectedLocalMusicTrackMinLength compares this against AudioExtractor.getSourceLength
     * with an inclusive test.
     */
    public static final int SELECTED_LOCAL_TRACK_MIN_LENGTH = 3000; // min length a selected local track must have
    /**
     * Request code used every time the system audio picker is launched with
     * startActivityForResult: from the add-tracks menu and from both reselect alerts.
     */
    public static final int MUSIC_PICKER_REQUEST_CODE = 1;

    /**
     * Asset type stamped by the most recently tapped carousel listener just before
     * onAudioAssetViewClick runs. applyMusic forwards this field to the listener, so any selection
     * routed through a tile's listener reports the type matching that tile.
     */
    protected Theme.AudioAssetType mAudioAssetType;

    /**
     * AppSettings keys under which each selected-track list is stored as a list of global
     * persistent ids. saveSelectedTrackGpIdsToPrefs rewrites the whole list under its key each
     * time.
     */
    public static final String SELECTED_FEATURED_TRACKS_GPIDS_NAME = "selected_featured_tracks_gpids";
    public static final String SELECTED_BUNDLED_TRACKS_GPIDS_NAME = "selected_bundled_tracks_gpids";
    public static final String SELECTED_LOCAL_TRACKS_GPIDS_NAME = "selected_local_tracks_gpids";

    // Track source types offered in the 'add tracks' menu
    private static final int TRACKS_SOURCE_TYPE_MY_MUSIC = 0;
    /**
     * These values serve only as prompt choice values and as switch keys in
     * handleTracksSourceTypeSelection, so they just need to be distinct. The order of the menu
     * comes from getPromptForTracksSourceType, not from these numbers.
     */
    private static final int TRACKS_SOURCE_TYPE_REALTIMES_FEATURED_TRACKS = 1;
    private static final int TRACKS_SOURCE_TYPE_RECORD_VOICE_NARRATION = 3;
    private static final int TRACKS_SOURCE_TYPE_AUDIO_FROM_VIDEO = 2;

    /**
     * Single receiver of change events. It is null until setListener is called and is set back to
     * null by doCleanup.
     */
    private OnConfigChangeListener mListener;

    /**
     * Carousels built by initThemeConfigUI. Both stay null until the theme panel is first
     * inflated, which is why setInitialSelection tests them before looking up tiles.
     */
    private HorizontalMultiView mFiltersList;
    private HorizontalMultiView mTransitionsList;
    /**
     * Cache of inflated panel roots keyed by selection, so initUI reuses an entry instead of
     * inflating again. The capacity of 2 covers the theme panel and the music panel.
     */
    private HashMap<RealTimesPlayerControlsView.ConfigurationSelection, ViewGroup> mRootViews;
    /**
     * Selection currently on screen. initUI hides the old panel by finding this value as a view
     * tag, so it must update this field only after that lookup.
     */
    private RealTimesPlayerControlsView.ConfigurationSelection mConfig;
    /**
     * Frame that holds every inflated panel. Its post() defers initUI, and its context is used to
     * create inflaters. doCleanup removes its children and drops the reference.
     */
    private ViewGroup mConfigContentFrame;
    private TextView mFiltersButton;
    private TextView mTransitionsButton;
    /**
     * Theme of the group. It supplies the stored filter, transition, audio gpid and special-track
     * gpids, and it is set to null by doCleanup.
     */
    private Theme mTheme;
    /**
     * Current theme selections. They are compared by reference to ignore re-taps, and they are
     * used as tags to find the highlighted tile that must be cleared.
     */
    private RealTimesFilter mCurrentFilterSelection;
    private RealTimesTransition mCurrentTransitionSelection;

    // Featured tracks
    private boolean mIsInitializing;
    /**
     * Currently highlighted music item. onAudioAssetViewClick and changeSelectedTrack skip their
     * work when the same object is chosen again.
     */
    private MediaItem mCurrentMusicSelection;
    /**
     * Gpid of the theme's current audio. setInitialSelection loads it, and every selection
     * refreshes it. The carousel update methods use it to reselect a track after rebuilding their
     * tiles.
     */
    private String mCurrentAssetGpid;
    private HorizontalMultiView mMusicList;
    /**
     * Per-source selected tracks. The featured and local lists start empty and are filled
     * asynchronously, so lookups made during the initial build find nothing in them yet.
     */
    private List<MediaItem> mSelectedFeaturedTracks;
    private List<MediaItem> mSelectedBundledTracks;
    private List<MediaItem> mSelectedLocalTracks;
    /**
     * Index of the first non-special tile in mMusicList. addSelectedTrackOptions inserts from
     * here, and updateMusicListOrder sorts only from here onward, so the special tracks stay in
     * front.
     */
    private int mSelectedTracksStartPosition = SELECTED_TRACKS_START_POSITION;
    /**
     * Holds the download dialog created by the latest doDownloadFeaturedTrack call.
     */
    private MediaItemDownloadViewController mFeaturedTrackDownloadDialog;

    // Remove music track UI
    private TextView mAddTracksButton;
    private TextView mRemoveTracksButton;
    private TextView mDoneRemovingTracksButton;
    /**
     * Tile selected while mIsInitializing was true. updateMusicListOrder re-centres the carousel
     * on it after resorting.
     */
    private View mSelectedMusicListView;

    // Edit Audio start time
    private ImageButton mEditAudioButton;

    // Audio from video and voice narration
    private MediaItem mNarrationTrack;
    /**
     * Special tracks shown ahead of the other tracks. A null value means the track is absent, and
     * addSpecialTracksIfNeeded treats that as a cue to look it up in the theme again.
     */
    private MediaItem mAudioFromVideoTrack;

    /**
     * Tasks for the two asynchronous lookups. They are kept so doCleanup can cancel whichever one
     * its fetching flag shows as still running.
     */
    private GetSelectedTracksFromMediaLibraryAsyncTask mGetSelectedFeaturedTracksFromMediaLibraryAsyncTask;
    private GetSelectedTracksFromMediaLibraryAsyncTask mGetSelectedLocalTracksFromMediaLibraryAsyncTask;

    private ImageButton mCloseButton;

    private RealTimesGroup mGroup;
    /**
     * Set in onPreExecute and cleared at the end of onPostExecute. While set,
     * getSelectedFeaturedTracks or getSelectedLocalTracks will not start a second lookup of the
     * same kind.
     */
    private boolean mIsFetchingFeaturedTracksFromMediaLibrary;
    private boolean mIsFetchingLocalTracksFromMediaLibrary;

    /**
     * Width hint given to every carousel, so that filter, transition and music tiles share the
     * list_item_width dimension.
     */
    private float mListItemTargetWidth;
    /**
     * Each flag is set by removeTrack and cleared by handleEditedTracks once the matching key has
     * been saved. doCleanup also tests them before tearing anything down.
     */
    private boolean mWereFeaturedTracksRemoved; // flags for removed music tracks
    private boolean mWereBundledTracksRemoved;
    private boolean mWereLocalTracksRemoved;
    /**
     * Set by switchMusicSelectorToEditMode and reset only by doCleanup. While it is true, a tap on
     * a tile removes that track, and the add/done button saves edits instead of opening the source
     * menu.
     */
    private boolean mIsMusicSelectorInRemoveMode = false;
    /**
     * Set when a removed special track was the theme's current audio. Finishing remove mode then
     * counts as an edit even if no saved list changed.
     */
    private boolean mIsSpecialTrackDeleted;

    // data - methods

    public RealTimesConfigurationController(final RealTimesGroup group, final ViewGroup root,
            final RealTimesPlayerControlsView.ConfigurationSelection sel)
    {
        mGroup = group;
        // getOrCreateTheme guarantees that a Theme exists, so later reads of mTheme need no null
        // check until doCleanup clears it.
        mTheme = group.getOrCreateTheme();

        mRootViews = new HashMap<RealTimesPlayerControlsView.ConfigurationSelection, ViewGroup>(2);
        mConfigContentFrame = root;
        mConfig = sel;

        mListItemTargetWidth = root.getContext().getResources().getDimension(R.dimen.list_item_width); // sync item width with value in xml

        // initUI is posted rather than called directly, so it runs after this constructor has
        // assigned the click listener fields below. A direct call would wire null listeners into
        // the new tiles and buttons.
        mConfigContentFrame.post(new Runnable()
        {
            @Override
            public void run()
            {
                initUI(sel);
            }
        });

        // Narration track item listener click
        mOnClickNarrationItemListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The type must be set before onAudioAssetViewClick is called, because applyMusic
                // reports mAudioAssetType to the listener. The four listeners that follow use the
                // same pattern with their own type.
                mAudioAssetType = Theme.AudioAssetType.ASSET_TYPE_NARRATION;
                onAudioAssetViewClick(view);
            }
        };

        // AudioFromVideo track item listener
        mOnClickAudioFromVideoItemListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mAudioAssetType = Theme.AudioAssetType.ASSET_TYPE_VIDEO;
                onAudioAssetViewClick(view);
            }
        };

        // Featured track item listener
        mOnClickFeaturedTrackItemListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mAudioAssetType = Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK;
                onAudioAssetViewClick(view);
            }
        };

        // Local track item listener
        mOnClickLocalTrackItemListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mAudioAssetType = Theme.AudioAssetType.ASSET_TYPE_LOCAL_TRACK;
                onAudioAssetViewClick(view);
            }
        };


        // Bundled track item listener
        mOnClickBundledTrackListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mAudioAssetType = Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;
                onAudioAssetViewClick(view);
            }
        };

        // 'Add Tracks' button listener
        mOnClickAddMusicItemsListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // In remove mode this listener also serves the done button. It saves any removals
                // and reselects a track, or reports a cancel when nothing was removed. Outside
                // remove mode it opens the source menu.
                if (mIsMusicSelectorInRemoveMode)
                {
                    // do we have any removed tracks?
                    if (mWereBundledTracksRemoved || mWereFeaturedTracksRemoved || mWereLocalTracksRemoved || mIsSpecialTrackDeleted)
                        handleEditedTracks();
                    else // user made no changes, we just return to camera view
                    {
                        if (mListener != null)
                            mListener.configAudioTracksDidCancelChange(false, 0);
                    }
                    // Cleared after each done tap, so a later done tap with no list changes is
                    // treated as a cancel again.
                    mIsSpecialTrackDeleted = false;

                }
                else
                    showMenuForTracksSourceType();
            }
        };

        // onClick Show Remove Music Item buttons listener
        mOnClickShowRemoveMusicItemButtonsListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                switchMusicSelectorToEditMode();
            }
        };

        // Filters item listener
        mOnClickFilterItemListener = new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // Each filter tile carries its RealTimesFilter value as its tag, as set by
                // newThemeConfigItem in addFilterOptions.
                final RealTimesFilter filter = (RealTimesFilter)view.getTag();

                // Re-tapping the current filter does nothing. Identity comparison is enough here
                // because the values are enum constants.
                if (mCurrentFilterSelection != filter)
                {
                    final boolean shouldTriggerPremiumOptions = shouldTriggerPremiumOptions();

                    // Applies immediately during programmatic selection, when premium options do
                    // not apply, or when isUnlocked() returns false. Otherwise PurchaseFlow runs
                    // first, and the filter is applied from its callback.
                    if (mIsInitializing || !shouldTriggerPremiumOptions || !filter.isUnlocked())
                    {
                        applyFilter(view, filter, false, 0);
                    }
                    else
                    {
                        PurchaseFlow purchaseFlow = new PurchaseFlow(5, new PurchaseViewController.PurchaseFinishListener()
                        {
                            @Override
                            public void purchaseViewDidFinish(int resultCode)
                            {
                                // A result of 2 leaves the selection unchanged. Any other result
                                // applies the filter with didPurchase true and passes that result
                                // code on.
                                if (resultCode != 2)
                                    applyFilter(view, filter, true, resultCode);
                            }
                        });

                        purchaseFlow.start();
                    }
                }
            }
        };

        // Transitions item listener
        mOnClickTransitionItemListener = new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // Same gating and purchase handling as the filter listener, applied to the
                // transition carousel and applyTransition.
                final RealTimesTransition transition = (RealTimesTransition)view.getTag();

                if (mCurrentTransitionSelection != transition)
                {
                    final boolean shouldTriggerPremiumOptions = shouldTriggerPremiumOptions();

                    if (mIsInitializing || !shouldTriggerPremiumOptions || !transition.isUnlocked())
                    {
                        applyTransition(view, transition, false, 0);
                    }
                    else
                    {
                        PurchaseFlow purchaseFlow = new PurchaseFlow(5, new PurchaseViewController.PurchaseFinishListener()
                        {
                            @Override
                            public void purchaseViewDidFinish(int resultCode)
                            {
                                if (resultCode != 2)
                                    applyTransition(view, transition, true, resultCode);
                            }
                        });

                        purchaseFlow.start();
                    }
                }
            }
        };

        // Close button listener
        mOnClickCloseButtonListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Closing the panel is reported as a cancel with no purchase. The controller
                // changes no state of its own here.
                if (mListener != null)
                    mListener.configAudioTracksDidCancelChange(false, 0);
            }
        };

        // onClick Edit Audio start time button listener
        mOnClickEditAudioButtonListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mListener != null)
                    mListener.configEditAudioStartTime();
            }
        };

        // Paired with the removeObserver call at the end of doCleanup. The notification name must
        // match exactly in both places and in handleNotification.
        NotificationCenter.getInstance().addObserver(this, "actvitiy.music_picker.did_finish");
    }

    /**
     * Switches panels by posting initUI whenever the requested selection differs from the one
     * shown. A request for the current panel instead refreshes the special tracks and replays the
     * theme's stored choices, provided the music carousel has been built.
     */
    public void setConfig(final RealTimesPlayerControlsView.ConfigurationSelection sel)
    {
        if (mConfig != sel)
        {
            mConfigContentFrame.post(new Runnable()
            {
                @Override
                public void run()
                {
                    initUI(sel);
                }
            });
        }
        else if (mMusicList != null)
        {
            // Special tracks are synced first, so that setInitialSelection can match the audio
            // gpid against the current narration and audio-from-video items.
            adjustSpecialTracks();
            setInitialSelection();
        }
    }

    /**
     * When track removals are pending, it only saves them and reselects a track, then returns
     * before any teardown. Otherwise it releases listeners, lists, cached panels, running lookups
     * and the notification registration.
     */
    public void doCleanup()
    {
        if (mWereBundledTracksRemoved || mWereFeaturedTracksRemoved || mWereLocalTracksRemoved)
        {
            handleEditedTracks();
            return;
        }

        mOnClickFilterItemListener = null;
        mOnClickBundledTrackListener = null;
        mOnClickFeaturedTrackItemListener = null;
        mOnClickLocalTrackItemListener = null;
        mOnClickTransitionItemListener = null;
        mCurrentMusicSelection = null;
        mCurrentAssetGpid = null;
        mOnClickShowRemoveMusicItemButtonsListener = null;
        mIsMusicSelectorInRemoveMode = false;

        if (mSelectedFeaturedTracks != null)
        {
            mSelectedFeaturedTracks.clear();
            mSelectedFeaturedTracks = null;
        }

        if (mSelectedBundledTracks != null)
        {
            mSelectedBundledTracks.clear();
            mSelectedBundledTracks = null;
        }

        if (mSelectedLocalTracks != null)
        {
            mSelectedLocalTracks.clear();
            mSelectedLocalTracks = null;
        }

        // The cached panels are cleared here, and removeAllViews below detaches them from the
        // frame before the frame reference is dropped.
        if (mRootViews != null)
        {
            mRootViews.clear();
            mRootViews = null;
        }
        mTheme = null;

        if (mConfigContentFrame != null)
        {
            mConfigContentFrame.removeAllViews();

            mConfigContentFrame = null;
        }

        mListener = null;

        // A task is cancelled only while its fetching flag shows it is running. With AsyncTask,
        // cancel makes isCancelled true and onCancelled runs instead of onPostExecute, so the
        // rebuild that would read mConfigContentFrame does not happen.
        if (mIsFetchingLocalTracksFromMediaLibrary && mGetSelectedLocalTracksFromMediaLibraryAsyncTask != null)
            mGetSelectedLocalTracksFromMediaLibraryAsyncTask.cancel(true);

        if (mIsFetchingFeaturedTracksFromMediaLibrary && mGetSelectedFeaturedTracksFromMediaLibraryAsyncTask != null)
            mGetSelectedFeaturedTracksFromMediaLibraryAsyncTask.cancel(true);

        NotificationCenter.getInstance().removeObserver(this, "actvitiy.music_picker.did_finish");
    }

    /**
     * Reports the remove-mode flag. It stays true after a done tap until doCleanup resets it.
     */
    public boolean wasMusicSelectorRemoveModeOn()
    {
        return mIsMusicSelectorInRemoveMode;
    }

    public RealTimesPlayerControlsView.ConfigurationSelection getCurrentConfig()
    {
        return mConfig;
    }

    public OnConfigChangeListener getListener()
    {
        return mListener;
    }

    public void setListener(OnConfigChangeListener listener)
    {
        mListener = listener;
    }

    // private data - methods

    private void initUI(RealTimesPlayerControlsView.ConfigurationSelection sel)
    {
        // find config view
        ViewGroup newSelView = mRootViews.get(sel);
        // A cache miss means this selection's panel has never been built. It is then inflated,
        // cached and added to the frame below.
        boolean isNewView = (newSelView == null);

        if (isNewView)
        {
            // config view not found, create and insert in the frame
            newSelView = getContent(sel);
            mRootViews.put(sel, newSelView);
        }

        // hide currently selected view
        View currSelView = mConfigContentFrame.findViewWithTag(mConfig);
        // The old panel is found by the selection tag set in getContent. On the very first call,
        // mConfig already equals sel and the new panel is not yet in the frame, so nothing is
        // hidden.
        if (currSelView != null)
            currSelView.setVisibility(View.INVISIBLE);

        // show select view (in its recyclable location)
        if (isNewView)
            mConfigContentFrame.addView(newSelView);
        else
            newSelView.setVisibility(View.VISIBLE);

        // Runs once the new panel is visible and before mConfig changes. It replays clicks for
        // whichever carousels exist so far, and mConfig is set to sel afterwards.
        setInitialSelection();

        // set selection
        mConfig = sel;
    }

    /**
     * Inflates the layout for the selection and builds its carousels. It tags the root with the
     * selection, so initUI can later find the panel with findViewWithTag.
     */
    private ViewGroup getContent(RealTimesPlayerControlsView.ConfigurationSelection sel)
    {
        LayoutInflater inflater = LayoutInflater.from(mConfigContentFrame.getContext());
        int configId = getContentId(sel);
        // Inflated without a parent; initUI adds the returned root to the frame itself.
        ViewGroup vg = (ViewGroup)inflater.inflate(configId, null);

        if (sel == RealTimesPlayerControlsView.ConfigurationSelection.CONFIG_THEME)
            initThemeConfigUI(vg, inflater);
        else
            initMusicConfigUI(vg, inflater);

        vg.setTag(sel);

        return vg;
    }

    /**
     * Every selection other than CONFIG_THEME gets the music layout, and getContent builds it with
     * initMusicConfigUI.
     */
    private int getContentId(RealTimesPlayerControlsView.ConfigurationSelection sel)
    {
        return sel == RealTimesPlayerControlsView.ConfigurationSelection.CONFIG_THEME ?
                R.layout.realtimes_config_theme_layout
                : R.layout.realtimes_config_music_layout;
    }

    /**
     * Builds the theme panel. Two tab buttons toggle between the filter and transition carousels,
     * each filled with one tile per available option.
     */
    private void initThemeConfigUI(ViewGroup vg, LayoutInflater inflater)
    {
        // onClick listener for filters / transitions tabs
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The shared tab listener tells the tabs apart by identity against the stored
                // button fields, so both fields are assigned below before any click can arrive.
                boolean isFilters = (v == mFiltersButton);
                boolean isTransitions = (v == mTransitionsButton);

                mFiltersButton.setSelected(isFilters);
                // INVISIBLE keeps the hidden carousel's layout space, so switching tabs does not
                // resize the panel.
                mFiltersList.setVisibility(isFilters ? View.VISIBLE : View.INVISIBLE);

                mTransitionsButton.setSelected(isTransitions);
                mTransitionsList.setVisibility(isTransitions ? View.VISIBLE : View.INVISIBLE);
            }
        };

        mFiltersButton = (TextView)vg.findViewById(R.id.filters_button);
        mFiltersButton.setOnClickListener(listener);
        // Only the tab state is set here. Both lists keep the visibility given by the layout until
        // a tab is clicked.
        mFiltersButton.setSelected(true);

        mTransitionsButton = (TextView)vg.findViewById(R.id.transitions_button);
        mTransitionsButton.setOnClickListener(listener);

        mCloseButton = (ImageButton)vg.findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(mOnClickCloseButtonListener);

        mFiltersList = (HorizontalMultiView) vg.findViewById(R.id.filters_list);
        mFiltersList.setTargetChildWidth(mListItemTargetWidth);
        addFilterOptions(inflater);

        mTransitionsList = (HorizontalMultiView) vg.findViewById(R.id.transitions_list);
        mTransitionsList.setTargetChildWidth(mListItemTargetWidth);
        addTransitionOptions(inflater);
    }

    /**
     * Initialize the views for music selection
     * @param parent The parent view that contains the music selector
     * @param inflater The inflater used for the track items
     */
    private void initMusicConfigUI(ViewGroup parent, LayoutInflater inflater)
    {
        // Every tile in this carousel is a music item whose tag is a MediaItem. The sorting,
        // clearing and selection code all rely on that.
        mMusicList = (HorizontalMultiView)parent.findViewById(R.id.music_list);
        mMusicList.setTargetChildWidth(mListItemTargetWidth);

        mAddTracksButton = (TextView)parent.findViewById(R.id.button_add_tracks);
        mAddTracksButton.setOnClickListener(mOnClickAddMusicItemsListener);

        mRemoveTracksButton = (TextView)parent.findViewById(R.id.button_remove_tracks);
        mRemoveTracksButton.setOnClickListener(mOnClickShowRemoveMusicItemButtonsListener);

        mDoneRemovingTracksButton = (TextView)parent.findViewById(R.id.button_done_removing_tracks);
        // The add and done buttons share one listener, which branches on
        // mIsMusicSelectorInRemoveMode.
        mDoneRemovingTracksButton.setOnClickListener(mOnClickAddMusicItemsListener);

        mCloseButton = (ImageButton)parent.findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(mOnClickCloseButtonListener);

        // Edit Audio start time
        mEditAudioButton = (ImageButton)parent.findViewById(R.id.edit_audio_button);
        mEditAudioButton.setOnClickListener(mOnClickEditAudioButtonListener);

        // mIsInitializing brackets the synchronous part of the build. The fetches below raise it
        // again when they start a lookup, and setInitialSelection lowers it when it finishes.
        mIsInitializing = true;

        // add Audio from video and/or voice narration
        addSpecialTracksIfNeeded(inflater);

        // add bundled tracks to carousel
        addSelectedBundledTracksToCarousel(inflater);

        mIsInitializing = false;

        // get any previously selected local and featured tracks from media library
        getSelectedFeaturedTracks();
        // Both fetches are asynchronous, so their tiles join the carousel later in onPostExecute.
        // The setInitialSelection call that initUI makes next can match only special and bundled
        // tracks.
        getSelectedLocalTracks();
    }

    /**
     * Add the special Audio tracks (Audio from video or voice narration if they exists)
     * @param inflater The inflater used for the track items
     */
    private void addSpecialTracksIfNeeded(LayoutInflater inflater)
    {
        // Counts only the special tracks added in this call. An item that is already present is
        // not counted. Example: both tracks found on the first build gives 2, so other tracks
        // start at index 2.
        int delta = 0;

        if (mAudioFromVideoTrack == null)
        { // the track has disappeared or is being added for the first time
            mAudioFromVideoTrack = getAudioFromVideoItem();

            // add it if it exists
            if (mAudioFromVideoTrack != null)
            {
                // The tile shows the item's artwork URL on a fixed opaque grey ARGB background.
                // The premium badge is never shown for special tracks.
                View trackThumb = newMusicConfigItem(mAudioFromVideoTrack.getTitle(),
                        mAudioFromVideoTrack.getSubtitle(),
                        R.drawable.icn_note,
                        0xFFDDDDDD,
                        mAudioFromVideoTrack.getArtworkURL(),
                        mAudioFromVideoTrack,
                        false,
                        inflater);
                trackThumb.setOnClickListener(mOnClickAudioFromVideoItemListener);
                // Inserted at index 0. When both special tracks exist, the narration tile, which
                // is added second, ends up ahead of the audio-from-video tile.
                mMusicList.addChildViewAt(trackThumb, SELECTED_TRACKS_START_POSITION);

                delta++;
            }
        }

        if (mNarrationTrack == null)
        {
            // Resolved from the theme's narration gpid. A null result leaves the field null, and
            // no narration tile is shown.
            mNarrationTrack = getVoiceNarrationTrackItem();

            if (mNarrationTrack != null)
            {
                View d = newMusicConfigItem(mNarrationTrack.getTitle(),
                        mNarrationTrack.getSubtitle(),
                        R.drawable.icn_voice,
                        TileIcons.getVoiceColor(),
                        null,
                        mNarrationTrack,
                        false,
                        inflater);
                d.setOnClickListener(mOnClickNarrationItemListener);
                mMusicList.addChildViewAt(d, SELECTED_TRACKS_START_POSITION);

                delta++;
            }
        }

        mSelectedTracksStartPosition = SELECTED_TRACKS_START_POSITION + delta;
    }

    /**
     * Add the selected Bundled Tracks to the carousel
     * @param inflater The inflater used for the track items
     */
    private void addSelectedBundledTracksToCarousel(LayoutInflater inflater)
    {
        // The full bundled catalogue is built once here and reused both to resolve saved gpids and
        // to seed the first selection.
        List<MediaItem> allBundledTracks = getBundledTracks();

        // The saved selection is loaded only when none is held in memory, so an in-memory list is
        // reused when this runs again.
        if (mSelectedBundledTracks == null)
            getSelectedBundledTracks(allBundledTracks);

        // loading the Bundled tracks carousel for the first time:
        // we add all the bundled tracks
        if (mSelectedBundledTracks.size() == 0)
        {
            // Saved at once, so the next load finds a non-empty key. If a later save stores an
            // empty list, the key is removed, and the next load adds every bundled track again.
            mSelectedBundledTracks.addAll(allBundledTracks);
            saveSelectedTrackGpIdsToPrefs(SELECTED_BUNDLED_TRACKS_GPIDS_NAME, mSelectedBundledTracks);
        }

        // Computed once for the loop. The badge shows only when premium options apply and bit
        // 0x4000 of the item's flags is set.
        final boolean shouldTriggerPremiumOptions = shouldTriggerPremiumOptions();

        for (final MediaItem item : mSelectedBundledTracks)
        {
            View d = newMusicConfigItem(item.getTitle(),
                    item.getSubtitle(),
                    R.drawable.icn_note,
                    TileIcons.getMusicColor(),
                    item.getArtworkURL(),
                    item,
                    shouldTriggerPremiumOptions && ((item.getFlags() & 0x4000) != 0),
                    inflater);
            d.setOnClickListener(mOnClickBundledTrackListener);
            // Appended at the end of the carousel. updateMusicListOrder then sorts everything from
            // mSelectedTracksStartPosition by title.
            mMusicList.addChildView(d);
        }

        updateMusicListOrder();
    }

    /**
     * Removes special tracks whose theme gpid no longer resolves, then re-adds any that are now
     * missing, so that a refresh reflects narration or audio-from-video changes made elsewhere.
     */
    private void adjustSpecialTracks()
    {
        // removeTrack also sends the listener's deletion request for the track and may set
        // mIsSpecialTrackDeleted.
        if (getVoiceNarrationTrackItem() == null && mNarrationTrack != null)
        {
            removeTrack(mNarrationTrack);
            // removeTrack matches by comparing with this field, so the field must still hold the
            // item at the time of that call. Nulling it afterwards lets addSpecialTracksIfNeeded
            // look it up again.
            mNarrationTrack = null;
        }

        if (getAudioFromVideoItem() == null && mAudioFromVideoTrack != null)
        {
            removeTrack(mAudioFromVideoTrack);
            mAudioFromVideoTrack = null;
        }

        // No inflater is passed in here, so one is taken from the carousel's context.
        addSpecialTracksIfNeeded(LayoutInflater.from(mMusicList.getContext()));
    }

    /**
     * Remove the given track from the selection and from the carousel
     * @param item The track to remove
     */
    private void removeTrack(MediaItem item)
    {
        // Special tracks are matched by reference against their fields, so the item passed in must
        // be the same object stored there.
        if (item == mNarrationTrack)
        { // remove the Voice narration track from the view
            // Flags the removal when the deleted track is the theme's current audio, so the next
            // done tap counts it as an edit.
            if (mTheme.getAudioGpid() != null && mTheme.getAudioGpid().equals(mNarrationTrack.getGlobalPersistentId()))
                mIsSpecialTrackDeleted = true;

            mNarrationTrack = null;

            if (mListener != null)
                mListener.configRequestVoiceNarrationAudioTrackDeletion();
        }
        else if (item == mAudioFromVideoTrack)
        { // remove the Audio from video track from the view
            if (mTheme.getAudioGpid() != null && mTheme.getAudioGpid().equals(mAudioFromVideoTrack.getGlobalPersistentId()))
                mIsSpecialTrackDeleted = true;

            mAudioFromVideoTrack = null;

            if (mListener != null)
                mListener.configRequestAudioFromVideoTrackDeletion();
        }
        else if (mSelectedBundledTracks != null && mSelectedBundledTracks.contains(item))
        {
            // Removed using equals. The flag marks the bundled key to be saved by
            // handleEditedTracks or doCleanup.
            mSelectedBundledTracks.remove(item);
            mWereBundledTracksRemoved = true;
        }
        else if (mSelectedFeaturedTracks != null && mSelectedFeaturedTracks.contains(item))
        {
            mSelectedFeaturedTracks.remove(item);
            mWereFeaturedTracksRemoved = true;
        }
        else if (mSelectedLocalTracks != null && mSelectedLocalTracks.contains(item))
        {
            mSelectedLocalTracks.remove(item);
            mWereLocalTracksRemoved = true;
        }

        // The tile is found by its tag, which is the MediaItem itself. If no tile matches, the
        // carousel is left unchanged.
        View vToRemove =  mMusicList.findViewWithTag(item);
        if (vToRemove != null)
            mMusicList.removeChildView(vToRemove);
    }

    /**
     * Build the prompt with the soundtrack options when adding music
     */
    private Prompt getPromptForTracksSourceType()
    {
        // A new prompt is built on each add tap. The audio-from-video choice appears only when
        // AppConfiguration allows it for this group, so the prompt has three or four choices.
        Prompt prompt = new Prompt();
        prompt.setPromptTitleResId(R.string.realtimes_add_tracks_dialog_title);

        // Option 1 - Choose from local
        prompt.addChoice(promptChoiceForTracksSourceType(TRACKS_SOURCE_TYPE_MY_MUSIC));

        // Option 2 - Add more from RealTimes provided tracks
        prompt.addChoice(promptChoiceForTracksSourceType(TRACKS_SOURCE_TYPE_REALTIMES_FEATURED_TRACKS));

        // Option 3 - Audio from video, if available for this group
        AppConfiguration appConfiguration = AppConfiguration.getInstance();
        if (appConfiguration.isAudioFromVideoAvailable(mGroup))
            prompt.addChoice(promptChoiceForTracksSourceType(TRACKS_SOURCE_TYPE_AUDIO_FROM_VIDEO));

        // Option 4 - Record voice narration
        prompt.addChoice(promptChoiceForTracksSourceType(TRACKS_SOURCE_TYPE_RECORD_VOICE_NARRATION));

        return prompt;
    }

    private void showMenuForTracksSourceType()
    {
        // Shows the prompt modally. The completion handler reads the chosen choice's value, which
        // is the source-type int stored by promptChoiceForTracksSourceType. A dismissal with no
        // choice is reported as a cancel.
        final Prompt prompt = getPromptForTracksSourceType();

        prompt.showModal(new ViewController.PresentationCompletionHandler()
        {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode)
            {
                Prompt.Choice selectedChoice = prompt.getSelectedChoice();

                if (selectedChoice != null)
                {
                    // The cast relies on every choice value being an autoboxed Integer, as
                    // promptChoiceForTracksSourceType creates them.
                    handleTracksSourceTypeSelection((Integer) selectedChoice.getValue());
                }
                else
                {
                    if (mListener != null)
                        mListener.configAudioTracksDidCancelChange(false, 0);
                }
            }
        });
    }

    private Prompt.Choice promptChoiceForTracksSourceType(int sourceType)
    {
        // The source type is stored as the choice's value, and the completion handler in
        // showMenuForTracksSourceType reads it back from there.
        Prompt.Choice choice = new Prompt.Choice(getTitleResIdForTracksSourceType(sourceType), sourceType);
        choice.setIconResId(getImageResIdForTracksSourceType(sourceType));
        return choice;
    }

    private int getTitleResIdForTracksSourceType(int sourceType)
    {
        // Any value other than the four source constants throws InvalidParameterException, and
        // getImageResIdForTracksSourceType does the same.
        switch (sourceType)
        {
            case TRACKS_SOURCE_TYPE_MY_MUSIC:                   return R.string.rt_tracks_source_my_music;
            case TRACKS_SOURCE_TYPE_REALTIMES_FEATURED_TRACKS:  return R.string.rt_tracks_source_rt_featured_tracks;
            case TRACKS_SOURCE_TYPE_AUDIO_FROM_VIDEO:           return R.string.rt_tracks_source_audio_from_video;
            case TRACKS_SOURCE_TYPE_RECORD_VOICE_NARRATION:     return R.string.rt_tracks_source_record_voice_narration;
            default:
                throw new InvalidParameterException("RealTimesConfigurationController.menuItemForTracksSourceType() Invalid sharing type: " + sourceType);
        }
    }

    private int getImageResIdForTracksSourceType(int sourceType)
    {
        switch (sourceType)
        {
            case TRACKS_SOURCE_TYPE_MY_MUSIC:                   return R.drawable.icn_add_music_mymusic;
            case TRACKS_SOURCE_TYPE_REALTIMES_FEATURED_TRACKS:  return R.drawable.icn_add_music_featured;
            case TRACKS_SOURCE_TYPE_AUDIO_FROM_VIDEO:           return R.drawable.icn_add_music_fromvideo;
            case TRACKS_SOURCE_TYPE_RECORD_VOICE_NARRATION:     return R.drawable.icn_add_music_narration;
            default:
                throw new InvalidParameterException("RealTimesConfigurationController.getImageResIdForTracksSourceType() Invalid sharing type: " + sourceType);
        }
    }

    /**
     * Active item selection on tap
     *
     * @param newlySelectedItem The View selected.
     */
    private void onAudioAssetViewClick(View newlySelectedItem)
    {
        // Shared entry point for every carousel tap. In remove mode the tapped track is deleted;
        // otherwise it becomes the selection unless it already is.
        if (mIsMusicSelectorInRemoveMode)
        {
            removeMusicItem(newlySelectedItem);
        }
        else
        {
            // The tag is the MediaItem that newMusicConfigItem stored on the tile.
            MediaItem item = (MediaItem)newlySelectedItem.getTag();

            // During setInitialSelection or a carousel update, performClick arrives here with
            // mIsInitializing true. applyMusic then highlights the tile without notifying the
            // listener.
            if (mCurrentMusicSelection != item)
                applyMusic(newlySelectedItem, item, false, 0);
        }
    }

    /**
     * Add music option to the music list
     * @param iconText The text to display.
     * @param subtitle The subtitle to display.
     * @param placeholderResId The placeholder image of the track source type.
     * @param colorResId The backgound color of the icon.
     * @param itemPreviewUrl The url to use for the preview image. Can be null.
     * @param tag The tag to assign to the view.
     * @param showPremiumBadge If true, a premium badge is shown over the image. Otherwise, nothing is shown for premium tracks.
     * @param inflater The inflater used for the item
     */
    @SuppressLint("InflateParams")
    private static View newMusicConfigItem(String iconText, String subtitle, final int placeholderResId,
            final int colorResId, URL itemPreviewUrl, Object tag, boolean showPremiumBadge, LayoutInflater inflater)
    {
        // Inflated without a parent, which the lint suppression allows. The caller adds the
        // returned tile to a carousel.
        ViewGroup selectableImage = (ViewGroup)inflater.inflate(R.layout.realtimes_config_music_item, null);

        ViewGroup imageWrapper = (ViewGroup)selectableImage.findViewById(R.id.list_item_image_wrapper);
        // colorResId is passed straight to setBackgroundColor, so it must be a colour value.
        // Callers pass TileIcons colours or a literal ARGB value.
        imageWrapper.setBackgroundColor(colorResId);

        ImageView image;

        // With a preview URL the artwork image view is used; otherwise the default image view is
        // used. Only the chosen view is made visible here.
        if (itemPreviewUrl != null) {
            image = (ImageView)selectableImage.findViewById(R.id.image_artwork);
            image.setImageURL(itemPreviewUrl);
        }
        else {
            image = (ImageView) selectableImage.findViewById(R.id.image_default);
        }

        if (showPremiumBadge) {
            // Calls setBadge with 0 when no badge is wanted, so a reused layout never keeps a
            // premium badge.
            image.setBadge(R.drawable.img_badge_premium);
        }
        else
            image.setBadge(0);
        image.setContentMode(1);
        image.setPlaceholderImage(placeholderResId);
        image.setVisibility(View.VISIBLE);

        TextView text = (TextView)selectableImage.findViewById(R.id.title);
        text.setText(iconText);

        // The tag is the track object. Selection, removal, clearing and sorting all locate this
        // tile through it.
        selectableImage.setTag(tag);
        TextView tv = (TextView) selectableImage.findViewById(R.id.subtitle);
        tv.setText(subtitle);

        return selectableImage;
    }

    /**
     * Builds one filter or transition tile whose tag is the enum value, so listeners and selection
     * lookups can map between tiles and options in both directions.
     */
    @SuppressLint("InflateParams")
    private static View newThemeConfigItem(int titleResId, int placeholderResId, Object tag, boolean showPremiumBadge, LayoutInflater inflater)
    {
        ViewGroup selectableImage = (ViewGroup)inflater.inflate(R.layout.realtimes_config_effects_item, null);

        ImageView image = (ImageView)selectableImage.findViewById(R.id.image);
        image.setContentMode(3);
        image.setPlaceholderImage(placeholderResId);

        if (showPremiumBadge)
            image.setBadge(R.drawable.img_badge_premium);
        else
            image.setBadge(0);

        TextView text = (TextView)selectableImage.findViewById(R.id.title);
        text.setText(titleResId);

        selectableImage.setTag(tag);

        return selectableImage;
    }

    /**
     *  Helper method for setting selection states of items.
     *
     *  @param item The item to select.
     *  @param selected If true the item is selected. Otherwise, it is unselected.
     */
    private static void setViewSelected(View item, boolean selected)
    {
        // Both the music and theme tile layouts are passed here, and each one must provide views
        // with these two ids.
        View i = item.findViewById(R.id.selected_image_highlight);
        TextView t = (TextView)item.findViewById(R.id.title);

        // A selected tile shows the highlight with a white title. An unselected tile hides the
        // highlight with GONE and uses grey text.
        if (selected)
        {
            i.setVisibility(View.VISIBLE);
            int color = t.getContext().getResources().getColor(R.color.white);
            t.setTextColor(color);
        }
        else
        {
            i.setVisibility(View.GONE);
            int color = t.getContext().getResources().getColor(R.color.grey_999);
            t.setTextColor(color);
        }
    }

    /**
     * Moves the highlight from the previous filter tile to the given one and records the filter.
     * During initialisation it centres the carousel instead of notifying the listener.
     */
    private void applyFilter(final View filter, RealTimesFilter filterType, boolean didPurchase, int purchaseResult)
    {
        // clear current selection
        View clear = mFiltersList.findViewWithTag(mCurrentFilterSelection);
        // The previous tile is located through its enum tag. On the first selection the tag is
        // null, findViewWithTag returns no view, and nothing is cleared.
        if (clear != null)
            setViewSelected(clear, false);

        // set new selection
        mCurrentFilterSelection = filterType;

        setViewSelected(filter, true);

        if (mIsInitializing)
            mFiltersList.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mFiltersList.setCenter(filter);
                }
            });

        if (!mIsInitializing && mListener != null)
            mListener.configFilterTypeDidChange(filterType, didPurchase, purchaseResult);
    }

    /**
     * Mirror of applyFilter for the transition carousel, with the same initialisation and
     * notification rules.
     */
    private void applyTransition(final View transition, RealTimesTransition transitionType, boolean didPurchase, int purchaseResult)
    {
        // clear current selection
        View clear = mTransitionsList.findViewWithTag(mCurrentTransitionSelection);
        if (clear != null)
            setViewSelected(clear, false);

        // set new selection
        mCurrentTransitionSelection = transitionType;

        setViewSelected(transition, true);

        if (mIsInitializing)
            mTransitionsList.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mTransitionsList.setCenter(transition);
                }
            });

        if (!mIsInitializing && mListener != null)
            mListener.configTransitionTypeDidChange(transitionType, didPurchase, purchaseResult);
    }

    /**
     * Music counterpart of applyFilter. It also records the gpid and, during initialisation,
     * remembers the tile so updateMusicListOrder can re-centre on it after resorting.
     */
    private void applyMusic(final View music, MediaItem item, boolean didPurchase, int purchaseResult)
    {
        // clear current selection
        View clear = mMusicList.findViewWithTag(mCurrentMusicSelection);
        if (clear != null)
            setViewSelected(clear, false);

        // set new selection
        mCurrentMusicSelection = item;
        mCurrentAssetGpid = item.getGlobalPersistentId();

        setViewSelected(music, true);

        if (mIsInitializing)
        {
            mSelectedMusicListView = music;

            mMusicList.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mMusicList.setCenter(music);
                }
            });
        }

        if (!mIsInitializing && mListener != null)
        {
            Logger.debug("RP-RealTimes", "Audio asset type setting to: " + mAudioAssetType);

            // mAudioAssetType is whatever the last tile listener set, so a selection that arrives
            // through a listener reports that listener's type.
            mListener.configAudioTrackDidChange(item, mAudioAssetType, didPurchase, purchaseResult);
        }
    }

    /**
     * Replays the theme's stored choices as performClick calls while mIsInitializing is true. The
     * normal listeners then highlight and centre them without firing change events or purchase
     * flows.
     */
    private void setInitialSelection()
    {
        mIsInitializing = true;

        // Transitions
        RealTimesTransition transitionType = mTheme.getRealTransitionType();
        // Runs only for a carousel that is already built and has no selection yet, so a later call
        // never overrides the user's current transition. The filter block below follows the same
        // rule.
        if (mTransitionsList != null && mCurrentTransitionSelection == null)
        {
            View transition = mTransitionsList.findViewWithTag(transitionType);
            if (transition != null)
                transition.performClick();
        }

        // Filters
        RealTimesFilter filterType = mTheme.getFilterType();
        if (mFiltersList != null && mCurrentFilterSelection == null)
        {
            View filter = mFiltersList.findViewWithTag(filterType);
            if (filter != null)
                filter.performClick();
        }

        // Music
        mCurrentAssetGpid = mTheme.getAudioGpid();

        // A null audio gpid leaves the music carousel without a selection.
        if (mMusicList != null && mCurrentAssetGpid != null)
        {
            // The search order is audio-from-video, narration, bundled, featured, then local, and
            // the first gpid match wins.
            MediaItem selected = null;

            // Check if track is from Audio from video
            if ((mAudioFromVideoTrack != null) && (mCurrentAssetGpid.equals(mAudioFromVideoTrack.getGlobalPersistentId())))
                selected = mAudioFromVideoTrack;
            else if ((mNarrationTrack != null) && (mCurrentAssetGpid.equals(mNarrationTrack.getGlobalPersistentId())))
                selected = mNarrationTrack;
            else
            {
                // Check if track is a Bundled track
                for (MediaItem item : mSelectedBundledTracks)
                {
                    if (mCurrentAssetGpid.equals(item.getGlobalPersistentId()))
                    {
                        selected = item;
                        break;
                    }
                }

                // Check if track is a saved Featured track
                if (selected == null)
                {
                    for (MediaItem item : mSelectedFeaturedTracks)
                    {
                        if (mCurrentAssetGpid.equals(item.getGlobalPersistentId()))
                        {
                            selected = item;
                            break;
                        }
                    }
                }

                // Check if track is a saved local track
                if (selected == null)
                {
                    for (MediaItem item : mSelectedLocalTracks)
                    {
                        if (mCurrentAssetGpid.equals(item.getGlobalPersistentId()))
                        {
                            selected = item;
                            break;
                        }
                    }
                }
            }

            // A match whose tile is not in the carousel yet is skipped here. A featured or local
            // track still being fetched is picked up by the update methods after its lookup.
            if (selected != null)
            {
                View music = mMusicList.findViewWithTag(selected);
                if (music != null)
                    music.performClick();
            }
        }

        // This also clears the flag raised by getSelectedFeaturedTracks or getSelectedLocalTracks
        // before their tasks finish. onPostExecute raises it again around its own rebuild.
        mIsInitializing = false;
    }

    /**
     * Adds one tile per RealTimesFilter value in declaration order. The badge appears when premium
     * options apply and isUnlocked() is true, which is the same case that starts a purchase in the
     * filter listener.
     */
    private void addFilterOptions(LayoutInflater inflater)
    {
        RealTimesFilter[] filterOptions = RealTimesFilter.values();
        final boolean shouldTriggerPremiumOptions = shouldTriggerPremiumOptions();

        for (RealTimesFilter filterOption : filterOptions)
        {
            View f = newThemeConfigItem(getTitleForFilterType(filterOption),
                    getPlaceholderImageResourceIdForFilterType(filterOption),
                    filterOption,
                    shouldTriggerPremiumOptions && filterOption.isUnlocked(),
                    inflater);
            f.setOnClickListener(mOnClickFilterItemListener);
            mFiltersList.addChildView(f);
        }
    }

    /**
     * Works like addFilterOptions but skips transitions whose isUserSelectable() is false. Those
     * never get a tile, so setInitialSelection cannot select them.
     */
    private void addTransitionOptions(LayoutInflater inflater)
    {
        RealTimesTransition[] transitionOptions = RealTimesTransition.values();
        final boolean shouldTriggerPremiumOptions = shouldTriggerPremiumOptions();

        for (RealTimesTransition transitionOption : transitionOptions)
        {
            if (transitionOption.isUserSelectable()) {
                View t = newThemeConfigItem(getTitleForTransitionType(transitionOption),
                        getPlaceholderImageResourceIdForTransitionType(transitionOption),
                        transitionOption,
                        shouldTriggerPremiumOptions && transitionOption.isUnlocked(),
                        inflater);

                t.setOnClickListener(mOnClickTransitionItemListener);

                mTransitionsList.addChildView(t);
            }
        }
    }

    /**
     * Maps each filter to its title string. An unlisted value throws IllegalArgumentException, so
     * a new enum constant needs a case here and in the placeholder mapping before addFilterOptions
     * can run.
     */
    private static int getTitleForFilterType(RealTimesFilter type)
    {
        switch (type)
        {
            case ORIGINAL:          return R.string.rt_filter_original;
            case BLACK_AND_WHITE:   return R.string.rt_filter_black_and_white;
            case SEPIA:             return R.string.rt_filter_sepia;
            case NIGHT_FALL:        return R.string.rt_filter_nightfall;
            case VIBRANT:           return R.string.rt_filter_vibrant;
            case AZURE:             return R.string.rt_filter_azure;
            case POSTER:            return R.string.rt_filter_poster;
            case AVANTGARDE:        return R.string.rt_filter_avantgarde;
            case SURREAL:           return R.string.rt_filter_sureal;
            default:
                throw new IllegalArgumentException("getTitleForFilterType invalid filter: " + type);
        }
    }

    private int getPlaceholderImageResourceIdForFilterType(RealTimesFilter type)
    {
        switch (type)
        {
            case ORIGINAL:          return R.drawable.img_filter_original;
            case BLACK_AND_WHITE:   return R.drawable.img_filter_black_and_white;
            case SEPIA:             return R.drawable.img_filter_sepia;
            case NIGHT_FALL:        return R.drawable.img_filter_nightfall;
            case VIBRANT:           return R.drawable.img_filter_vibrant;
            case AZURE:             return R.drawable.img_filter_azure;
            case POSTER:            return R.drawable.img_filter_poster;
            case AVANTGARDE:        return R.drawable.img_filter_avantgarde;
            case SURREAL:           return R.drawable.img_filter_surreal;
            default:
                throw new IllegalArgumentException("getPlaceholderImageForFilterType invalid filter: " + type);
        }
    }

    /**
     * Every user-selectable transition needs a case here and in the placeholder mapping, or
     * addTransitionOptions throws IllegalArgumentException.
     */
    private static int getTitleForTransitionType(RealTimesTransition type)
    {
        switch (type)
        {
            case BLEND:         return R.string.rt_transition_blend;
            case CUT:           return R.string.rt_transition_cut;
            case SWIPE:         return R.string.rt_transition_swipe;
            case BAR_SWIPE:     return R.string.rt_transition_barswipe;
            case SQUARES:       return R.string.rt_transition_squares;
            case FLASH:         return R.string.rt_transition_flash;
            case ACTION:        return R.string.rt_transition_action;
            default:
                throw new IllegalArgumentException("getTitleForTransitionType invalid transition: " + type);
        }
    }

    private int getPlaceholderImageResourceIdForTransitionType(RealTimesTransition type)
    {
        switch (type)
        {
            case BLEND:         return R.drawable.img_transition_crossfade;
            case CUT:           return R.drawable.img_transition_cut;
            case SWIPE:         return R.drawable.img_transition_swipe;
            case BAR_SWIPE:     return R.drawable.img_transition_barswipe;
            case SQUARES:       return R.drawable.img_transition_squares;
            case FLASH:         return R.drawable.img_transition_flash;
            case ACTION:        return R.drawable.img_transition_action;
            default:
                throw new IllegalArgumentException("getPlaceholderImageForTransitionType invalid transition: " + type);
        }
    }

    /**
     * True for signed-out users, and for free accounts when the group is not premium and premium
     * is not unlocked app-wide. Example: a signed-in free user in a premium group gets false, so
     * no badges and no purchase flow.
     */
    private boolean shouldTriggerPremiumOptions()
    {
        return !UIUtils.isUserSignedIn() || (UIUtils.getAccountType() == User.AccountType.FREE && !mGroup.isPremium() && !AppConfiguration.getInstance().isPremiumUnlocked());
    }

    /**
     * Resets the featured list to empty. When saved gpids exist and no lookup is running, it
     * starts an AsyncTask that resolves them against the single device id from getDevice(1).
     * Results are appended in onPostExecute.
     */
    private void getSelectedFeaturedTracks()
    {
        mSelectedFeaturedTracks = new ArrayList<MediaItem>();

        List<String> gpids = AppSettings.getStringList(SELECTED_FEATURED_TRACKS_GPIDS_NAME);
        List<String> deviceIds = new ArrayList<String>();
        deviceIds.add(DeviceManager.getInstance().getDevice(1).getDeviceId());

        if (gpids.size() > 0 && !mIsFetchingFeaturedTracksFromMediaLibrary)
        {
            mIsInitializing = true;

            mGetSelectedFeaturedTracksFromMediaLibraryAsyncTask =
                    newGetSelectedTracksFromMediaLibraryAsyncTask(gpids, deviceIds, Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK);
            mGetSelectedFeaturedTracksFromMediaLibraryAsyncTask.execute();
        }
    }

    private GetSelectedTracksFromMediaLibraryAsyncTask newGetSelectedTracksFromMediaLibraryAsyncTask(List<String> gPids, List<String> deviceIds, Theme.AudioAssetType trackType)
    {
        // The task is an inner class because it writes this controller's lists and flags and
        // rebuilds its carousel.
        return this.new GetSelectedTracksFromMediaLibraryAsyncTask(gPids, deviceIds, trackType);
    }

    // Helper methods for saving and retrieving the selected Featured and Bundled tracks
    private void saveSelectedTrackGpIdsToPrefs(String keyName, List<MediaItem> tracksList)
    {
        // A null list leaves the stored prefs untouched.
        if (tracksList == null)
            return;

        // The key is removed first and rewritten only when the list is non-empty. Example: saving
        // two items stores two gpids, while saving an empty list leaves no key, so loaders see
        // nothing saved.
        AppSettings.remove(keyName);

        List<String> gpids = new ArrayList<String>();
        for (MediaItem item : tracksList)
        {
            gpids.add(item.getGlobalPersistentId());
        }

        if (gpids.size() > 0)
            AppSettings.putStringList(keyName, gpids);
    }

    /**
     * Rebuilds mSelectedBundledTracks by keeping the catalogue tracks whose gpid is stored, in
     * catalogue order rather than saved order. A null argument builds the catalogue again.
     */
    private void getSelectedBundledTracks(List<MediaItem> availableBundledTracks)
    {
        List<MediaItem> tracksForFeaturedItems;

        if (availableBundledTracks != null)
        {
            tracksForFeaturedItems = availableBundledTracks;
        }
        else
        {
            tracksForFeaturedItems = getBundledTracks();
        }

        List<String> gpids = AppSettings.getStringList(SELECTED_BUNDLED_TRACKS_GPIDS_NAME);
        mSelectedBundledTracks = new ArrayList<MediaItem>();

        if (gpids.size() > 0)
        {
            for (final MediaItem item : tracksForFeaturedItems)
            {
                // Stored gpids that match no catalogue item are ignored, because only the
                // catalogue is scanned.
                if (gpids.contains(item.getGlobalPersistentId()))
                    mSelectedBundledTracks.add(item);
            }
        }
    }

    /**
     * Finds the catalogue track with the same title, ignoring case. It returns null for an empty
     * catalogue, a null or empty title, or no match, and the first match wins when titles repeat.
     */
    private MediaItem getBundledTrackByTitle(String title)
    {
        List<MediaItem> tracksForFeaturedItems = getBundledTracks();

        if (tracksForFeaturedItems == null || tracksForFeaturedItems.size() == 0)
            return null;

        if (title == null || title.length() == 0)
            return null;

        for (final MediaItem item : tracksForFeaturedItems)
        {
            String itemTitle = item.getTitle();

            if (itemTitle != null && itemTitle.equalsIgnoreCase(title))
                return item;
        }
        return null;
    }

    /**
     * Builds the catalogue from four parallel lists supplied by Theme. At each index, the first
     * list gives the title, the second the gpid, the third the subtitle, and the fourth a resource
     * id that becomes the artwork URL.
     */
    private List<MediaItem> getBundledTracks()
    {
        List<String> titles = Theme.getLocalTrackGpids();
        List<String> items = Theme.getBundledTrackGpids();
        List<String> subTitles = Theme.getNarrationGpids();
        List<Integer> previewUrlInts = Theme.getPresetIntegers();
        URL resUrl;

        int count = titles.size();

        // Throws when the title and gpid lists differ in length. The subtitle and resource lists
        // are read at the same indices, so each needs at least as many entries.
        if (count != items.size())
        {
            throw new RuntimeException("getFeaturedItems: corrupted featured audio tracks!");
        }

        List<MediaItem> tracks = new ArrayList<MediaItem>();
        for (int i = 0; i < count; ++i)
        {
            String gPid = items.get(i);
            String subTitle = subTitles.get(i);

            int tag =  previewUrlInts.get(i);
            resUrl = URL.fromResource(tag);

            MediaItem item = new MediaItem();
            item.setMediaType(1);
            item.setGlobalPersistentId(gPid);
            item.setTitle(titles.get(i));
            item.setSubtitle(subTitle);
            item.setArtworkURL(resUrl);
            tracks.add(item);
        }

        return tracks;
    }

    // Helper methods for local tracks

    private void getSelectedLocalTracks()
    {
        // Same pattern as getSelectedFeaturedTracks, except that the lookup covers every device id
        // returned by getDeviceIds(32771).
        mSelectedLocalTracks = new ArrayList<MediaItem>();

        List<String> gpids = AppSettings.getStringList(SELECTED_LOCAL_TRACKS_GPIDS_NAME);

        ArrayList<String> deviceIdList = DeviceManager.getInstance().getDeviceIds(32771);

        if (gpids.size() > 0 && !mIsFetchingLocalTracksFromMediaLibrary)
        {
            mIsInitializing = true;

            mGetSelectedLocalTracksFromMediaLibraryAsyncTask =
                    newGetSelectedTracksFromMediaLibraryAsyncTask(gpids, deviceIdList, Theme.AudioAssetType.ASSET_TYPE_LOCAL_TRACK);
            mGetSelectedLocalTracksFromMediaLibraryAsyncTask.execute();
        }
    }

    /**
     * Check if there is only one track displayed in the view
     * @return true if only one track is left in the carousel
     */
    private boolean isLastMusicItemBeingDeleted()
    {
        // Counts every carousel tile, special tracks included, so the last remaining tile of any
        // kind cannot be removed.
        return ((mMusicList.getChildrenCount() == 1));
    }

    /**
     * Handle Tracks Source Type Selection
     * @param sourceType The source associated with the selected menu item.
     */
    private void handleTracksSourceTypeSelection(int sourceType)
    {
        // A value outside the four source constants matches no case and does nothing.
        switch (sourceType)
        {
            case TRACKS_SOURCE_TYPE_MY_MUSIC:
                handleMyLibraryTracksSource();
                break;

            case TRACKS_SOURCE_TYPE_REALTIMES_FEATURED_TRACKS:
                handleFeaturedTracks();
                break;

            case TRACKS_SOURCE_TYPE_RECORD_VOICE_NARRATION:
                handleVoiceNarrationTracksSource();
                break;

            case TRACKS_SOURCE_TYPE_AUDIO_FROM_VIDEO:
                handleAudioFromVideoTracksSource();
                break;
        }
    }

    /**
     * A "My Music" menu item has been selected.
     */
    private void handleMyLibraryTracksSource()
    {
        // Uses the system audio picker when some activity can handle ACTION_PICK on external
        // audio. Otherwise it falls back to handleSelectLocalTracks.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        if (IMPUtil.canHandleIntent(intent))
        {
            // Started from the app's current activity, which must exist when the menu choice is
            // handled. Nothing is reported to the listener at this point.
            App.getInstance().getCurrentActivity().startActivityForResult(intent, MUSIC_PICKER_REQUEST_CODE);
        }
        else
        {
            handleSelectLocalTracks();
        }
    }

    /**
     * A "Audio From Video" menu item has been selected.
     */
    private void handleAudioFromVideoTracksSource()
    {
        if (mListener != null)
            mListener.configRequestAudioFromVideoAudioTrack();
    }

    /**
     * A "Featured Tracks" menu item has been selected.
     */
    private void handleFeaturedTracks()
    {
        // user not signed in: present the sign in instead
        if (!UIUtils.isUserSignedIn())
        {
            ((Home)mConfigContentFrame.getContext()).showSignIn((Runnable)null, 2);
            // Returns after requesting sign-in, so nothing is reported to the listener on this
            // path.
            return;
        }

        FeaturedAudioTrackSelectorViewController featuredTracks = new FeaturedAudioTrackSelectorViewController();

        // disable the purchase prompts if appropriate
        boolean disablePurchasePrompts = (mGroup.isPremium() || !AppConfiguration.getInstance().isPurchaseEnabled());
        // Purchase prompts are disabled for premium groups, or when purchasing is turned off in
        // AppConfiguration.
        featuredTracks.setDisableTriggerOptionsOverride(disablePurchasePrompts);

        featuredTracks.showModal(new ViewController.PresentationCompletionHandler()
        {
            @Override
            public void viewControllerDidFinishPresentation(ViewController vc, int resultCode)
            {
                FeaturedAudioTrackSelectorViewController tc = (FeaturedAudioTrackSelectorViewController) vc;
                MediaItem selectedAudioTrack = tc.getSelectedAudioTrackItem();

                // Counts as a purchase when the selector reports either a featured-track purchase
                // or a one-time story purchase.
                boolean didPurchase = tc.getWasFeaturedTrackPurchased() || tc.getWasStoryOneTimePurchased();
                int purchaseResult = tc.getPurchaseResult();

                // Result 0 is reported as a cancel that carries the purchase outcome. Result 1
                // handles the chosen track. Any other result leads to no call.
                switch (resultCode)
                {
                    case 0:
                    {
                        if (mListener != null)
                            mListener.configAudioTracksDidCancelChange(didPurchase, purchaseResult);
                        break;
                    }

                    case 1:
                    {
                        // A chosen track whose title matches a bundled track is treated as that
                        // bundled track. Re-picking the current one is a cancel; otherwise it is
                        // added to the bundled selection if new, saved, and reported.
                        MediaItem bundledSavedMusic = getBundledTrackByTitle((selectedAudioTrack).getTitle());
                        if (bundledSavedMusic != null)
                        {
                            if (mCurrentMusicSelection != null && mCurrentMusicSelection.equals(bundledSavedMusic))
                                mListener.configAudioTracksDidCancelChange(didPurchase, purchaseResult);
                            else if (mSelectedBundledTracks.contains(bundledSavedMusic))
                                mListener.configAudioTrackDidChange(bundledSavedMusic, Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK, false, 0);
                            else
                            {
                                mSelectedBundledTracks.add(bundledSavedMusic);
                                saveSelectedTrackGpIdsToPrefs(SELECTED_BUNDLED_TRACKS_GPIDS_NAME, mSelectedBundledTracks);

                                mListener.configAudioTrackDidChange(bundledSavedMusic, Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK, false, 0);
                            }
                        }
                        else if (selectedAudioTrack != null && mListener != null)
                        {
                            // An EditableMediaItem that already has a resource on the device from
                            // getDevice(1) is used directly. An editable item without one leads to
                            // no call. A non-editable item is downloaded first.
                            if (selectedAudioTrack instanceof EditableMediaItem)
                            {
                                EditableMediaItem editable = (EditableMediaItem)selectedAudioTrack;

                                if (editable.getDeviceResource(DeviceManager.getInstance().getDevice(1).getDeviceId()) != null)
                                {
                                    // An already saved featured track is only reported, or is
                                    // treated as a cancel when it is the current selection.
                                    if (mSelectedFeaturedTracks != null && mSelectedFeaturedTracks.contains(selectedAudioTrack))
                                    {
                                        if (mCurrentMusicSelection != null && mCurrentMusicSelection.equals(selectedAudioTrack))
                                            mListener.configAudioTracksDidCancelChange(didPurchase, purchaseResult);
                                        else
                                            mListener.configAudioTrackDidChange(selectedAudioTrack, Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK, didPurchase, purchaseResult);
                                    }
                                    else
                                    {
                                        // A new featured track is appended, saved by gpid, and
                                        // reported together with the purchase outcome.
                                        mSelectedFeaturedTracks.add(selectedAudioTrack);
                                        saveSelectedTrackGpIdsToPrefs(SELECTED_FEATURED_TRACKS_GPIDS_NAME, mSelectedFeaturedTracks);

                                        mListener.configAudioTrackDidChange(selectedAudioTrack, Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK, didPurchase, purchaseResult);
                                    }
                                }
                            }
                            else
                            {
                                // featured track not downloaded yet. Download and then call addDownloadedFeaturedTrackToSelection
                                doDownloadFeaturedTrack(selectedAudioTrack, didPurchase, purchaseResult);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Download a featured track, add to the saved featured tracks and change the current track.
     *
     * @param item Featured track to download.
     * @param didPurchase If true, the track was purchased.
     * @param purchaseResult The result of the purchase.
     */
    private void doDownloadFeaturedTrack(MediaItem item, final boolean didPurchase, final int purchaseResult)
    {
        // Downloads to the device from getDevice(1). Only result 1 continues, using the first
        // completed item; any other result reports nothing.
        final Device self = DeviceManager.getInstance().getDevice(1);
        mFeaturedTrackDownloadDialog = new MediaItemDownloadViewController();

        mFeaturedTrackDownloadDialog.setItem(item);
        mFeaturedTrackDownloadDialog.setDevice(self);
        mFeaturedTrackDownloadDialog.setMessageResId(R.string.real_times_featured_track_download_dialog_title);

        mFeaturedTrackDownloadDialog.showModal(new ViewController.PresentationCompletionHandler()
        {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode)
            {
                if (resultCode == 1)
                {
                    MediaItemDownloadViewController dlg = (MediaItemDownloadViewController)viewController;
                    List<?> completedItems = dlg.getCompletedItems();
                    // Reads index 0, so on result 1 the dialog must return at least one completed
                    // item.
                    MediaItem item = (MediaItem)completedItems.get(0);

                    if (item != null)
                        addDownloadedFeaturedTrackToSelection(item, didPurchase, purchaseResult);
                }
            }
        });
    }

    /**
     * Appends the downloaded track to the featured list, saves the list, and reports the change
     * with the purchase outcome carried over from the selector.
     */
    private void addDownloadedFeaturedTrackToSelection(MediaItem downloadedItem, boolean didPurchase, int purchaseResult)
    {
        LayoutInflater inflater = LayoutInflater.from(mMusicList.getContext());
        final boolean shouldTriggerPremiumOptions = shouldTriggerPremiumOptions();

        View d = newMusicConfigItem(downloadedItem.getTitle(),
                downloadedItem.getSubtitle(),
                R.drawable.icn_note,
                TileIcons.getMusicColor(),
                downloadedItem.getArtworkURL(),
                downloadedItem,
                shouldTriggerPremiumOptions && ((downloadedItem.getFlags() & 0x4000) != 0),
                inflater);
        d.setOnClickListener(mOnClickFeaturedTrackItemListener);

        mSelectedFeaturedTracks.add(downloadedItem);
        saveSelectedTrackGpIdsToPrefs(SELECTED_FEATURED_TRACKS_GPIDS_NAME, mSelectedFeaturedTracks);

        mListener.configAudioTrackDidChange(downloadedItem, Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK, didPurchase, purchaseResult);
    }

    /**
     * A "Recorded voice narration" menu item has been selected.
     */
    private void handleVoiceNarrationTracksSource()
    {
        if (mListener != null)
            mListener.configRequestVoiceNarrationAudioTrack();
    }

    /**
     * A "Local Tracks" item has been selected.
     */
    private void handleSelectLocalTracks()
    {
        // Hands the current featured selection to the local-tracks filter screen. On result 1 with
        // changes, the returned list replaces it, is saved under the featured key, and is rebuilt
        // in the carousel.
        final RealTimesLocalTracksFilterController vc = new RealTimesLocalTracksFilterController();
        vc.setSelectedTracks(mSelectedFeaturedTracks);

        vc.showModal(new ViewController.PresentationCompletionHandler()
        {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode)
            {
                if (resultCode == 1)
                {
                    if (vc.isSelectionChanged())
                    {
                        mSelectedFeaturedTracks = vc.getSelectedTracks();
                        saveSelectedTrackGpIdsToPrefs(SELECTED_FEATURED_TRACKS_GPIDS_NAME, mSelectedFeaturedTracks);

                        // add selected tracks to carousel
                        updateSelectedFeaturedTrackOptions(LayoutInflater.from(mConfigContentFrame.getContext()));

                        // When tracks were only removed, the first bundled track becomes current,
                        // or else the first featured track. When tracks were added, the last
                        // returned track becomes current.
                        if (vc.tracksOnlyRemoved())
                        {
                            // if there are any selected bundled tracks, select the first one
                            if (mSelectedBundledTracks != null && mSelectedBundledTracks.size() > 0)
                                changeSelectedTrack(mSelectedBundledTracks.get(0), Theme.AudioAssetType.ASSET_TYPE_MUSIC);

                                // if there are any selected featured tracks, select the first one
                            else if (mSelectedFeaturedTracks != null && mSelectedFeaturedTracks.size() > 0)
                                changeSelectedTrack(mSelectedFeaturedTracks.get(0), Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK);
                        }
                        else
                            changeSelectedTrack(mSelectedFeaturedTracks.get(mSelectedFeaturedTracks.size() - 1), Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK);

                    }
                    else
                    {
                        if (mListener != null)
                            mListener.configAudioTracksDidCancelChange(false, 0);
                    }
                }

                // Result 0 is a cancel. Result 1 was handled above, and any other result reports
                // nothing.
                if (resultCode == 0)
                {
                    if (mListener != null)
                        mListener.configAudioTracksDidCancelChange(false, 0);
                }
            }
        });
    }

    /**
     * Change the selected Audio track for the theme
     * @param selectedTrack The selected track by the user
     */
    private void changeSelectedTrack(MediaItem selectedTrack, Theme.AudioAssetType trackType)
    {
        // Sets the current track and reports it with no purchase, unless initialising. Choosing
        // the already current object reports a cancel instead. Only the stored selection changes
        // here; no carousel highlight moves.
        if (mCurrentMusicSelection != selectedTrack)
        {
            mCurrentMusicSelection = selectedTrack;
            mCurrentAssetGpid = mCurrentMusicSelection.getGlobalPersistentId();

            if (!mIsInitializing && mListener != null)
                mListener.configAudioTrackDidChange(mCurrentMusicSelection, trackType, false, 0);
        }
        else
        {
            if (mListener != null)
                mListener.configAudioTracksDidCancelChange(false, 0);
        }

    }

    /**
     * Handle Edited Tracks. Called when the user finishes removing tracks
     */
    private void handleEditedTracks()
    {
        // Saves each list whose removal flag is set and clears those flags. It then selects the
        // first remaining track in the order bundled, local, featured. Example: with no bundled
        // tracks and local tracks x and y, x becomes current as a local track.
        if (mWereFeaturedTracksRemoved)
        {
            saveSelectedTrackGpIdsToPrefs(SELECTED_FEATURED_TRACKS_GPIDS_NAME, mSelectedFeaturedTracks);
            mWereFeaturedTracksRemoved = false;
        }

        if (mWereBundledTracksRemoved)
        {
            saveSelectedTrackGpIdsToPrefs(SELECTED_BUNDLED_TRACKS_GPIDS_NAME, mSelectedBundledTracks);
            mWereBundledTracksRemoved = false;
        }

        if (mWereLocalTracksRemoved)
        {
            saveSelectedTrackGpIdsToPrefs(SELECTED_LOCAL_TRACKS_GPIDS_NAME, mSelectedLocalTracks);
            mWereLocalTracksRemoved = false;
        }

        // if there are any selected bundled tracks, select the first one
        if (mSelectedBundledTracks != null && mSelectedBundledTracks.size() > 0)
            changeSelectedTrack(mSelectedBundledTracks.get(0), Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);

            // if there are any selected local tracks, select the first one
        else if (mSelectedLocalTracks != null && mSelectedLocalTracks.size() > 0)
            changeSelectedTrack(mSelectedLocalTracks.get(0), Theme.AudioAssetType.ASSET_TYPE_LOCAL_TRACK);

            // if there are any selected featured tracks, select the first one
        else if (mSelectedFeaturedTracks != null && mSelectedFeaturedTracks.size() > 0)
            changeSelectedTrack(mSelectedFeaturedTracks.get(0), Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK);
    }

    /**
     * Default listener for all Music items.
     * It selects the touched item
     */
    private View.OnClickListener mOnClickBundledTrackListener;

    /**
     * Default listener for all Music items.
     * It selects the touched item
     */
    private View.OnClickListener mOnClickAudioFromVideoItemListener;

    /**
     * Default listener for all Music items.
     * It selects the touched item
     */
    private View.OnClickListener mOnClickFeaturedTrackItemListener;

    /**
     * Default listener for all Music items.
     * It selects the touched item
     */
    private View.OnClickListener mOnClickLocalTrackItemListener;

    /**
     * Default listener for Narration items.
     * It selects the touched item
     */
    private View.OnClickListener mOnClickNarrationItemListener;

    /**
     * Listener for the 'Add Tracks' button.
     */
    private View.OnClickListener mOnClickAddMusicItemsListener;

    /**
     * Listener for the 'Show Remove Music Item buttons' button.
     */
    private View.OnClickListener mOnClickShowRemoveMusicItemButtonsListener;

    /**
     * Shared by every filter tile. It reads the tapped tile's RealTimesFilter tag and is set to
     * null by doCleanup.
     */
    private View.OnClickListener mOnClickFilterItemListener;

    /**
     * Shared by every transition tile. It reads the tapped tile's RealTimesTransition tag and is
     * set to null by doCleanup.
     */
    private View.OnClickListener mOnClickTransitionItemListener;

    /**
     * Listener for the Close 'X' button.
     */
    private View.OnClickListener mOnClickCloseButtonListener;

    /**
     * Listener for the Edit Audio start time button.
     */
    private View.OnClickListener mOnClickEditAudioButtonListener;

    /**
     * A class to get the tracks that were selected from the Media Library but were saved as GPIDs
     */
    private final class GetSelectedTracksFromMediaLibraryAsyncTask extends AsyncTask<Void, Void, List<MediaItem>>
    {
        private List<String> mGpIds;
        private List<String> mDeviceIds;
        /**
         * Chooses which fetching flag, list and prefs key the task updates. Any other type still
         * runs the query but changes no list.
         */
        private Theme.AudioAssetType mTrackType;

        public  GetSelectedTracksFromMediaLibraryAsyncTask(List<String> gPids, List<String> deviceIds, Theme.AudioAssetType trackType)
        {
            // ArrayList copies are taken here, so later changes to the caller's lists do not
            // affect the background query.
            mGpIds = new ArrayList<String>(gPids);
            mDeviceIds = new ArrayList<String>(deviceIds);
            mTrackType = trackType;
        }

        @Override
        protected void onPreExecute()
        {
            // The fetching flags are set on the main thread when the task is executed and cleared
            // in onPostExecute on the main thread.
            if (mTrackType == Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK )
                mIsFetchingFeaturedTracksFromMediaLibrary = true;
            else if (mTrackType == Theme.AudioAssetType.ASSET_TYPE_LOCAL_TRACK)
                mIsFetchingLocalTracksFromMediaLibrary = true;
        }

        @Override
        protected List<MediaItem> doInBackground(Void... voids)
        {
            // Sorted by the default key, ascending. This order only affects how items are
            // appended, because updateMusicListOrder later resorts the tiles by title.
            MediaSortOrder msg = new MediaSortOrder(MediaEntity.DEFAULT_SORT_KEY, true);
            MediaQuery query = MediaQuery.queryByNamesAndIds(mGpIds, mDeviceIds, msg);

            // Returns null early if doCleanup cancelled the task before the query ran.
            if (isCancelled())
                return null;

            List<MediaItem> selectedTracksList = null;

            try
            {
                // Any exception leaves the result null. onPostExecute then adds nothing but still
                // rebuilds that part of the carousel.
                selectedTracksList = MediaQueryResult.toList(MediaLibrary.getInstance().queryAll(query));
            }
            catch (Exception e)
            {
                // Do nothing
            }
            return selectedTracksList;
        }

        @Override
        protected void onPostExecute(List<MediaItem> mediaItems)
        {
            if (mediaItems != null)
            {
                switch (mTrackType)
                {
                    case ASSET_TYPE_FEATURED_TRACK:
                        // Appended to the list that getSelectedFeaturedTracks created empty, then
                        // written back, so the prefs keep only gpids the library resolved.
                        // Example: if three gpids are saved and two resolve, the key now stores
                        // two.
                        mSelectedFeaturedTracks.addAll(mediaItems);
                        saveSelectedTrackGpIdsToPrefs(SELECTED_FEATURED_TRACKS_GPIDS_NAME, mSelectedFeaturedTracks);
                        break;
                    case ASSET_TYPE_LOCAL_TRACK:
                        mSelectedLocalTracks.addAll(mediaItems);
                        saveSelectedTrackGpIdsToPrefs(SELECTED_LOCAL_TRACKS_GPIDS_NAME, mSelectedLocalTracks);
                        break;
                }
            }

            // Raised so that the performClick of the theme's current track inside the update
            // methods highlights it without notifying the listener.
            mIsInitializing = true;

            switch (mTrackType)
            {
                case ASSET_TYPE_FEATURED_TRACK:
                    updateSelectedFeaturedTrackOptions(LayoutInflater.from(mConfigContentFrame.getContext()));
                    // The flag is cleared only after the rebuild, so a second fetch of this kind
                    // cannot start during it.
                    mIsFetchingFeaturedTracksFromMediaLibrary = false;
                    break;

                case ASSET_TYPE_LOCAL_TRACK:
                    updateSelectedLocalTrackOptions(LayoutInflater.from(mConfigContentFrame.getContext()));
                    mIsFetchingLocalTracksFromMediaLibrary = false;
                    break;
            }

            mIsInitializing = false;
        }
    }

    /**
     * Accepts only the music-picker notification with an Intent payload and passes on its data
     * Uri. Other notifications are ignored.
     */
    @Override
    public void handleNotification(String notification, Object data, Object sender)
    {
        if (notification.equals("actvitiy.music_picker.did_finish") && data != null && data instanceof Intent)
        {
            onUserDidSelectMusicTrackViaMusicPicker(((Intent) data).getData());
        }
    }

    /**
     * Asks MediaScanner for the library item behind the picked Uri, then moves to the main thread
     * before touching the lists or the carousel.
     */
    private void onUserDidSelectMusicTrackViaMusicPicker(Uri uri)
    {
        MediaScanner.getInstance().requestMediaItemForUri(uri, new MediaScanner.UriRequestListener()
        {
            @Override
            public void mediaScannerDidCompleteMediaItemForUriRequest(MediaScanner scanner, Uri uriRequest,
                    final MediaItem item)
            {
                App.getInstance().runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (item != null)
                        {
                            // add selected track to our local tracks collection

                            if (hasSelectedLocalMusicTrackMinLength(item.getFileURL()))
                            {
                                if (mSelectedLocalTracks == null)
                                    mSelectedLocalTracks = new ArrayList<MediaItem>();

                                // A track already in the list is not added twice, but it is still
                                // made current below.
                                if (!mSelectedLocalTracks.contains(item))
                                {
                                    mSelectedLocalTracks.add(item);
                                    saveSelectedTrackGpIdsToPrefs(SELECTED_LOCAL_TRACKS_GPIDS_NAME, mSelectedLocalTracks);

                                    updateSelectedLocalTrackOptions(LayoutInflater.from(mConfigContentFrame.getContext()));
                                }

                                // changeSelectedTrack reports a cancel if the picked track is
                                // already the current object.
                                changeSelectedTrack(item, Theme.AudioAssetType.ASSET_TYPE_LOCAL_TRACK);
                            }
                            else
                                showSelectedLocalTrackHasNoMinLengthError();

                        }
                        else
                        {
                            // Handle item not in local library error
                            showNoTrackFromMusicPickerInMediaLibraryError();
                        }
                    }
                });
            }
        });
    }

    /**
     * Show an error indicating that the track was not found in the local MediaLibrary
     */
    private void showNoTrackFromMusicPickerInMediaLibraryError()
    {
        String title;
        String message;
        String rightButton;
        String leftButton;

        // Result 1 from this alert relaunches the audio picker. Any other result reports a cancel.
        Resources res = App.getInstance().getCurrentActivity().getResources();
        title = res.getString(R.string.realtimes_no_picked_track_in_medialibrary_title);
        message = res.getString(R.string.realtimes_no_picked_track_in_medialibrary_message);
        rightButton = res.getString(R.string.realtimes_no_picked_track_in_medialibrary_reselect);
        leftButton = res.getString(R.string.dialog_button_cancel);

        AlertPresenter.showAlert(title, message, rightButton, leftButton, new ViewController.PresentationCompletionHandler()
        {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode)
            {
                if (1 == resultCode)
                {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    App.getInstance().getCurrentActivity().startActivityForResult(intent, MUSIC_PICKER_REQUEST_CODE);
                }
                else
                {
                    if (mListener != null)
                        mListener.configAudioTracksDidCancelChange(false, 0);
                }
            }
        });
    }

    /**
     * Show an error indicating that the track does not meet the minimum length required.
     */
    private void showSelectedLocalTrackHasNoMinLengthError()
    {
        String title;
        String message;
        String rightButton;
        String leftButton;

        // Same flow as the not-in-library alert, with a different title and message; the reselect
        // button text is shared.
        Resources res = App.getInstance().getCurrentActivity().getResources();
        title = res.getString(R.string.realtimes_picked_track_no_min_length_title);
        message = res.getString(R.string.realtimes_picked_track_no_min_length_message);
        rightButton = res.getString(R.string.realtimes_no_picked_track_in_medialibrary_reselect);
        leftButton = res.getString(R.string.dialog_button_cancel);

        AlertPresenter.showAlert(title, message, rightButton, leftButton, new ViewController.PresentationCompletionHandler()
        {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode)
            {
                if (1 == resultCode)
                {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    App.getInstance().getCurrentActivity().startActivityForResult(intent, MUSIC_PICKER_REQUEST_CODE);
                }
                else
                {
                    if (mListener != null)
                        mListener.configAudioTracksDidCancelChange(false, 0);
                }
            }
        });
    }

    /**
     * Check that the track added meets the minimum length required.
     * @param item The url of the track to check for length
     * @return A true if the minimum length for our track was met. False otherwise
     */
    private boolean hasSelectedLocalMusicTrackMinLength(URL item)
    {
        // Starts false, so any failure while reading the source counts as too short.
        boolean hasMinLength = false;

        try
        {
            // Wraps the file URL in an AudioTrackSection with fixed arguments, only to measure its
            // source length.
            AudioTrackSection track = new AudioTrackSection(item, 0 , -1, 0, -1, AudioTrackSection.AudioEffect.None, 0);
            // The comparison is inclusive. Example: a length of 2999 fails and 3000 passes.
            hasMinLength = (AudioExtractor.getSourceLength(track) >= SELECTED_LOCAL_TRACK_MIN_LENGTH);

        }
        catch (Throwable e)
        {
            // Throwable is caught, errors included, and is only logged. The method then returns
            // false.
            Logger.error("RP-RealTimes", "Error determining local track length: " + e.getMessage());
        }

        return hasMinLength;
    }

    /**
     * Update the list with new selected Featured track options
     * @param inflater The inflater used for the track items
     */
    private void updateSelectedFeaturedTrackOptions(LayoutInflater inflater)
    {
        // clear any previously selected tracks
        clearSelectedFeaturedTrackOptions();

        // Tiles whose item is in the current list were removed first, so re-adding them does not
        // duplicate them.
        addSelectedTrackOptions(inflater, Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK, mSelectedFeaturedTracks);

        // Without a list or an audio gpid there is nothing to reselect.
        if (mSelectedFeaturedTracks == null || mCurrentAssetGpid == null)
            return;

        for (MediaItem item : mSelectedFeaturedTracks)
        {
            if (mCurrentAssetGpid.equals(item.getGlobalPersistentId()))
            {
                View v = mMusicList.findViewWithTag(item);
                if (v != null)
                {
                    // performClick goes through onAudioAssetViewClick, so the asset type is set,
                    // and the listener is notified only when mIsInitializing is false. applyMusic
                    // is skipped if the item is already current.
                    v.performClick();
                    break;
                }
            }
        }
    }

    /**
     * Update the list with new selected Local track options
     * @param inflater The inflater used for the track items
     */
    private void updateSelectedLocalTrackOptions(LayoutInflater inflater)
    {
        // clear any previously selected tracks
        clearSelectedLocalTrackOptions();

        // Same steps as the featured version, applied to mSelectedLocalTracks and the local-track
        // listener.
        addSelectedTrackOptions(inflater, Theme.AudioAssetType.ASSET_TYPE_LOCAL_TRACK, mSelectedLocalTracks);

        if (mSelectedLocalTracks == null || mCurrentAssetGpid == null)
            return;

        for (MediaItem item : mSelectedLocalTracks)
        {
            if (mCurrentAssetGpid.equals(item.getGlobalPersistentId()))
            {
                View v = mMusicList.findViewWithTag(item);
                if (v != null)
                {
                    v.performClick();
                    break;
                }
            }
        }
    }

    /**
     * Add the selected tracks to the carousel at the given position.
     * @param inflater The inflater used for the track items
     * @param trackType The audio asset type that we are adding to the view
     * @param selectedTracksList The tracks to add to the view.
     */
    private void addSelectedTrackOptions(LayoutInflater inflater, Theme.AudioAssetType trackType, List<MediaItem> selectedTracksList)
    {
        if (mSelectedFeaturedTracks == null)
            return;

        // Items are inserted consecutively from mSelectedTracksStartPosition. Example: with two
        // special tracks and three items, they land at indices 2, 3 and 4 before sorting.
        int position = mSelectedTracksStartPosition;
        final boolean shouldTriggerPremiumOptions = shouldTriggerPremiumOptions();

        // add the tracks to carousel
        for (final MediaItem item : selectedTracksList)
        {
            View d = newMusicConfigItem(item.getTitle(),
                    item.getSubtitle(),
                    R.drawable.icn_note,
                    TileIcons.getMusicColor(),
                    item.getArtworkURL(),
                    item,
                    shouldTriggerPremiumOptions && ((item.getFlags() & 0x4000) != 0),
                    inflater);

            // Any type other than the three listed leaves the tile without a click listener.
            switch (trackType)
            {
                case ASSET_TYPE_FEATURED_TRACK: d.setOnClickListener(mOnClickFeaturedTrackItemListener); break;
                case ASSET_TYPE_LOCAL_TRACK: d.setOnClickListener(mOnClickLocalTrackItemListener); break;
                case ASSET_TYPE_BUNDLED_TRACK: d.setOnClickListener(mOnClickBundledTrackListener); break;
            }

            mMusicList.addChildViewAt(d, position);

            position++;
        }

        // Resorts only when at least one tile was added.
        if (position != mSelectedTracksStartPosition)
            updateMusicListOrder();
    }

    /**
     * Clear any previous selected Featured track options before populating the list again
     */
    private void clearSelectedFeaturedTrackOptions()
    {
        // Walks from the last child down to 0, so each removal does not shift the indices still to
        // be visited.
        int childrenCount = mMusicList.getChildCount();

        for (int i = childrenCount - 1; i >= 0; --i)
        {
            // The tag is read from getContentChild, while getChildAt at the same index is removed,
            // so both accessors must index the same children.
            MediaItem item = (MediaItem)mMusicList.getContentChild(i).getTag();

            if (item != null && mSelectedFeaturedTracks != null && mSelectedFeaturedTracks.contains(item))
                mMusicList.removeChildView(mMusicList.getChildAt(i));
        }
    }

    /**
     * Clear any previous selected Local track options before populating the list again
     */
    private void clearSelectedLocalTrackOptions()
    {
        // Same backward walk as the featured version, matched against mSelectedLocalTracks.
        int childrenCount = mMusicList.getChildCount();
        for (int i = childrenCount - 1; i >= 0; --i)
        {
            MediaItem item = (MediaItem)mMusicList.getContentChild(i).getTag();

            if (item != null && mSelectedLocalTracks != null && mSelectedLocalTracks.contains(item))
                mMusicList.removeChildView(mMusicList.getChildAt(i));
        }
    }

    /**
     * Get The Voice narration track item of the theme
     * @return - A MediaItem or null if the user doesn't have a voice narration track yet
     */
    private MediaItem getVoiceNarrationTrackItem()
    {
        // Resolves the theme's narration gpid through AudioItemResolver as a narration asset. A
        // null gpid yields null.
        String vNGpid = mTheme.getVoiceNarrationGpid();

        return (vNGpid != null) ? com.altarel.IMP.realtimes.AudioItemResolver.getAudioItem(vNGpid, Theme.AudioAssetType.ASSET_TYPE_NARRATION) : null;
    }

    /**
     * Get The Audio from video track item of the theme
     * @return - A MediaItem or null if there is no Audio from video track
     */
    private MediaItem getAudioFromVideoItem()
    {
        // A gpid whose URL scheme is ext is matched against the group's selectable items. Any
        // other scheme is resolved by AudioItemResolver as a video asset.
        String oldAudioGpid = mTheme.getAudioFromVideoGpid();

        if (oldAudioGpid != null)
        {
            URL url = new URL(oldAudioGpid);

            // Case when the saved track gpid was from the user library
            if (url.getScheme().equals("ext"))
            {
                for (MediaItem mi : mGroup.getItems())
                {
                    // Returns null when no selectable group item carries that gpid.
                    if (mi.isSelectable() && mi.getGlobalPersistentId().equals(oldAudioGpid))
                    {
                        return mi;
                    }
                }

                return null;
            }
            else // otherwise resolve the track by its gpid
            {
                return com.altarel.IMP.realtimes.AudioItemResolver.getAudioItem((oldAudioGpid), Theme.AudioAssetType.ASSET_TYPE_VIDEO);
            }
        }

        return null;
    }

    /**
     * Remove a MediaItem from view
     */
    private void removeMusicItem(View v)
    {
        // Refuses to remove the only remaining tile and shows an alert instead. Otherwise it
        // removes the tapped tile's track from its list and from the carousel.
        if (isLastMusicItemBeingDeleted())
            showLastTrackDeletionError();
        else
        {
            MediaItem item = (MediaItem)v.getTag();
            removeTrack(item);
        }
    }

    /**
     * Show error when the user is trying to remove the last track
     */
    private void showLastTrackDeletionError()
    {
        // Single-button alert whose result is ignored, so remove mode stays on.
        Resources res = App.getInstance().getCurrentActivity().getResources();
        String title = res.getString(R.string.rt_featured_items_all_items_removed_error_title);
        String message = res.getString(R.string.rt_featured_items_all_items_removed_error);
        String ok = res.getString(R.string.dialog_button_ok);

        AlertPresenter.showAlert(title, message, ok, new ViewController.PresentationCompletionHandler()
        {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode)
            {
                // ok. We don't need to do anything
            }
        });
    }

    /**
     * Sort the selected music tracks list alphabetically and reorder the carousel too
     */
    private void updateMusicListOrder()
    {
        // Takes every tile from mSelectedTracksStartPosition to the end, sorts them by title, and
        // appends them back, leaving the special tracks in front where they are.
        int childrenCount = mMusicList.getChildrenCount();
        List<View> viewsToSort = new ArrayList<View>(childrenCount);

        // remove selected local and featured tracks from the carousel
        for (int i = childrenCount - 1; i >= mSelectedTracksStartPosition; --i)
        {
            // Collected from the end backwards, so removeChildViewAt does not shift the indices
            // still to be visited.
            viewsToSort.add(mMusicList.getContentChild(i));
            mMusicList.removeChildViewAt(i);
        }

        if (viewsToSort.isEmpty())
            return;

        // Sort the tracks alphabetically by name
        Collections.sort(viewsToSort, new Comparator<View>()
        {
            @Override
            public int compare(View view1, View view2)
            {
                MediaItem item1 = (MediaItem) view1.getTag();
                MediaItem item2 = (MediaItem) view2.getTag();

                // Titles are compared with String.compareTo, so they must be non-null and the
                // ordering is case sensitive: "Zed" sorts before "apple". Tiles without a
                // MediaItem tag compare as equal.
                if (item1 != null && item2 != null)
                    return item1.getTitle().compareTo(item2.getTitle());
                else
                    return 0;
            }
        });

        // repopulate the carousel with the sorted local and featured tracks
        for (View viewToSort : viewsToSort)
        {
            mMusicList.addChildView(viewToSort);
        }

        // Set focus on the active track.
        if (mSelectedMusicListView != null)
        {
            // Re-centres the carousel on the tile remembered during initialisation.
            mMusicList.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mMusicList.setCenter(mSelectedMusicListView);
                }
            });
        }
    }

    /**
     * Switch the UI to remove mode when the user presses the Remove Music item button.
     */
    private void switchMusicSelectorToEditMode()
    {
        // set the remove state to all music items
        int childrenCount = mMusicList.getChildrenCount();
        // Shows each tile's delete button unless it is GONE, so a tile whose delete button is GONE
        // keeps it hidden.
        for (int i = 0; i < childrenCount; ++i)
        {
            View musicItem = mMusicList.getContentChild(i);
            View itemRemove = musicItem.findViewById(R.id.btn_delete);

            if (itemRemove.getVisibility() != View.GONE)
                itemRemove.setVisibility(View.VISIBLE);
        }

        // Hide the Add and Remove buttons and show the "Done" button
        mAddTracksButton.setVisibility(View.GONE);
        // Done replaces Add. Remove becomes INVISIBLE, so it keeps its layout space.
        mDoneRemovingTracksButton.setVisibility(View.VISIBLE);
        mRemoveTracksButton.setVisibility(View.INVISIBLE);

        // Set before notifying, so the listener finds the controller already in remove mode.
        mIsMusicSelectorInRemoveMode = true;

        if (mListener != null)
            mListener.configMusicSelectorWillEnterEditMode();
    }
}
