package com.altarel.IMP.realtimes;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequestOptions;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryListener;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.analysis.AnalysisCache;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.ButtonBackgrounds;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.realtimes.sdksupport.AudioAssetTypeProxy;
import com.altarel.realtimes.sdksupport.ThemeProxy;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.FileUtils;
import com.altarel.util.Logger;
import com.altarel.util.RandomRange;
import com.altarel.util.URL;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class Theme implements Serializable,
        AssetPreparer.PreparerProgressListener,
        SegmentExtractor.VideoProgressListener,
        PhotoAnalyzer.PhotoProgressListener {
    /**
     * Transient fields are not serialized and the constructor does not run on deserialization.
     * They come back as 0, false or null, so mCompositionHandle reads 0 rather than -1.
     */
    private static final long serialVersionUID = 1L;

    public static final int defaultBackgroundColor = ButtonBackgrounds.getDefaultBackgroundColor();
    public static final int titleTextColor = ButtonBackgrounds.getTitleTextColor();

    /**
     * Compares the segments by their creation time
     */
    private static final Comparator<Segment> segmentDurationComparator = new Comparator<Segment>() {
        public int compare(Segment lhs, Segment rhs) {
            long l = lhs.getCreationTime();
            long r = rhs.getCreationTime();

            // Comparing explicitly avoids the overflow that subtracting two long times and casting
            // to int could cause.
            return l < r ? -1 : l > r ? 1 : 0;
        }
    };

    /**
     * This orders selections by their segments' creation time, oldest first. sortSelections uses
     * it.
     */
    public static final Comparator<SceneSelection> sceneSelectionComparator = new Comparator<SceneSelection>() {
        public int compare(SceneSelection lhs, SceneSelection rhs) {
            return Theme.segmentDurationComparator.compare(lhs.getSegment(), rhs.getSegment());
        }
    };

    private static RandomRange sRandomTrackIndex;
    /**
     * These static lists are loaded from AppConfiguration on first use and then kept for the
     * process, so later configuration changes are not seen.
     */
    private static List<Integer> sPresetIntegers;
    private static List<String> sBundledTrackGpids;

    private static List<String> sLocalTrackGpids;

    private static List<String> sNarrationGpids;

    private transient AudioSegment mAudioSegment;

    /**
     * callback for reporting the progress of asynchronous theme generation. called on the generation thread to report the
     * progress of the theme generation process. initial theme generation involves extracting and caching the various scenes
     * from the media and other related tasks, which vary in duration and are, therefore, difficult to report a definitive time
     * estimation. the listener only provides rough estimate on the progress of the process. it is reported by
     * {@link ProgressListener#onProgress(Theme, int, float)}.
     */
    public interface ProgressListener {
        /**
         * reports a progress update
         *
         * @param theme the theme being generated
         * @param index the progress index from 0 to 3
         * @param p     the current overall progress
         */
        void onProgress(Theme theme, int index, float p);
    }

    /**
     * callback for reporting the progress of asynchronous theme generation. called on the generation thread to report the
     * completion of the theme generation task
     */
    public interface CompletionListener {
        void onComplete(Theme theme, Composition composition, Throwable acmThrowable);
    }

    // Composition standard properties (attributes)
    private String mPresentationTitle;
    private String mPresentationDescription;

    // Equal Segment length framework properties
    private long mMinSceneDuration;
    private long mPrerollDuration;
    private long mPostrollDuration;
    private long mPostrollStartTime;
    private boolean mIncludePreroll;
    private boolean mIncludePostroll;
    private boolean mTrimStoryToEqualScenesLength;
    private long mTargetSceneDuration;

    // Background of the title
    private BackgroundType mBackgroundType;
    private String mBackgroundItemGPID;
    private long mBackgroundItemStartTime;
    private int mBackgroundColor;
    private int mPreRollTitleTextColor;

    // Derived or manually selected theme properties
    private transient long mCompositionHandle;
    private transient boolean mSegmentsResolved;

    // Automatically generated Theme properties
    private long mRandomSeed;
    /**
     * The value is in milliseconds. 0 means no target: nothing is trimmed, no audio cap applies
     * and selection stops at no length.
     */
    private long mTargetDuration;

    // Theme Properties
    private RealTimesTransition mTransitionType;

    private AudioAssetType mAudioAssetType;
    private String mAudioGpid;
    // The GPIDs of the Featured tracks that were paid for one-time
    private List<String> mOneTimePurchasedFeaturedAudioGPIDs;
    // Theme Properties
    private String mVoiceNarrationGpid;

    // Audio from video Properties
    private String mAudioFromVideoGpid;
    private URL mBackgroundItemArtworkURL;

    // Private properties
    private transient Composition mComposition;

    private transient boolean mIsPrepared;
    private boolean mIsTrackChangedOnRemix;
    private boolean mIsSceneOrderShuffledOnRemix;
    private boolean mHasWatermark;

    private RealTimesTransition mRealTransitionType;

    private RealTimesFilter mFilterType;

    private int mAudioStartTime;
    private List<SceneSelection> mSceneSelectionList;

    private transient HashSet<Segment> mUnresolvedSegments;

    private int mAutoScalingModeCode;

    private long mAutoScalingPreferredStartTime;

    private long mAutoScalingPreferredEndTime;

    // user-created segments kept across a reselection
    private transient List<Segment> mRetainedSegments;
    /**
     * runAcmPreparation sets this, notifyCompletion hands it over once, and generateAsync clears
     * it in finally.
     */
    private Throwable mAcmThrowable;

    private transient ProgressListener mProgressListener;
    private long mLastProgressUpdateTime;
    private float mVideoAnalysisProgressWeight;
    private float mPhotoAnalysisProgressWeight;
    private float mCachingProgresssWeight;
    private float mCurrentProgress;

    /**
     * Only successful runs are counted. notifyError does not increment this.
     */
    private transient int mCompletionCount;

    private boolean mGenerateDummyComposition;

    private transient boolean mIsTitleAlignedToHeight;

    // set when the watermark choice changed and is not yet committed
    private transient boolean mWatermarkChanged;
    // set while a page shows and edits this theme
    private transient boolean mInUse;

    /**
     * Constructs a new Theme instance.
     */
    public Theme() {
        mPresentationTitle = "";
        mPresentationDescription = "";

        mMinSceneDuration = 0;

        mPrerollDuration = 0;
        mPostrollDuration = 0;
        mPostrollStartTime = 0;
        mIncludePreroll = true;
        mIncludePostroll = true;

        mTrimStoryToEqualScenesLength = false;

        mBackgroundType = Theme.BackgroundType.DEFAULT;
        mBackgroundItemGPID = null;
        mBackgroundItemStartTime = 0;
        mBackgroundColor = 0;
        mPreRollTitleTextColor = 0;
        // -1 means no composition has been built. buildComposition replaces it with the
        // composition's maximum track end.
        mCompositionHandle = -1;
        mIsTitleAlignedToHeight = false;

        mGenerateDummyComposition = false;
        mCompletionCount = 0;

        // Auto generated
        mRandomSeed = 2;
        // The default depends on the account type at construction time.
        mTargetDuration = getDefaultTargetDuration();

        mTransitionType = mRealTransitionType = RealTimesTransition.BLEND;
        mFilterType = RealTimesFilter.ORIGINAL;

        mIsTrackChangedOnRemix = true;
        mIsSceneOrderShuffledOnRemix = false;
        mHasWatermark = true;

        mAudioAssetType = Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;

        // Every construction draws from the shared track range, including the copy constructor and
        // fromProxy, which then overwrite the choice.
        mAudioGpid = pickRandomBundledTrackGpid();
        mAudioStartTime = 0;
    }

    /**
     * Constructs an instance from another.
     *
     * @param theme the other theme to construct from
     */
    public Theme(Theme theme) {
        // Fields not assigned below keep this() values, including preroll and postroll settings,
        // background type, scene-duration settings and transient state.
        this();

        if (theme == null) {
            return;
        }

        mPresentationTitle = theme.mPresentationTitle;
        mPresentationDescription = theme.mPresentationDescription;
        mAudioStartTime = theme.mAudioStartTime;
        mAudioAssetType = theme.mAudioAssetType;
        mAudioGpid = theme.mAudioGpid;
        mAutoScalingModeCode = theme.mAutoScalingModeCode;
        mAutoScalingPreferredEndTime = theme.mAutoScalingPreferredEndTime;
        mAutoScalingPreferredStartTime = theme.mAutoScalingPreferredStartTime;
        mVoiceNarrationGpid = theme.mVoiceNarrationGpid;
        mAudioFromVideoGpid = theme.mAudioFromVideoGpid;

        if (theme.mOneTimePurchasedFeaturedAudioGPIDs != null) {
            // The list is copied so that adding a purchase to one theme does not change the other.
            mOneTimePurchasedFeaturedAudioGPIDs = new ArrayList<String>(theme.mOneTimePurchasedFeaturedAudioGPIDs);
        } else {
            mOneTimePurchasedFeaturedAudioGPIDs = null;
        }

        mBackgroundColor = theme.mBackgroundColor;
        mBackgroundItemGPID = theme.mBackgroundItemGPID;
        mBackgroundItemArtworkURL = theme.mBackgroundItemArtworkURL;
        mBackgroundItemStartTime = theme.mBackgroundItemStartTime;
        mTargetDuration = theme.mTargetDuration;
        mCompositionHandle = theme.mCompositionHandle;
        mTransitionType = theme.mTransitionType;
        mFilterType = theme.mFilterType;
        mRandomSeed = theme.mRandomSeed;
        mIsTrackChangedOnRemix = theme.mIsTrackChangedOnRemix;
        mIsSceneOrderShuffledOnRemix = theme.mIsSceneOrderShuffledOnRemix;
        mHasWatermark = theme.mHasWatermark;
        mRealTransitionType = theme.mRealTransitionType;

        if (theme.getSceneSelectionList() != null) {
            mSceneSelectionList = new ArrayList<SceneSelection>();
            for (SceneSelection sceneSelection : theme.getSceneSelectionList()) {
                // Each selection is copied through its copy constructor instead of sharing the
                // instances.
                mSceneSelectionList.add(new SceneSelection(sceneSelection));
            }
        }
        mIsTitleAlignedToHeight = theme.mIsTitleAlignedToHeight;
    }

    public static String pickRandomBundledTrackGpid() {
        List<String> list = getBundledTrackGpids();
        // The range is sized from the bundled list at the first call only.
        if (sRandomTrackIndex == null) {
            sRandomTrackIndex = new RandomRange(0, list.size());
        }
        int randint = sRandomTrackIndex.next();
        return list.get(randint);
    }

    /**
     * clears the previously stored acm throwable
     *
     */
    private void clearAcmThrowable() {
        mAcmThrowable = null;
    }

    /**
     * clears the list of one time purchased audios's gpids
     *
     */
    private void clearOneTimePurchasedGpids() {
        if (mOneTimePurchasedFeaturedAudioGPIDs != null) {
            mOneTimePurchasedFeaturedAudioGPIDs.clear();
        }
    }

    /**
     * retains the user-created segments and drops the scene selection list.
     */
    private void retainSelectedSegments() {
        // Only user-created segments are retained. takeRetainedSegments hands them to the next
        // automatic selection.
        if (mSceneSelectionList != null) {
            mRetainedSegments = new ArrayList<Segment>();
            for (SceneSelection selection : mSceneSelectionList) {
                if (selection.getSegment().isUserCreated()) {
                    mRetainedSegments.add(selection.getSegment());
                }
            }
        }

        // A null list forces obtainSceneSelection to select again on the next generation.
        mSceneSelectionList = null;
    }

    /**
     * marks preparation progress complete
     *
     */
    private void markProgressComplete() {
        updateProgress(3, 1.0f);
    }

    /**
     * creates the background renderer.
     *
     * @return the background renderer
     */
    private Segment createBackgroundSegment() {
        // A dummy composition gets a blank photo segment with the preroll's length, and no title
        // image is rendered or written.
        if (mGenerateDummyComposition) {
            return new PhotoSegment((URL) null, 0, 0, getPrerollDuration());
        }

        SceneSelection selection = findSelectionByGpid(mBackgroundItemGPID, mBackgroundItemStartTime);
        if (selection == null) {
            // When the stored background no longer matches a selection, the background id, artwork
            // URL and start time are rewritten from the fallback, and the colour is reset to the
            // default.
            selection = findFallbackSelection();
            Segment segment = (selection != null) ? selection.getSegment() : null;
            mBackgroundItemGPID = (segment != null) ? segment.getMediaItemGpid() : null;
            mBackgroundItemArtworkURL = (segment != null) ? segment.getThumbnailUrl() : null;
            mBackgroundItemStartTime = (segment != null) ? segment.getSourceStartTime() : 0;
            mBackgroundColor = defaultBackgroundColor;
        }

        URL url = null;
        if (selection != null) {
            Segment segment = selection.getSegment();
            // Artwork is taken only from segments with real media. Otherwise the title renders
            // without artwork.
            if (segment != null && segment.hasRealMedia()) {
                url = selection.getSegment().getThumbnailUrl();
                mBackgroundItemArtworkURL = url;
            }
        }

        return renderTitleSegment(url);
    }

    /**
     * Finds the selection of the media item with the given id whose segment starts at the given time.
     *
     * @param gpid      the media item id
     * @param startTime the source start time of the segment
     * @return the matching selection, or {@code null}
     */
    private SceneSelection findSelectionByGpid(String gpid, long startTime) {
        if (gpid == null) {
            return null;
        }

        List<SceneSelection> selectionList = getSceneSelectionList();
        if ((selectionList != null) && !selectionList.isEmpty()) {
            for (SceneSelection selection : selectionList) {
                Segment segment = selection.getSegment();
                if (segment.hasRealMedia() && startTime == segment.getSourceStartTime()
                        && gpid.compareTo(segment.getMediaItemGpid()) == 0) {
                    return selection;
                }
            }
        }

        return null;
    }

    /**
     * Renders the title card, over the artwork at the given url if it can be loaded.
     *
     * @param url the artwork url, may be {@code null}
     * @return the title segment, or {@code null} if the title bitmap could not be decoded
     */
    private Segment renderTitleSegment(URL url) {
        PhotoSegment segment = null;
        // Any failure, such as a missing asset or an unwritable cache file, is thrown to the
        // caller.
        try {
            ImageRequestOptions options = new ImageRequestOptions();
            options.setPriority(5);
            options.setCachePolicy(0);
            options.setScaleMode(2);
            options.setBlocking(true);

            Image image;
            if (url != null) {
                try {
                    // The load is blocking, so it runs on the generation thread at the 896x504
                    // title size. Any load failure means no artwork.
                    image = ImageManager.getInstance().loadImage(url, 896, 504, 2, options);
                } catch (Exception e) {
                    image = null;
                }
            } else {
                image = null;
            }

            Bitmap artwork;
            if (image != null && image.getBitmap() != null) {
                artwork = image.getBitmap();
            } else {
                artwork = null;
            }

            String assetPath = AppConfiguration.getSettings().getPrerollBackgroundAssetPath();
            Bitmap titleBitmap;
            int overlayColor;
            // The configured asset is used only without artwork. It is decoded mutable because a
            // Canvas can only draw into a mutable bitmap. An overlay colour of 0 is fully
            // transparent, so the asset shows unchanged.
            if (assetPath != null && artwork == null) {
                AssetManager manager = getAssetManager();
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inMutable = true;
                InputStream assetStream = manager.open(assetPath);
                try {
                    titleBitmap = BitmapFactory.decodeStream(assetStream, null, decodeOptions);
                } finally {
                    assetStream.close();
                }
                overlayColor = 0;
            } else {
                titleBitmap = Bitmap.createBitmap(896, 504, Bitmap.Config.ARGB_8888);
                // With artwork, the theme colour tints it. Without artwork, the blank card is
                // filled with the default colour.
                overlayColor = artwork != null ? mBackgroundColor : defaultBackgroundColor;
            }

            if (titleBitmap != null) {
                Canvas canvas = new Canvas(titleBitmap);
                TextPaint textPaint = new TextPaint(129);
                Paint overlayPaint = new Paint();
                overlayPaint.setAntiAlias(true);
                overlayPaint.setDither(true);
                overlayPaint.setColor(overlayColor);
                textPaint.setColor(titleTextColor);
                textPaint.setTextSize(56.0f);
                textPaint.setTextAlign(Paint.Align.CENTER);

                if (artwork != null) {
                    Bitmap imageBitmap = image.getBitmap();
                    // Artwork is centred and cropped evenly. Example: a 1000x504 image is drawn at
                    // x = -52.
                    canvas.drawBitmap(imageBitmap, (896 - imageBitmap.getWidth()) / 2,
                            (504 - imageBitmap.getHeight()) / 2, null);
                }
                // The overlay covers the whole card, so the alpha of its colour decides how much
                // artwork shows through.
                canvas.drawRect(0.0f, 0.0f, 896.0f, 504.0f, overlayPaint);

                // Titles aligned to height get a line width of 403 px, and the others get 716 px.
                String[] titleLines = splitTitleLines(textPaint, mIsTitleAlignedToHeight ? 403 : 716);

                // the description is shown only when it neither contains nor is contained in the title
                boolean showDescription = !mPresentationDescription.isEmpty()
                        && (mPresentationTitle.isEmpty() || !mPresentationDescription.contains(mPresentationTitle))
                        && (mPresentationDescription.isEmpty() || !mPresentationTitle.contains(mPresentationDescription));

                // The title moves up when a description follows. A second line sits 67.2 px lower,
                // which is 1.2 times the 56 px text size.
                float titleY = showDescription ? 236.88f : 277.2f;
                if (mPresentationTitle.length() > 0) {
                    canvas.drawText(titleLines[0], 448.0f, titleY, textPaint);
                    if (!titleLines[1].isEmpty()) {
                        titleY += 67.200005f;
                        canvas.drawText(titleLines[1], 448.0f, titleY, textPaint);
                    }
                }

                textPaint.setTextSize(28.0f);
                // The description baseline is measured from the last title baseline drawn.
                float descriptionY = titleY + 60.48f;
                if (showDescription) {
                    canvas.drawText(mPresentationDescription, 448.0f, descriptionY, textPaint);
                }

                // The file name depends only on the alignment, so each render overwrites the
                // previous title image with the same alignment.
                URL fileUrl = saveBitmapToFile(titleBitmap);
                segment = new PhotoSegment(fileUrl, 896, 504, getPrerollDuration());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return segment;
    }

    /**
     * Once at least three available scenes are selected, deselects the unavailable ones.
     */
    private void deselectExtraScenes() {
        // Manual and full selection seeds, 0 and 1, never lose scenes here.
        long ms = getRandomSeed();

        if (ms < 2) {
            return;
        }

        List<SceneSelection> deSelectedSelections = new ArrayList<SceneSelection>();
        int selectionCount = 0;
        for (SceneSelection selection : mSceneSelectionList) {
            if (!selection.isSegmentAvailable()) {
                deSelectedSelections.add(selection);
            } else {
                if (selection.isSelected()) {
                    ++selectionCount;
                }
            }
        }

        // Unavailable scenes are deselected only when at least three available scenes stay
        // selected. Otherwise the selection is left as it is.
        if (selectionCount >= 3) {
            for (SceneSelection deSelection : deSelectedSelections) {
                deSelection.setSelected(false);
            }
        }

    }

    /**
     * runs the ACM framework to prepare ACM assets.
     *
     */
    private void runAcmPreparation() {
        long t = System.currentTimeMillis();

        List<Segment> segments = new ArrayList<Segment>();
        // The audio segment is added only for audio taken from a video, so obtainAudio must have
        // run first.
        segments.addAll(getSelectedSegmentList());
        segments.addAll(getAudioSegmentList());

        // The latch turns the asynchronous preparation into a blocking call on the generation
        // thread. It is released exactly once, by the finished callback.
        final CountDownLatch latch = new CountDownLatch(1);
        mAcmThrowable = null;
        // The callback cannot assign a local variable, so the error is carried out as the cause of
        // this holder. initCause can be set only once, and a second failing callback would throw
        // IllegalStateException.
        final Throwable failure = new Throwable();
        AssetPreparer.getInstance().prepare(segments,
                createTranscoderProfile(),
                this,
                new AssetPreparer.PreparationListener() {
                    @Override
                    public void onPreparationFinished(AssetPreparer preparer, List<Segment> segments, boolean canceled, Throwable acmThrowable) {
                        if (acmThrowable != null) {
                            Logger.error("RP-RealTimes",
                                    "Error has occured during ACM prep!");
                            failure.initCause(acmThrowable);
                        }
                        latch.countDown();
                    }
                },
                mGenerateDummyComposition);
        try {
            // An interrupt ends the wait, and the method continues with whatever the callback has
            // recorded so far.
            latch.await();
        } catch (InterruptedException ignored) {
        }

        Logger.info("RP-RealTimes",
                "Story preparation duration - doAcmStuff(): " + (System.currentTimeMillis() - t));

        // An ACM failure does not throw. It is stored and later passed to
        // CompletionListener.onComplete alongside a composition that is still built.
        if (failure.getCause() != null) {
            mAcmThrowable = failure.getCause();
        }
    }

    /**
     * @return {@code true} if the scenes are trimmed to equal lengths
     */
    private boolean shouldTrimToEqualScenes() {
        // All three conditions are required. A 0 target or a 0 minimum scene length disables
        // trimming.
        return (mTargetDuration != 0) && (mMinSceneDuration != 0) && mTrimStoryToEqualScenesLength;
    }

    /**
     * @return the story length limit in seconds, as a string
     */
    public static String getStoryDurationSeconds() {
        // Integer division truncates, so a limit of 59999 ms gives "59".
        return Long.toString(getStoryLengthLimit() / 1000L);
    }

    /**
     * @return get the max story limit in milleseconds
     */
    public static long getStoryDurationLimit() {
        // Example: a limit of 60000 gives 64000.
        return getStoryLengthLimit() + 4000;
    }

    /**
     * @return the AssetManager
     */
    private AssetManager getAssetManager() {
        return App.getInstance().getAssets();
    }

    public static List<Integer> getPresetIntegers() {
        if (sPresetIntegers == null) {
            sPresetIntegers = AppConfiguration.getSettings().getPresetIntegers();
        }
        return sPresetIntegers;
    }

    public static List<String> getBundledTrackGpids() {
        if (sBundledTrackGpids == null) {
            sBundledTrackGpids = AppConfiguration.getSettings().getBundledTrackGpids();
        }
        return sBundledTrackGpids;
    }

    public static long getDefaultTargetDuration() {
        // Premium, unlimited and unlimited-stories accounts get the premium target, and all others
        // get the default.
        final User.AccountType type = UIUtils.getAccountType();
        if (type == User.AccountType.PREMIUM ||
                type == User.AccountType.UNLIMITED ||
                type == User.AccountType.UNLIMITED_STORIES) {
            return AppConfiguration.getSettings().getPremiumTargetDuration();
        } else {
            return AppConfiguration.getSettings().getDefaultTargetDuration();
        }
    }

    /**
     * find a suitable fallback selection for when the one stored is unavailable
     *
     * @return a selection to use instead
     */
    private SceneSelection findFallbackSelection() {
        // The rule is to take the second selected scene with real media, otherwise the first one,
        // otherwise null. Scenes without real media are never chosen.
        List<SceneSelection> selectionList = getSceneSelectionList();
        if ((selectionList == null) || selectionList.isEmpty()) {
            return null;
        }

        SceneSelection firstSelection = null;
        int selectionCount = 0;

        for (SceneSelection selection : selectionList) {
            Segment segment = selection.getSegment();
            if (selection.isSelected()) {
                // prefer the second selected scene with real media over the first
                if (segment.hasRealMedia()) {
                    if (++selectionCount == 2) {
                        return selection;
                    } else if (firstSelection == null) {
                        firstSelection = selection;
                    }
                }
            }
        }

        return firstSelection;
    }

    /**
     * @return the story length limit
     */
    /** The longest story a premium account may make, in milliseconds. */
    public static long getPremiumDurationLimit() {
        return AppConfiguration.getSettings().getPremiumTargetDuration();
    }

    public static long getStoryLengthLimit() {
        return AppConfiguration.getSettings().getStoryLengthLimit();
    }

    public static List<String> getNarrationGpids() {
        if (sNarrationGpids == null) {
            sNarrationGpids = AppConfiguration.getSettings().getNarrationGpids();
        }
        return sNarrationGpids;
    }

    public static List<String> getLocalTrackGpids() {
        if (sLocalTrackGpids == null) {
            sLocalTrackGpids = AppConfiguration.getSettings().getLocalTrackGpids();
        }
        return sLocalTrackGpids;
    }

    /**
     * estimates the video analysis time
     *
     * @param items      the list of videos to be analyzed
     * @return the estimated analysis time
     */
    private long estimateAnalysisTime(List<MediaItem> items) {
        long duration = 0;
        int photoCount = 0;

        for (MediaItem item : items) {
            ++photoCount;

            if (item.isVideo()) {
                // Previously analyzed assets avoid re-analysis and, therefore, do not factor in the estimation
                if (!AnalysisCache.getInstance().isCached(item.getGlobalPersistentId())) {
                    duration += (long) (item.getDurationSeconds() * 1000.0);
                }
            }
        }

        // Every item, video or not, increments photoCount, and each uncached video adds its length
        // in ms. Example: 20 items including one uncached 60 s video give 20 / 10 + 60000 / 6000 =
        // 12. The result is only a relative weight.
        return photoCount / 10 + duration / 6000L;
    }

    /**
     * Selects a reasonable nubmer of scenes in accordance with the target theme story duration.
     *
     * @param segments the source segments to select from
     * @return the selected segments
     */
    private Set<Segment> selectSegmentsForTarget(List<Segment> segments) {
        // Seeds 2 and 3 keep the incoming order, and higher seeds shuffle with a Random seeded by
        // the seed, so the same seed gives the same shuffle. The shuffle reorders the caller's
        // list in place, and autoSelectScenes builds its selections from that reordered list.
        long ms = mRandomSeed;
        if (ms > 3) {
            Collections.shuffle(segments, new Random(ms));
        }

        Set<Segment> scenes = new HashSet<Segment>();
        // Each scene adds its duration minus 1000 ms, which is the overlap of the 1000 ms blend in
        // createSegmentInstructions. Example: preroll 3500 and postroll 4000 start the estimate at
        // 6500. With 5000 ms scenes and a 30000 ms target, five scenes give 26500, the sixth gives
        // 30500, and the loop then stops, so the last scene overshoots the target.
        long estimatedDuration = getPrerollDuration() + getPostrollDuration() - 1000L;
        for (Segment segment : segments) {
            // A target of 0 or less sets no limit, and every non-user-created segment is taken.
            if ((mTargetDuration > 0) && (estimatedDuration > mTargetDuration)) {
                break;
            }

            // User-created segments are never shortlisted here. They stay in the selection list
            // unselected, because removeDuplicateSelections keeps them.
            if (!segment.isUserCreated()) {
                scenes.add(segment);
                estimatedDuration += segment.getDuration() - 1000L;
            }
        }
        return scenes;
    }

    /**
     * @return the default transcoder profile
     */
    private HelixVideoTranscoder.Profile createTranscoderProfile() {
        return HelixVideoTranscoder.Profile.fromOrdinal(AssetPreparer.getDefaultProfileOrdinal());
    }

    /**
     * wraps the {@link #mAudioSegment} in a collection when the audio comes from a video.
     *
     * @return collection containing the {@link #mAudioSegment} field, or an empty one.
     */
    private List<Segment> getAudioSegmentList() {
        List<Segment> segments = new ArrayList<Segment>();
        // mAudioSegment is added as is, so for video audio obtainAudio must already have set it.
        if (mAudioAssetType == AudioAssetType.ASSET_TYPE_VIDEO) {
            segments.add(mAudioSegment);
        }
        return segments;
    }

    /**
     * extracts the segments of the selected, available scenes
     *
     * @return selected segment list
     */
    private List<Segment> getSelectedSegmentList() {
        List<Segment> segments = new ArrayList<Segment>();
        // The list must be non-null. Unavailable scenes are left out even when they are selected.
        for (SceneSelection selection : mSceneSelectionList) {
            if (selection.isSelected() && selection.isSegmentAvailable()) {
                segments.add(selection.getSegment());
            }
        }
        return segments;
    }

    /**
     * @return {@code true} if the seed is one (full selection), {@code false} otherwise
     */
    private boolean isFullSelectionMode() {
        // Seed rules used across this class: 0 is manual selection, 1 is full selection, and 2 or
        // more is automatic selection. For automatic seeds, odd values shuffle the selection order
        // and even values sort it by creation time.
        return mRandomSeed == 1;
    }

    /**
     * @return {@code true} if the seed is zero (manual selection), {@code false} otherwise
     */
    private boolean isManualSelectionMode() {
        return mRandomSeed == 0;
    }

    /**
     * builds the composition from the title, the selected scenes and the postroll.
     */
    private void buildComposition() {
        long t = System.currentTimeMillis();
        List<SegmentInstruction> instructions = new ArrayList<SegmentInstruction>();
        List<Segment> effectiveSegments = new ArrayList<Segment>();
        List<Segment> scenes = new ArrayList<Segment>();
        // The title card is always the first segment, because createSegmentInstructions treats
        // index 0 as the intro.
        effectiveSegments.add(createBackgroundSegment());
        if (shouldTrimToEqualScenes()) {
            scenes.addAll(getSelectedSegmentList());
            fitSegmentDurations(scenes);
        } else {
            scenes.addAll(getSelectedSegmentList());
        }

        effectiveSegments.addAll(scenes);
        if (mIncludePostroll) {
            effectiveSegments.add(createPostrollSegment(mPostrollStartTime));
        }
        instructions = createSegmentInstructions(effectiveSegments);
        CompositionBuilder compositionBuilder = new CompositionBuilder(createTranscoderProfile(), mFilterType);
        // Only automatic seeds of 2 or more constrain the composition to the target duration.
        // Manual and full selections pass -1.
        mComposition = compositionBuilder.build(instructions,
                null,
                (mRandomSeed >= 2) ? mTargetDuration : -1,
                mAudioSegment,
                mAudioAssetType);

        // The composition is disabled when any segment failed to resolve in queryAndMapMediaItems.
        mComposition.setEnabled(mSegmentsResolved);
        // The seed modulo 4 selects a transition variant from 0 to 3, so successive remixes vary
        // it.
        mComposition.addTransition(mRealTransitionType, (int) (mRandomSeed % 4));

        // mComposition has already been used above, so it is set at this point.
        mCompositionHandle = (mComposition != null) ? mComposition.getMaxTrackEnd() : -1;

        EglVisualSurface.AutoScaling autoScaling = mComposition.getAutoScaling();
        // When autoscaling is none, the fields keep the values from an earlier build.
        if (autoScaling != EglVisualSurface.AutoScaling.none) {
            mAutoScalingModeCode = autoScaling.getId();
            mAutoScalingPreferredStartTime = mComposition.getStartTransitionTime();
            mAutoScalingPreferredEndTime = mComposition.getTransitionTime();
        }
        Logger.info("RP-RealTimes",
                "Story preparation duration - makeComposition(): " + (System.currentTimeMillis() - t));
    }

    /**
     * retrieves the previously retained list of segments.
     *
     * @return previously retained list of segments
     */
    private List<Segment> takeRetainedSegments() {
        List<Segment> list = new ArrayList<Segment>();
        // The retained list is handed out once and then cleared.
        if (mRetainedSegments != null) {
            list.addAll(mRetainedSegments);
            mRetainedSegments = null;
        }

        return list;
    }

    /**
     * pick a new theme based on remix count
     */
    private void chooseRandomTrack() {
        if (mIsTrackChangedOnRemix) {

            // The same seed and target always pick the same track, so a remix changes the track
            // only because the seed advanced.
            Random rand = new Random(mRandomSeed + mTargetDuration);

            List<String> allTracks = new ArrayList<>();
            List<String> bundledTracks = AppSettings.getStringList("selected_bundled_tracks_gpids");
            if (bundledTracks != null && bundledTracks.size() > 0) {
                allTracks.addAll(bundledTracks);
            }
            List<String> localTracks = AppSettings.getStringList("selected_local_tracks_gpids");
            if (localTracks != null && localTracks.size() > 0) {
                allTracks.addAll(localTracks);
            }
            List<String> featuredTracks = new ArrayList<>();
            // Free accounts draw only from their one-time purchased featured tracks. Other
            // accounts use the stored featured selection, which may be null.
            if (UIUtils.getAccountType() == User.AccountType.FREE) {
                if (mOneTimePurchasedFeaturedAudioGPIDs != null && mOneTimePurchasedFeaturedAudioGPIDs.size() > 0) {
                    featuredTracks.addAll(mOneTimePurchasedFeaturedAudioGPIDs);
                }
            } else {
                featuredTracks = AppSettings.getStringList("selected_featured_tracks_gpids");
            }
            if (featuredTracks != null && featuredTracks.size() > 0) {
                allTracks.addAll(featuredTracks);
            }
            int trackCount = allTracks.size();

            //if no track is selected, include the bundled tracks as backup
            if (trackCount == 0) {
                allTracks.addAll(getBundledTrackGpids());
                trackCount = allTracks.size();
            }

            String gpid = allTracks.get(rand.nextInt(trackCount));

            Theme.AudioAssetType assetType;

            // The type comes from the first list that contains the id, so an id in both the
            // bundled and local lists counts as bundled.
            if (bundledTracks != null && bundledTracks.contains(gpid)) {
                assetType = Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;
            } else if (localTracks != null && localTracks.contains(gpid)) {
                assetType = Theme.AudioAssetType.ASSET_TYPE_LOCAL_TRACK;
            } else if (featuredTracks != null && featuredTracks.contains(gpid)) {
                assetType = Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK;
            } else {
                //fallback to bundled track
                assetType = Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;
            }

            setAudio(gpid, assetType);
        }
    }

    /**
     * This always lands on 2 or 3 and also pulls large seeds back down. For example, 7 becomes 3
     * and 6 becomes 2.
     */
    private void advanceRandomSeed() {
        // keeps the seed's parity and moves it out of the reserved values 0 and 1
        mRandomSeed = (mRandomSeed % 2) + 2;
    }

    public RealTimesTransition getRealTransitionType() {
        return mRealTransitionType;
    }

    public List<SceneSelection> getSceneSelectionList() {
        return mSceneSelectionList;
    }

    public List<MediaItem> getSelectedMediaItems() {
        List<MediaItem> selected = new ArrayList<MediaItem>();
        if (mSceneSelectionList != null) {
            for (SceneSelection selection : mSceneSelectionList) {
                // Selected but unavailable scenes are left out, unlike getSelectedSceneCount.
                if (selection.isSelected() && selection.isSegmentAvailable()) {
                    selected.add(selection.getSegment().getMediaItem());
                }
            }
        }
        return selected;
    }

    /** Length of the built story in milliseconds, or its target length before it is built. */
    public long getStoryDuration() {
        return (mComposition != null) ? mComposition.getMaxTrackEnd() : mTargetDuration;
    }

    public long getTargetDuration() {
        return mTargetDuration;
    }

    public String getVoiceNarrationGpid() {
        return mVoiceNarrationGpid;
    }

    public boolean isPrepared() {
        return mIsPrepared;
    }

    public boolean hasWatermark() {
        return mHasWatermark;
    }

    public void clearAudioFromVideo() {
        //if the audio from video was previously selected, revert to a random bundled track
        if (equalsNullable(mAudioFromVideoGpid, mAudioGpid)) {
            setAudio(pickRandomBundledTrackGpid(), AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
        }
        mAudioFromVideoGpid = null;
    }

    public void clearVoiceNarration() {
        //if the VoiceNarration was previously selected, revert to a random bundled track
        if (equalsNullable(mVoiceNarrationGpid, mAudioGpid)) {
            setAudio(pickRandomBundledTrackGpid(), AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
        }
        mVoiceNarrationGpid = null;
    }

    public void resetToDefaults() {
        notifyPreviewChanged(false);
        setHasWatermark(true);

        // This uses the non-premium default regardless of account type, unlike
        // getDefaultTargetDuration.
        setTargetDuration(AppConfiguration.getSettings().getDefaultTargetDuration());
        setCompositionHandle(0);

        // Locked transitions and filters are kept as they are.
        if (getRealTransitionType().isUnlocked()) {
            setRealTransitionType(RealTimesTransition.BLEND);
        }
        if (getFilterType().isUnlocked()) {
            setFilterType(RealTimesFilter.ORIGINAL);
        }

        // Featured tracks revert to a bundled track, and the one-time purchases are then cleared.
        if (getAudioAssetType() == AudioAssetType.ASSET_TYPE_FEATURED_TRACK) {
            setAudio(pickRandomBundledTrackGpid(), AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
        }

        clearOneTimePurchasedGpids();
    }

    public boolean hasSceneSelectionList() {
        return mSceneSelectionList != null;
    }

    /**
     * Converts itself to the proxy representation.
     *
     * @return ThemeProxy representation
     */
    public ThemeProxy toProxy() {
        // The enum fields must be non-null. Scene selections, artwork URL and autoscaling values
        // are not part of the proxy.
        return new ThemeProxy(
                mPresentationTitle,
                mPresentationDescription,
                mAudioAssetType.toProxy(),
                mAudioGpid,
                mVoiceNarrationGpid,
                mAudioFromVideoGpid,
                mOneTimePurchasedFeaturedAudioGPIDs,
                mTargetDuration,
                mTransitionType.toProxy(),
                mFilterType.toProxy(),
                mRandomSeed,
                mIsTrackChangedOnRemix,
                mIsSceneOrderShuffledOnRemix,
                mHasWatermark,
                mRealTransitionType.toProxy(),
                mAudioStartTime,
                mBackgroundItemGPID,
                mBackgroundItemStartTime,
                mBackgroundColor);
    }

    public long getAutoScalingPreferredStartTime() {
        return mAutoScalingPreferredStartTime;
    }

    public RealTimesFilter getFilterType() {
        return mFilterType;
    }

    public MediaItem getFirstMediaItem() {
        // This returns the first entry whether it is selected or not.
        return (mSceneSelectionList == null) || (mSceneSelectionList.size() == 0) ? null : mSceneSelectionList.get(0)
                .getSegment().getMediaItem();
    }

    public boolean isSceneOrderShuffledOnRemix() {
        return mIsSceneOrderShuffledOnRemix;
    }

    public boolean isTrackChangedOnRemix() {
        return mIsTrackChangedOnRemix;
    }

    public long getCompositionHandle() {
        return mCompositionHandle;
    }

    public int getSceneSelectionCount() {
        return mSceneSelectionList != null ? mSceneSelectionList.size() : 0;
    }

    public int getSelectedSceneCount() {
        // Unavailable scenes are counted too.
        int count = 0;
        if (mSceneSelectionList != null) {
            for (SceneSelection selection : mSceneSelectionList) {
                if (selection.isSelected()) {
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * @return The {@link #mPostrollDuration} value
     */
    public long getPostrollDuration() {
        if (mIncludePostroll) {
            // The default is 4000 ms. Without a postroll the duration is 0.
            return (mPostrollDuration == 0) ? 4000 : mPostrollDuration;
        } else {
            return 0;
        }
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public URL getBackgroundItemArtworkURL() {
        return mBackgroundItemArtworkURL;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("Theme = {");

        sb.append("  audio: ");
        sb.append(mAudioGpid);

        sb.append("  narrative: ");
        sb.append(mVoiceNarrationGpid);

        sb.append("  audio_from_video: ");
        sb.append(mAudioFromVideoGpid);

        sb.append("  transition: ");
        sb.append(mRealTransitionType);

        sb.append("  filter: ");
        sb.append(mFilterType);

        sb.append("};");

        return sb.toString();
    }

    public String getBackgroundItemGPID() {
        return mBackgroundItemGPID;
    }

    public long getBackgroundItemStartTime() {
        return mBackgroundItemStartTime;
    }

    /**
     * @return The {@link #mPrerollDuration} value
     */
    public long getPrerollDuration() {
        if (mIncludePreroll) {
            // The default is 3500 ms. Without a preroll, 1000 ms still remains for the title.
            return (mPrerollDuration == 0) ? 3500 : mPrerollDuration;
        } else {
            return 1000L;
        }
    }

    public String getPresentationDescription() {
        return mPresentationDescription;
    }

    public String getPresentationTitle() {
        return mPresentationTitle;
    }

    public long getRandomSeed() {
        return mRandomSeed;
    }

    /**
     * estimates the photo processing time
     *
     * @param items      the list of photos to be processed
     * @return the estimated processing time
     */
    private long estimatePhotoProcessingTime(List<MediaItem> items) {
        long duration = 0;

        for (MediaItem item : items) {
            // Only purchased items that are videos add 40.
            if (item.isPurchased()) {
                if (item.isVideo()) {
                    duration += 30 + 10;
                }
            }
        }

        return duration;
    }

    /**
     * @param selections the selections to mark as selected
     */
    private void selectAllScenes(List<SceneSelection> selections) {
        for (SceneSelection selection : selections) {
            selection.setSelected(true);
        }
    }

    /**
     * resolves the media items of the scene selection segments
     *
     * @param items the candidate media items
     * @return {@code true} if every segment with an id resolved
     */
    private boolean resolveSegmentMediaItems(List<MediaItem> items) {
        // A null selection list counts as not resolved.
        if (mSceneSelectionList != null) {
            Segment segment;
            MediaItem mediaItem;
            for (SceneSelection selection : mSceneSelectionList) {
                segment = selection.getSegment();
                mediaItem = segment.getMediaItem();

                // Segments without a media item id, such as ones built with no item, are skipped
                // and do not fail the check.
                if (segment.mMediaItemGPID == null) {
                    continue;
                }

                if (mediaItem == null) {
                    for (MediaItem item : items) {
                        if (item.getGlobalPersistentId().equals(segment.mMediaItemGPID)) {
                            segment.setMediaItem(item);
                            break;
                        }
                    }
                }

                if (segment.getMediaItem() == null) {
                    return false;
                }

                // A segment counts as resolved only when both its media item and
                // AssetPreparer.resolveSegment succeed.
                final Segment resolved = AssetPreparer.getInstance().resolveSegment(segment);
                if (resolved == null) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    public AudioAssetType getAudioAssetType() {
        return mAudioAssetType;
    }

    public void setSceneOrderShuffledOnRemix(boolean sceneShuffle) {
        mIsSceneOrderShuffledOnRemix = sceneShuffle;
    }

    /**
     * @param trackChange rebuild the composition to regenerate audio selection
     */
    public void setTrackChangedOnRemix(boolean trackChange) {
        mIsTrackChangedOnRemix = trackChange;
    }

    public int getAutoScalingModeCode() {
        return mAutoScalingModeCode;
    }

    public void applyDurationPreset(boolean longDuration) {

        long duration = longDuration ? getLongFormTargetDuration() : getDefaultTargetDuration();

        // A preset applies only at seed 2. It does not change the seed or track, unlike
        // setTargetDuration.
        if (mRandomSeed == 2 && mTargetDuration != duration) {
            updateTargetDuration(duration);
            retainSelectedSegments();
        }
    }

    /**
     * @return the postroll segment
     */
    private Segment createPostrollSegment(long sourceStartTime) {
        URL url = AppConfiguration.getSettings().getPostrollVideoUrl();
        // The postroll video is 960x540, and its source and play duration are both the postroll
        // duration.
        return new VideoSegment(url, 960, 540, sourceStartTime, getPostrollDuration(), getPostrollDuration());
    }

    /**
     * @param selections the selections to sort
     */
    private void sortSelections(List<SceneSelection> selections) {
        Collections.sort(selections, sceneSelectionComparator);
    }

    public void setCompositionHandle(int mCompositionHandle) {
        this.mCompositionHandle = mCompositionHandle;
    }

    public void setHasWatermark(boolean hasWatermark) {
        mHasWatermark = hasWatermark;
    }

    public void setPresentationDescription(String presentationDescription) {
        // Null is stored as an empty string, which the title renderer relies on.
        if (presentationDescription == null) {
            presentationDescription = "";
        }

        if (!presentationDescription.equals(mPresentationDescription)) {
            mPresentationDescription = presentationDescription;
            onThemeChanged();
        }
    }

    public void setPresentationTitle(String presentationTitle) {
        if (presentationTitle == null) {
            presentationTitle = "";
        }

        if (!presentationTitle.equals(mPresentationTitle)) {
            mPresentationTitle = presentationTitle;
            onThemeChanged();
        }
    }

    /**
     * @param mediaGroup the media group
     * @return {@code true} if the group holds an old content selection list
     */
    private boolean hasLegacySelectionData(RealTimesGroup mediaGroup) {
        return mediaGroup.getPropertyBytes(RealTimesGroup.KEY_SELECTED_ITEM_INFO) != null;
    }

    public String getAudioGpid() {
        return mAudioGpid;
    }

    public void setBackgroundItemGPID(String gpid) {
        mBackgroundItemGPID = gpid;
    }

    /**
     * reuses the existing scene selection list for the group's items
     *
     * @param mediaGroup the media group
     * @return {@code true} if the selection list was reused
     */
    private boolean reuseSceneSelections(RealTimesGroup mediaGroup) {
        Map<String, MediaItem> itemMap = mapItemsById(mediaGroup.getMediaItems());
        Set<String> intersection = new HashSet<String>();
        List<Segment> missingSegments = new ArrayList<Segment>();
        ArrayList<SceneSelection> newSelectionList = new ArrayList<SceneSelection>();
        for (SceneSelection selection : mSceneSelectionList) {
            MediaItem item = itemMap.get(selection.getSegment().getMediaItemGpid());
            if (item == null) {
                missingSegments.add(selection.getSegment());
                // With auto selection, a selection whose item left the group is kept, and its item
                // is queried by queryAndMapMediaItems below.
                if (mediaGroup.isAutoSelectionEnabled()) {
                    newSelectionList.add(selection);
                }
                continue;
            }

            selection.getSegment().setMediaItem(item);
            newSelectionList.add(selection);
            intersection.add(item.getGlobalPersistentId());
        }

        // queryAndMapMediaItems adds to this set, so it must exist and be emptied before the query
        // runs.
        if (mUnresolvedSegments == null) {
            mUnresolvedSegments = new HashSet<Segment>();
        }

        mUnresolvedSegments.clear();

        // What remains in itemMap are the group items that no selection covered yet.
        itemMap.keySet().removeAll(intersection);
        boolean selectionContentChanged = (missingSegments.size() > 0) || (itemMap.size() > 0);
        // Without auto selection, a changed item set under an automatic seed discards the list and
        // keeps only user-created segments. The seed is then reset to 2 or 3, and false makes the
        // caller select again.
        if (!mediaGroup.isAutoSelectionEnabled() && (mRandomSeed >= 2) && selectionContentChanged) {
            retainSelectedSegments();
            advanceRandomSeed();
            return false;
        }

        if (mediaGroup.isAutoSelectionEnabled()) {
            queryAndMapMediaItems(missingSegments, mediaGroup);
        }

        // mapSegmentsById keeps one segment per item, and HashMap iteration order is unspecified.
        // New scenes therefore arrive in no set order unless the seed is 1 and they are sorted
        // below.
        Map<String, Segment> map = mapSegmentsById(extractBestSegments(itemMap.values()));
        for (Segment segment : map.values()) {
            newSelectionList.add(new SceneSelection(segment, true));
        }

        if (mRandomSeed == 1) {
            sortSelections(newSelectionList);
        }
        mSceneSelectionList = newSelectionList;
        return true;

    }

    public void setPrepared(boolean prepared) {
        mIsPrepared = prepared;
    }

    public void setBackgroundItemStartTime(long backgroundItemStartTime) {
        mBackgroundItemStartTime = backgroundItemStartTime;
    }

    public void setVoiceNarrationGpid(String narrationGpid) {
        mVoiceNarrationGpid = narrationGpid;
        // setAudio also resets the audio start time to 0.
        setAudio(narrationGpid, Theme.AudioAssetType.ASSET_TYPE_NARRATION);
        onThemeChanged();
    }

    public void setAudioGpidByIndex(long index) {
        List<String> allTracks = getBundledTrackGpids();
        int trackCount = allTracks.size();

        // Example: index -1 with 5 tracks gives (-1 + 5) % 5 = 4. An empty track list throws
        // ArithmeticException.
        index = index % trackCount;//just in case
        // Unlike setAudio, the asset type and start time are left unchanged.
        mAudioGpid = allTracks.get((int) ((index + trackCount) % trackCount));//ensure positive
    }

    /**
     * @param targetDuration the new target duration
     */
    public void setTargetDuration(long targetDuration) {
        // A new duration restarts the seed at 2, or at 3 when shuffling on remix. The same
        // duration counts as a remix and advances the seed by 2, keeping its parity. Example: seed
        // 4 with the same duration becomes 6, or becomes 3 if shuffle was just switched on.
        if (mTargetDuration != targetDuration) {
            if (mIsSceneOrderShuffledOnRemix) {
                mRandomSeed = 3;
            } else {
                mRandomSeed = 2;
            }
            mTargetDuration = targetDuration;
        } else {
            if (mIsSceneOrderShuffledOnRemix) {
                advanceSeedTo(3);
            } else {
                advanceSeedTo(2);
            }
        }

        // This must run after the seed and target are updated, because chooseRandomTrack seeds its
        // Random with their sum.
        chooseRandomTrack();
        // This drops the selection list but keeps the user-created segments, so the next
        // generation reselects scenes around them.
        retainSelectedSegments();
    }

    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    public void setRandomSeed(long seed) {
        mRandomSeed = seed;
    }

    public void updateTargetDuration(long duration) {
        // Unlike setTargetDuration, this leaves the seed, track and selection untouched.
        if (mTargetDuration != duration) {
            mTargetDuration = duration;
            onThemeChanged();
        }
    }

    public long getAutoScalingPreferredEndTime() {
        return mAutoScalingPreferredEndTime;
    }

    /**
     * autoselects the segments
     *
     * @param mediaGroup the media group to select from
     */
    private void autoSelectScenes(RealTimesGroup mediaGroup) {
        Logger.info("RP-RealTimes", "Doing auto selection");

        List<Segment> segments = autoSelectSegments(mediaGroup.getMediaItems(), mediaGroup.getDesiredSceneCount());
        // The retained segments are consumed here, so they are used for only one reselection.
        List<Segment> retainedSegments = takeRetainedSegments();
        List<Segment> allSegments = new ArrayList<Segment>();
        interleaveSegments(allSegments, segments, retainedSegments);
        Set<Segment> shortlist = selectSegmentsForTarget(allSegments);
        List<SceneSelection> selections = buildSceneSelections(allSegments, mediaGroup.getMediaItems());
        markSelectedSegments(selections, shortlist);
        mSceneSelectionList = removeDuplicateSelections(selections);
    }

    /**
     * analyzes the videos and photos of the items and interleaves the resulting segments
     *
     * @param items             the media items
     * @param desiredSceneCount the desired scene count of the group
     * @return the interleaved video and photo segments
     */
    private List<Segment> autoSelectSegments(List<MediaItem> items, int desiredSceneCount) {
        List<MediaItem> videos = new ArrayList<MediaItem>();
        ArrayList<MediaItem> photos = new ArrayList<MediaItem>();
        partitionMediaItems(items, videos, photos);

        long seed = mRandomSeed;
        long analysisDuration = 80000L;
        if (seed >= 2) {
            long targetDuration = mTargetDuration;
            if (targetDuration > 0) {
                // Each automatic remix widens the analysed span. Example: a 30000 ms target gives
                // 40000 at seed 2, 55000 at seed 3 and 70000 at seed 4.
                analysisDuration = targetDuration / 3L + targetDuration + (seed - 2L) * targetDuration / 2L;
            } else {
                double totalSeconds = 0.0;
                for (MediaItem item : videos) {
                    totalSeconds += item.getDurationSeconds();
                }
                long scaledDuration = (long) (totalSeconds * 100.0);
                // Without a target, the total video seconds times 100 is used only when it reaches
                // 80000. For example, 1000 s of video gives 100000, while 500 s keeps the default
                // of 80000.
                if (scaledDuration >= 80000L) {
                    analysisDuration = scaledDuration;
                }
            }
        } else {
            // Manual and full selection seeds pass -1, which is the same value extractBestSegments
            // uses.
            analysisDuration = -1L;
        }

        ArrayList<Segment> segments = new ArrayList<Segment>();
        long t = System.currentTimeMillis();
        // The values 5000, 5000 and 4420 below must stay in step with those passed to
        // estimateCachingTime in initProgressWeights and estimatePreparationTime.
        List<VideoSegment> videoSegments = new SegmentExtractor(5000L, 5000L, analysisDuration,
                AnalysisCache.getInstance(), this).extract(videos);
        Logger.info("RP-RealTimes",
                "Story preparation duration - autoselect video analysis: " + (System.currentTimeMillis() - t));

        long photoStart = System.currentTimeMillis();
        List<PhotoSegment> photoSegments = new PhotoAnalyzer(4420L, mTargetDuration, videoSegments.size(),
                mRandomSeed, desiredSceneCount, this).analyze(photos);
        Logger.info("RP-RealTimes",
                "Story preparation duration - autoselect photo analysis: " + (System.currentTimeMillis() - photoStart));

        interleaveSegments(segments, videoSegments, photoSegments);
        return segments;
    }

    /**
     * Appends the segments of both lists to the target, spreading them proportionally.
     *
     * @param target the list to append to
     * @param first  the first source list
     * @param second the second source list
     */
    private void interleaveSegments(List<Segment> target, List<? extends Segment> first, List<? extends Segment> second) {
        int secondIndex = 0;
        int firstIndex = 0;
        while (firstIndex < first.size() || secondIndex < second.size()) {
            Segment segment;
            // This merges the two lists in proportion, and ties go to the first list. Example:
            // with 4 first and 2 second, the order is F S F F S F. Once one list runs out, the
            // condition always picks the other, so neither index overruns. An empty first list
            // yields the second list unchanged.
            if (first.size() > 0 && second.size() * firstIndex <= first.size() * secondIndex) {
                segment = first.get(firstIndex);
                ++firstIndex;
            } else {
                segment = second.get(secondIndex);
                ++secondIndex;
            }
            target.add(segment);
        }
    }

    /**
     * obtains the scene selection list for the group.
     *
     * @param mediaGroup the media group
     */
    private void obtainSceneSelection(RealTimesGroup mediaGroup) {
        long t = System.currentTimeMillis();
        try {

            //
            // At this point there are three possible selection modes.
            // 1) Manual selection - auto selection is done and user
            // manually changes selection. This mode has a seed of zero.
            // 2) Prior potential manual selection (from content group)
            // 3) No existing selection either manual or auto. In this case
            // selection is done automatically.
            //

            //
            // try to load legacy content selection list
            //
            updateProgress(0, 0);
            // When both legacy and current data exist, the legacy data is discarded. Conversion
            // happens before reuse, so a converted list is reconciled with the group like any
            // other list.
            if (hasLegacySelectionData(mediaGroup)) {
                if (hasSceneSelectionList()) {
                    Logger.error("RP-RealTimes",
                            "Invalid state - both old content selection list and scene selection list exist");
                    mediaGroup.clearSelectedItemInfo();
                } else {
                    loadLegacySelections(mediaGroup);
                }
            }

            //
            // try to reuse selection
            //
            if (hasSceneSelectionList() && reuseSceneSelections(mediaGroup)) {
                Logger.info("RP-RealTimes", "Reusing exising scene selection list");
                return;
            }

            //
            // fall back to auto selection
            //

            if (isManualSelectionMode()) {
                Logger.error("RP-RealTimes",
                        "Invalid state - manual selection mode, no scene selection, no content selection");
            }

            // This is reached when no list could be reused. Seed 0 is logged above as invalid but
            // still falls through to automatic selection.
            if (isFullSelectionMode()) {
                fullySelectScenes(mediaGroup);
            } else {
                autoSelectScenes(mediaGroup);
            }
        } finally {
            Logger.info("RP-RealTimes",
                    "Story preparation duration - obtainSceneSelection(): " + (System.currentTimeMillis() - t));
        }
    }

    /**
     * converts the old content selection list of the group into a scene selection list and clears it from the group.
     *
     * @param mediaGroup the media group
     * @return {@code true} if the old list was read
     */
    private boolean loadLegacySelections(RealTimesGroup mediaGroup) {
        Logger.info("RP-RealTimes", "Converting old content selection list");
        mSceneSelectionList = new ArrayList<SceneSelection>();
        // The layout is an int that is not read for meaning, an int count, then count pairs of a
        // UTF id and a selected flag. hasLegacySelectionData has already ensured the bytes are not
        // null.
        byte[] data = mediaGroup.getPropertyBytes(RealTimesGroup.KEY_SELECTED_ITEM_INFO);
        Map<String, Segment> segmentMap =
                mapSegmentsById(extractBestSegments((Collection<MediaItem>) mediaGroup.getMediaItems()));
        ObjectInputStream stream = null;
        try {
            // ObjectInputStream reads a stream header first, so the bytes must have been written
            // through an ObjectOutputStream.
            stream = new ObjectInputStream(new ByteArrayInputStream(data));
            // the leading value is not used
            stream.readInt();
            int count = stream.readInt();
            for (int i = 0; i < count; i++) {
                String gpid = stream.readUTF();
                boolean selected = stream.readBoolean();
                Segment segment = segmentMap.get(gpid);
                // Ids with no matching segment in the group are skipped, so the list can be
                // shorter than count.
                if (segment != null) {
                    mSceneSelectionList.add(new SceneSelection(segment, selected));
                }
            }
            return true;
        } catch (Exception e) {
            Logger.info("RP-RealTimes", e.getMessage(), e);
            // On a read failure the list becomes null, so obtainSceneSelection falls back to
            // selecting from scratch.
            mSceneSelectionList = null;
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
            Logger.info("RP-RealTimes", "Clearing old content selection list");
            // The legacy data is cleared whatever the outcome, so the conversion is attempted only
            // once per group.
            mediaGroup.clearSelectedItemInfo();
        }
    }

    public String getAudioFromVideoGpid() {
        return mAudioFromVideoGpid;
    }

    /**
     * @param mediaGroup the media group to select all scenes from
     */
    private void fullySelectScenes(RealTimesGroup mediaGroup) {
        Logger.info("RP-RealTimes", "Doing full selection");
        // Every scene is selected, in creation-time order.
        populateSceneSelections(mediaGroup);
        sortSelections(mSceneSelectionList);
        selectAllScenes(mSceneSelectionList);
    }

    /**
     * Get the audio asset segment.
     *
     * @param mediaGroup the media group
     */
    private void obtainAudio(RealTimesGroup mediaGroup) {
        long t = System.currentTimeMillis();
        MediaItem audioItem = null;
        // "ext" audio is looked up among the group's items
        if (new URL(mAudioGpid).getScheme().equals("ext")) {
            // The first selectable item with the id wins.
            for (MediaItem item : mediaGroup.getMediaItems()) {
                if (item.isSelectable() && item.getGlobalPersistentId().equals(mAudioGpid)) {
                    audioItem = item;
                    break;
                }
            }
        } else {
            audioItem = AudioItemResolver.resolve(mAudioGpid, mAudioAssetType);
        }

        // only audio taken from a video gets a duration
        long duration = 0;
        if (mAudioAssetType == AudioAssetType.ASSET_TYPE_VIDEO) {
            // The seconds are truncated before scaling, so 12.9 s becomes 12000 ms. An id that
            // matches no item leaves audioItem null, and this dereference then ends generation
            // through notifyError.
            long videoLengthInMs = (long) audioItem.getDurationSeconds() * 1000;

            // The audio is capped at the target. A target of 0 or less leaves the full video
            // length.
            duration = (mTargetDuration > 0 && videoLengthInMs > mTargetDuration) ? mTargetDuration : videoLengthInMs;
        }

        mAudioSegment = new AudioSegment(audioItem, mAudioStartTime, duration, duration);

        Logger.info("RP-RealTimes",
                "Story preparation duration - obtainAudio(): " + (System.currentTimeMillis() - t));
    }

    public int getAudioStartTime() {
        return mAudioStartTime;
    }

    public void setAudioStartTime(int audioStartTime) {
        mAudioStartTime = audioStartTime;
    }

    /**
     * Advances the seed by two if it is at least newSeed and has the same remainder modulus 2,
     * otherwise sets it to newSeed.
     *
     * @param newSeed the wanted seed value
     */
    private void advanceSeedTo(int newSeed) {
        // Examples: seed 4 with newSeed 2 becomes 6. Seed 3 with newSeed 2 becomes 2 because the
        // parity differs. Seed 1 with newSeed 3 becomes 3 because it is lower. Repeated calls with
        // the same newSeed therefore step through 2, 4, 6 or 3, 5, 7.
        if ((mRandomSeed < newSeed) || (mRandomSeed % 2 != newSeed % 2)) {
            mRandomSeed = newSeed;
        } else {
            mRandomSeed += 2;//preserve even/oddness of remainder
        }
    }

    public void setRealTransitionType(RealTimesTransition transitionType) {
        mRealTransitionType = transitionType;
    }

    /**
     * return the completion count
     *
     */
    public int getCompletionCount() {
        return mCompletionCount;
    }

    /** The title the story is presented under. */
    public void setTitle(String title) {
        setPresentationTitle(title);
    }

    /**
     * True once the story was played on after a composition error (the player sets the flag on
     * the user's go-on), so parts of it may be missing.
     */
    public boolean isIncomplete() {
        return isPrepared();
    }

    /** The story's version: how many times its composition has been generated. */
    public int getVersion() {
        return getCompletionCount();
    }

    public void setFilterType(RealTimesFilter filterType) {
        if (mFilterType != filterType) {
            mFilterType = filterType;
            onThemeChanged();
        }
    }

    /**
     * @param segmentCount the number of scenes
     * @return the duration of each scene, or 0 without a target duration
     */
    private long computeSceneDuration(int segmentCount) {
        if (mTargetDuration == 0) {
            return 0;
        }

        long prerollDuration = getPrerollDuration();
        long postrollDuration = getPostrollDuration();
        // Example: target 30000, preroll 3500, postroll 4000 and 5 segments give 4500 ms. If
        // preroll and postroll exceed the target, the result is clamped to 0. segmentCount must
        // not be 0.
        return Math.max(mTargetDuration - prerollDuration - postrollDuration, 0) / (long) segmentCount;
    }

    /**
     * @param mediaGroup the media group to build the selection list from
     */
    private void populateSceneSelections(RealTimesGroup mediaGroup) {
        mSceneSelectionList = new ArrayList<SceneSelection>();
        Collection<Segment> segments = extractBestSegments((Collection<MediaItem>) mediaGroup.getMediaItems());
        for (Segment segment : segments) {
            SceneSelection selection = new SceneSelection(segment, true);
            mSceneSelectionList.add(selection);
        }
    }

    /**
     * Creates and returns a dictionary of the segments indexed by their media item identifiers.
     *
     * @param segments the segments collection to index
     * @return the indexed map
     */
    private Map<String, Segment> mapSegmentsById(Collection<Segment> segments) {
        Map<String, Segment> map = new HashMap<String, Segment>();
        for (Segment segment : segments) {
            // A later segment with the same media item id replaces the earlier one, so each item
            // keeps one segment.
            map.put(segment.getMediaItemGpid(), segment);
        }
        return map;
    }

    /**
     * Creates and returns a dictionary of the media items indexed by their identifiers.
     *
     * @param items the items to index
     * @return the indexed map
     */
    private Map<String, MediaItem> mapItemsById(Collection<MediaItem> items) {
        Map<String, MediaItem> map = new HashMap<String, MediaItem>();
        for (MediaItem item : items) {
            // A later item with the same id replaces the earlier one.
            map.put(item.getGlobalPersistentId(), item);
        }
        return map;
    }

    /**
     * @param globalPersistentId the audio id
     * @param audioType          the audio asset type
     */
    public void setAudio(String globalPersistentId, AudioAssetType audioType) {

        mAudioGpid = globalPersistentId;
        mAudioAssetType = audioType;
        // Any new audio starts from its beginning.
        mAudioStartTime = 0;

        onThemeChanged();
    }

    /**
     * @param segments the segments to fit
     * @return the pruned segments
     */
    private List<Segment> fitSegmentDurations(List<Segment> segments) {
        int segmentCount = segments.size();
        //
        // 1. If the default scene length is within allowed range use it
        //
        long defaultDuration = computeSceneDuration(segmentCount);
        // Example: target 30000 ms, preroll 3500, postroll 4000 and 10 segments give 22500 / 10 =
        // 2250 ms per scene. With a 4000 ms minimum, computeDroppedSceneCount returns 10 -
        // floor(7.5 - 1.875) = 5. The 5 remaining scenes then get 22500 / 5 = 4500 ms each.
        if (defaultDuration >= mMinSceneDuration) {
            mTargetSceneDuration = defaultDuration;
        } else {
            //
            // 2. The default result is below allowed minimum, compute the exact amount of segments to pop
            //
            int segmentsToPop = computeDroppedSceneCount(segmentCount, defaultDuration);
            //
            // 3. Compute actual scene duration for the pruned list
            //
            mTargetSceneDuration = computeSceneDurationFor(segmentCount, segmentsToPop);
            //
            // 4. Prune the segments
            //
            for (int i = segmentCount - 1; i >= segmentCount - segmentsToPop; i--) {
                // Scenes are dropped from the end of the list, so earlier scenes in play order are
                // the ones kept.
                segments.remove(i);
            }
        }

        //
        // 5. Apply the scene duration to the segments
        //
        for (Segment segment : segments) {
            // setDuration is called on the objects returned by the selections' getSegment(), so
            // the trimmed duration stays on those segments after the composition is built.
            segment.setDuration(mTargetSceneDuration);
        }

        return segments;
    }

    /**
     * returns {@code true} if the items are ready
     *
     * @param items the items to check
     * @return {@code true} if the items are ready
     */
    public boolean areItemsReady(List<MediaItem> items) {
        // The check iterates a snapshot of the caller's list.
        ArrayList<MediaItem> itemListCopy = new ArrayList<>(items);
        // Non-manual seeds need every item to be a video, so an empty list counts as ready. The
        // manual seed 0 needs every selection segment to resolve.
        if (mRandomSeed != 0) {
            for (MediaItem item : itemListCopy) {
                if (!item.isVideo()) {
                    return false;
                }
            }

            return true;
        } else {
            return resolveSegmentMediaItems(itemListCopy);
        }
    }

    /**
     * counts the selections per media item id
     *
     * @param selections the selections to count
     * @return the count per media item id
     */
    private Map<String, Integer> countSelectionsByGpid(List<SceneSelection> selections) {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (SceneSelection selection : selections) {
            Integer count = counts.get(selection.getSegment().getMediaItemGpid());
            if (count == null) {
                count = 0;
            }
            counts.put(selection.getSegment().getMediaItemGpid(), count.intValue() + 1);
        }
        return counts;
    }

    /**
     * sets the scene selection list
     *
     * @param selectionList the new selection list
     */
    public void setSceneSelectionList(List<SceneSelection> selectionList) {
        mSceneSelectionList = selectionList;
    }

    /**
     * Keeps the selected and user-created selections, and of the others per media item only the last one.
     *
     * @param selections the selections to filter
     * @return the filtered selections
     */
    private List<SceneSelection> removeDuplicateSelections(List<SceneSelection> selections) {
        List<SceneSelection> result = new ArrayList<SceneSelection>();
        // Counts include selected and user-created entries, and only unselected automatic entries
        // decrement them. So an unselected automatic selection survives only if its media item has
        // no selected or user-created selection, and then only the last one. Example: for one
        // item, the order unselected, selected, unselected gives counts of 3 and then 2, so both
        // unselected entries are dropped. The order unselected, unselected keeps the second one.
        Map<String, Integer> counts = countSelectionsByGpid(selections);
        for (SceneSelection selection : selections) {
            if (!selection.isSelected() && !selection.getSegment().isUserCreated()) {
                int count = counts.get(selection.getSegment().getMediaItemGpid()).intValue();
                if (count == 1) {
                    result.add(selection);
                }
                String gpid = selection.getSegment().getMediaItemGpid();
                count--;
                counts.put(gpid, count);
                continue;
            }
            result.add(selection);
        }
        return result;
    }

    public void addOneTimePurchasedFeaturedAudioGpid(String gpid) {
        if (mOneTimePurchasedFeaturedAudioGPIDs == null) {
            mOneTimePurchasedFeaturedAudioGPIDs = new ArrayList<String>();
        }
        // Duplicates are not filtered.
        mOneTimePurchasedFeaturedAudioGPIDs.add(gpid);
    }

    public void setAudioFromVideoGpid(String audioFromVideoGpid) {
        mAudioFromVideoGpid = audioFromVideoGpid;
        // This replaces the current audio and resets its start time.
        setAudio(audioFromVideoGpid, Theme.AudioAssetType.ASSET_TYPE_VIDEO);
    }

    /**
     * cancels the preparation of the assets
     */
    public void cancelPreparation() {
        Logger.warn("RP-RealTimes", "Cancelling preparation of assets");
        AssetPreparer.getInstance().cancel();
    }

    /**
     * estimates the preparation time of the items
     *
     * @param items             the items to prepare
     * @param desiredSceneCount not used
     * @return the estimated preparation time
     */
    public long estimatePreparationTime(List<MediaItem> items, int desiredSceneCount) {
        long analysisTime = estimateAnalysisTime(items);
        MediaItem audioItem;
        // Unlike obtainAudio, the loop does not stop, so the last matching item wins.
        if (new URL(mAudioGpid).getScheme().equals("ext")) {
            audioItem = null;
            for (MediaItem item : items) {
                if (item.isSelectable() && item.getGlobalPersistentId().equals(mAudioGpid)) {
                    audioItem = item;
                }
            }
        } else {
            audioItem = AudioItemResolver.resolve(mAudioGpid, mAudioAssetType);
        }

        AudioSegment audioSegment;
        if (mAudioAssetType == AudioAssetType.ASSET_TYPE_VIDEO) {
            long videoLengthInMs = (long) audioItem.getDurationSeconds() * 1000L;
            long duration = (mTargetDuration > 0 && videoLengthInMs > mTargetDuration) ? mTargetDuration : videoLengthInMs;
            audioSegment = new AudioSegment(audioItem, mAudioStartTime, duration, duration);
        } else {
            audioSegment = null;
        }

        // desiredSceneCount is not used. The constants match those used by SegmentExtractor and
        // PhotoAnalyzer during generation.
        return analysisTime + AssetPreparer.getInstance().estimateCachingTime(items, audioSegment, mTargetDuration,
                4420L, 5000L, 5000L, createTranscoderProfile());
    }

    /**
     * creates the instructions that join the segments
     *
     * @param segments the segments in play order
     * @return the instructions
     */
    private List<SegmentInstruction> createSegmentInstructions(List<Segment> segments) {
        List<SegmentInstruction> instructions = new ArrayList<SegmentInstruction>();
        for (int i = 0; i < segments.size(); i++) {
            SegmentInstruction instruction = null;
            if (i == 0) {
                // When trimming to equal scenes, the intro spans the whole preroll. Otherwise it
                // spans 500 ms.
                if (mTrimStoryToEqualScenesLength) {
                    instruction = SegmentInstruction.createIntro(segments.get(i), getPrerollDuration());
                } else {
                    instruction = SegmentInstruction.createIntro(segments.get(i), 500L);
                }
            } else {
                // mTransitionType decides how segments are joined here, while mRealTransitionType
                // is applied separately in buildComposition. A type other than CUT or BLEND
                // produces no instruction for that segment.
                RealTimesTransition transitionType = mTransitionType;
                if (transitionType == RealTimesTransition.CUT) {
                    instruction = SegmentInstruction.createCut(segments.get(i));
                } else if (transitionType == RealTimesTransition.BLEND) {
                    // A blend spans the previous and current segment for 1000 ms, which is the
                    // overlap that selectSegmentsForTarget subtracts per scene.
                    instruction = SegmentInstruction.createBlend(segments.get(i - 1), segments.get(i), 1000L);
                }
            }
            if (instruction != null) {
                instructions.add(instruction);
            }
        }
        return instructions;
    }

    /**
     * @return the scene selections whose segments are resolved
     */
    public List<SceneSelection> getResolvedSceneSelections() {
        if (mSceneSelectionList == null) {
            return new ArrayList<SceneSelection>();
        }

        List<SceneSelection> list = new ArrayList<SceneSelection>();
        for (SceneSelection selection : mSceneSelectionList) {
            Segment segment = selection.getSegment();
            if (segment != null) {
                // Segments that could not be resolved are hidden. The result is always a new list.
                if (mUnresolvedSegments != null && mUnresolvedSegments.contains(segment)) {
                    continue;
                }
                list.add(selection);
            }
        }
        return list;
    }

    /**
     * queries and maps media items
     *
     * @param segments   the segments to resolve
     * @param mediaGroup the group to add the queried items to
     */
    private void queryAndMapMediaItems(final List<Segment> segments, final RealTimesGroup mediaGroup) {
        // With nothing to resolve, no query is made and mSegmentsResolved is left unchanged.
        if (segments.size() == 0) {
            return;
        }

        List<String> gpidList = new ArrayList<String>();
        for (Segment segment : segments) {
            gpidList.add(segment.getMediaItemGpid());
        }

        List<String> deviceIdList = new ArrayList<String>();
        deviceIdList.add(DeviceManager.getInstance().getDevice(8).getDeviceId());
        deviceIdList.add(DeviceManager.getInstance().getDevice(32771).getDeviceId());
        MediaQuery query = MediaQuery.queryByNamesAndIds(gpidList, deviceIdList, null);
        final CountDownLatch latch = new CountDownLatch(1);
        MediaLibrary.getInstance().queryAsync(query, new MediaLibraryListener<MediaItem>() {
            @Override
            public void mediaLibraryDidFinishQuery(MediaLibrary library,
                                                   MediaQuery query,
                                                   MediaQueryResult<MediaItem> items,
                                                   Exception e) {
                try {
                    Map<String, MediaItem> queriedItemsMap = new HashMap<String, MediaItem>();
                    for (MediaItem item : items) {
                        // on duplicate ids, a later item replaces an earlier one only if it is a video
                        if (item.isVideo() || !queriedItemsMap.containsKey(item.getGlobalPersistentId())) {

                            // The mapped item replaces any item with the same id only when it is a
                            // video, so a video wins over a photo with that id.
                            queriedItemsMap.put(item.getGlobalPersistentId(), item);
                        }
                    }

                    for (Segment segment : segments) {
                        MediaItem item = queriedItemsMap.get(segment.getMediaItemGpid());
                        if (item != null) {
                            segment.setMediaItem(item);

                        } else {
                            // mUnresolvedSegments is created in reuseSceneSelections, which is the
                            // only caller, before the query starts.
                            mUnresolvedSegments.add(segment);
                            mSegmentsResolved = false;
                        }
                    }

                    for (MediaItem item : queriedItemsMap.values()) {
                        // Every item that was found is added to the group, including ones no
                        // segment asked for under a duplicate id.
                        mediaGroup.addItem(item);
                    }
                } catch (Exception ex) {
                    // Any exception while mapping marks the segments unresolved, and the latch is
                    // still released in finally.
                    mSegmentsResolved = false;
                } finally {
                    latch.countDown();
                }
            }
        });
        try {
            // This blocks the generation thread until the query callback runs. An interrupt ends
            // the wait early.
            latch.await();
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * @param items the media items
     * @return the best video segments and a photo segment per photo
     */
    private Collection<Segment> extractBestSegments(Collection<MediaItem> items) {
        long t = System.currentTimeMillis();
        ArrayList<MediaItem> videos = new ArrayList<MediaItem>();
        ArrayList<MediaItem> photos = new ArrayList<MediaItem>();
        partitionMediaItems(items, videos, photos);

        Collection<Segment> segments = new ArrayList<Segment>();

        // -1 is the same analysis duration value that autoSelectSegments uses for manual and full
        // seeds.
        SegmentExtractor extractor = new SegmentExtractor(
                5000L,
                5000L,
                -1L,
                AnalysisCache.getInstance(),
                this);

        List<VideoSegment> videoSegments = extractor.extract(videos);
        segments.addAll(videoSegments);
        // Every photo gets exactly one segment.
        for (MediaItem item : photos) {
            PhotoSegment segment = new PhotoSegment(item);
            segments.add(segment);
        }

        Logger.info("RP-RealTimes",
                "Story preparation duration - extractBestSegment(): " + (System.currentTimeMillis() - t));
        return segments;
    }

    /**
     * splits the input list of media items into videos and photos
     *
     * @param mediaItems            the items to split
     * @param videoOutputCollection the video output collection
     * @param photoOutputCollection the photo output collection
     */
    private void partitionMediaItems(Collection<MediaItem> mediaItems,
                                     Collection<MediaItem> videoOutputCollection,
                                     Collection<MediaItem> photoOutputCollection) {
        for (MediaItem item : mediaItems) {
            // Selectable items go to the video output, other purchased items go to the photo
            // output, and items that are neither are dropped. No item lands in both.
            if (item.isSelectable()) {
                videoOutputCollection.add(item);
            } else if (item.isPurchased()) {
                photoOutputCollection.add(item);
            }
        }
    }

    /**
     * Builds unselected scene selections for the segments and for the photo items without a segment, then shuffles or
     * sorts them.
     *
     * @param segments the initial segment list
     * @param items    the media items of the group
     * @return the populated list
     */
    private List<SceneSelection> buildSceneSelections(List<Segment> segments, List<MediaItem> items) {
        List<SceneSelection> selectionList = new ArrayList<SceneSelection>();
        Map<String, MediaItem> map = mapItemsById(items);

        // Items already covered by a segment are removed, so the loop below only adds the rest.
        for (Segment segment : segments) {
            selectionList.add(new SceneSelection(segment, false));
            map.remove(segment.getMediaItemGpid());
        }

        for (MediaItem item : map.values()) {
            // Uncovered items that are not purchased get no selection.
            if (item.isPurchased()) {
                PhotoSegment segment = new PhotoSegment(item);
                selectionList.add(new SceneSelection(segment, false));
            }
        }

        // Odd seeds shuffle with a seeded Random, and even seeds sort by creation time. Seed 1
        // never reaches this method, because full selection sorts on its own.
        if ((mRandomSeed % 2) == 1) {
            Collections.shuffle(selectionList, new Random(mRandomSeed));
        } else {
            sortSelections(selectionList);
        }

        return selectionList;
    }

    /**
     * Marks the initial selected segment list.
     *
     * @param segments the segments metadata collection
     * @param selected the selected segments
     */
    private void markSelectedSegments(List<SceneSelection> segments, Set<Segment> selected) {
        for (SceneSelection segment : segments) {
            // Selections whose segment is in the shortlist are marked, and all others stay
            // unselected.
            if (selected.contains(segment.getSegment())) {
                segment.setSelected(true);
            }
        }
    }

    /**
     * @param selections the selections to compare with
     * @return {@code true} if both lists are non-null and match element by element
     */
    public boolean isSameSelections(List<SceneSelection> selections) {
        // Two lists that are both null never match, so themes without selections are never the
        // same.
        if ((this.mSceneSelectionList == null) || (selections == null)) {
            return false;
        }

        if (this.mSceneSelectionList.size() != selections.size()) {
            return false;
        }

        for (int i = 0; i < this.mSceneSelectionList.size(); ++i) {
            if (!this.mSceneSelectionList.get(i).matchesSelection(selections.get(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * @param group the group to compare with
     * @return {@code true} if the selections cover exactly the group's items
     */
    public boolean hasSameItems(RealTimesGroup group) {
        Set<String> selections = new HashSet<String>();
        if (mSceneSelectionList != null) {
            for (SceneSelection selection : mSceneSelectionList) {
                selections.add(selection.getSegment().getMediaItemGpid());
            }
        }

        Set<String> groupItems = new HashSet<String>();
        for (MediaItem item : group.getMediaItems()) {
            groupItems.add(item.getGlobalPersistentId());
        }

        // Order and duplicates are ignored. A null selection list matches only an empty group.
        return selections.equals(groupItems);
    }

    /**
     * @param segmentsCount the full segment count
     * @param segmentsToPop the number of segments dropped
     * @return the duration of each remaining scene
     */
    private long computeSceneDurationFor(int segmentsCount, long segmentsToPop) {
        long prerollDuration = getPrerollDuration();
        long postrollDuration = getPostrollDuration();
        // segmentsCount - segmentsToPop must be positive, because zero throws ArithmeticException.
        long sceneDuration = Math.max(mTargetDuration - prerollDuration - postrollDuration, 0)
                / (segmentsCount - segmentsToPop);
        return sceneDuration;
    }

    private void onThemeChanged() {

    }

    public static long getLongFormTargetDuration() {
        // 45 seconds in milliseconds.
        return 45000;
    }

    public static long getMaxDuration() {
        // This equals Integer.MAX_VALUE, so it still fits in an int.
        return 2147483647L;
    }

    /**
     * The options a story is cut back to when the account may not keep its current ones: the
     * defaults (resetToDefaults) with the target length the account allows.
     */
    public static final class LimitedOptions {
        private final long mTargetDuration;

        LimitedOptions(long targetDuration) {
            mTargetDuration = targetDuration;
        }
    }

    public static LimitedOptions freeLimitedOptions() {
        return new LimitedOptions(getFreeDurationLimit());
    }

    public static LimitedOptions premiumLimitedOptions() {
        return new LimitedOptions(getPremiumDurationLimit());
    }

    public static LimitedOptions defaultLimitedOptions() {
        return new LimitedOptions(getDefaultTargetDuration());
    }

    public void applyLimitedOptions(LimitedOptions options) {
        resetToDefaults();
        updateTargetDuration(options.mTargetDuration);
    }

    /** The longest story a free account may make, in milliseconds. */
    public static long getFreeDurationLimit() {
        return getStoryLengthLimit();
    }

    public void setWatermarkChanged(boolean changed) {
        mWatermarkChanged = changed;
    }

    public void setInUse(boolean inUse) {
        mInUse = inUse;
    }

    /** The pending changes are saved: nothing stays marked as changed. */
    public void commitChanges() {
        mWatermarkChanged = false;
    }

    /** Drops the runtime state (preparation, composition), keeping the saved settings. */
    public void reset() {
        mComposition = null;
        mIsPrepared = false;
        mProgressListener = null;
    }

    public void notifyPreviewChanged(boolean changed) {

    }

    /**
     * calculates the number of scenes that will be dropped given the current scene selection list
     *
     * @param segmentCount The full segment count (regardless if dropped)
     * @param sceneDuration the duration of a single scene given the full segment count
     * @return The number of scenes that should not be included in the final presentation
     */
    private int computeDroppedSceneCount(int segmentCount, long sceneDuration) {
        //
        // 1. We can only drop scenes if the selection list exists and if the story has a specific duration
        //
        if ((mSceneSelectionList == null) || (mTargetDuration == 0)) {
            return 0;
        }
        //
        // 2. We can only drop scenes if they do not respect the minimum duration requirement
        //
        if ((mMinSceneDuration == 0) || (sceneDuration >= mMinSceneDuration)) {
            return 0;
        }
        //
        // 3. Estimate the number of prunable segments
        //
        long prerollDuration = getPrerollDuration();
        long postrollDuration = getPostrollDuration();

        // The result is segmentCount minus the number of minimum-length scenes that fit between
        // preroll and postroll. computeSceneDurationFor divides by what is left, so that
        // difference must be positive.
        return segmentCount - (int) Math.floor(mTargetDuration / (double) mMinSceneDuration
                - (prerollDuration + postrollDuration) / (double) mMinSceneDuration);
    }

    /**
     * Splits the title into two lines that fit the given width, ellipsizing the second.
     *
     * @param p             the paint used to measure
     * @param maxTextLength the maximum line width
     * @return the two title lines
     */
    private String[] splitTitleLines(TextPaint p, int maxTextLength) {
        String combinedText = "";
        String[] titleText = {"", ""};
        String[] words = mPresentationTitle.split("\\s+");

        int i = 0;
        while (i < words.length) {
            combinedText += " " + words[i];

            // The first word is always taken even if it is wider than the limit, so the first line
            // is never empty for a non-empty title. Each word is prefixed with a space, including
            // the first.
            if (i > 0 && p.measureText(combinedText) > maxTextLength) {
                break;
            } else {
                ++i;
                titleText[0] = combinedText;
            }
        }


        combinedText = "";
        while (i < words.length) {
            // All remaining words go on the second line, each followed by a space.
            combinedText += words[i] + " ";
            ++i;
        }

        // The cut is proportional to the measured width first, then trimmed one character at a
        // time until the text plus "..." fits. Example: a 40-character rest measuring 1432 px
        // against 716 is first cut to 19 characters.
        if (p.measureText(combinedText) >= maxTextLength) {
            combinedText = combinedText.substring(0, (int) ((combinedText.length() - 1) * maxTextLength / p.measureText(combinedText)));
            while (p.measureText(combinedText + "...") > maxTextLength) {
                combinedText = combinedText.substring(0, combinedText.length() - 1);
            }
            combinedText += "...";
        }

        titleText[1] = combinedText;
        return titleText;
    }

    /**
     * @param bitmap the bitmap to save as PNG
     * @return the url of the saved file
     * @throws FileNotFoundException if the file cannot be created
     */
    private URL saveBitmapToFile(Bitmap bitmap) throws FileNotFoundException {
        FileOutputStream fileOutputStream = null;
        String path;
        try {
            File directory = AppConfiguration.getSettings().getCacheDirectory(App.getInstance(), true);
            // The two alignments use separate files, so renders for one do not overwrite the
            // other.
            if (mIsTitleAlignedToHeight) {
                path = FileUtils.joinPath(directory.getAbsolutePath(), "preroll_title_aligned_to_height.png");
            } else {
                path = FileUtils.joinPath(directory.getAbsolutePath(), "preroll.png");
            }
            fileOutputStream = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
        } finally {

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return URL.fromFilePath(path);
    }

    /**
     * updates the preparation progress
     *
     * @param progressStep the preparation step
     * @param progress     the progress of the step
     */
    private void updateProgress(int progressStep, float progress) {
        try {
            // An unknown step keeps the current progress value.
            float cumulativeProgress = mCurrentProgress;

            switch (progressStep) {
                case 0:
                    // video analysis
                    cumulativeProgress = progress * mVideoAnalysisProgressWeight;
                    break;

                case 1:
                    // photo analysis
                    cumulativeProgress = mVideoAnalysisProgressWeight + progress * mPhotoAnalysisProgressWeight;
                    break;

                case 2:
                    // caching
                    cumulativeProgress = mVideoAnalysisProgressWeight
                            + mPhotoAnalysisProgressWeight + progress * mCachingProgresssWeight;
                    break;

                case 3:
                    // completed
                    cumulativeProgress = 1.0f;
                    break;
            }

            long t = System.currentTimeMillis();
            boolean completed = cumulativeProgress == 1.0f;
            // Reports are throttled to one per 100 ms, except the final 1.0. A throttled value is
            // not stored in mCurrentProgress. mLastProgressUpdateTime starts at 0, so the first
            // report always goes through.
            if (completed || (t - mLastProgressUpdateTime >= 100)) {
                mCurrentProgress = cumulativeProgress;
                mLastProgressUpdateTime = t;

                Logger.info("RP-RealTimes", "updateProgress(" + progressStep + ", " + mCurrentProgress +
                        ") -> avw: " + mVideoAnalysisProgressWeight + "-> apw: " + mPhotoAnalysisProgressWeight + ", cw: " +
                        mCachingProgresssWeight + ", p: " + progress);

                if (mProgressListener != null) {
                    mProgressListener.onProgress(this, progressStep, mCurrentProgress);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * reports the progress of the asset caching
     *
     * @param preparer the asset preparer
     * @param progress the caching progress
     */
    @Override
    public void onPreparationProgress(AssetPreparer preparer, float progress) {
        updateProgress(2, progress);
    }

    /**
     * reports the progress of the video
     *
     * @param extractor the segment extractor
     * @param progress  the video analysis progress
     */
    @Override
    public void onVideoAnalysisProgress(SegmentExtractor extractor, float progress) {
        updateProgress(0, progress);
    }

    /**
     * reports the photo analysis progress
     *
     * @param analyzer the photo analyzer
     * @param progress the photo analysis progress
     */
    @Override
    public void onPhotoAnalysisProgress(PhotoAnalyzer analyzer, float progress) {
        updateProgress(1, progress);
    }

    public void setGenerateDummyComposition(boolean generate) {
        mGenerateDummyComposition = generate;
    }

    public boolean isSameAs(Theme theme) {
        // The artwork URL and the one-time purchase list are not compared.
        return equalsNullable(mPresentationTitle, theme.mPresentationTitle) &&
                equalsNullable(mPresentationDescription, theme.mPresentationDescription) &&
                equalsNullable(mAudioAssetType, theme.mAudioAssetType) &&
                equalsNullable(mAudioGpid, theme.mAudioGpid) &&
                equalsNullable(mVoiceNarrationGpid, theme.mVoiceNarrationGpid) &&
                equalsNullable(mAudioFromVideoGpid, theme.mAudioFromVideoGpid) &&
                (mTargetDuration == theme.mTargetDuration) &&
                equalsNullable(mTransitionType, theme.mTransitionType) &&
                equalsNullable(mFilterType, theme.mFilterType) &&
                (mRandomSeed == theme.mRandomSeed) &&
                (mAudioStartTime == theme.mAudioStartTime) &&
                (mIsTrackChangedOnRemix == theme.mIsTrackChangedOnRemix) &&
                (mIsSceneOrderShuffledOnRemix == theme.mIsSceneOrderShuffledOnRemix) &&
                equalsNullable(mRealTransitionType, theme.mRealTransitionType) &&
                (mHasWatermark == theme.mHasWatermark) &&
                isSameSelections(theme.getSceneSelectionList()) &&
                (mBackgroundColor == theme.mBackgroundColor) &&
                (mBackgroundItemStartTime == theme.mBackgroundItemStartTime) &&
                equalsNullable(mBackgroundItemGPID, theme.mBackgroundItemGPID);
    }

    private boolean equalsNullable(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * Creates theme instance from the proxy representation.
     *
     * @param p the proxy representation
     * @return theme instance
     */
    public static Theme fromProxy(ThemeProxy p) {
        Theme theme = new Theme();

        // A null proxy yields a theme with constructor defaults. Null enum values in the proxy
        // also keep the defaults.
        if (p != null) {
            // Title and description are assigned without the null-to-empty mapping that the
            // setters apply.
            theme.mPresentationTitle = p.getPresentationTitle();
            theme.mPresentationDescription = p.getPresentationDescription();

            if (p.getAudioAssetType() != null) {
                theme.mAudioAssetType = AudioAssetType.fromProxy(p.getAudioAssetType());
            }

            if (p.getAudioGpid() != null) {
                theme.mAudioGpid = p.getAudioGpid();
            }

            theme.mVoiceNarrationGpid = p.getVoiceNarrationGpid();
            theme.mAudioFromVideoGpid = p.getAudioFromVideoGpid();
            // The proxy's list object is assigned as returned, and nothing here copies it.
            theme.mOneTimePurchasedFeaturedAudioGPIDs = p.getOneTimePurchasedFeaturedAudioGPIDs();
            theme.mTargetDuration = p.getTargetDuration();

            if (p.getTransitionType() != null) {
                theme.mTransitionType = RealTimesTransition.fromProxy(p.getTransitionType());
            }

            if (p.getFilterType() != null) {
                theme.mFilterType = RealTimesFilter.fromProxy(p.getFilterType());
            }

            theme.mRandomSeed = p.getRandomSeed();
            theme.mIsTrackChangedOnRemix = p.isTrackChangedOnRemix();
            theme.mIsSceneOrderShuffledOnRemix = p.isSceneOrderShuffledOnRemix();
            theme.mHasWatermark = p.hasWatermark();

            if (p.getRealTransitionType() != null) {
                theme.mRealTransitionType = RealTimesTransition.fromProxy(p.getRealTransitionType());
            }

            theme.mAudioStartTime = p.getAudioStartTime();
            theme.mBackgroundItemGPID = p.getPrerollBackgroundItemGPID();
            theme.mBackgroundItemStartTime = p.getPrerollBackgroundItemStartTime();
            theme.mBackgroundColor = p.getPrerollBackgroundColor();
        }

        return theme;
    }

    /**
     * asynchronously generates this instance based on the contents of the supplied media group
     *
     * @param group    the media group to perform the generation on
     * @param progress the progress callback
     * @param complete the completion callback
     */
    public void generateAsync(final RealTimesGroup group, final ProgressListener progress, final CompletionListener complete) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // The order matters. initProgressWeights sets the listener and resets
                    // mSegmentsResolved before selection can clear it. Selection fills
                    // mSceneSelectionList. obtainAudio sets mAudioSegment, which
                    // runAcmPreparation and buildComposition read. deselectExtraScenes runs after
                    // preparation and before the composition is built.
                    initProgressWeights(group, progress);
                    obtainSceneSelection(group);
                    obtainAudio(group);
                    runAcmPreparation();
                    deselectExtraScenes();
                    buildComposition();
                    markProgressComplete();
                    notifyCompletion(complete);
                } catch (Exception e) {
                    notifyError(complete, e);
                } finally {
                    // notifyCompletion has already taken the ACM throwable, so this only clears
                    // one that remains when an exception ended the run.
                    clearAcmThrowable();
                }
            }
        };

        // Each call starts its own thread, and both listeners are called on it. Two overlapping
        // calls on one Theme would share all of its fields.
        new Thread(r).start();
    }

    /**
     * initializes the progress weights
     *
     * @param group    the media group being selected from
     * @param progress the progress callback
     */
    private void initProgressWeights(RealTimesGroup group, ProgressListener progress) {
        long t = System.currentTimeMillis();

        // initialize the progress members
        mProgressListener = progress;

        // compute unconditional weights
        ArrayList<MediaItem> videos = new ArrayList<MediaItem>();
        ArrayList<MediaItem> photos = new ArrayList<MediaItem>();
        partitionMediaItems(group.getMediaItems(), videos, photos);
        long videoAnalysisProgressWeight = estimateAnalysisTime(videos);
        long photoAnalysisProgressWeight = estimatePhotoProcessingTime(photos);

        long cachingProgressWeight = 0;
        // A dummy composition caches nothing, so caching gets no weight.
        if (!mGenerateDummyComposition) {
            cachingProgressWeight =
                    AssetPreparer.getInstance().estimateCachingTime(
                            group.getMediaItems(),
                            null,
                            mTargetDuration,
                            4420L,
                            5000L,
                            5000L,
                            createTranscoderProfile());
        }

        Logger.info("RP-RealTimes", "Caching Time Estimation =" + cachingProgressWeight +
                " TargetDuration=" + mTargetDuration + " SceneDuration=5000");

        long totalWeight = videoAnalysisProgressWeight + photoAnalysisProgressWeight + cachingProgressWeight;
        // Example: weights of 12, 40 and 48 give avw 0.12, apw 0.40 and cw 0.48. When the total is
        // 0, video and caching get 0.33 each and photo gets 0.34.
        double cw = (totalWeight > 0) ? cachingProgressWeight / (double) totalWeight : 0.33d;
        double avw = (totalWeight > 0) ? videoAnalysisProgressWeight / (double) totalWeight : 0.33d;
        // The photo weight is the remainder, so the three weights always sum to 1.
        double apw = 1.0d - cw - avw;

        mVideoAnalysisProgressWeight = (float) avw;
        mPhotoAnalysisProgressWeight = (float) apw;
        mCachingProgresssWeight = (float) cw;
        mLastProgressUpdateTime = 0;

        // This is reset for every run. queryAndMapMediaItems may clear it, and buildComposition
        // reads it.
        mSegmentsResolved = true;

        Logger.info("RP-RealTimes",
                "Story preparation duration - init(): " + (System.currentTimeMillis() - t));
    }

    /**
     * issue a completion notification to the completion listener.
     *
     * @param complete the listener to issue notification to.
     */
    private void notifyCompletion(CompletionListener complete) {
        // Only successful runs are counted. The throwable is cleared so that each failure is
        // reported once.
        ++mCompletionCount;
        Throwable acmThrowable = mAcmThrowable;
        mAcmThrowable = null;
        complete.onComplete(this, mComposition, acmThrowable);
    }

    /**
     * notifies the completion listener on an exception.
     *
     * @param complete  the completion listener
     * @param exception the exception instance
     */
    private void notifyError(Theme.CompletionListener complete, Exception exception) {
        // On error the composition is always null.
        complete.onComplete(this, null, exception);
    }

    /**
     * Represents the kind of audio asset.
     */
    public enum AudioAssetType {
        ASSET_TYPE_MUSIC,
        ASSET_TYPE_FEATURED_TRACK,
        ASSET_TYPE_NARRATION,
        ASSET_TYPE_VIDEO,
        ASSET_TYPE_BUNDLED_TRACK,
        ASSET_TYPE_LOCAL_TRACK;

        /**
         * Converts to the proxy representation.
         *
         * @return proxy representation
         */
        public AudioAssetTypeProxy toProxy() {
            switch (this) {
                case ASSET_TYPE_FEATURED_TRACK:
                    return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_FEATURED_TRACK);

                case ASSET_TYPE_LOCAL_TRACK:
                    return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_LOCAL_TRACK);

                case ASSET_TYPE_MUSIC:
                    return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_MUSIC);

                case ASSET_TYPE_NARRATION:
                    return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_NARRATION);

                case ASSET_TYPE_VIDEO:
                    return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_VIDEO);

                case ASSET_TYPE_BUNDLED_TRACK:
                // Unmapped values fall back to the bundled track.
                default:
                    return new AudioAssetTypeProxy(AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
            }
        }

        /**
         * Converts proxy representation of this enumeration to the enumeration instance.
         *
         * @param t the proxy representation
         * @return the corresponding enumeration instance
         */
        public static AudioAssetType fromProxy(AudioAssetTypeProxy t) {
            // A null proxy maps to the bundled track, which is the same default toProxy uses.
            if (t == null) {
                return ASSET_TYPE_BUNDLED_TRACK;
            }

            switch (t.getValue()) {
                case ASSET_TYPE_FEATURED_TRACK:
                    return ASSET_TYPE_FEATURED_TRACK;

                case ASSET_TYPE_LOCAL_TRACK:
                    return ASSET_TYPE_LOCAL_TRACK;

                case ASSET_TYPE_MUSIC:
                    return ASSET_TYPE_MUSIC;

                case ASSET_TYPE_NARRATION:
                    return ASSET_TYPE_NARRATION;

                case ASSET_TYPE_VIDEO:
                    return ASSET_TYPE_VIDEO;

                // Unknown proxy values also map to the bundled track.
                default:
                case ASSET_TYPE_BUNDLED_TRACK:
                    return ASSET_TYPE_BUNDLED_TRACK;
            }
        }
    }

    /**
     * Represents the type of background renderer to use for the segment.
     */
    public enum BackgroundType {
        ITEM,
        COLOR,
        DEFAULT
    }

}
