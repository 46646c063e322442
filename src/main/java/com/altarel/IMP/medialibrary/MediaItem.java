package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AppLog;
import unnamed.MediaDevice;
import com.altarel.IMP.device.DeviceManager;
import unnamed.MediaApi;
import unnamed.MediaUpdateCallback;
import unnamed.MediaUpdateListener;
import unnamed.MediaUpdateResult;
import unnamed.QualityLimits;
import unnamed.SharePolicyRegistry;
import com.altarel.util.URL;
import unnamed.VideoOrientationReader;
import unnamed.VideoRotation;
import unnamed.WebVideoDevice;

/**
 * Represents a media item in the media library.
 */
public class MediaItem extends MediaEntity {


    /**
     * Masks are built from 1L so shifts past 31 stay 64-bit; an int 1 << 32 would wrap to 1.
     */
    public static final PropertyKey mediaTypeKey = new PropertyKey("MEDIATYPE", 1L << 9);

    public static final PropertyKey playbackDurationKey = new PropertyKey("PLAYBACKDURATION", 1L << 10);

    public static final PropertyKey artworkUrlKey = new PropertyKey("ARTWORKURL", 1L << 11);

    public static final PropertyKey artistKey = new PropertyKey("ARTIST", 1L << 12);

    public static final PropertyKey artistIdKey = new PropertyKey("ARTIST_ID", 1L << 13);

    public static final PropertyKey artistArtworkUrlKey = new PropertyKey("ARTISTARTWORKURL", 1L << 14);

    public static final PropertyKey releaseDateKey = new PropertyKey("RELEASEDATE", 1L << 15);

    public static final PropertyKey assetUrlKey = new PropertyKey("ASSETURL", 1L << 16);

    public static final PropertyKey assetSourceKey = new PropertyKey("ASSETSOURCE", 1L << 17);

    public static final PropertyKey fileNameKey = new PropertyKey("FILENAME", 1L << 18);

    public static final PropertyKey fileSizeKey = new PropertyKey("FILESIZE", 1L << 19);

    public static final PropertyKey localFileLocationKey = new PropertyKey("LOCALFILELOCATION", 1L << 20);

    public static final PropertyKey localFileOriginKey = new PropertyKey("LOCALFILEORIGIN", 1L << 21);

    public static final PropertyKey groupNamesKey = new PropertyKey("GROUPNAMES", 1L << 22);

    public static final PropertyKey groupIdsKey = new PropertyKey("GROUPIDS", 1L << 23);

    public static final PropertyKey sharedMasterKey = new PropertyKey("SHAREDMASTER", 1L << 24);

    public static final PropertyKey shareStateKey = new PropertyKey("SHARESTATE", 1L << 25);

    public static final PropertyKey sharedFromIdsKey = new PropertyKey("SHAREDFROMIDS", 1L << 26);

    public static final PropertyKey sharedToIdsKey = new PropertyKey("SHAREDTOIDS", 1L << 27);

    public static final PropertyKey playCountKey = new PropertyKey("PLAYCOUNT", 1L << 28);

    public static final PropertyKey lastPlayedDateKey = new PropertyKey("LASTPLAYEDDATE", 1L << 29);

    public static final PropertyKey lastPlayedPositionKey = new PropertyKey("LASTPLAYEDPOSITION", 1L << 30);

    /**
     *  2^31
     */
    public static final PropertyKey containerFileTypeKey = new PropertyKey("CONTAINERFILETYPE", 1L << 31);

    public static final PropertyKey audioCodecsKey = new PropertyKey("AUDIOCODECS", 1L);

    public static final PropertyKey videoCodecsKey = new PropertyKey("VIDEOCODECS", 1L);

    /**
     *  2^32
     */
    public static final PropertyKey containerBitrateKey = new PropertyKey("CONTAINERBITRATE", 1L << 32);

    /**
     *  2^33
     */
    public static final PropertyKey audioBitrateKey = new PropertyKey("AUDIOBITRATE", 1L << 33);

    /**
     *  2^34
     */
    public static final PropertyKey videoBitrateKey = new PropertyKey("VIDEOBITRATE", 1L << 34);

    /**
     *  2^35
     */
    public static final PropertyKey videoProfileKey = new PropertyKey("VIDEOPROFILE", 1L << 35);

    /**
     *  2^36
     */
    public static final PropertyKey videoProfileLevelKey = new PropertyKey("VIDEOPROFILELEVEL", 1L << 36);

    /**
     * 2^37
     */
    public static final PropertyKey videoBFrameLevelKey = new PropertyKey("VIDEOBFRAMELEVEL", 1L << 37);

    /**
     * 2^38
     */
    public static final PropertyKey videoWidthKey = new PropertyKey("VIDEOWIDTH", 1L << 38);

    /**
     * 2^39
     */
    public static final PropertyKey videoHeightKey = new PropertyKey("VIDEOHEIGHT", 1L << 39);

    /**
     *   2^40
     */
    public static final PropertyKey videoFrameRateKey = new PropertyKey("VIDEOFRAMERATE", 1L << 40);

    public static final PropertyKey audioProfileKey = new PropertyKey("AUDIOPROFILE", 1L);

    public static final PropertyKey audioProfileLevelKey = new PropertyKey("AUDIOPROFILELEVEL", 1L);

    public static final PropertyKey audioChannelCountKey = new PropertyKey("AUDIOCHANNELCOUNT", 1L);

    public static final PropertyKey audioSampleRateKey = new PropertyKey("AUDIOSAMPLERATE", 1L);

    public static final PropertyKey audioSampleFormatKey = new PropertyKey("AUDIOSAMPLEFORMAT", 1L);

    /**
     *  2^43
     */
    public static final PropertyKey flagsKey = new PropertyKey("FLAGS", 1L << 43);

    /**
     *  2^41
     */
    public static final PropertyKey lastItemSharedFromDateKey = new PropertyKey("LASTITEMSHAREDFROMDATE", 1L << 41);

    /**
     *  2^42
     */
    public static final PropertyKey lastItemSharedToDateKey = new PropertyKey("LASTSITEMHAREDTODATE", 1L << 42);

    /**
     *  2^44
     */
    public static final PropertyKey orientationKey = new PropertyKey("ORIENTATION", 1L << 44);

    /**
     * The initial capacity of 33 is only a sizing hint; the block below adds 44 keys and the list
     * grows. Group, shared-from/to, shared-date and orientation keys are not listed.
     */
    private static ArrayList<PropertyKey> keyList = new ArrayList<PropertyKey>(33);
    static {
        // add all keys supported by media item
        keyList.add(persistentId);
        keyList.add(title);
        keyList.add(displayTitle);
        keyList.add(normalizedTitle);
        keyList.add(deviceId);
        keyList.add(lastModificationDate);
        keyList.add(libraryInsertionDate);
        keyList.add(description);
        keyList.add(mediaTypeKey);
        keyList.add(playbackDurationKey);
        keyList.add(artworkUrlKey);
        keyList.add(artistKey);
        keyList.add(artistIdKey);
        keyList.add(artistArtworkUrlKey);
        keyList.add(releaseDateKey);
        keyList.add(assetUrlKey);
        keyList.add(assetSourceKey);
        keyList.add(fileNameKey);
        keyList.add(fileSizeKey);
        keyList.add(localFileLocationKey);
        keyList.add(localFileOriginKey);
        keyList.add(playCountKey);
        keyList.add(lastPlayedDateKey);
        keyList.add(lastPlayedPositionKey);
        keyList.add(containerFileTypeKey);
        keyList.add(audioCodecsKey);
        keyList.add(videoCodecsKey);
        keyList.add(containerBitrateKey);
        keyList.add(audioBitrateKey);
        keyList.add(videoBitrateKey);
        keyList.add(videoProfileKey);
        keyList.add(videoProfileLevelKey);
        keyList.add(videoBFrameLevelKey);
        keyList.add(videoWidthKey);
        keyList.add(videoHeightKey);
        keyList.add(videoFrameRateKey);
        keyList.add(audioProfileKey);
        keyList.add(audioProfileLevelKey);
        keyList.add(audioChannelCountKey);
        keyList.add(audioSampleRateKey);
        keyList.add(audioSampleFormatKey);
        keyList.add(sharedMasterKey);
        keyList.add(shareStateKey);
        keyList.add(flagsKey);
    }

    /**
     * Parent virtual media item, or null.
     */
    private VirtualMediaItem virtualItem = null;


    /**
     * True if this item has been modified.
     */
    private boolean modified = false;

    private boolean favorite = false;

    /**
     * Names of the groups the media item belongs to.
     */
    private List<String> groupNameList = new ArrayList<String>();

    /**
     * Set of group persistent ids the media item belongs to.
     */
    private Set<String> groupIdSet = new HashSet<String>();

    /**
     * List of participants media item is shared from.
     */
    private List<MediaShareParticipant> sharedFromParticipants = new ArrayList<MediaShareParticipant>();

    /**
     * List of participants media item is shared to.
     */
    private List<MediaShareParticipant> sharedToParticipants = new ArrayList<MediaShareParticipant>();

    /**
     * Null means not yet resolved. UNDEFINED is stored for a failed or non-local lookup, so later
     * calls do not read the file again.
     */
    private VideoRotation cachedOrientation = null;

    /**
     * Default constructor used by subclasses.
     */
    public MediaItem() {
        super();
    }

    /**
     * A fresh item that stands for the library item with this id.
     */
    public MediaItem(long id, boolean isTransient) {
        this();
        setId(id);
    }

    /**
     * Initializes the object with properties contained in a dictionary
     *
     * @param properties Dictionary object containing all or a subset of properties
     * @param publicMutation Passed on to the base class
     */
    public MediaItem(Map<PropertyKey, Object> properties, boolean publicMutation) {
        super(properties, publicMutation);
    }

    /**
     * Returns the value it stores, so a caller can assign and use it in one expression.
     */
    public static VideoRotation setCachedOrientation(MediaItem item, VideoRotation orientation) {
        item.cachedOrientation = orientation;
        return orientation;
    }

    /**
     * A null list gives an empty result and null entries are skipped, so canEqual treats a null
     * list like an empty one.
     */
    private List<String> participantIds(List<MediaShareParticipant> participants) {
        List<String> ids = new ArrayList<String>();
        if (participants != null) {
            for (MediaShareParticipant participant : participants) {
                if (participant != null) {
                    ids.add(participant.getSharedId());
                }
            }
        }
        return ids;
    }

    @Override
    protected long diffMap(Map<PropertyKey, Object> newProperties,
                           boolean publicMutation) {
        // The initial capacity of 2 is only a hint; the set holds three keys. Changes to these
        // keys alone do not count as a difference.
        Set<PropertyKey> ignoredKeys = new HashSet<PropertyKey>(2);
        ignoredKeys.add(lastModificationDate);
        ignoredKeys.add(libraryInsertionDate);
        ignoredKeys.add(playCountKey);
        return diffMap(newProperties, ignoredKeys, publicMutation);
    }

    /**
     * Resolves this item to a matching non-virtual media item filtered by deviceType.
     *
     * @param useLocalPrimary If this is a virtual media item and its primary item is available, it is used
     * @param deviceType Type of device (bitfield) that result will be filtered by
     * @return If this IS NOT a virtual item, this item if the deviceType filter matches it. If this IS a virtual item, the primary item
     * or the first contained item matching deviceType. Null if nothing matches.
     */
    public MediaItem resolveMatchingItem(boolean useLocalPrimary, int deviceType)
    {
        // deviceType is a bitmask: any shared bit matches, so a device of type 2 matches a mask of
        // 3, and a mask of 0 matches nothing. The primary item is taken without this check.
        MediaItem resolvedItem = null;
        if (this instanceof VirtualMediaItem) {
            VirtualMediaItem vItem = (VirtualMediaItem) this;

            if (useLocalPrimary && vItem.getPrimaryItem() != null) {
                resolvedItem = vItem.getPrimaryItem();
            }
            // otherwise take the first contained item on a matching device
            if (resolvedItem == null) {
                List<MediaItem> itemList;
                itemList = vItem.getMediaItems();
                for ( MediaItem item : itemList ) {
                    // Each contained item must have a device, or this throws.
                    if ((item.getDevice().getType() & deviceType) != 0) {
                        resolvedItem = item;
                        break;
                    }
                }
            }
        } else {
            // not virtual item (a web video has no newer Device: its older one, as fetchPlaybackInfo takes it)
            if (((this.getDevice() != null ? this.getDevice().getType() : this.getMediaDevice().getType()) & deviceType) != 0) {
                resolvedItem = this;
            }
        }

        AppLog.info("RP-ChromeCast", "Resolved: " + (resolvedItem != null ? resolvedItem.getTitle() : null));

        return resolvedItem;
    }

    @Override
    public Object getProperty(PropertyKey key) {
        // displayTitle is derived from getTitle, so it falls back to the file name and is never
        // null.
        return displayTitle.equals(key) ? getTitle() : super.getProperty(key);
    }

    /**
     * Same filtering as resolveMatchingItem, without the primary-item preference; returns every
     * match, or an empty list.
     */
    public List<MediaItem> filterItems(int deviceType)
    {
        List<MediaItem> filteredItems = new ArrayList<MediaItem>();

        if ( this instanceof VirtualMediaItem ) {
            VirtualMediaItem vItem = (VirtualMediaItem) this;

            List<MediaItem> itemList;
            itemList = vItem.getMediaItems();
            for ( MediaItem item : itemList ) {
                if ((item.getDevice().getType() & deviceType) != 0) {
                    filteredItems.add(item);
                }
            }
        } else {
            // not virtual item
            if (((this.getDevice() != null ? this.getDevice().getType() : this.getMediaDevice().getType()) & deviceType) != 0) {
                filteredItems.add(this);
            }
        }

        return filteredItems;
    }

    public void setPlaybackDuration(double playbackDuration) {
        setProperty(playbackDurationKey, playbackDuration);
    }

    /**
     * Fetch playback information for this item.
     * @param requestedBitrate requested item bitrate
     * @param deviceType Type of device (bitfield) where item should be fetched from
     * @param remote Whether a remote item is requested
     * @param listener Listener for when the fetch operation is finished
     */
    public void fetchPlaybackInfo(int requestedBitrate, int deviceType, boolean remote, MediaUpdateListener listener)
    {
        // A remote request for a local-only item refreshes the orientation from the file first.
        // The non-local exception cannot occur here, because isLocalOnly was just checked.
        if ( remote && isLocalOnly() ) {
            resolveOrientationFromFile();
        }

        URL itemUrl = getAssetUrl();
        double startPosition = getLastPlayedPosition();
        double startDuration = getPlaybackDuration();
        MediaUpdateResult result = new MediaUpdateResult();

        // Each early exit reports to the listener exactly once and returns, so the listener must
        // not be null.
        if (itemUrl == null) {
            listener.onMediaItemUpdated(this, result, new IllegalArgumentException());
            return;
        }

        // The remote flag also decides whether a virtual item's primary item is preferred.
        MediaItem localMatchingItem = resolveMatchingItem(remote, deviceType);

        if (localMatchingItem == null) {
            listener.onMediaItemUpdated(this, result, new IllegalArgumentException("No media item on the device filtered by " + deviceType));
            return;
        }

        MediaDevice device = localMatchingItem.getMediaDevice();

        // Each replacement is tried in turn, so when both devices support the URL, type 1024 wins
        // because it is checked last.
        if ( device.requiresAuth() ) {
            if (device.getType() != 8 && DeviceManager.getInstance().getDeviceByType(8).supportsDevice(itemUrl) ) {
                device = DeviceManager.getInstance().getDeviceByType(8);
            }
            if ( device.getType() != WebVideoDevice.TYPE && DeviceManager.getInstance().getDeviceByType(WebVideoDevice.TYPE).supportsDevice(itemUrl)) {
                device = DeviceManager.getInstance().getDeviceByType(WebVideoDevice.TYPE);
            }
        }

        // A value of -1 from the device is replaced outright by the file-based cap below.
        int bitrate = device.getCurrentBitrate();
        if (remote && device.getType() == 8) {
            String assetSource = localMatchingItem.getAssetSource();
            if (assetSource != null && (assetSource.contains("android_camera") || assetSource.contains("ios_camera"))) {
                long avgBitrate = localMatchingItem.getAverageBitrate();
                if (avgBitrate != 0) {
                    // Converts bits per second to units of 1024. Example: 2,048,000 bit/s gives
                    // 2000, capped at 1900 (95%). Files at or below 700 keep the device bitrate.
                    avgBitrate /= 1024;
                    if (avgBitrate > 700) {
                        // cap the bitrate at 95% of the file's average bitrate
                        int avgBitrateInt = (int) ((float) avgBitrate * 0.95f);
                        if (bitrate == -1 || avgBitrateInt < bitrate) {
                            bitrate = avgBitrateInt;
                        }
                    }
                }
            }
        } else if (remote && device.getType() == 4) {
            bitrate = QualityLimits.bitrateFor(bitrate);
        }

        // A positive request can only lower the bitrate; zero or negative is ignored. If bitrate
        // is -1 here, the request becomes the cap.
        if (requestedBitrate > 0) {
            bitrate = bitrate == -1 ? requestedBitrate : Math.min(requestedBitrate, bitrate);
        }

        // Only remote fetches of items whose device kind has bit 1 or 2 get a built download URL.
        // Otherwise this item's own asset URL is used, not the matched item's.
        URL downloadUrl = ((localMatchingItem.getDeviceKind() & 3) != 0 && remote) ?
                new URL(MediaApi.buildDownloadUrl(localMatchingItem)) : itemUrl;

        // The start position and duration are read before the fetch, so the callback gets the
        // values from the time of the request.
        device.fetchProperties(localMatchingItem, bitrate, remote,
                new MediaUpdateCallback(this,
                        listener, localMatchingItem, remote,
                        downloadUrl, startPosition, startDuration));
    }

    /**
     * Get the release date of the media item.
     * @return date of the media item
     */
    public Date getReleaseDate() {
        return getDateProperty(releaseDateKey);
    }

    /**
     * Provides the URL of the media asset, if available.
     *
     * @return A URL for the asset of this media item, or null if not set.
     */
    public URL getAssetUrl() {
        return getMediaProperty(assetUrlKey);
    }

    /**
     * Provides the media source that the item is associated with.
     *
     * @return Asset source of the item.
     */
    public String getAssetSource() {
        return getStringProperty(assetSourceKey);
    }

    /**
     * Provides the file name that the item is associated with.
     *
     * @return File name of the item.
     */
    public String getFileName() {
        return getStringProperty(fileNameKey);
    }

    /**
     * Provides the size of the media file with which the item is associated, in bytes.
     *
     * @return Size of the media file associated with this item.
     */
    public long getSize() {
        return getFileSize();
    }

    public long getFileSize() {
        return getLongProperty(fileSizeKey);
    }

    /**
     * Provides a value identifying where the local file associated with the item is located.
     *
     * @return Value identifying where the local media file associated with the item is located.
     */
    public int getLocalFileLocation() {
        return getIntProperty(localFileLocationKey);
    }


    /**
     * Returns the number of times the item was played.
     *
     * @return The number of times the item was played.
     */
    public int getPlayCount() {
        return getIntProperty(playCountKey);
    }

    /**
     * Returns the date when the item was last played.
     *
     * @return When the item was last played.
     */
    public Date getLastPlayedDate() {
        return getDateProperty(lastPlayedDateKey);
    }

    /**
     * Provides the playback position where the last recorded play session stopped.
     *
     * @return Playback position where the last recorded play session stopped.
     */
    public double getLastPlayedPosition() {
        return getDoubleProperty(lastPlayedPositionKey);
    }

    /**
     * Gets the set of flags associated with the item.
     *
     * @return Flag bitfield.
     */
    public int getFlags() {
        return getIntProperty(flagsKey);
    }

    /**
     * Provides a value identifying the file type of the media asset.
     *
     * @return File type code.
     */
    public int getContainerFileType() {
        return getIntProperty(containerFileTypeKey);
    }

    /**
     * Provides a value identifying the audio codecs used on this media.
     *
     * @return Audio codecs bitfield.
     */
    public int getAudioCodecs() {
        return getIntProperty(audioCodecsKey);
    }

    /**
     * Provides a value identifying the video codecs used on this media.
     *
     * @return Video codecs bitfield.
     */
    public int getVideoCodecs() {
        return getIntProperty(videoCodecsKey);
    }

    /**
     * Provides the container bitrate of this media.
     *
     * @return Container bitrate.
     */
    public int getContainerBitrate() {
        return getIntProperty(containerBitrateKey);
    }

    /**
     * Provides the video bitrate of this media.
     *
     * @return Video bitrate.
     */
    public int getVideoBitrate() {
        return getIntProperty(videoBitrateKey);
    }

    /**
     * Provides the width of the video track.
     *
     * @return Video width.
     */
    public int getVideoWidth() {
        return getIntProperty(videoWidthKey);
    }

    /**
     * Provides the height of the video track.
     *
     * @return Video height.
     */
    public int getVideoHeight() {
        return getIntProperty(videoHeightKey);
    }

    /**
     * Returns the share state of the media item.
     *
     * @return Share state.
     */
    public int getShareState() {
        return getIntProperty(shareStateKey);
    }

    /**
     * Returns the live list, so changes made by the caller change this item.
     */
    public List<String> getGroupNameList()
    {
        return groupNameList;
    }

    public Set<String> getGroupIdSet()
    {
        return groupIdSet;
    }

  /*
    Shared media item fields
   */

    public List<MediaShareParticipant> getSharedToParticipants()
    {
        return sharedToParticipants;
    }

    public List<MediaShareParticipant> getSharedFromParticipants()
    {
        return sharedFromParticipants;
    }

    /**
     * Returns the source's maximum duration in minutes if the playback duration reaches it,
     * or zero otherwise. Items on device types 0x600 always return zero.
     */
    public double getDurationInMinutes() {

        double playbackDurationMins = 0;

        // Kinds with either 0x600 bit, and items with no policy limit (Long.MIN_VALUE), return 0.
        if ((getDeviceKind() & 0x600) == 0) {
            long maxDurationMS = SharePolicyRegistry.getInstance().getDurationPolicy().getDurationForSource(getAssetSource());
            if (maxDurationMS != Long.MIN_VALUE) {
                // Example: a 300000 ms limit is 300 s; a 320 s playback reaches it and the method
                // returns 5.0 minutes.
                double maxDurationSecs = (double) maxDurationMS / 1000.0f;
                double playbackDurationSecs = getPlaybackDuration();
                if (maxDurationSecs > 0 && playbackDurationSecs >= maxDurationSecs) {
                    playbackDurationMins = maxDurationSecs / 60.0;
                }
            }
        }

        return playbackDurationMins;
    }

    public VirtualMediaItem getVirtualMediaItem()
    {
        return virtualItem;
    }

    protected boolean isModified()
    {
        return modified;
    }

    public boolean isFavorite()
    {
        return favorite;
    }

    public void setArtworkUrl(URL artworkUrl) {
        setProperty(artworkUrlKey, artworkUrl);
    }

    public void setVirtualMediaItem(VirtualMediaItem item)
    {
        this.virtualItem = item;
    }

    /**
     * Stores the caller's list itself; later changes to it show through.
     */
    public void setGroupNameList(List<String> groupNameList)
    {
        this.groupNameList = groupNameList;
    }

    protected void setModified(boolean modified)
    {
        this.modified = modified;
    }

    /**
     * Compares only group names and shared-to/from participant ids; property values are not
     * compared here.
     */
    @Override
    public boolean canEqual(Object other) {
        boolean equality = false;

        if (other != null) {
            if (other == this) {
                equality = true;
            } else if (other instanceof MediaItem) {
                MediaItem otherItem = (MediaItem) other;

                equality = listsEqual(getGroupNameList(), otherItem.getGroupNameList());
                if (equality) {
                    List<MediaShareParticipant> participants = getSharedToParticipants();
                    List<MediaShareParticipant> otherParticipants = otherItem.getSharedToParticipants();
                    equality = listsEqual(participantIds(participants), participantIds(otherParticipants));
                }
                if (equality) {
                    List<MediaShareParticipant> participants = getSharedFromParticipants();
                    List<MediaShareParticipant> otherParticipants = otherItem.getSharedFromParticipants();
                    equality = listsEqual(participantIds(participants), participantIds(otherParticipants));
                }
            }
        }

        return equality;
    }

    /**
     * Average bitrate of the file in bits per second, or zero if the playback duration is below one second.
     */
    public long getAverageBitrate() {
        // The duration is truncated to whole seconds, so any item under 1 s returns 0. Example:
        // 1,000,000 bytes over 10.9 s gives 8,000,000 / 10 = 800,000.
        long bits = getFileSize() * 8L;
        long seconds = (long) getPlaybackDuration();
        return seconds != 0L ? bits / seconds : 0L;
    }

    /**
     * The kind must have bit 1 or 2 and not bit 8. Because getDeviceKind returns 0 unless the
     * device state is 3, items on a device in another state are never local-only.
     */
    public boolean isLocalOnly() {
        boolean onLocalDevice = (getDeviceKind() & 3) != 0;
        boolean onRemoteDevice = (getDeviceKind() & 8) != 0;
        return onLocalDevice && !onRemoteDevice;
    }

    public void setSharedFromParticipants(List<MediaShareParticipant> sharedFromParticipants)
    {
        this.sharedFromParticipants = sharedFromParticipants;
    }

    public void setSharedToParticipants(List<MediaShareParticipant> sharedToParticipants)
    {
        this.sharedToParticipants = sharedToParticipants;
    }

    public void setFavorite(boolean favorite)
    {
        this.favorite = favorite;
    }

    public void setMediaType(int mediaType) {
        setProperty(mediaTypeKey, mediaType);
    }

    public void setArtistArtworkUrl(URL artistArtworkUrl) {
        setProperty(artistArtworkUrlKey, artistArtworkUrl);
    }

    public void setReleaseDate(Date date) {
        setProperty(releaseDateKey, date);
    }

    public void setAssetUrl(URL url) {
        setProperty(assetUrlKey, url);
    }

    public void setLocalFileLocation(int location) {
        setProperty(localFileLocationKey, location);
    }

    public void setFileSize(long size) {
        AppLog.verbose("RP-MediaLibrary", "setFileSize: " + size);
        setProperty(fileSizeKey, size);
    }

    public void setLastPlayedDate(Date date)
    {
        // The date is stored only when validateDate returns non-null; otherwise the old value
        // stays.
        if (validateDate(date, lastPlayedDateKey) != null)
            setProperty(lastPlayedDateKey, date);
    }

    public void setLocalFileOrigin(int data) {
        AppLog.verbose("RP-MediaLibrary", "setLocalFileOrigin: " + data);
        setProperty(localFileOriginKey, data);

    }

    public void setLastItemSharedFromDate(Date date)
    {
        if (validateDate(date, lastItemSharedFromDateKey) != null)
            setProperty(lastItemSharedFromDateKey, date);
    }

    public void setPlayCount(int playCount) {
        setProperty(playCountKey, playCount);
    }

    public void setLastPlayedPosition(double lastPlayedPosition) {
        setProperty(lastPlayedPositionKey, lastPlayedPosition);
    }

    public void setLastItemSharedToDate(Date date)
    {
        if (validateDate(date, lastItemSharedToDateKey) != null)
            setProperty(lastItemSharedToDateKey, date);
    }

    public void setArtist(String artist) {
        setProperty(artistKey, artist);
    }

    public void setFlags(int flags) {
        setProperty(flagsKey, flags);
    }

    public void setArtistId(String artistId) {
        setProperty(artistIdKey, artistId);
    }

    public void setContainerFileType(int containerFileType)
    {
        setProperty(containerFileTypeKey, containerFileType);
    }

    public void setAssetSource(String data) {
        AppLog.verbose("RP-MediaLibrary", "setAssetSource: " + data);
        setProperty(assetSourceKey, data);
    }

    public void setAudioCodecs(int audioCodecs) {
        setProperty(audioCodecsKey, audioCodecs);
    }

    @Override
    protected void notifyPropertyChanged(PropertyKey key) {
        // The parent virtual item is notified after this item's own listeners.
        super.notifyPropertyChanged(key);
        // propagate the change to the parent virtual item
        VirtualMediaItem item = getVirtualMediaItem();
        if (item != null) {
            item.notifyPropertyChanged(key);
        }
    }

    /**
     * Returns the title, falling back to the file name, or an empty string if neither exists.
     */
    @Override
    public String getTitle() {
        // Never returns null: the title falls back to the file name, then to an empty string.
        String result = super.getTitle();
        if (result == null) {
            result = getFileName();
        }
        if (result == null) {
            AppLog.warn("RP-VideoPlayer", "Warning, media item title nor file name does not exist:" + toString());
            result = "";
        }
        return result;
    }

    public void setVideoCodecs(int videoCodecs) {
        setProperty(videoCodecsKey, videoCodecs);
    }

    public void setFileName(String data) {
        AppLog.verbose("RP-MediaLibrary", "setFileName: " + data);
        setProperty(fileNameKey, data);
    }

    public void setContainerBitrate(int containerBitrate) {
        setProperty(containerBitrateKey, containerBitrate);
    }

    public void setVideoWidth(int videoWidth)
    {
        setProperty(videoWidthKey, videoWidth);
    }

    public void setVideoHeight(int videoHeight)
    {
        setProperty(videoHeightKey, videoHeight);
    }

    /** The share URL an item was resolved from, and whether it came from a share. */
    public static final PropertyKey shareUrlKey = new PropertyKey("SHAREURL", 1L);
    public static final PropertyKey fromShareKey = new PropertyKey("FROMSHARE", 1L);

    public void setShareUrl(URL url) {
        setProperty(shareUrlKey, url);
    }

    public void setShared(boolean shared) {
        setProperty(Boolean.valueOf(shared), fromShareKey);
    }

    public boolean isFromShare() {
        return Boolean.TRUE.equals(getProperty(fromShareKey));
    }

    public void setShareState(int shareState) {
        setProperty(shareStateKey, shareState);
    }

    public VideoRotation getOrientation() {
        // Resolves only once; non-local items throw after caching UNDEFINED, and the catch stores
        // it again.
        if ( cachedOrientation == null ) {
            try {
                resolveOrientationFromFile();
            } catch (Exception e1) {
                cachedOrientation  = VideoRotation.UNDEFINED;
            }
        }

        return cachedOrientation;
    }

    /**
     * Any read failure, including a null asset URL, caches UNDEFINED. The reader is closed in the
     * finally block even when the read fails.
     */
    private void resolveOrientationFromFile() {
        if ( !isLocalOnly() ) {
            cachedOrientation  = VideoRotation.UNDEFINED;
            throw new IllegalArgumentException("Can only get the orientation of local item");
        }

        VideoOrientationReader orientationReader = null;
        try {
            orientationReader = new VideoOrientationReader(getAssetUrl().toFile());
            cachedOrientation = orientationReader.getRotation();
        } catch (Exception e) {
            cachedOrientation = VideoRotation.UNDEFINED;
        } finally {
            if (orientationReader != null) {
                orientationReader.close();
            }
        }
    }

    /**
     * Returns the type of the item's device if the device state is 3, otherwise zero.
     *
     * @return A device type (bitfield) this media item belongs to.
     */
    @Override
    public int getDeviceKind() {
        // Returns the device type only when getState2() is 3, so callers that mask this value see
        // 0 for devices in any other state.
        MediaDevice device = getMediaDevice();
        if (device != null && device.getState2() == 3) {
            return device.getType();
        }

        return 0;
    }

    @Override
    public boolean isExternal() {
        return (getFlags() & 1) != 0;
    }

    @Override
    public boolean isEditable() {
        return (getFlags() & 2) != 0;
    }

    @Override
    public boolean isShareable() {
        // Tests bit 24 (0x1000000) of the media type.
        return (getMediaType() & 0x1000000) != 0;
    }

    public boolean isDownloadable()
    {
        return false;
    }

    MediaItem getSelfIfLocal() {
        // Uses the raw device type without the state check in getDeviceKind, and requires a
        // device.
        return ((getDevice().getType() & 3) != 0) ? this : null;
    }

    /**
     * Returns the media type item.
     *
     * @return mediaType bitfield.
     */
    public int getMediaType() {
        return getIntProperty(mediaTypeKey);
    }


    /**
     * Provides the playback duration of the item, in seconds.
     *
     * @return Duration of this item in seconds.
     */
    public double getPlaybackDuration() {
        return getDoubleProperty(playbackDurationKey);
    }

    /**
     * Returns the artist name.
     *
     * @return Artist name or null if not specified.
     */
    public String getArtist() {
        return getStringProperty(artistKey);
    }

    /**
     * Returns the artist ID.
     *
     * @return Artist ID or null if not specified.
     */
    public String getArtistId() {
        return getStringProperty(artistIdKey);
    }

    /**
     * Returns the URL for the media's artwork.
     *
     * @return Artwork URL or null if not available.
     */
    public URL getArtworkUrl() {
        return getMediaProperty(artworkUrlKey);
    }

    /**
     * Returns the URL for the artist's artwork.
     *
     * @return Artist Artwork URL or null if not available.
     */
    public URL getArtistArtworkUrl() {
        return getMediaProperty(artistArtworkUrlKey);
    }


    /*
     * Media type bits: 0x1 audio, 0xFF00 video (0x8000 a plain video), 0x10000 photo.
     */
    @Override
    public boolean isPhoto() {
        return (getMediaType() & 0x10000) != 0;
    }

    @Override
    public boolean isVideo() {
        return (getMediaType() & 0xFF00) != 0;
    }

    /** The callers' kind test for a photo (the gallery's photo page, a scene's photo). */
    @Override
    public boolean isPurchased() {
        return isPhoto();
    }

    /** The callers' kind test for a video (the gallery's video page, a scene's video). */
    @Override
    public boolean isSelectable() {
        return isVideo();
    }

    /** Photos and videos open in the gallery and go along as its play context. */
    @Override
    public boolean isExportable() {
        return isPhoto() || isVideo();
    }

    @Override
    public boolean isAudio() {
        return (getMediaType() & 0xFF) != 0;
    }

    public URL getUrl() {
        return getAssetUrl();
    }

    public URL getArtworkURL() {
        return getArtworkUrl();
    }

    public URL getThumbnailURL() {
        return getArtworkUrl();
    }

    public String getItemId() {
        return getPersistentId();
    }

    /** The id of the content on the device that holds it. */
    public String getContentId() {
        return getPersistentId();
    }

    /**
     * Copies of the same media on several devices share the global persistent id.
     */
    public String getMediaKey() {
        return getGlobalPersistentId();
    }

    public String getSource() {
        return getAssetSource();
    }

    public String getSourceId() {
        return getAssetSource();
    }

    public int getItemFlags() {
        return getFlags();
    }

    public double getDuration() {
        return getPlaybackDuration();
    }

    public double getDurationSeconds() {
        return getPlaybackDuration();
    }

    public void setDuration(double seconds) {
        setPlaybackDuration(seconds);
    }

    public int getWidth() {
        return getVideoWidth();
    }

    public int getHeight() {
        return getVideoHeight();
    }

    public boolean isViewed() {
        return getPlayCount() > 0;
    }

    public boolean isAvailableLocally() {
        return getLocalFileLocation() != 0;
    }

    /**
     * The editable item this item is a copy in, or null.
     */
    public EditableMediaItem getEditableItem() {
        VirtualMediaItem item = getVirtualMediaItem();
        return item instanceof EditableMediaItem ? (EditableMediaItem) item : null;
    }

    public void setEditableItem(EditableMediaItem item) {
        setVirtualMediaItem(item);
    }

    /**
     * This item's copy on the given device: itself if it is on that device, else null. An item
     * over copies looks among them.
     */
    public MediaItem getItemForDevice(String deviceId) {
        if (this instanceof VirtualMediaItem) {
            for (MediaItem item : ((VirtualMediaItem) this).getNonVirtualItems()) {
                if (deviceId != null && deviceId.equals(item.getDeviceId())) {
                    return item;
                }
            }
            return null;
        }
        return deviceId != null && deviceId.equals(getDeviceId()) ? this : null;
    }

    private List<MediaItemGroup> containingGroups;

    /** The groups the item is in, as the library filled them. */
    public List<MediaItemGroup> getContainingGroups() {
        if (containingGroups == null) {
            containingGroups = new ArrayList<MediaItemGroup>();
        }
        return containingGroups;
    }

    /** Persistent ids of the groups the item is in. */
    public List<String> getGroupIdentifiers() {
        return new ArrayList<String>(getGroupIdSet());
    }

    public List<String> getGroupNames() {
        return getGroupNameList();
    }

    /** The item's id on the cloud, or 0 when it has none. */
    public long getRemoteId() {
        Object value = getProperty(cloudIdKey);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value != null ? Long.parseLong(value.toString()) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** True for items without a release (capture) date. */
    public boolean isUndated() {
        return getReleaseDate() == null;
    }

    public void setUrl(URL url) {
        setAssetUrl(url);
    }

    public int getPendingResolutionCount() {
        return getIntProperty(PENDING_RESOLUTION_COUNT);
    }

    public void setPendingResolutionCount(int count) {
        setProperty(PENDING_RESOLUTION_COUNT, count);
    }


    /*
     * The names the older library layer (DataModel, LibraryQuery, DbTransaction) gives the item
     * properties. Where the older schema stores a property this class already has, the name is
     * that same key, so both layers read and write one value.
     */
    public static final PropertyKey titleKey = title;
    /** The older queries' item "name": the global persistent id (its callers look up by it). */
    public static final PropertyKey name = GLOBAL_PERSISTENT_ID;
    public static final PropertyKey persistentIdKey = persistentId;
    public static final PropertyKey idKey = persistentId;
    public static final PropertyKey itemKey = persistentId;
    public static final PropertyKey deviceIdKey = deviceId;
    public static final PropertyKey descriptionKey = description;
    public static final PropertyKey normalizedTitleKey = normalizedTitle;
    public static final PropertyKey sortTitle = normalizedTitle;
    public static final PropertyKey durationKey = playbackDurationKey;
    public static final PropertyKey locationKey = assetUrlKey;
    public static final PropertyKey url = assetUrlKey;
    public static final PropertyKey assetKey = assetUrlKey;
    public static final PropertyKey sourceKey = assetSourceKey;
    public static final PropertyKey sourceIdKey = assetSourceKey;
    public static final PropertyKey artworkKey = artworkUrlKey;
    public static final PropertyKey dateCreatedKey = MediaRecord.CREATION_DATE;
    public static final PropertyKey dateModifiedKey = lastModificationDate;
    public static final PropertyKey dateAddedKey = libraryInsertionDate;
    public static final PropertyKey dateKey = libraryInsertionDate;
    public static final PropertyKey defaultSortProperty = libraryInsertionDate;
    public static final PropertyKey sortKey = dateKey;
    // the older pages' sort names: a column of the older library's item table, not the newer model's SORTKEY
    public static final PropertyKey SORT_PROPERTY = sortKey;
    public static final PropertyKey DEFAULT_SORT_PROPERTY = defaultSortProperty;
    public static final PropertyKey lastPlayedKey = lastPlayedDateKey;
    public static final PropertyKey bookmarkKey = lastPlayedPositionKey;
    public static final PropertyKey widthKey = videoWidthKey;
    public static final PropertyKey heightKey = videoHeightKey;
    public static final PropertyKey bitRateKey = containerBitrateKey;
    public static final PropertyKey sampleRateKey = audioSampleRateKey;
    public static final PropertyKey channelCountKey = audioChannelCountKey;
    public static final PropertyKey ownerKey = MediaRecord.ACCOUNT_ID;
    public static final PropertyKey thumbnailKey = new PropertyKey("THUMBNAILURL", 1L);
    public static final PropertyKey mimeTypeKey = new PropertyKey("MIMETYPE", 1L);
    public static final PropertyKey albumKey = new PropertyKey("ALBUM", 1L);
    public static final PropertyKey genreKey = new PropertyKey("GENRE", 1L);
    public static final PropertyKey composerKey = new PropertyKey("COMPOSER", 1L);
    public static final PropertyKey trackNumberKey = new PropertyKey("TRACKNUMBER", 1L);
    public static final PropertyKey discNumberKey = new PropertyKey("DISCNUMBER", 1L);
    public static final PropertyKey ratingKey = new PropertyKey("RATING", 1L);
    public static final PropertyKey yearKey = new PropertyKey("YEAR", 1L);
    public static final PropertyKey likeCountKey = new PropertyKey("LIKECOUNT", 1L);
    public static final PropertyKey aspectRatioKey = new PropertyKey("ASPECTRATIO", 1L);
    public static final PropertyKey commentCountKey = new PropertyKey("COMMENTCOUNT", 1L);
    public static final PropertyKey viewCountKey = new PropertyKey("VIEWCOUNT", 1L);
    public static final PropertyKey privacyKey = new PropertyKey("PRIVACY", 1L);
    public static final PropertyKey syncStateKey = new PropertyKey("SYNCSTATE", 1L);
    public static final PropertyKey storageStateKey = new PropertyKey("STORAGESTATE", 1L);
    public static final PropertyKey uploadStateKey = new PropertyKey("UPLOADSTATE", 1L);
    public static final PropertyKey sourceTypeKey = new PropertyKey("SOURCETYPE", 1L << 46);
    public static final PropertyKey deletedKey = new PropertyKey("DELETED", 1L);
    public static final PropertyKey dateSharedKey = new PropertyKey("DATESHARED", 1L);
    public static final PropertyKey cloudIdKey = new PropertyKey("CLOUDID", 1L);
    public static final PropertyKey state = new PropertyKey("STATE", 1L);
    /** The older queries' "domain" is the media type mask (forTitleWithColor: any type below the action items' 0x1000000). */
    public static final PropertyKey domain = mediaTypeKey;
    public static final PropertyKey valueKey = new PropertyKey("VALUE", 1L);
    /** The older library's "meta value" of an item is the persistent id of a group holding it (the schema joins it through the group entries). */
    public static final PropertyKey metaValueKey = groupIdsKey;


    /*
     * The names the newer callers give the item properties; a name for a property the item
     * already has is that same key. The *_PROPERTY keys without a bit select groups of properties
     * in query options.
     */
    public static final PropertyKey TYPE = mediaTypeKey;
    public static final PropertyKey TYPE_PROPERTY = mediaTypeKey;
    public static final PropertyKey PROPERTY_MEDIA_TYPE = mediaTypeKey;
    public static final PropertyKey PROPERTY_WIDTH = videoWidthKey;
    public static final PropertyKey PROPERTY_HEIGHT = videoHeightKey;
    public static final PropertyKey PROPERTY_GENRE = genreKey;
    public static final PropertyKey PROPERTY_PERSISTENT_ID = persistentId;
    public static final PropertyKey PROPERTY_NAME = persistentId;
    public static final PropertyKey PROPERTY_FILE_SIZE = fileSizeKey;
    public static final PropertyKey PROPERTY_DEVICE_ID = deviceId;
    public static final PropertyKey DEVICE_IDENTIFIER = deviceId;
    public static final PropertyKey PROPERTY_DATE = libraryInsertionDate;
    public static final PropertyKey GLOBAL_ID = globalPersistentId;
    public static final PropertyKey ID = com.altarel.IMP.medialibrary.sql.MediaPropertyKeys.ID;
    public static final PropertyKey URL_KEY = assetUrlKey;
    public static final PropertyKey URL = assetUrlKey;
    public static final PropertyKey PROPERTY_URL = assetUrlKey;
    public static final PropertyKey MEDIA_URL = assetUrlKey;
    public static final PropertyKey ASSET_URL_KEY = assetUrlKey;
    public static final PropertyKey ITEM_FLAGS = flagsKey;
    public static final PropertyKey STATE_FLAGS = shareStateKey;
    public static final PropertyKey SHARE_TYPE = shareStateKey;
    public static final PropertyKey GROUP_ID = groupIdsKey;
    public static final PropertyKey ROTATION = orientationKey;
    public static final PropertyKey TRACK_NUMBER = trackNumberKey;
    public static final PropertyKey EPISODE_NUMBER = new PropertyKey("EPISODENUMBER", 1L);
    public static final PropertyKey SUBTYPE = new PropertyKey("SUBTYPE", 1L);
    public static final PropertyKey DEVICE_TYPE = new PropertyKey("DEVICETYPE", 1L);
    public static final PropertyKey PROPERTY_ASSET_CHOICE = new PropertyKey("ASSETCHOICE", 1L);
    public static final PropertyKey PROPERTY_COVI_STATUS = new PropertyKey("COVISTATUS", 1L);
    public static final PropertyKey PENDING_RESOLUTION_COUNT = new PropertyKey("PENDINGRESOLUTIONCOUNT", 1L);
    public static final PropertyKey CAN_SEEK = new PropertyKey("CANSEEK", 1L);
    public static final PropertyKey CAN_PAUSE = new PropertyKey("CANPAUSE", 1L);
    public static final PropertyKey CAN_RESUME = new PropertyKey("CANRESUME", 1L);
    public static final PropertyKey FETCH_INFO = new PropertyKey("FETCHINFO", 0L);
    public static final PropertyKey TRANSFER_PROPERTY = new PropertyKey("TRANSFER", 0L);
    public static final PropertyKey PLAYBACK_PROPERTY = new PropertyKey("PLAYBACK", 0L);
    /** The local-file mark (on this device): what the scanner sets, as the older scanner did. */
    public static final PropertyKey DOWNLOAD_PROPERTY = localFileLocationKey;
    public static final PropertyKey STATUS_PROPERTY = new PropertyKey("STATUS_OPTION", 0L);

    /** What curation found: score (0 to 1), sharpness, and the signature as hex. */
    public static final PropertyKey curationScoreKey = new PropertyKey("CURATIONSCORE", 1L);
    public static final PropertyKey curationSharpnessKey = new PropertyKey("CURATIONSHARPNESS", 1L);
    public static final PropertyKey curationSignatureKey = new PropertyKey("CURATIONSIGNATURE", 1L);

    /**
     * The local file origin bits (where and how the file came onto the device, its import
     * state).
     */
    public int getLevelFlags() {
        return getIntProperty(localFileOriginKey);
    }

    /** The id playback events of the item are kept under. */
    public String getPlaybackId() {
        String id = getGlobalPersistentId();
        return id != null ? id : getPersistentId();
    }

    /** The length of the content, in whole seconds of playback. */
    public long getContentLength() {
        return (long) getPlaybackDuration();
    }

    /** The weight the curation orders items by: its score. */
    public double getSortWeight() {
        return getCurationScore();
    }

    public boolean isCurated() {
        return getProperty(curationScoreKey) != null;
    }

    public double getCurationScore() {
        Object value = getProperty(curationScoreKey);
        return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
    }

    public void setCuration(double score, double sharpness, byte[] signature) {
        // The score is kept even when 0, so the item counts as curated.
        setProperty(Double.valueOf(score), curationScoreKey);
        setProperty(curationSharpnessKey, sharpness);
        StringBuilder hex = new StringBuilder(16);
        for (byte b : signature) {
            hex.append(String.format("%02x", b & 0xff));
        }
        setProperty(curationSignatureKey, hex.toString());
    }

    /** The curation signature, or null when the item is not curated. */
    public com.altarel.realtimes.Signature getCurationSignature() {
        String hex = getStringProperty(curationSignatureKey);
        if (hex == null || hex.length() != 16) {
            return null;
        }
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return new com.altarel.realtimes.Signature(bytes);
    }

    public static final PropertyKey latitudeKey = new PropertyKey("LATITUDE", 1L);
    public static final PropertyKey longitudeKey = new PropertyKey("LONGITUDE", 1L);

    @Override
    public int getTypeFlags() {
        return getMediaType();
    }

    /** True when the item has coordinates. */
    public boolean hasGeoLocation() {
        return getProperty(latitudeKey) != null && getProperty(longitudeKey) != null;
    }

    public double getLatitude() {
        return getDoubleProperty(latitudeKey);
    }

    public double getLongitude() {
        return getDoubleProperty(longitudeKey);
    }

    public void setGeoLocation(double latitude, double longitude) {
        setProperty(Double.valueOf(latitude), latitudeKey);
        setProperty(Double.valueOf(longitude), longitudeKey);
    }

    @Override
    public String getLocationLabel() {
        String name = getStringProperty(MediaEntity.LOCATION_NAME);
        return name != null ? name : "";
    }

    public String getLocationCity() {
        return getStringProperty(MediaEntity.CITY);
    }

    public String getLocationRegion() {
        return getStringProperty(MediaEntity.REGION);
    }

    public String getLocationCountry() {
        return getStringProperty(MediaEntity.COUNTRY);
    }

    /** Where playback stopped, in seconds. */
    public void setPlaybackPosition(double position) {
        setLastPlayedPosition(position);
    }

    /** The global persistent id (gpid). */
    public String getGpid() {
        return getGlobalPersistentId();
    }

    /** True when the item's file is on this device. */
    public boolean isLocal() {
        URL url = getAssetUrl();
        return url != null && url.isLocal();
    }

    /**
     * The item as the SDK sees it: id (the gpid), title, asset and thumbnail URIs, date, type and
     * duration in milliseconds.
     */
    public com.altarel.realtimes.sdksupport.MediaItemProxy toProxy() {
        URL asset = getAssetUrl();
        URL thumbnail = getArtworkUrl();
        com.altarel.realtimes.MediaType type = isPhoto() ? com.altarel.realtimes.MediaType.PHOTO
                : com.altarel.realtimes.MediaType.VIDEO;
        return new com.altarel.realtimes.sdksupport.MediaItemProxy(getPlaybackId(), getTitle(),
                asset != null ? android.net.Uri.parse(asset.toString()) : null,
                thumbnail != null ? android.net.Uri.parse(thumbnail.toString()) : null,
                getReleaseDate(), null, new com.altarel.realtimes.sdksupport.MediaTypeProxy(type), null,
                (long) (getPlaybackDuration() * 1000));
    }

    /**
     * An item for an SDK media item.
     */
    public static MediaItem fromProxy(com.altarel.realtimes.sdksupport.MediaItemProxy proxy) {
        MediaItem item = new MediaItem();
        item.setGlobalPersistentId(proxy.getIdentifier());
        item.setPersistentId(proxy.getIdentifier());
        item.setTitle(proxy.getTitle());
        // The SDK keeps a missing address as Uri.EMPTY.
        if (proxy.getAssetUri() != null && !proxy.getAssetUri().toString().isEmpty()) {
            item.setAssetUrl(new URL(proxy.getAssetUri().toString()));
        }
        if (proxy.getThumbnailUri() != null && !proxy.getThumbnailUri().toString().isEmpty()) {
            item.setArtworkUrl(new URL(proxy.getThumbnailUri().toString()));
        }
        item.setReleaseDate(proxy.getCreationDate());
        boolean photo = proxy.getMediaType() != null
                && proxy.getMediaType().getValue() == com.altarel.realtimes.MediaType.PHOTO;
        item.setMediaType(photo ? 0x10000 : 0x8000);
        if (proxy.getDuration() > 0) {
            item.setPlaybackDuration(proxy.getDuration() / 1000.0);
        }
        return item;
    }

    /** Values the cloud listing sets on an item. */
    public static final PropertyKey externalMediaIdKey = new PropertyKey("EXTERNALMEDIAID", 1L);
    public static final PropertyKey sourceNameKey = new PropertyKey("SOURCENAME", 1L);
    public static final PropertyKey cloudTypeKey = new PropertyKey("CLOUDTYPE", 1L);
    public static final PropertyKey displayCreationDateKey = new PropertyKey("DISPLAYCREATIONDATE", 1L);
    public static final PropertyKey imageAnalysisKey = new PropertyKey("IMAGEANALYSIS", 0L);

    public void setGroupIds(List<String> groupIds) {
        setProperty(groupIds, groupIdsKey);
        // the library links the item to these groups by their persistent ids (getGroupIdentifiers)
        groupIdSet.clear();
        groupIdSet.addAll(groupIds);
    }

    public void setCity(String city) {
        setProperty(city, MediaEntity.CITY);
    }

    public void setRegion(String region) {
        setProperty(region, MediaEntity.REGION);
    }

    public void setCountry(String country) {
        setProperty(country, MediaEntity.COUNTRY);
    }

    public void setLatitude(double latitude) {
        setProperty(Double.valueOf(latitude), latitudeKey);
    }

    public void setLongitude(double longitude) {
        setProperty(Double.valueOf(longitude), longitudeKey);
    }

    /** The Exif orientation, 1 to 8. */
    public void setOrientation(int orientation) {
        setProperty(Integer.valueOf(orientation), orientationKey);
    }

    public void setSourceType(int sourceType) {
        setProperty(Integer.valueOf(sourceType), sourceTypeKey);
    }

    public void setSourceName(String sourceName) {
        setProperty(sourceName, sourceNameKey);
    }

    /** The id of the item on the external storage (Verizon, Dropbox) that holds it. */
    public void setExternalMediaId(String id) {
        setProperty(id, externalMediaIdKey);
    }

    public String getExternalContentId() {
        return getStringProperty(externalMediaIdKey);
    }

    public void setCloudType(String cloudType) {
        setProperty(cloudType, cloudTypeKey);
    }

    /** As the cloud gives it: -1 when it gave none. */
    public void setDisplayCreationDate(long date) {
        setProperty(Long.valueOf(date), displayCreationDateKey);
    }

    public void setImageAnalysis(com.altarel.IMP.device.cloud.ImageAnalysis analysis) {
        setProperty(analysis, imageAnalysisKey);
    }

    /** True unless the item is marked private (privacy value other than 0). */
    public boolean isPublic() {
        return getIntProperty(privacyKey) == 0;
    }

    /*
     * Members under the names the callers use. Values with no home among the keys above are kept
     * in keys of their own.
     */
    public static final PropertyKey CONTENT_TYPE = mediaTypeKey;
    public static final PropertyKey syncFlagsKey = new PropertyKey("SYNCFLAGS", 1L);
    public static final PropertyKey transferStatusKey = new PropertyKey("TRANSFERSTATUS", 1L);
    public static final PropertyKey sourceFlagsKey = new PropertyKey("SOURCEFLAGS", 1L);
    public static final PropertyKey attributesKey = new PropertyKey("ATTRIBUTES", 1L);
    public static final PropertyKey cloudAttributesKey = new PropertyKey("CLOUDATTRIBUTES", 1L);
    public static final PropertyKey priceKey = new PropertyKey("PRICE", 1L);
    public static final PropertyKey deviceMaskKey = new PropertyKey("DEVICEMASK", 1L);
    public static final PropertyKey tagsKey = new PropertyKey("TAGS", 1L);
    public static final PropertyKey contentHashKey = new PropertyKey("CONTENTHASH", 1L);
    public static final PropertyKey playbackUrlKey = new PropertyKey("PLAYBACKURL", 1L);
    public static final PropertyKey sharedKey = new PropertyKey("SHARED", 1L);
    public static final PropertyKey subtitleKey = new PropertyKey("SUBTITLE", 1L);
    public static final PropertyKey analysisFlagsKey = new PropertyKey("ANALYSISFLAGS", 1L);
    public static final PropertyKey sharpnessKey = new PropertyKey("SHARPNESS", 1L);
    public static final PropertyKey alternativeTitleKey = new PropertyKey("ALTERNATIVETITLE", 1L);
    public static final PropertyKey generationTypeKey = new PropertyKey("GENERATIONTYPE", 1L);
    public static final PropertyKey selectionTypeKey = new PropertyKey("SELECTIONTYPE", 1L);
    public static final PropertyKey sharerNameKey = new PropertyKey("SHARERNAME", 1L);
    public static final PropertyKey sharerImageUrlKey = new PropertyKey("SHARERIMAGEURL", 1L);
    public static final PropertyKey badgeFlagsKey = new PropertyKey("BADGEFLAGS", 1L);
    public static final PropertyKey stateKey = state;
    public static final PropertyKey hostUrlKey = new PropertyKey("HOSTURL", 1L);
    public static final PropertyKey scanFlagsKey = new PropertyKey("SCANFLAGS", 1L);
    public static final PropertyKey linkKey = new PropertyKey("LINK", 1L);
    public static final PropertyKey importStateKey = new PropertyKey("IMPORTSTATE", 1L);
    public static final PropertyKey hubAssetIdKey = new PropertyKey("HUBASSETID", 1L);
    public static final PropertyKey bookmarkedKey = new PropertyKey("BOOKMARKED", 1L);
    public static final PropertyKey availableOfflineKey = new PropertyKey("AVAILABLEOFFLINE", 1L);

    public int getSyncFlags() {
        return getIntProperty(syncFlagsKey);
    }

    public void setSyncFlags(int flags) {
        setProperty(syncFlagsKey, flags);
    }

    /** Media type bits, as transfers read them (0xff00: video). */
    public int getFormatFlags() {
        return getMediaType();
    }

    public long getItemSize() {
        return getFileSize();
    }

    public void setItemSize(long size) {
        setFileSize(size);
    }

    public void setItemFlags(int flags) {
        setFlags(flags);
    }

    public int getTransferStatus() {
        return getIntProperty(transferStatusKey);
    }

    public void setTransferStatus(int status) {
        setProperty(transferStatusKey, status);
    }

    public int getFormat() {
        return getContainerFileType();
    }

    public int getFileType() {
        return getContainerFileType();
    }

    public int getContainerType() {
        return getContainerFileType();
    }

    public void setContainerType(int type) {
        setContainerFileType(type);
    }

    public void setFileFormat(int type) {
        setContainerFileType(type);
    }

    public int getVideoCodecType() {
        return getVideoCodecs();
    }

    public int getAudioCodecType() {
        return getAudioCodecs();
    }

    public void setVideoCodec(int codecs) {
        setVideoCodecs(codecs);
    }

    public void setVideoFormat(int codecs) {
        setVideoCodecs(codecs);
    }

    public void setAudioCodec(int codecs) {
        setAudioCodecs(codecs);
    }

    public void setAudioFormat(int codecs) {
        setAudioCodecs(codecs);
    }

    public URL getThumbnailUrl() {
        return getThumbnailURL();
    }

    public URL getImageUrl() {
        return getArtworkUrl();
    }

    public URL getImageURL() {
        return getArtworkUrl();
    }

    public void setArtworkURL(URL url) {
        setArtworkUrl(url);
    }

    public URL getFileURL() {
        return getAssetUrl();
    }

    public void setContentUrl(URL url) {
        setAssetUrl(url);
    }

    /** The url an item was made from (a custom action's "ca://action/..."), apart from its asset url. */
    public static final PropertyKey sourceUrlKey = new PropertyKey("SOURCEURL", 1L);

    public void setSourceUrl(String url) {
        setProperty(sourceUrlKey, url != null ? new URL(url) : null);
    }

    /** The source's name (for example "android_camera"). */
    public String getSourceType() {
        return getStringProperty(sourceNameKey);
    }



    public void setSourceId(String sourceId) {
        setAssetSource(sourceId);
    }

    /** The device the entity comes from (the web video reconciler's "webvideos"), as the library finds it by. */
    public void setSource(String source) {
        setDeviceId(source);
    }

    public int getSourceFlags() {
        return getIntProperty(sourceFlagsKey);
    }

    /** The service an item belongs to is the device it is on. */
    public String getServiceId() {
        return getDeviceId();
    }

    public int getAttributes() {
        return getIntProperty(attributesKey);
    }

    public int getCloudAttributes() {
        return getIntProperty(cloudAttributesKey);
    }

    public double getPrice() {
        return getDoubleProperty(priceKey);
    }

    /** An item built from others (a virtual item stands behind it). */
    public boolean isComposite() {
        return getVirtualMediaItem() != null;
    }

    public int getDeviceMask() {
        return getIntProperty(deviceMaskKey);
    }

    public int getDeviceTypeMask() {
        return getDeviceMask();
    }

    public int getDeviceType() {
        return getDeviceKind();
    }

    public boolean isInTheCloud() {
        return (getPlatforms() & 8) != 0;
    }

    /** A local file not yet in the cloud. */
    public boolean needsUpload() {
        return !isInTheCloud() && isAvailableLocally();
    }

    public boolean needsStorage() {
        return needsUpload();
    }

    public boolean isLikeable() {
        return isInTheCloud();
    }

    public boolean isAvailable() {
        return isAvailableLocally() || isInTheCloud();
    }

    public boolean isLocallyAvailable() {
        return isAvailableLocally();
    }

    public boolean isAvailableOffline() {
        return getIntProperty(availableOfflineKey) != 0;
    }

    @SuppressWarnings("unchecked")
    public List<String> getTags() {
        Object tags = getProperty(tagsKey);
        return tags instanceof List ? (List<String>) tags : new ArrayList<String>();
    }

    public long getContentHash() {
        return getLongProperty(contentHashKey);
    }

    public long getFallbackBitrate() {
        return getAverageBitrate();
    }

    public void setPlaybackUrl(String url) {
        setProperty(playbackUrlKey, url);
    }




    public String getSubtitle() {
        return getStringProperty(subtitleKey);
    }

    public void setSubtitle(String subtitle) {
        setProperty(subtitleKey, subtitle);
    }

    public String getArtistName() {
        return getArtist();
    }

    public int getAnalysisFlags() {
        return getIntProperty(analysisFlagsKey);
    }

    public double getSharpness() {
        return getDoubleProperty(sharpnessKey);
    }

    public double getScore() {
        return getCurationScore();
    }

    public String getAlternativeTitle() {
        return getStringProperty(alternativeTitleKey);
    }

    /** Prefix of the item's analytics events: where it plays from. */
    public String getEventPrefix() {
        return isInTheCloud() ? "Cloud_" : "Local_";
    }

    public String getTypeName() {
        return getEventPrefix();
    }

    /** Where playback stopped, in milliseconds. */
    public void setLastPosition(int positionMs) {
        setLastPlayedPosition(positionMs / 1000.0);
    }

    public double getPlaybackPosition() {
        return getLastPlayedPosition();
    }

    public void setResumePosition(double seconds) {
        setLastPlayedPosition(seconds);
    }





    public void setPlace(String place) {
        setLocationNameValue(place);
    }



    public void setBitrate(int bitrate) {
        setProperty(containerBitrateKey, bitrate);
    }

    public void setWidth(Integer width) {
        setVideoWidth(width != null ? width : 0);
    }

    public void setHeight(Integer height) {
        setVideoHeight(height != null ? height : 0);
    }





    public String getMediaId() {
        return getPersistentId();
    }

    public String getKey() {
        return getMediaKey();
    }

    public void setItemId(String id) {
        setPersistentId(id);
    }


    public void setDateAdded(Date date) {
        setLibraryInsertionDate(date);
    }


    public void setModificationDate(Date date) {
        setLastModificationDate(date);
    }

    public Date getModifiedDate() {
        return getLastModificationDate();
    }

    public Date getCreatedDate() {
        return getCreationDate();
    }

    /** Bit 8: a camera photo or video, as the scanner marks it (the story notifications take these). */
    public int getGenerationType() {
        return getIntProperty(generationTypeKey);
    }

    public void setGenerationType(int type) {
        setProperty(generationTypeKey, type);
    }

    @Override
    public boolean isRealTimesVideo() {
        return isVideo() && (getGenerationType() & 8) != 0;
    }

    public long getPlayDuration() {
        return (long) (getPlaybackDuration() * 1000);
    }

    public double getSelectionType() {
        return getIntProperty(selectionTypeKey);
    }

    public String getSharerName() {
        return getStringProperty(sharerNameKey);
    }

    public URL getSharerImageURL() {
        return getMediaProperty(sharerImageUrlKey);
    }

    public int getBadgeFlags() {
        return getIntProperty(badgeFlagsKey);
    }

    public void setLocation(int location) {
        setLocalFileLocation(location);
    }

    public void setState(int state) {
        setProperty(stateKey, state);
    }

    public void setGpid(String gpid) {
        setGlobalPersistentId(gpid);
    }

    public void setDeviceID(String id) {
        setDeviceId(id);
    }

    public URL getHostUrl() {
        return getMediaProperty(hostUrlKey);
    }

    public void setHostUrl(String url) {
        setProperty(hostUrlKey, url != null && url.length() > 0 ? new URL(url) : null);
    }

    public void setScanFlags(int flags) {
        setProperty(scanFlagsKey, flags);
    }

    public void setLink(String link) {
        setProperty(linkKey, link);
    }

    public int getImportState() {
        return getIntProperty(importStateKey);
    }

    public void setHubAssetId(String id) {
        setProperty(hubAssetIdKey, id);
    }

    public long getChangeMask() {
        return getChanges();
    }

    public boolean isBookmarked() {
        return getIntProperty(bookmarkedKey) != 0;
    }

    /** Told when resolvePlayableAsset has found (or failed to find) what to play or show. */
    public interface MediaItemResolveListener {
        void mediaItemDidResolvePlayableAsset(MediaItem item, ResolvedAsset asset, Exception error);
    }

    /** The listener under the name photo pages implement. */
    public interface AssetResolveListener extends MediaItemResolveListener {
    }

    /** The listener under the name sharers implement. */
    public interface PlayableAssetDelegate extends MediaItemResolveListener {
    }

    /**
     * What resolvePlayableAsset found: the URL to play or show, where playback resumes and how long
     * it runs (seconds), and the stream's format. Player type 1 is a photo, 2 a video, 3 audio;
     * delivery type 0 is the file itself, 1 a remote stream.
     */
    public static class ResolvedAsset {
        private final URL url;
        private final double bookmark;
        private final double duration;
        private final int playerType;
        private final int deliveryType;
        private final int maxBitrate;
        private final int bitrate;
        private final int containerType;
        private final int videoCodec;
        private final int audioCodec;

        public ResolvedAsset(URL url, double bookmark, double duration, int playerType, int deliveryType,
                int maxBitrate, int bitrate, int containerType, int videoCodec, int audioCodec) {
            this.url = url;
            this.bookmark = bookmark;
            this.duration = duration;
            this.playerType = playerType;
            this.deliveryType = deliveryType;
            this.maxBitrate = maxBitrate;
            this.bitrate = bitrate;
            this.containerType = containerType;
            this.videoCodec = videoCodec;
            this.audioCodec = audioCodec;
        }

        public URL getUrl() {
            return url;
        }

        public URL getURL() {
            return url;
        }

        public double getBookmark() {
            return bookmark;
        }

        public double getDuration() {
            return duration;
        }

        public int getPlayerType() {
            return playerType;
        }

        public int getDeliveryType() {
            return deliveryType;
        }

        public int getMaxBitrate() {
            return maxBitrate;
        }

        public int getBitrate() {
            return bitrate;
        }

        public int getContainerType() {
            return containerType;
        }

        public int getVideoCodec() {
            return videoCodec;
        }

        public int getAudioCodec() {
            return audioCodec;
        }
    }

    private int playerTypeOf() {
        return isPhoto() ? 1 : (isVideo() ? 2 : 3);
    }

    /**
     * Resolves what to play through fetchPlaybackInfo on the devices deviceFilter allows; the
     * asset carries the fetched URL and resume position.
     */
    public void resolvePlayableAsset(final int bitrateCap, int deviceFilter, boolean forCast,
            final MediaItemResolveListener listener) {
        final boolean remote = forCast;
        fetchPlaybackInfo(bitrateCap, deviceFilter, forCast, new MediaUpdateListener() {
            @Override
            public void onMediaItemUpdated(MediaItem item, MediaUpdateResult result, Exception error) {
                if (error != null) {
                    listener.mediaItemDidResolvePlayableAsset(MediaItem.this, null, error);
                    return;
                }
                URL url = result.getMedia() != null ? result.getMedia() : getAssetUrl();
                ResolvedAsset asset = new ResolvedAsset(url, result.getPosition(), getPlaybackDuration(),
                        playerTypeOf(), remote || !isAvailableLocally() ? 1 : 0, bitrateCap,
                        getContainerBitrate(), getContainerFileType(), getVideoCodecs(), getAudioCodecs());
                listener.mediaItemDidResolvePlayableAsset(MediaItem.this, asset, null);
            }
        });
    }

    public void resolvePlayableAsset(int bitrateCap, MediaItemResolveListener listener) {
        resolvePlayableAsset(bitrateCap, -1, false, listener);
    }

    /**
     * Resolves the image to show at about width x height: the item's own file when it has one,
     * else its artwork. The listener hears at once.
     */
    public void resolvePlayableAsset(int bitrateCap, boolean forCast, int width, int height,
            MediaItemResolveListener listener) {
        URL url = getAssetUrl() != null ? getAssetUrl() : getArtworkUrl();
        if (url == null) {
            listener.mediaItemDidResolvePlayableAsset(this, null,
                    new IllegalStateException("No playable asset for " + getTitle()));
            return;
        }
        ResolvedAsset asset = new ResolvedAsset(url, getLastPlayedPosition(), getPlaybackDuration(),
                playerTypeOf(), forCast || url != getAssetUrl() ? 1 : 0, bitrateCap, getContainerBitrate(),
                getContainerFileType(), getVideoCodecs(), getAudioCodecs());
        listener.mediaItemDidResolvePlayableAsset(this, asset, null);
    }

    /** The item this one was made from, or null for an item not derived from another. */
    public MediaItem getSourceItem() {
        return null;
    }

    public boolean hasSourceItem() {
        return getSourceItem() != null;
    }

    /** The item as first stored (an edited copy's original); a plain item is its own. */
    public MediaItem getOriginalItem() {
        return this;
    }

    /** The copy on this device, or null. */
    public MediaItem getLocalItem() {
        return isAvailableLocally() ? this : null;
    }

    /** The copy in the cloud, or null. */
    public MediaItem getCloudItem() {
        return isInTheCloud() ? this : null;
    }

    /** The item an edited copy was made from. */
    public MediaItem getBaseItem() {
        EditableMediaItem editable = getEditableItem();
        return editable != null ? editable.getOriginal() : null;
    }

    public boolean hasBaseItem() {
        return getBaseItem() != null;
    }

    /**
     * The item a cast sends: the copy on a device of deviceType (a virtual item's cloud copy first
     * when usePrimary), else this item.
     */
    public MediaItem getCastItem(boolean usePrimary, int deviceType) {
        MediaItem item = resolveMatchingItem(usePrimary, deviceType);
        return item != null ? item : this;
    }

    /** The item the cast manager plays (it takes the item and reads its URL itself). */
    public MediaItem getCastUrl(boolean usePrimary, int deviceType) {
        return getCastItem(usePrimary, deviceType);
    }

    /** The copy of this item that plays on devices of deviceFilter, or null. */
    public MediaEntity getMediaEntity(boolean usePrimary, int deviceFilter) {
        return resolveMatchingItem(usePrimary, deviceFilter);
    }

    /** This item's copies on devices of deviceType (see filterItems). */
    public List<MediaItem> getEntriesOnDevice(int deviceType) {
        return filterItems(deviceType);
    }
}
