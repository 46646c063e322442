package com.altarel.IMP.medialibrary;

import android.util.Base64;

import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.realtimes.RTEventTrackerWrapper.GenerationType;
import com.altarel.IMP.eventtracker.realtimes.RTEventTrackerWrapper.SelectionType;
import com.altarel.IMP.realtimes.AudioItemResolver;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.PhotoSegment;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.VideoSegment;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.realtimes.StoryType;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.SceneProxy;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.util.DateFormatProvider;
import com.altarel.util.FileUtils;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Specialized MediaContainer which encapsulates a Theme.
 */
public final class RealTimesGroup extends MediaContainer {
    /**
     * persistTheme stores the serialized Theme under this key and loadTheme reads it back; a blob
     * that fails to deserialize leaves the theme unloaded.
     */
    public static final PropertyKey THEME_KEY = new PropertyKey("THEME", 1L);
    /**
     * Blob read by readSelectedItemIds as an int, an item count, then a UTF id and a boolean per
     * item; addMatchingItems falls back to it when no scene list is loaded.
     */
    public static final PropertyKey SELECTED_ITEM_INFO_KEY = new PropertyKey("SELECTEDITEMINFO",
            1L);

    // date the group was last played
    public static final PropertyKey LAST_GROUP_PLAY_DATE_KEY = new PropertyKey("LASTGROUPPLAYDDATE",
            1L);

    /**
     * Query keys getUrl adds for auto scaling; the fields are public and not final, so reassigning
     * them changes every URL built afterwards.
     */
    public static String autoScalingQueryKey = "az";
    public static String presetQueryKey = "pr";
    public static String proxyQueryKey = "pt";

    /**
     * Bumped by addItem and by updateCount.
     */
    private int updateCount;
    /**
     * Holds -1 until updateLastSectionTime finds a last section; the copy constructor carries it
     * over.
     */
    private long lastSectionTime = -1L;
    /**
     * Cached theme: null until loadTheme deserializes one or getOrCreateTheme builds one; setTheme
     * replaces it without writing the blob.
     */
    private Theme theme;
    private int sceneIndex;

    /**
     * Passes curated true, so the group type becomes 8 before the source type is set to 2;
     * fromProxy later overwrites the source type.
     */
    public RealTimesGroup() {
        this(null, null, true);
        setSourceType(2);
    }

    /**
     * Gets either the built composition or the error from theme generation, after lastSectionTime
     * has been refreshed.
     */
    public interface CompositionListener {
        void realTimesGroupDidResolvePlayableComposition(RealTimesGroup group,
                                                         Composition composition, Throwable error);
    }

    /**
     * Receives the theme's progress index as progressMessage together with its progress fraction.
     */
    public interface ProgressListener {
        void realTimesGroupDidUpdateProgress(RealTimesGroup group, int progressMessage,
                                             float progress);
    }

    /**
     * Creates a copy of another group, including a copy of its Theme.
     */
    public RealTimesGroup(RealTimesGroup copy) {
        // Curated is false here, so this constructor does not force group type 8; calling
        // getOrCreateTheme on the source may create and cache a theme there first, and the new
        // Theme built from it keeps later edits to this copy's theme apart from the source.
        this(copy.getItems(), copy.getItemCache(), true, false);
        lastSectionTime = copy.lastSectionTime;
        setId(copy.getId());
        theme = new Theme(copy.getOrCreateTheme());
    }

    /**
     * Always sets group type 8, whatever the options hold.
     */
    public RealTimesGroup(long groupId, boolean modifiable, ItemResult itemCache, MediaQueryOptions options) {
        super(groupId, modifiable, itemCache, options);
        setGroupType(8);
    }

    public RealTimesGroup(MediaItemGroup group, List<MediaItem> items) {
        // Uses the given items, or the source group's items when null, with no cache update and no
        // forced group type.
        this((items != null ? items : group.getItems()), group.getItemResult(), false, false);
        setId(group.getId());
    }

    /**
     * Delegates with curated true, so the group type becomes 8.
     */
    public RealTimesGroup(List<MediaItem> items, ItemResult itemCache, boolean updateCache) {
        this(items, itemCache, updateCache, true);
    }

    public RealTimesGroup(ItemResult itemCache, boolean updateCache) {
        this(null, itemCache, updateCache);
    }

    /**
     * Only the curated argument decides whether the group type is set to 8.
     */
    public RealTimesGroup(List<MediaItem> items, ItemResult itemCache, boolean updateCache, boolean curated) {
        super(items, itemCache, updateCache);
        if (curated)
            setGroupType(8);
    }

    @Override
    public StoryProxy toStoryProxy(String cloudId) {
        // Builds one item proxy per member item and one SceneProxy per scene selection, carrying
        // the segment's media item, start and end times and the selected state.
        List<MediaItemProxy> mediaItemProxies = new ArrayList<>();
        List<SceneProxy> sceneProxies = new ArrayList<>();

        for (MediaItem item : getItems()) {
            mediaItemProxies.add(item.toProxy());
        }

        List<SceneSelection> scenes = getOrCreateTheme().getSceneSelectionList();
        // A null or empty scene list sends no scenes; both reads go through getOrCreateTheme and
        // return the same cached theme.
        if ((scenes != null) && (scenes.size() > 0)) {
            for (SceneSelection scene : getOrCreateTheme().getSceneSelectionList()) {
                sceneProxies.add(new SceneProxy(scene.getSegment().getMediaItem().toProxy(), scene.getSegment().getStartTime(),
                        scene.getSegment().getEndTime(), scene.isSelected()));
            }
        }

        // Ad hoc wins over trip; any other group is sent as a home event.
        StoryType storyType = StoryType.HOME_EVENT;

        if (this.isAdHoc())
            storyType = StoryType.AD_HOC;
        else if (this.isTrip())
            storyType = StoryType.TRIP_EVENT;

        // The story type travels as its enum ordinal and fromProxy reads it back by index, so
        // reordering StoryType changes how stored proxies are read.
        return new StoryProxy(cloudId, getOrCreateTheme().toProxy(), this.getTitle(), false, storyType.ordinal(), sceneProxies, mediaItemProxies);
    }

    public static RealTimesGroup fromProxy(StoryProxy storyProxy) {
        // The default constructor makes a curated group of type 8 with source type 2; the steps
        // below overwrite the source type.
        RealTimesGroup group = new RealTimesGroup();

        // Setting the field directly means later getOrCreateTheme calls return this theme, unless
        // the proxy held no theme and this is null.
        group.theme = Theme.fromProxy(storyProxy.getTheme());

        Date date = new Date();
        StoryType type = StoryType.HOME_EVENT;

        try {
            // An ordinal outside the enum throws, is caught and logged, and the story stays
            // HOME_EVENT.
            type = StoryType.values()[storyProxy.getStoryType()];
        } catch (Exception e) {
            Logger.warn("RP-Application", "Unable to determine storyType from proxy");
        }

        // Runs while the group still has type 8 and no persistent id; buildRealTimesUri never
        // returns null, so setAndSavePremiumFlag sets the premium bit.
        group.refreshPremiumFlag();
        group.setDateAdded(date);
        // the story goes by the id the SDK gave it, as MediaItem.fromProxy does for items
        group.setPersistentId(storyProxy.getIdentifier());
        group.setSourceId(group.getPersistentId());
        // Device type 1 supplies the device id stamped on the group.
        Device primaryStorage = DeviceManager.getInstance().getDevice(1);
        group.setDeviceId(primaryStorage.getDeviceId());

        List<String> items = new ArrayList<>();
        items.add(group.getPersistentId());
        // Item proxies that MediaItem.fromProxy cannot turn into an item are skipped without
        // marking the story.
        for (MediaItemProxy mediaItemProxy : storyProxy.getMediaItems()) {
            MediaItem mediaItem = MediaItem.fromProxy(mediaItemProxy);
            if (mediaItem != null)
                group.addItem(mediaItem);
        }

        List<SceneSelection> sceneSelectionList = new ArrayList<>();
        boolean nullItemFound = false;
        List<SceneProxy> sceneProxies = storyProxy.getScenes();

        // One unresolvable scene stops the loop and discards the selections built so far; a
        // missing or empty scene list counts the same way.
        if ((sceneProxies != null) && (sceneProxies.size() != 0)) {
            for (SceneProxy sceneProxy : sceneProxies) {

                MediaItem sceneMediaItem = MediaItem.fromProxy(sceneProxy.getMediaItemProxy());

                if (sceneMediaItem == null) {
                    nullItemFound = true;
                    break;
                }
                SceneSelection sceneSelection;

                // Items of media type 65536 become whole-item photo segments; all others become
                // video segments cut from the proxy's start and end times.
                if (sceneMediaItem.getMediaType() == 65536) {
                    PhotoSegment segment = new PhotoSegment(sceneMediaItem);
                    sceneSelection = new SceneSelection(segment, sceneProxy.isSelected());
                } else {
                    VideoSegment segment = new VideoSegment(sceneMediaItem, sceneProxy.getStartTime(), sceneProxy.getEndTime(), sceneProxy.getEndTime());
                    sceneSelection = new SceneSelection(segment, sceneProxy.isSelected());
                }

                sceneSelectionList.add(sceneSelection);
            }
        } else {
            nullItemFound = true;
        }

        // With every scene resolved, seed 0 and the rebuilt list are installed, so the stored
        // scene choice is kept as sent.
        if (!nullItemFound) {
            if (type == StoryType.AD_HOC)
                group.setSourceType(16);
            else
                group.setSourceType(4);

            group.getOrCreateTheme().setRandomSeed(0L);
            group.getOrCreateTheme().setSceneSelectionList(sceneSelectionList);
        }

        // Without a usable scene list, seed 1 for ad hoc and 2 otherwise are installed, and no
        // scene list is set on the theme.
        if (nullItemFound) {
            if (type == StoryType.AD_HOC) {
                group.setSourceType(16);
                group.getOrCreateTheme().setRandomSeed(1L);
            } else {
                group.setSourceType(4);
                group.getOrCreateTheme().setRandomSeed(2L);
            }
        }

        group.setEndDate(group.getEndDate());
        group.setCreationDate(group.getCreationDate());

        // A proxy without a theme gets its audio chosen by creation time in seconds, as
        // getOrCreateTheme does for new themes.
        if (storyProxy.getTheme() == null)
            group.getOrCreateTheme().setAudioGpidByIndex(group.getCreationDate().getTime() / 1000);

        // Title falls back from the proxy's title to the cloud name, then to the default name.
        String title = storyProxy.getTitle();
        if (title == null) {
            title = group.getCloudName();
            if (title == null)
                title = group.getDefaultName();
        }

        // With flag 0x200 set this lands in the theme's presentation title, otherwise in the
        // container's display title.
        group.setDisplayTitle(title);

        return group;
    }

    /**
     * Indicates whether this media item group has premium assets.
     * @return true if it has premium assets, false otherwise.
     */
    public boolean isPremium() {
        // Reads bit 0x10000 of the in-memory flags; setPremiumFlag and setAndSavePremiumFlag
        // change it.
        return (getFlags() & 0x10000) != 0;
    }

    /**
     * Sets whether this media item group has premium assets.
     */
    public void setPremiumFlag(boolean isPremium) {
        // Sets or clears bit 0x10000 and leaves the rest: flags 0x3 become 0x10003 when set and
        // stay 0x3 when cleared. Only clearing refreshes AppConfiguration, and nothing is written
        // to the library here.
        int flags = getFlags();
        int newFlags =  isPremium ? flags | 0x10000 : flags & (~0x10000);
        setFlags(newFlags);

        if (!isPremium) {
            AppConfiguration.getInstance().refresh();
        }
    }

    /**
     * Sets whether this media item group is a lookback.
     */
    public void setLookbackFlag(boolean isLookback) {
        // Same pattern on bit 0x1000000: flags 0x1000005 become 0x5 when cleared, which also
        // refreshes AppConfiguration.
        int flags = getFlags();
        int newFlags = isLookback ? flags | 0x1000000 : flags & (~0x1000000);
        setFlags(newFlags);

        if (!isLookback) {
            AppConfiguration.getInstance().refresh();
        }
    }

    /**
     * Sets the premium flag from the group's real times URI and writes it to the database.
     */
    public void refreshPremiumFlag() {
        // Passes no arguments, so a curated group's URI ends in "curated/" with an empty id.
        String storeSKU = buildRealTimesUri();
        setAndSavePremiumFlag(storeSKU);
    }

    @Override
    public void addItem(MediaItem mediaItem) {
        // Each added item also bumps updateCount, including every item added by addMatchingItems
        // and fromProxy.
        super.addItem(mediaItem);

        incrementUpdateCount();
    }

    @Override
    public void persistTheme() {
        // Runs the container's own persistence first, then this class's theme blob.
        super.persistTheme();

        // Stamps the last play date only for groups without an owner id whose type has none of
        // bits 0x2e: type 16 gives 16 & 0x2e = 0 and is stamped, type 8 gives 8 and is not.
        if (!IMPUtil.isNotEmpty(getOwnerId())) {
            if ((getGroupType() & 0x2e) == 0)
                setLastPlayDate(new Date());
        }

        // Writes the blob only when a theme is loaded or created; a serialization failure is
        // logged at debug level and leaves the stored blob as it was.
        if (theme != null) {
            ObjectOutputStream oos = null;
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                oos = new ObjectOutputStream(bos);
                oos.writeObject(theme);
                setDataProperty(THEME_KEY, bos.toByteArray());
            } catch (Exception e) {
                Logger.debug("RP-MediaLibrary", "can't write theme: " + getPersistentId() + ", error: " + e);
            } finally {
                if (oos != null) {
                    try {
                        // A failure while closing the stream is ignored, since the bytes were
                        // already taken.
                        oos.close();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * Returns a theme. If null, creates one with a default audio gpid and duration settings.
     *
     * @return the theme
     */
    public Theme getOrCreateTheme() {
        // A cached or deserialized theme is returned as is; only when both are missing is a
        // default theme built, and it is not stored until persistTheme runs.
        if (loadTheme() == null) {
            Theme theme = new Theme();

            Date date = getCreationDate();
            // The audio index is the creation time in seconds, or the fixed fallback 1618 when
            // there is no creation date.
            long gpid = 1618;
            if (date != null)
                gpid = date.getTime() / 1000;
            theme.setAudioGpidByIndex(gpid);

            // The field is set before the adjustments below so later loadTheme and
            // getOrCreateTheme calls return this same object.
            this.theme = theme;
            long targetDuration;
            // Events and albums get seed 2 and a target duration, long-form when trips are
            // enabled; every other group gets seed 1 and keeps the theme's default duration.
            if (this.isEvent() || this.isAlbum()) {
                if (this.isTripEnabled()) //trip
                    targetDuration = Theme.getLongFormTargetDuration();
                else
                    targetDuration = Theme.getDefaultTargetDuration();

                this.theme.setRandomSeed(2L);
                this.theme.updateTargetDuration(targetDuration);
            } else {
                this.theme.setRandomSeed(1L);
            }
        }

        return theme;
    }

    /**
     * Public entry point; the work happens in resolvePlayableComposition.
     */
    public void requestComposition(ProgressListener progressListener, CompositionListener completionListener) {
        resolvePlayableComposition(progressListener, completionListener);
    }

    public boolean needsCompositionRebuild() {
        Theme theme = getOrCreateTheme();

        // True when any one holds: story longer than the limit, premium transition, premium
        // filter, a featured track while featured tracks are restricted, or no watermark while one
        // is required.
        return (theme.getStoryDuration() > Theme.getStoryDurationLimit() || theme.getRealTransitionType().isPremium() ||
                theme.getFilterType().isPremium()) ||
                (theme.getAudioAssetType() == Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK &&
                 AppConfiguration.getInstance().isFeaturedTrackRestricted())
            || (!theme.hasWatermark() && AppConfiguration.getInstance().isWatermarkRequired());
    }

    public void incrementUpdateCount() {
        updateCount++;
    }

    @Override
    public boolean isRealTimesGroup() {
        return true;
    }

    public boolean isEvent() {
        // Tests bit 4 of the group type, while isCurated needs the type to equal 8 exactly, so a
        // type of 12 is an event but not curated.
        return (getGroupType() & 4) != 0;
    }

    public boolean isAlbum() {
        return (getGroupType() & 0x20) != 0;
    }

    @Override
    public boolean isCurated() {
        return getGroupType() == 8;
    }

    @Override
    public boolean isTripEnabled() {
        // Needs flag 0x800000 and trip support in AppConfiguration; isTrip tests the different bit
        // 0x800.
        return ((getFlags() & 0x800000) != 0) && (AppConfiguration.getInstance().isTripSupported());
    }

    public boolean isTrip() {
        return (getFlags() & 0x800) != 0;
    }

    public void setLastPlayDate(Date date) {
        setDateProperty(LAST_GROUP_PLAY_DATE_KEY, date);
    }

    public String getUrl() {
        Theme theme = getOrCreateTheme();

        // Produces "persistentId?sig=<hash>&st=<selection>&gt=<generation>&bt=<generation by
        // name>"; computeHash is run on every call.
        String url = String.format("%s?sig=%s&st=%s&gt=%s&bt=%s", getPersistentId(), computeHash(),
            getSelectionType().getCode(), getGenerationType().getCode(), getGenerationTypeByName().getCode());

        try {
            // A featured track adds only its file name, a bundled track adds its full gpid, both
            // URL-encoded; other audio types add no "rta" parameter.
            if (theme.getAudioAssetType() == Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK)
                url += "&rta=" + URLEncoder.encode(FileUtils.getFileName(theme.getAudioGpid()), "UTF-8");
            else if (theme.getAudioAssetType() == Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK)
                url += "&rta=" + URLEncoder.encode(theme.getAudioGpid(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // do nothing
        }

        // When auto scaling is not none, the mode and the preferred start and end times follow
        // under the az, pr and pt keys.
        if (EglVisualSurface.AutoScaling.none != EglVisualSurface.AutoScaling.fromId(theme.getAutoScalingModeCode())) {
            url += "&" + autoScalingQueryKey + "=" + theme.getAutoScalingModeCode() +
                    "&" + presetQueryKey + "=" + theme.getAutoScalingPreferredStartTime() +
                    "&" + proxyQueryKey + "=" + theme.getAutoScalingPreferredEndTime();
        }

        return url;
    }

    public void setCustomTitle(String title) {
        Theme theme = getOrCreateTheme();
        // Stores the text as the theme's presentation description, which
        // resolvePlayableComposition keeps instead of filling it from getDisplayTitle.
        theme.setPresentationDescription(title);
    }

    public void setSceneIndex(int index) {
        sceneIndex = index;
    }

    public int getSceneIndex() {
        return sceneIndex;
    }

    public String getDisplayTitle() {
        String title = getTitle();

        // Flag 0x40 with a non-null title gives an empty string; without flag 0x40 a non-null
        // title yields the default name; a null title always yields an empty string.
        boolean isAlbum = (getFlags() & 0x40) == 0x40;
        if (!isAlbum && (title != null)) {
            return getDefaultName();
        }

        return "";
    }

    @Override
    public String getTitle() {
        // With flag 0x200 a non-empty theme presentation title wins; an empty or null one falls
        // back to the container title.
        if ((getFlags() & 0x200) != 0) {
            String customTitle = getOrCreateTheme().getPresentationTitle();
            if (IMPUtil.isNotEmpty(customTitle))
                return customTitle;
        }
        return super.getTitle();
    }

    @Override
    public void setDisplayTitle(String title) {
        // Mirrors getTitle: with flag 0x200 the title goes to the theme, which persists only with
        // the theme blob.
        if ((getFlags() & 0x200) != 0)
            getOrCreateTheme().setPresentationTitle(title);
        else
            super.setDisplayTitle(title);
    }

    @Override
    public String getDisplayName() {
        String title = getTitle();

        // A null title falls back to the default name, which resolvePlayableComposition uses as
        // the presentation title.
        if (title == null) {
            String defaultTitle = getDefaultName();
            title = defaultTitle;
        }
        return title;
    }

    public String getDefaultName() {
        // Formats with cloud naming off; getCloudName passes the configured cloud setting instead.
        return ItemTitleFormatter.format(this, false, App.getContext());
    }

    public String getCloudName() {
        return ItemTitleFormatter.format(this, AppConfiguration.getInstance().isRealCloudEnabled(), App.getContext());
    }

    @Override
    public Date getSortDate() {
        Date lastPlayDate = getLastPlayDate();
        Date playDate = getPlayDate();

        // Returns the later of the two dates, with ties going to the play date; with no last play
        // date the play date is returned even if null.
        if (lastPlayDate == null || (playDate != null && !playDate.before(lastPlayDate)))
            return playDate;

        return lastPlayDate;
    }

    public Date getLastPlayDate() {
        return getDateProperty(LAST_GROUP_PLAY_DATE_KEY);
    }

    @Override
    public Date getCreationDate() {
        // A stored creation date wins; otherwise the container's date is shifted by 1000 ms, or
        // 2000 ms for trips, so 10,000 ms becomes 11,000 or 12,000.
        Date date = getDateProperty(MediaEntity.CREATION_DATE);
        if (date == null) {
            date = super.getCreationDate();
            if (date != null) {
                boolean isTrip = ((getFlags() & 0x800) != 0);
                long offset = (isTrip ? 2000 : 1000);
                date = new Date(date.getTime() + offset);
            }
        }

        return date;
    }

    @Override
    public Date getPlayDate() {
        // Only groups of type exactly 8 use the stored play date; all others use getCreationDate,
        // including its offset.
        if (getGroupType() == 8)
            return getDateProperty(MediaEntity.PLAY_DATE);

        return getCreationDate();
    }

    @Override
    public Object getPropertyValue(PropertyKey key) {
        // Routes these keys to the overrides so generic property reads see the derived dates
        // rather than raw stored values.
        if (MediaEntity.PLAY_DATE.equals(key))
            return getPlayDate();
        else if (MediaEntity.SORT_DATE.equals(key))
            return getSortDate();
        else if (LAST_GROUP_PLAY_DATE_KEY.equals(key))
            return getLastPlayDate();

        return super.getPropertyValue(key);
    }

    public SelectionType getSelectionType() {
        // Reads the theme through getOrCreateTheme, which loads or creates it when needed.
        if (getOrCreateTheme().getRandomSeed() <= 1) {
            // Seed 0 or 1 gives AUTO for curated groups and USER otherwise; seed 2, as set for
            // events and albums, gives AUTO.
            return (isCurated()) ? SelectionType.AUTO : SelectionType.USER;
        }
        return SelectionType.AUTO;
    }

    public GenerationType getGenerationType() {
        // The trip bit is checked before lookback, and the switch matches whole group types, so a
        // combined type such as 12 falls to OTHER.
        if ((getFlags() & 0x800) != 0)
            return GenerationType.TRIP;

        if (isLookback())
            return GenerationType.LOOKBACK;

        int groupType = getGroupType();
        switch (groupType) {
            case 32:
                return GenerationType.ALBUM;
            case 4:
                return GenerationType.EVENT;
            case 8:
                return GenerationType.CURATED;
            case 64:
                return GenerationType.SAVED;
            case 16:
                return GenerationType.ADHOC;
            default:
                return GenerationType.OTHER;
        }
    }

    public GenerationType getGenerationTypeByName() {
        // Goes through the generation name, so saved groups map by the segment taken from their
        // persistent id.
        return GenerationType.fromGroupTypeName(getGenerationName());
    }

    public String getGenerationName() {
        GenerationType type = getGenerationType();

        // Saved groups, type 64, are named by their persistent id segment rather than by the
        // enum's type name.
        if (type == GenerationType.SAVED) {
            return extractTypeSegment();
        }

        return type.getTypeName();
    }

    private String extractTypeSegment() {
        // skips a fixed 14-character prefix and returns the path segment after it

        String url = getPersistentId();
        final int prefixLen = 14;
        // Ids of 14 characters or fewer, or null, give ""; a longer id gives the text up to the
        // next slash, and "other" when that slash is missing or comes first. For a 14-character
        // prefix followed by "mix/99" the result is "mix".
        if (url != null && url.length() > prefixLen)
        {
            String typeStr = url.substring(prefixLen);
            int slash = typeStr.indexOf("/");
            if (slash > 0) {
                typeStr = typeStr.substring(0, slash);
                return typeStr;
            }
            return "other";
        }
        return "";
    }

    public long getPlayDuration() {
        Theme theme = getOrCreateTheme();

        // getOrCreateTheme builds a theme when none is stored, so the story duration is what is
        // normally returned.
        if (theme == null)
            return 0;

        return theme.getStoryDuration();
    }

    public long getLastSectionTime() {
        return lastSectionTime;
    }

    public boolean isSelectionValid() {
        // Asks the theme whether its selection is ready for the group's current items.
        return getOrCreateTheme().areItemsReady(getItems());
    }

    /**
     * Reads the selected-item blob; a missing blob or truncated data ends reading and returns the
     * ids read before it.
     */
    private List<String> readSelectedItemIds() {
        List<String> ids = new ArrayList<>();

        ObjectInputStream ois = null;

        try {
            byte[] selectedInfoData = getDataProperty(SELECTED_ITEM_INFO_KEY);
            ois = new ObjectInputStream(new ByteArrayInputStream(selectedInfoData));
            // The leading int is read only to move past it to the item count.
            ois.readInt();
            int itemCount = ois.readInt();

            for (int i = 0; i < itemCount; i++) {
                String itemId = ois.readUTF();

                ids.add(itemId);
                // Each id is followed by a boolean that must be read to reach the next id, but is
                // not kept.
                ois.readBoolean();
            }
        } catch (Exception eThrown) {
            // do nothing
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception eThrown) {
                    // do nothing
                }
            }
        }
        return ids;
    }

    @Override
    public final boolean supportsReorder() {
        return true;
    }

    @Override
    public final boolean isReadOnly() {
        return true;
    }

    /**
     * Sets premium exactly when url is non-null, then writes the flags. beginEditing here is
     * paired with endEditing in the save callback, which runs whatever error the save reports.
     */
    public void setAndSavePremiumFlag(String url) {
        try {
            beginEditing();
            setPremiumFlag(url != null);

            // write to DB
            Integer flags = getFlags();

            {
                // Update query matching the library row whose MediaRecord.ID equals this group's
                // id.
                MediaQuery query = new MediaQuery(1);
                query.addPredicate(new MediaPropertyPredicate(Long.valueOf(getId()), MediaRecord.ID, 0));
                List<UpdateOperation> updateOperations = new ArrayList<>(1);
                // SET writes the whole in-memory flags value, so any flag bits changed in memory
                // since the last save are written too.
                updateOperations.add(new UpdateOperation(flags, MediaEntity.FLAGS, UpdateOperation.OperationType.SET));

                MediaLibrary.getInstance().update(query, updateOperations, new MediaLibrarySaveListener() {
                    @Override
                    public void mediaLibraryDidSave(MediaLibrary mediaLibrary, Exception error) {
                        RealTimesGroup.this.endEditing();
                    }
                });
            }
        } catch (Exception e) {
            Logger.error("RP-RealTimes", "setAndSavePremiumFlag error " + e);
        }
    }

    /**
     * Same write path as setAndSavePremiumFlag, for the lookback bit.
     */
    public void setAndSaveLookbackFlag(boolean isLookback) {
        try {
            beginEditing();
            setLookbackFlag(isLookback);

            // write to DB
            Integer flags = getFlags();

            {
                MediaQuery query = new MediaQuery(1);
                query.addPredicate(new MediaPropertyPredicate(Long.valueOf(getId()), MediaRecord.ID, 0));
                List<UpdateOperation> updateOperations = new ArrayList<>(1);
                updateOperations.add(new UpdateOperation(flags, MediaEntity.FLAGS, UpdateOperation.OperationType.SET));

                MediaLibrary.getInstance().update(query, updateOperations, new MediaLibrarySaveListener() {
                    @Override
                    public void mediaLibraryDidSave(MediaLibrary mediaLibrary, Exception error) {
                        RealTimesGroup.this.endEditing();
                    }
                });
            }
        } catch (Exception e) {
            Logger.error("RP-RealTimes", "setAndSaveLookbackFlag error " + e);
        }
    }

    /**
     * Add matching Media items
     */
    public boolean addMatchingItems() {
        // Looks up items by the selected ids on device types 8 and 32771, keeps one item per gpid,
        // drops gpids already in the group, and adds the rest; returns true when at least one was
        // added.
        List<String> selectedItemIDs = new ArrayList<String>();

        // Uses loadTheme rather than getOrCreateTheme, so no default theme is created just to read
        // ids.
        List<SceneSelection> scenes = loadTheme() != null ? theme.getSceneSelectionList() : null;
        if (scenes != null) {
            for (SceneSelection scene : scenes) {
                selectedItemIDs.add(scene.getSegment().getMediaItemGpid());
            }
        } else
            selectedItemIDs.addAll(readSelectedItemIds());

        List<String> drivePersistentIDs = new ArrayList<String>();
        drivePersistentIDs.add(DeviceManager.getInstance().getDevice(8).getDeviceId());
        drivePersistentIDs.add(DeviceManager.getInstance().getDevice(32771).getDeviceId());
        MediaQuery mediaQuery = MediaQuery.queryByNamesAndIds(selectedItemIDs, drivePersistentIDs, null);
        MediaQueryResult queryResults = MediaLibrary.getInstance().queryAll(mediaQuery);
        Map<String, MediaItem> uniqueItems = new HashMap<String, MediaItem>();

        for (MediaItem item : (MediaQueryResult<MediaItem>) queryResults) {
            // Local items replace any earlier match, and non-local items are kept only for a new
            // gpid, so a local copy wins whatever the order; of two local copies the later one
            // stays.
            if (item.isLocal() || !uniqueItems.containsKey(item.getGpid()))
                uniqueItems.put(item.getGpid(), item);
        }

        // remove items already in the group
        List<MediaItem> addedItems = this.getItems();
        if (addedItems != null) {
            for (MediaItem addedItem : addedItems) {
                uniqueItems.remove(addedItem.getGpid());
            }
        }

        boolean addedItem = false;

        for (MediaItem item : uniqueItems.values()) {
            this.addItem(item);
            addedItem = true;
        }

        return addedItem;
    }

    private Theme loadTheme() {
        // Once set, the cached theme is returned without reading the blob again, so later changes
        // to the blob are not seen.
        if (theme != null)
            return theme;

        byte[] themeData = getDataProperty(THEME_KEY);

        if (themeData != null) {
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new ByteArrayInputStream(themeData));

                // A read failure or a blob of another class is logged at debug level and leaves
                // the field null.
                theme = (Theme) ois.readObject();
            } catch (Exception e) {
                Logger.debug("RP-MediaLibrary", "can't read theme: " + getPersistentId() + ", error: " + e);
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }
        return theme;
    }

    public void resetTheme() {
        // Resets the theme's settings, clears premium in memory, which refreshes AppConfiguration,
        // then writes the theme blob.
        getOrCreateTheme().resetToDefaults();
        setPremiumFlag(false);
        persistTheme();
    }

    public void clearSelectedItemInfo() {
        // Clears the blob, so addMatchingItems has no ids to fall back on when no scene list is
        // loaded.
        setDataProperty(SELECTED_ITEM_INFO_KEY, (byte[]) null);
    }

    public void refreshTheme() {
        // Pinned and ad hoc groups keep their durations; others get the preset for their trip
        // setting.
        if (!isPinned()) {
            if (!isAdHoc()) {
                Theme theme = getOrCreateTheme();

                theme.applyDurationPreset(isTripEnabled());
            }
        }
    }

    private void resolvePlayableComposition(final ProgressListener progressListener,
                                            final CompositionListener compositionListener) {
        Theme theme = getOrCreateTheme();

        if (theme == null) {
            compositionListener.realTimesGroupDidResolvePlayableComposition(this, null, new IllegalStateException());
        }

        // The presentation title is always refreshed from the display name; the description is
        // filled from getDisplayTitle only when empty.
        theme.setPresentationTitle(getDisplayName());

        String desc = getOrCreateTheme().getPresentationDescription();
        if (!IMPUtil.isNotEmpty(desc)) {
            theme.setPresentationDescription(getDisplayTitle());
        }

        // Generation runs asynchronously; progress is forwarded with this group as the source.
        theme.generateAsync(this, new Theme.ProgressListener() {

            @Override
            public void onProgress(Theme theme, int index, float progress) {
                progressListener.realTimesGroupDidUpdateProgress(RealTimesGroup.this, index, progress);

            }
        }, new Theme.CompletionListener() {

            @Override
            public void onComplete(Theme theme, Composition composition, Throwable throwable) {
                // Saves the group only on the theme's first completion, and only for unpinned
                // groups with a nonzero id; save errors are ignored.
                if ((theme.getCompletionCount() == 1) && !isPinned() && getId() != 0L) {
                    try {
                        MediaLibrary.getInstance().saveEntity(RealTimesGroup.this, null);
                    } catch (Exception e) {
                        // do nothing
                    }
                }

                // Runs inside the completion callback, blocking that thread for up to 5 seconds
                // before the listener is told.
                RealTimesGroup.this.updateLastSectionTime();
                compositionListener.realTimesGroupDidResolvePlayableComposition(RealTimesGroup.this, composition, throwable);
            }
        });
    }

    public void publishTheme() {
        try {
            Theme theme = getOrCreateTheme();
            // Only acts when voice narration exists: clears it, writes the theme, and resolves the
            // narration audio unless pinned; any exception is swallowed.
            String gpid = theme.getVoiceNarrationGpid();

            if (gpid != null) {
                theme.clearVoiceNarration();
                persistTheme();
                if (!isPinned()) {
                    AudioItemResolver.resolve(gpid);
                }
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    public void refreshPremiumFlag(String cloudStoryID) {
        // The cloud story id becomes the id segment of a curated URI.
        setAndSavePremiumFlag(buildRealTimesUri(cloudStoryID));
    }

    public String buildRealTimesUri(Object... args) {
        String path = null;

        switch (getGroupType()) {
        case 8:
            // The first argument is the id when given; no arguments give an empty id.
            String curatedGpid = (String) (args != null && args.length > 0 ? args[0] : "");

            path = "curated/" + curatedGpid;
            break;
        case 4: {
            boolean isTrip = ((getFlags() & 0x800) != 0);
            long sort = MediaItemGroup.getSortKey(this);
            path = (isTrip ? "trip/" : "event/") + sort;
        }
        break;
        case 16:
            path = "adhoc/" + System.currentTimeMillis();
            break;
        case 64: {
            long playDate = getDateProperty(MediaEntity.PLAY_DATE).getTime();
            String mixId = (String) (args != null && args.length > 0 ? args[0] : "");
            path ="saved/" + mixId + "/" + playDate;
        }
        break;
        default:
            path = "generic/" + MediaItemGroup.getSortKey(this);
        }
        return "rltms://" + path;
    }

    public MediaItem queryMediaItemForDevice(int deviceType) {
        // Returns null when the theme's items differ from the group's; otherwise the first group
        // item found on any device of the given type.
        if (!getOrCreateTheme().hasSameItems(this))
            return null;
        List<Device> devices = DeviceManager.getInstance().getDevices(deviceType);
        List<String> validForDevices = new ArrayList<String>(devices.size());
        for (Device device : devices)
            validForDevices.add(device.getDeviceId());
        MediaQuery query = MediaQuery.queryForGroup(this, validForDevices, null);

        return (MediaItem) MediaLibrary.getInstance().queryAll(query).first();
    }

    public void updateLastSectionTime() {
        // Builds a throwaway theme, seed 2, target -1, dummy composition, only to measure the
        // group; the real theme is untouched.
        Theme dummyTheme = new Theme();
        dummyTheme.setRandomSeed(2L);
        dummyTheme.updateTargetDuration(-1L);
        dummyTheme.setGenerateDummyComposition(true);
        final CountDownLatch latch = new CountDownLatch(1);
        dummyTheme.generateAsync(this, null, new Theme.CompletionListener() {

            @Override
            public void onComplete(Theme theme, Composition composition, Throwable throwable) {
                if (composition != null) {
                    List<TrackSection> sections = composition.getCompositionTrack().getSections();
                    if (sections.size() > 0) {
                        TrackSection section = sections.get(sections.size() - 1);
                        // Takes the target end of the last section; an empty composition leaves
                        // the previous value.
                        lastSectionTime =  section.getTargetEnd();
                    }
                }
                latch.countDown();
            }
        });
        try {
            // Waits at most 5 seconds; after a timeout the callback may still set lastSectionTime
            // later, and an interruption ends the wait without being rethrown.
            latch.await(5, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
        }
    }

     /**
     * Computes an MD5 hash of this group's dates, items and theme settings.
     * @return The MD5 hash as a URL-safe base64 string
     */
    public String computeHash() {
        // Joins dates, item count, theme settings, selected scene keys, title and description as
        // "key=value;" pairs, such as "count=3;randSeed=2;", and hashes them with MD5.
        String hash = "";
        Theme theme = getOrCreateTheme();
        List<MediaItem> items = getItems();
        theme.getSelectedMediaItems();

        SimpleDateFormat dateTimeFormat = DateFormatProvider.getInstance().getDateTimeFormat();

        Date startDate = getStartDate();
        Date endDate = getEndDate();
        StringBuilder builder = new StringBuilder(512);

        // Optional fields are added only when present or non-default, so leaving them unset keeps
        // the hash unchanged.
        if (startDate != null) {
            builder.append("startDate=");
            builder.append(dateTimeFormat.format(startDate));
            builder.append(';');
        }
        if (endDate != null) {
            builder.append("endDate=");
            builder.append(dateTimeFormat.format(endDate));
            builder.append(';');
        }

        builder.append("count=");
        builder.append(items.size());
        builder.append(';');

        builder.append("randSeed=");
        builder.append(theme.getRandomSeed());
        builder.append(';');

        builder.append("duration=");
        builder.append(theme.getTargetDuration());
        builder.append(';');

        builder.append("filter=");
        builder.append(theme.getFilterType());
        builder.append(';');

        builder.append("transition=");
        builder.append(theme.getRealTransitionType());
        builder.append(';');

        builder.append("music=");
        builder.append(theme.getAudioGpid());
        builder.append(';');

        int audioStartTime = theme.getAudioStartTime();
        if (audioStartTime != 0) {
            builder.append("audioStartTime=");
            builder.append(audioStartTime);
            builder.append(';');
        }
        int backgroundColor = theme.getBackgroundColor();
        if (backgroundColor != Theme.defaultBackgroundColor) {
            builder.append("prerollBackgroundColor=");
            builder.append(backgroundColor);
            builder.append(';');
        }
        String backgroundGPID = theme.getBackgroundItemGPID();
        if (backgroundGPID != null) {
            builder.append("prerollBackgroundItemGPID=");
            builder.append(backgroundGPID);
            builder.append(';');
            long backgroundTime = theme.getBackgroundItemStartTime();
            builder.append("prerollBackgroundItemStartTime");
            builder.append(backgroundTime);
            builder.append(';');
        }

        builder.append("items=");
        // Only selected scenes add their cache keys, each followed by a comma; no scene list gives
        // "items=;".
        if (theme.hasSceneSelectionList()) {
            for (SceneSelection sceneSelection : theme.getSceneSelectionList()) {
                if (sceneSelection.isSelected()) {
                    builder.append(sceneSelection.getSegment().getCacheKey());
                    builder.append(',');
                }
            }
        }

        builder.append(';');

        builder.append("title=");
        builder.append(getTitle());
        builder.append(';');

        builder.append("description=");
        builder.append(getDescription());
        builder.append(';');

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // The string is encoded with the platform default charset before hashing.
            messageDigest.update(builder.toString().getBytes());

            // URL-safe base-64 without line wrapping
            byte[] message = messageDigest.digest();
            // The 16-byte digest becomes 24 URL-safe characters, two of them "=" padding; on
            // failure "" is returned.
            hash = Base64.encodeToString(message, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hash;
    }

    /**
     * The story's items as a plain group, for checks that take groups.
     */
    public MediaItemGroup getItemGroup() {
        // Items go into a new list, so adding to or removing from the returned group's list does
        // not change this group's list.
        MediaItemGroup group = new MediaItemGroup(new ArrayList<MediaItem>(getItems()), getProperties(), true);
        group.setId(getId());
        return group;
    }

    /**
     * Keys for the stored selected uuids and tags written by the setters below.
     */
    public static final PropertyKey SELECTED_UUIDS_KEY = new PropertyKey("SELECTEDUUIDS", 1L);
    public static final PropertyKey TAGS_KEY = new PropertyKey("TAGS", 1L);

    /** The items picked for the story: its member items. */
    public List<MediaItem> getSelectedItems() {
        return getItems();
    }

    /** Ids (gpids) of the items picked for the story. */
    public void setSelectedUuids(List<String> uuids) {
        // Stores a new list copied from the argument; null is passed through as the value.
        setProperty(uuids != null ? new ArrayList<String>(uuids) : null, SELECTED_UUIDS_KEY);
    }

    public void setTags(List<String> tags) {
        setProperty(tags != null ? new ArrayList<String>(tags) : null, TAGS_KEY);
    }

    public void setTheme(Theme theme) {
        // Replaces the cached theme in memory only; persistTheme must run to store it.
        this.theme = theme;
    }

    /*
     * Members under the names the story screens use.
     */
    public static final PropertyKey KEY_SELECTED_ITEM_INFO = SELECTED_ITEM_INFO_KEY;
    /**
     * Keys for the scene count, story order and theme title written by the setters below.
     */
    public static final PropertyKey SCENE_SELECTION_COUNT_KEY = new PropertyKey("SCENESELECTIONCOUNT", 1L);
    public static final PropertyKey STORY_ORDER_KEY = new PropertyKey("STORYORDER", 1L);
    public static final PropertyKey THEME_TITLE_KEY = new PropertyKey("THEMETITLE", 1L);

    public Theme getTheme() {
        // Creates a default theme when none is stored, like every getOrCreateTheme call.
        return getOrCreateTheme();
    }

    public void setPremium(boolean premium) {
        // Only changes the in-memory flag; setAndSavePremiumFlag also writes it.
        setPremiumFlag(premium);
    }

    public boolean isLookbackStory() {
        return isLookback();
    }

    public List<MediaItem> getStoryItems() {
        return getItems();
    }

    public int getSceneCount() {
        return getItemCount();
    }

    /** The number of scenes the story should pick: the count set on it, else its theme's. */
    public int getDesiredSceneCount() {
        // A stored count of 0 or less defers to the theme's count.
        int count = getIntValue(SCENE_SELECTION_COUNT_KEY);
        return count > 0 ? count : getOrCreateTheme().getSceneSelectionCount();
    }

    public void setSceneSelectionCount(int count) {
        setProperty(SCENE_SELECTION_COUNT_KEY, count);
    }

    public boolean isAutoSelectionEnabled() {
        // True whenever getSelectionType returns AUTO, as worked out there from seed and curated
        // state.
        return getSelectionType() == SelectionType.AUTO;
    }

    /** Stored in the library (it has a row). */
    public boolean isPersisted() {
        // A group with id 0 or less counts as unsaved, which isDraft and isPreviewStory also
        // return.
        return getId() > 0;
    }

    /** Kept by the user: stored, and not a suggestion (library type 4). */
    public boolean isSaved() {
        return isPersisted() && getLibraryType() != 4;
    }

    public boolean isDraft() {
        return !isPersisted();
    }

    /** Never played yet. */
    public boolean isNew() {
        // Reads the date persistTheme stamps, so groups it never stamps stay new.
        return getLastPlayDate() == null;
    }

    /**
     * The bitrate cap the story's items are resolved with before an action on the story (see
     * ActionManager.resolve): none (-1), because saving and sharing keep the full quality.
     */
    public int getResolveOptions() {
        return -1;
    }

    /** Made elsewhere and brought in (an ad-hoc story). */
    public boolean isImported() {
        return isAdHoc();
    }

    public int getState() {
        // Both state getters return the same status value.
        return getStatus();
    }

    public int getLibraryState() {
        return getStatus();
    }

    public void markModified() {
        // Sets the modification date in memory to the current time.
        setLastModificationDate(new Date());
    }

    public void setCaption(String caption) {
        setDescription(caption);
    }

    public String getSummaryText() {
        return getDetailText();
    }

    public String getLocationName() {
        return getLocationLabel();
    }

    public String getGroupName() {
        return getTitle();
    }

    public void setEntityType(int type) {
        // Changes the group type in memory, which changes the kind tests, generation type and URI
        // here.
        setGroupType(type);
    }

    public void setEntityFlags(int flags) {
        // Replaces all flag bits at once, including premium, lookback and trip.
        setFlags(flags);
    }

    public void setStoryOrder(long order) {
        // Stored as a plain property.
        setProperty(STORY_ORDER_KEY, order);
    }

    public void setThemeTitle(String title) {
        setProperty(THEME_TITLE_KEY, title);
    }

    /** The callers' kind test for a story (the gallery's story page). */
    @Override
    public boolean isSearchable() {
        return true;
    }

    public Date getDefaultScrollDate() {
        return getStartDate();
    }

    /** Every item of the story is on this device. */
    public boolean isAvailableOffline() {
        // An empty story counts as available offline; the first item not stored locally ends the
        // check.
        for (MediaItem item : getItems()) {
            if (!item.isAvailableLocally()) {
                return false;
            }
        }
        return true;
    }

    public void updateCount() {
        // Same as incrementUpdateCount.
        incrementUpdateCount();
    }

    /** A stored blob value (such as the selected-item info), or null. */
    public byte[] getPropertyBytes(PropertyKey key) {
        // Reads the raw stored blob for any key.
        return getDataProperty(key);
    }

    /**
     * Held only in memory; it is not written with the group.
     */
    private boolean actionPending;

    /** An action (such as a share) waits for the story to be saved. */
    public void setActionPending(boolean pending) {
        actionPending = pending;
    }

    public boolean isActionPending() {
        return actionPending;
    }

    /** A premium story is locked until unlocked by a plan; other stories are always unlocked. */
    public boolean isUnlocked() {
        // Tracks bit 0x10000 through isPremium.
        return !isPremium();
    }

    /** A story shown before it is kept (not stored yet). */
    public boolean isPreviewStory() {
        return !isPersisted();
    }

    /**
     * Key for the version written by setVersion.
     */
    public static final PropertyKey VERSION_KEY = new PropertyKey("VERSION", 1L);

    /** What the story is made from: its theme (title, scenes, audio). */
    public Theme getDescriptor() {
        return getOrCreateTheme();
    }

    /** The version of its theme the story was saved at. */
    public void setVersion(int version) {
        // Stores the version as a plain property.
        setProperty(version, VERSION_KEY);
    }
}
