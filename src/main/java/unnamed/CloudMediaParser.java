/*
 * Turns JSON media listings from a device into a MediaListing of media items, groups and share
 * participants. parseListing gives the response text to parseResponse, which reads totals and
 * paging numbers and returns the entries array. parseItemArray then sends each entry through
 * parseEntry to parseCollection or parseMediaItem, and files the result as active or deleted. The
 * status and type fields hold scratch state for the current entry: parseEntry and parseMediaItem
 * write them, and parseItemArray reads them back. For device types 4 and 16, items also get folder
 * groups built from their file paths, cached until parseListing adds them to the listing.
 */
package unnamed;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaShareParticipant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudMediaParser
{
    
    /**
     * Its type chooses URL schemes, path grouping and which counters are kept, and its manager
     * supplies the cloud user id for share owners.
     */
    private CloudDevice device = null;
    /**
     * Stamped onto every item and group; parseItem replaces it on each call.
     */
    private String deviceId = null;
    /**
     * Status and type of the entry being parsed, set by parseEntry and read by parseItemArray
     * after it returns; parseMediaItem can also set status to "deleted".
     */
    private String status = null;
    private String type = null;
    /**
     * The response's "total", checked by checkConsistency; like startIndex and pageCount it is
     * stored only for device type 8.
     */
    private int totalCount = 0;
    /**
     * Entries that parseEntry returned without throwing, deleted ones included, counted only for
     * device type 8 and never reset after construction.
     */
    private int countedItems = 0;
    /**
     * Items with at least one share participant, counted only for device type 8.
     */
    private int sharedCount = 0;
    /**
     * Server totals of active, shared-to-me and shared-by-me media, filled only when a response
     * object carries all three keys.
     */
    private int activeCount = 0;
    private int activeSharedToMeCount = 0;
    private int activeSharedByMeCount = 0;
    private int startIndex = 0;
    private int pageCount = 0;
    private boolean hasTotals = false;
    
    private MediaListing listing = null;
    private int deviceType;
    /**
     * Folder groups keyed by the parent path of an item's file_path; access is guarded by this
     * instance's lock, and parseListing appends the contents to the listing.
     */
    private HashMap<String, MediaItemGroup> groupCache;
    
    /**
     * Keeps only the device; the group cache and listing are not created here and the counters
     * keep their zero defaults.
     */
    public CloudMediaParser(CloudDevice cloudDevice)
    {
        device = cloudDevice;
    }
    
    /**
     * Prepares a parser for one listing: zeroed counters, cleared scratch strings, an empty group
     * cache and an empty listing for parseListing to fill.
     */
    public CloudMediaParser(CloudDevice cloudDevice, String deviceId, int deviceType)
    {
        device = cloudDevice;
        resetCounters();
        // Must run before deviceId is assigned, because resetStrings also clears deviceId.
        resetStrings();
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        
        this.groupCache = new HashMap<String, MediaItemGroup>();
        listing = new MediaListing();
        
    }
    
    /**
     * Parses each entry and files it by this.status: collections go to groups or deletedGroups,
     * media items to items or deletedItems. Returns -1 for a null array, otherwise the number of
     * media items added to items, so two active items, one deleted item and one collection give 2.
     * The local countedItems is separate from the field of the same name, which counts parsed
     * entries for device type 8.
     */
    private int parseItemArray(JSONArray json, MediaListing listing)
    {
        int countedItems;
        if (json == null) {
            return -1;
        } else {
            countedItems = 0;
            try {
                for (int count = 0; count < json.length(); count++) {
                    // A non-object element throws JSONException, which is caught outside the loop
                    // and ends parsing of all remaining entries.
                    JSONObject jobject = json.getJSONObject(count);
                    MediaLibraryItem item = null;
                    
                    // Create the item/collection
                    try {
                        item = parseEntry(jobject);
                        if (device.getType() == 8) {
                            this.countedItems++;
                        }
                    } catch (Exception exception) {
                        // A failing entry is skipped; on a type 8 device with sync messaging on,
                        // an error dialog names its title, or "unknown" when it has none.
                        exception.printStackTrace();
                        if (device.getType() == 8 && device.isSyncMessagingOn()) {
                            String itemTitle = getStringField(jobject, "title");
                            String titleError = "Could not parse item with title : ";
                            if (itemTitle == null) {
                                itemTitle = "unknown";
                            }
                            
                            CloudErrors.showErrorDialog(400068, itemTitle);
                        }
                        continue;
                    }
                    
                    // Only logs; the entry is still filed below.
                    if (this.getDeviceType() == 8 && this.type == null) {
                        AppLog.error("RP-JSONtoValues", "mItemType null for cloud only");
                    }
                    if (item instanceof MediaItemGroup) {
                        MediaItemGroup collection = (MediaItemGroup)item;
                        
                        if (listing.groups == null)
                            AppLog.error("RP-JSONtoValues", "mActiveCollections not instantiated");
                        
                        // This is the status parseEntry read for this entry, or "deleted" if
                        // parseMediaItem marked the item while reading its shares.
                        if (status != null && status.equals("deleted"))
                            listing.deletedGroups.add(collection);
                        else {
                            listing.groups.add(collection);
                        }
                    } else {
                        if (item instanceof MediaItem) {
                            
                            MediaItem mitem = (MediaItem)item;
                            
                            if (status != null && status.equals("deleted")) {
                                listing.deletedItems.add(mitem);
                            } else {
                                listing.items.add(mitem);
                                countedItems++;
                            }
                            
                        }
                    }
                    
                }
            } catch (JSONException e) {
                AppLog.error("RP-JSONtoValues", "JSON exception: " + e.getMessage());
            }
            
        }
        return countedItems;
    }
    
    //  Create an URL that uniquely identifies the media item.
    private URL createMediaUrl(String id, String type, MediaDevice device)
    {
        URL result = null;
        String itemId = UrlEncoder.encode(id);
        
        // Types 4 and 16 give a pchub URL and type 8 a cloud URL, each with the device id as host,
        // no port (-1) and a path of media type then encoded id, such as /video/<encoded id>; any
        // other device type leaves the URL null.
        switch (device.getType())
        {
            case 4:
            case 16:
            {
                result = new URL("pchub",
                        device.getId(),
                        -1,
                        "/" + type + "/" + itemId + "",
                        null,
                        null);
                break;
            }
                
            case 8:
            {
                result = new URL("cloud",
                        device.getId(),
                        -1,
                        "/" + type + "/" + itemId + "",
                        null,
                        null);
                break;
            }
        }
        return result;
    }
    
    /**
     * Builds a MediaItem from one JSON entry: it reads all fields up front, resolves groups, share
     * participants and share flags, then sets codecs, ids, artwork and dates. It also changes
     * this.status, this.sharedCount and listing.participants, so it needs the listing that the
     * three-argument constructor creates.
     */
    private MediaItem parseMediaItem(JSONObject json, boolean extractCollections)
    {
        MediaItem item = new MediaItem();
        
        String id = getStringField(json, "id");
        String imageUrl = getStringField(json, "image_url");
        getStringField(json, "image_base_path");
        getStringList(json, "image_files");
        Long file_size = getLongField(json, "file_size");
        String file_name = getStringField(json, "file_name");
        String title = getStringField(json, "title");
        String video_format = getStringField(json, "video_format");
        String audio_format = getStringField(json, "audio_format");
        String mime_type = getStringField(json, "mime_type");
        String media_type = getStringField(json, "media_type");
        Long add_date = getLongField(json, "add_date");
        Long mod_date = getLongField(json, "mod_date");
        Long access_date = getLongField(json, "access_date");
        Long duration = getLongField(json, "duration");
        Integer bitrate = getIntField(json, "bitrate");
        Integer width = getIntField(json, "width");
        Integer height = getIntField(json, "height");
        String localitemOriginString = getStringField(json, "source");
        
        String globalPersistentId = getStringField(json, "source_id");
        int itemFlags = 0;
        
        // collections
        List<String> list = null;
        
        // When enabled, the group names are a copy of collection_ids; an empty or absent list
        // leaves them unset.
        if (extractCollections)
        {
            list = getStringList(json, "collection_ids");
            if (list != null)
            {
                if (list != null && list.size() > 0)
                {
                    List<String> collection = new ArrayList<String>();
                    collection.addAll(list);
                    
                    item.setGroupNameList(collection);
                }
            }
        }
        
        // Look for the parent collection using the file's path
        if ((getDeviceType() == 4 || getDeviceType() == 16))
        {
            
            String filePath = getStringField(json, "file_path");
            if (filePath != null)
            {
                filePath = filePath.replace("\\", "/");
                MediaItemGroup col = getOrCreateGroup(filePath);
                if (col != null) {
                    List<String> colList = new ArrayList<String>();
                    colList.add(col.getPersistentId());
                    item.setGroupNameList(colList);
                }
            }
        }
        
        // Bit values come from FilterFlags; below, bit 1 gates share-date tracking, a deleted
        // by_me share clears bit 2, and bit 4 with bit 1 clear makes the item skip dates and
        // resume position.
        int serverItemShareFlags = FilterFlags.parseShareDirection(getStringField(json, "shared"));
        // Otherwise fall back to the separate media_owner flag
        if (serverItemShareFlags != 1)
        {
            
            Boolean value = getBooleanField(json, "media_owner");
            if (value != null && value)
                serverItemShareFlags |= 1;
        }
        
        Long itemReleaseDate = null;
        String ownerId = null;
        
        try {
            List<MediaShareParticipant> itemSharedToArrayList = null;
            List<MediaShareParticipant> itemSharedByMeArrayList = null;
            
            // Any exception while reading shares ends this block silently: participant lists not
            // yet attached to the item are dropped, while participants already added to
            // listing.participants stay there.
            JSONArray shares = getArrayField(json, "shares");
            if (shares != null && shares.length() > 0) {
                // ownerId stays null unless the device is type 8 and the manager has a cloud user
                // id; every participant built below receives it.
                if (getDeviceType() == 8 && device.getManager().getCloudUserId() != null)
                    ownerId = device.getManager().getCloudUserId();

                itemSharedToArrayList = new ArrayList<MediaShareParticipant>();
                itemSharedByMeArrayList = new ArrayList<MediaShareParticipant>();

                for (int i = 0; i < shares.length(); i++) {
                    JSONObject shareObject = shares.getJSONObject(i);
                    if (shareObject.has("share_type")) {
                        // A to_me share yields one participant built from its sender; a to_me
                        // share without a sender, and any other share_type than to_me or by_me,
                        // adds nothing.
                        if (shareObject.getString("share_type").equals("to_me")) {
                            if (shareObject.has("sender")) {
                                JSONObject sender = shareObject.getJSONObject("sender");
                                MediaShareParticipant shareParticipant = new MediaShareParticipant();
                                
                                String senderUsername = getStringField(sender, "username");
                                
                                shareParticipant.setSharedId(senderUsername);
                                shareParticipant.setUsername(senderUsername);
                                shareParticipant.setEmail(getStringField(sender, "email"));
                                setNote(shareParticipant, getStringField(sender, "note"));
                                shareParticipant.setFirstName(getStringField(sender, "first_name"));
                                shareParticipant.setLastName(getStringField(sender, "last_name"));
                                
                                if (sender.has("image_url")) {
                                    URL imageURL = new URL(sender.getString("image_url"));
                                    shareParticipant.setImageUrl(imageURL);
                                }
                                
                                String status = getStringField(shareObject, "status");
                                int itemSharedState = FilterFlags.parseItemState(status);
                                shareParticipant.setStatus(itemSharedState);
                                shareParticipant.addSharedItem(item);
                                shareParticipant.setOwnerId(ownerId);
                                Long shareDateLong = getLongField(shareObject, "add_date");
                                Date addDate = shareDateLong == null ? null : new Date(shareDateLong);
                                shareParticipant.setLastSharedFromDate(addDate);
                                
                                itemSharedToArrayList.add(shareParticipant);
                                
                                listing.participants.add(shareParticipant);
                                
                                Boolean viewed = getBooleanField(shareObject, "viewed");
                                
                                // Only an explicit viewed=false sets item flag bit 2; a missing
                                // field leaves the flags alone.
                                if (viewed != null)
                                {
                                    if (!viewed) {
                                        itemFlags |= 2;
                                    }
                                }
                                
                                // keep the most recent share date
                                if ((serverItemShareFlags & (1<<0)) == 0)
                                {
                                    // Tracked only while bit 1 is clear; for to_me shares dated
                                    // 100 and 250, the item's add_date later becomes 250.
                                    Long date = getLongField(shareObject, "add_date");
                                    
                                    if (date != null && (itemReleaseDate == null || date > itemReleaseDate)) {
                                        itemReleaseDate = date;
                                    }
                                }
                                
                            }
                        }
                        else if (shareObject.getString("share_type").equals("by_me"))
                        {
                            String shareStatus = getStringField(shareObject, "status");
                            Long addDateLong = getLongField(shareObject, "add_date");
                            Date addDate = addDateLong == null ? null : new Date(addDateLong);
                            
                            // A deleted by_me share clears bit 2 of the share flags, wherever it
                            // appears among the shares.
                            if ("deleted".equals(shareStatus))
                            {
                                serverItemShareFlags &= ~2;
                            }
                            
                            // Each recipient gets its own participant carrying the share's add
                            // date and status plus the recipient's note.
                            if (shareObject.has("recipients"))
                            {
                                JSONArray recipients = shareObject.getJSONArray("recipients");
                                for (int j = 0; j < recipients.length(); j++) {
                                    JSONObject recipient = recipients.getJSONObject(j);
                                    
                                    MediaShareParticipant shareParticipant = new MediaShareParticipant();
                                    shareParticipant.setLastSharedToDate(addDate);
                                    shareParticipant.setEmail(getStringField(recipient, "email"));
                                    setNote(shareParticipant, getStringField(recipient, "note"));
                                    
                                    String status = getStringField(shareObject, "status");
                                    int itemSharedState = FilterFlags.parseItemState(status);
                                    shareParticipant.setStatus(itemSharedState);
                                    shareParticipant.addItem(item);
                                    shareParticipant.setOwnerId(ownerId);
                                    
                                    String type = getStringField(recipient, "type");
                                    
                                    // A public recipient is added once per non-empty delivery type
                                    // rather than once overall; with an empty delivery_types list
                                    // it is not added at all.
                                    if (type != null && type.equals("public"))
                                    {
                                        ArrayList<String> recipientArrayList = getStringList(
                                                recipient, "delivery_types");
                                        MediaShareParticipant participantItem = shareParticipant;
                                        
                                        if (recipientArrayList != null)
                                        {
                                            for (int k = 0; k < recipientArrayList.size(); k++)
                                            {
                                                String string = recipientArrayList.get(k);
                                                if ((string != null) && !string.isEmpty())
                                                {
                                                    // Index 0 reuses the recipient's participant and
                                                    // later indexes get a copy, so ["email", "sms"]
                                                    // gives one "public" participant and one
                                                    // "public_sms" participant targeted at "sms".
                                                    if (k > 0)
                                                    {
                                                        // add another share participant for the next delivery type
                                                        
                                                        participantItem = new MediaShareParticipant(shareParticipant, item);
                                                        setNote(participantItem, getStringField(recipient, "note"));
                                                    }
                                                    
                                                    String message = "public";
                                                    String target = "public";
                                                    if (string.equals("sms"))
                                                    {
                                                        message = "public_sms";
                                                        target = "sms";
                                                    }
                                                    
                                                    participantItem.setSharedId(message);
                                                    
                                                    participantItem.setShareIdType(FilterFlags.parseShareTarget(target));
                                                    
                                                    itemSharedByMeArrayList.add(participantItem);
                                                    
                                                    listing.participants.add(participantItem);
                                                }
                                                
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Other recipients use their own id and type as shared id
                                        // and target.
                                        String senderId = getStringField(recipient, "id");
                                        shareParticipant.setSharedId(senderId);
                                        shareParticipant.setShareIdType(FilterFlags.parseShareTarget(
                                                getStringField(recipient, "type")));
                                        
                                        itemSharedByMeArrayList.add(shareParticipant);
                                        
                                        listing.participants.add(shareParticipant);
                                    }
                                    
                                }
                            }
                            
                        }
                        
                    }
                    
                }
                
                if (itemSharedToArrayList.size() > 0) {
                    item.setSharedToParticipants(itemSharedToArrayList);
                    boolean rejected = false;
                    for (MediaShareParticipant participant : itemSharedToArrayList)
                    {
                        rejected |= participant.getStatus() == 2;
                    }
                    // For an item shared to me with bit 4 set, bit 1 clear and no sender in status
                    // 2, the status field becomes "deleted", so parseItemArray files the item
                    // under deletedItems.
                    if ((serverItemShareFlags & 4) != 0
                            && (serverItemShareFlags & 1) == 0
                            && !rejected)
                    {
                        status = "deleted";
                    }
                    // add_date takes the latest to_me share date, so the release and insertion
                    // dates set below follow the share.
                    if ((serverItemShareFlags & (1<<0)) == 0)
                    {
                        if (itemReleaseDate != null)
                        {
                            add_date = itemReleaseDate;
                        }
                    }
                }
                if (itemSharedByMeArrayList.size() > 0) {
                    item.setSharedFromParticipants(itemSharedByMeArrayList);
                }
                
                // Counts the item once for type 8, however many participants it has.
                if (this.getDeviceType() == 8
                        && (itemSharedByMeArrayList.size() > 0 || itemSharedToArrayList.size() > 0)) {
                    this.sharedCount++;
                }
            }
        } catch (Exception exception) {
            //We did not find share states.
        }
        item.setShareState(serverItemShareFlags);
        // Needs the participant lists set above; an item with none gets null for both aggregate
        // dates.
        applyShareDates(item);
        
        if (video_format != null)
            item.setVideoCodecs(MediaFormats.getVideoCodecType(video_format));
        if (audio_format != null)
            item.setAudioCodecs(MediaFormats.getAudioCodecType(audio_format));
        if (mime_type != null) {
            item.setContainerFileType(MediaFormats.getContainerTypeFromMimeType(mime_type));
        }
        if (bitrate != null)
        {
            item.setContainerBitrate(bitrate * 1024); // kbits to bits
        }
        if (width != null && height != null) {
            item.setVideoWidth(width.intValue());
            item.setVideoHeight(height.intValue());
        }
        item.setDeviceId(deviceId);
        // The asset URL is null for device types other than 4, 8 and 16.
        item.setAssetUrl(createMediaUrl(id, media_type, device));
        item.setPersistentId(id);
        item.setTitle(title);
        item.setMediaType(FilterFlags.parseMediaType(media_type));
        item.setPropertyValue(MediaItem.attributesKey, Integer.valueOf(8)); // a cloud item: it can be shared
        if (localitemOriginString != null)
        {
            item.setLocalFileOrigin(FilterFlags.parseSocialSource(localitemOriginString));
            item.setAssetSource(localitemOriginString);
        }
        if (globalPersistentId == null) {
            // Without a source id, build one from file name and size
            if (file_name != null && file_size != null) {
                String gpid = GpidHelper.buildGpid(file_name, String.valueOf(file_size));
                globalPersistentId = gpid;
            }
        }
        
        if (globalPersistentId != null)
        {
            item.setGlobalPersistentId(globalPersistentId);
        }
        
        // Artwork is resolved only when image_url is present: types 4 and 16 build it from the
        // image URL, others only for entries whose type is present and not "collection".
        if (imageUrl != null) {
            
            String typeString = getStringField(json, "type");
            if (this.getDeviceType() == 4 ||
                    this.getDeviceType() == 16) {
                
                item.setArtworkUrl(ArtworkUrls.fromImageUrl(json, this.deviceId));
            }
            else
            {
                if (typeString != null && !typeString.equals("collection")) {
                    item.setArtworkUrl(ArtworkUrls.fromJson(json, this.deviceId));
                }
            }
            
        }
        
        // common values, will be added for all items if present
        if (file_name != null)
            item.setFileName(file_name);
        if (file_size != null)
            item.setFileSize(file_size);
        // The value is epoch milliseconds and may already hold the latest to_me share date.
        if (add_date != null)
        {
            Date releaseDate = new Date(add_date);
            item.setReleaseDate(releaseDate);
            item.setLibraryInsertionDate(releaseDate);
        }
        
        // For entries with bit 4 set and bit 1 clear, modification date and resume position stay
        // unset.
        boolean isNotOwnedItem = ((serverItemShareFlags & 4) != 0)
                && ((serverItemShareFlags & 1) == 0);
        // The modification date is taken only for device type 8.
        if (mod_date != null && this.getDeviceType() == 8)
        {
            if (!isNotOwnedItem)
            {
                item.setLastModificationDate(new Date(mod_date));
            }
        }
        if (access_date != null)
            item.setLastPlayedDate(new Date(access_date));
        
        Long progress = getLongField(json, "resume_offset");
        // Offsets of 1000 ms or less are ignored; 1500 ms becomes 1.5 seconds.
        if (progress != null && progress > 1000) {
            
            if (!isNotOwnedItem)
            {
                item.setLastPlayedPosition(progress / 1000.0); // milliseconds to seconds
            }
        }
        
        // Durations of 1000 ms or less leave the duration unset; 90000 ms becomes 90.0 seconds.
        if (duration != null && duration > 1000)
        {
            item.setPlaybackDuration(duration / 1000.0); // milliseconds to seconds
        }
        item.setFlags(itemFlags);
        return item;
    }
    
    /** The cloud id an upload's answer carries, or null without an answer. */
    public static String extractCloudId(JSONObject extras) {
        return extras == null ? null : getId(extras);
    }

    /**
     * Returns the id string, or null when the key is absent; a JSONException from getString is
     * printed and also yields null.
     */
    public static String getId(JSONObject json) {
        String id = null;
        if (json.has("id")) {
            try {
                id = json.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return id;
    }
    
    /**
     * Returns null for a missing or JSON-null field, for a read error (which is logged) and for an
     * empty string, so callers need only one null check.
     */
    public static String getStringField(JSONObject json, String fieldName)
    {
        String str = null;
        if (!json.isNull(fieldName))
        {
            try {
                str = json.getString(fieldName);
            } catch (JSONException e)
            {
                AppLog.error("RP-JSONtoValues", "JSON exception: " + e.getMessage());
            }
        }
        if (str != null && str.length() <= 0)
            return null;
        return str;
    }
    
    
    /**
     * The latest shared-to date comes from the sharedFrom participants and the latest shared-from
     * date from the sharedTo participants, each list supplying the date kind its participants
     * carry.
     */
    private void applyShareDates(MediaItem item)
    {
        applyShareDate(item, true);
        applyShareDate(item, false);
    }
    
    private void applyShareDate(MediaItem item, boolean isFromDate)
        {
            Date aggregateDate = null;
            List<MediaShareParticipant> participants;
            
            if (isFromDate)
                participants = item.getSharedFromParticipants();
            else
                participants = item.getSharedToParticipants();
        if (participants != null)
        {
            // Keeps the newest non-null date: the first non-null date seeds the result and later
            // ones replace it only when strictly later, so dates null, 5 and 3 give null, 5, 5. A
            // null or empty list still writes null to the item.
            for (MediaShareParticipant participant : participants)
            {
                Date currentDate = null;
                if (aggregateDate == null) {
                    if (isFromDate) {
                        currentDate = participant.getLastSharedToDate();
                    } else {
                        currentDate = participant.getLastSharedFromDate();
                    }
                } else
                {
                    if (isFromDate) {
                        currentDate = participant.getLastSharedToDate();
                    } else {
                        currentDate = participant.getLastSharedFromDate();
                    }
                    
                    // keep the most recent date
                    if (currentDate == null || !aggregateDate.before(currentDate))
                        currentDate = aggregateDate;
                }
                
                aggregateDate = currentDate;
            }
        }
        if (isFromDate)
            item.setLastItemSharedToDate(aggregateDate);
        else
            item.setLastItemSharedFromDate(aggregateDate);
    }
    
    private void setNote(MediaShareParticipant participant, String note)
    {
        // A null note is not stored; a note is stored under ShareInfo.shareNoteKey.
        if (note != null)
        {
            participant.setProperty(note, ShareInfo.shareNoteKey);
        }
    }

    /**
     * Returns null for a missing or JSON-null field and, after logging, for a value getInt cannot
     * read.
     */
    public static Integer getIntField(JSONObject json, String fieldName)
    {
        Integer integer = null;
        if (!json.isNull(fieldName))
        {
            try {
                integer = json.getInt(fieldName);
            } catch (JSONException e)
            {
                AppLog.error("RP-JSONtoValues", "JSON exception: " + e.getMessage());
            }
        }
        return integer;
    }
    
    /**
     * Builds one participant per element of the required senders array. A missing array throws
     * JSONException to the caller, and an empty one returns null rather than an empty list.
     * Senders flagged blocked get the status that parseItemState gives for "blocked".
     */
    public static List<MediaShareParticipant> parseSenders(JSONObject jsonFileDetail) throws JSONException
    {
        List<MediaShareParticipant> senders = new ArrayList<MediaShareParticipant>();
        JSONArray rawSenderArray = jsonFileDetail.getJSONArray("senders");
        if (rawSenderArray != null && rawSenderArray.length() > 0){
            for (int i=0; i<rawSenderArray.length(); i++){
                JSONObject rawSender = (JSONObject) rawSenderArray.get(i);
                MediaShareParticipant participant = new MediaShareParticipant();
                participant.setUsername(getStringField(rawSender, "username"));
                participant.setEmail(getStringField(rawSender, "email"));
                participant.setFirstName(getStringField(rawSender, "first_name"));
                participant.setLastName(getStringField(rawSender, "last_name"));
                if (rawSender.has("image_url")){
                    String imageUrl = rawSender.getString("image_url");
                    URL imageURL = new URL(imageUrl);
                    participant.setImageUrl(imageURL);
                }
                Boolean blocked =  getBooleanField(rawSender, "blocked");
                if (blocked != null && blocked) {
                    participant.setStatus(FilterFlags.parseItemState("blocked"));
                }
                senders.add(participant);
            }
        } else {
            senders = null;
        }
        return senders;
    }
    
    private MediaItemGroup getOrCreateGroup(String mediaPath)
    {
        String parentPath = PathUtils.getParentPath(mediaPath);
        MediaItemGroup group;
        synchronized (this)
        {
            group = this.groupCache.get(parentPath);
            if (group == null)
            {
                group = new MediaItemGroup();
                
                String groupId = "pchub://" + this.deviceId + "/" + parentPath;
                String groupTitle = PathUtils.getFileName(parentPath);
                
                group.setPersistentId(groupId);
                group.setTitle(groupTitle);
                group.setDeviceId(this.deviceId);
                
                this.groupCache.put(parentPath, group);
            }
            return group;
        }
        
    }

    /**
     * Returns null for a missing or JSON-null field and, after logging, for a value getLong cannot
     * read.
     */
    public static Long getLongField(JSONObject json, String fieldName)
    {
        Long longVal = null;
        if (!json.isNull(fieldName))
        {
            try {
                longVal = json.getLong(fieldName);
            } catch(JSONException e)
            {
                AppLog.error("RP-JSONtoValues", "JSON exception: " + e.getMessage());
            }
        }
        return longVal;
    }
    
    /**
     * True only when the object exists and has all three active-media totals; if one key is
     * missing, none of them are read.
     */
    private boolean hasCountFields(JSONObject jsonObject)
    {
        boolean result = true;
        
        if  (jsonObject == null
                || !jsonObject.has("total_active_media")
                || !jsonObject.has("total_active_media_shared_to_me")
                || !jsonObject.has("total_active_media_shared_by_me"))
        {
            result = false;
        }
        return result;
    }
    
    /**
     * Never returns null: a missing or JSON-null key, a non-array value or any read error gives an
     * empty list; otherwise the elements are read with getString, in order.
     */
    public static ArrayList<String> getStringList(JSONObject json, String key)
    {
        ArrayList<String> returnList;
        try {
            
            if (json.isNull(key))
            {
                returnList = new ArrayList<String>();
                
            } else
            {
                JSONArray array = json.getJSONArray(key);
                int length = array.length();
                returnList = new ArrayList<String>(length);
                for (int i = 0; i < length; i++)
                {
                    String str = array.getString(i);
                    returnList.add(str);
                }
            }
        } catch (Exception e) {
            returnList = new ArrayList<String>();
        }
        return returnList;
    }
    
    /**
     * Routes one entry: a deleted entry becomes an empty MediaItemGroup or MediaItem holding only
     * its id, a collection goes to parseCollection, and anything else goes to parseMediaItem with
     * collection ids, including an entry without status or type. Returns null only for a null
     * entry.
     */
    private MediaLibraryItem parseEntry(JSONObject jsonItem)
    {
        MediaLibraryItem item = null;
        if (jsonItem != null)
        {
            
            try {
                // Both values go into fields that parseItemArray reads after this returns. If
                // status is absent, getString throws before type is read, so both fields stay
                // null for this entry.
                this.status = null;
                this.type = null;
                this.status = jsonItem.getString("status");
                this.type = jsonItem.getString("type");
            } catch (JSONException e) {
            }
            if (status != null && status.equals("deleted"))
            {
                
                if (type != null && type.equals("collection"))
                {
                    item = new MediaItemGroup();
                } else
                {
                    item = new MediaItem();
                }
                item.setPersistentId(getStringField(jsonItem, "id"));
            } else if (type != null && type.equals("collection"))
            {
                item = parseCollection(jsonItem);
            } else {
                item = parseMediaItem(jsonItem, true);
            }
        }
        return item;
    }
    
    /**
     * Builds a group from id, title and dates; the first collection id, if any, becomes its parent
     * and any further ids are ignored. No shares are read and the status field is left as
     * parseEntry set it.
     */
    private MediaItemGroup parseCollection(JSONObject json)
    {
        MediaItemGroup group = new MediaItemGroup();
        group.setPersistentId(getStringField(json, "id"));
        group.setTitle(getStringField(json, "title"));
        group.setDeviceId(deviceId);
        
        List<String> groups = getStringList(json, "collection_ids");
        if (groups != null && groups.size() > 0) {
            group.setParentGroupId(groups.get(0));
        }
        
        Long addDateLong, modificationDateLong;
        addDateLong = getLongField(json, "add_date");
        modificationDateLong = getLongField(json, "mod_date");
        
        if (addDateLong != null) {
            group.setLibraryInsertionDate(new Date(addDateLong.longValue()));
        }
        if (modificationDateLong != null) {
            group.setLastModificationDate(new Date(modificationDateLong.longValue()));
        }
        
        return group;
    }

  /**
   * Returns null for a missing, JSON-null or non-array field, without logging.
   */
  public static JSONArray getArrayField(JSONObject json, String fieldName)
    {
        JSONArray array = null;
        if (!json.isNull(fieldName))
        {
            try {
                array = json.getJSONArray(fieldName);
            } catch (Exception e)
            {}
        }
        return array;
    }
    
    /**
     * Returns null for a missing or JSON-null field; an unreadable value is logged and also gives
     * null, so callers treat null as unknown.
     */
    private static Boolean getBooleanField(JSONObject json, String fieldName)
    {
        Boolean value = null;
        if (!json.isNull(fieldName))
        {
            try {
                value = json.getBoolean(fieldName);
            } catch(JSONException e)
            {
                AppLog.error("RP-JSONtoValues", "JSON exception: " + e.getMessage());
            }
        }
        return value;
    }
    
  /**
   * Returns a new empty listing, separate from the one this parser fills.
   */
  public static MediaListing createListing()
    {
        return new MediaListing();
    }
    
    private void resetStrings() {
        deviceId = null;
        status = null;
        type = null;
    }
    
    private void resetCounters()
    {
        this.totalCount = 0;
        this.countedItems = 0;
        this.sharedCount = 0;
        this.activeCount = 0;
        this.activeSharedToMeCount = 0;
        this.activeSharedByMeCount = 0;
        this.startIndex = 0;
        this.pageCount = 0;
    }
    
    /**
     * Counts entries parsed on a type 8 device across every parseListing call since construction.
     */
    public int getCountedItems()
    {
        return this.countedItems;
    }
    
  /**
   * Parses a single item outside a listing: status and type are cleared and the given device id is
   * used, but any shares still append participants to this parser's listing.
   */
  public MediaItem parseItem(JSONObject jsonItem, String deviceId, boolean extractCollections)
    {
        resetStrings();
        this.deviceId = deviceId;
        return parseMediaItem(jsonItem, extractCollections);
    }
    
  /**
   * Parses one response into this parser's listing and returns that same object, so repeated calls
   * keep adding to it. Cached folder groups are appended after the parsed collections.
   */
  public MediaListing parseListing(String buffer)
    {
        JSONArray arrayofObject = parseResponse(buffer);
        parseItemArray(arrayofObject, this.listing);
        
        if (this.groupCache.size() != 0)
        {
            Collection<MediaItemGroup> mediaItemGroupCollection = this.groupCache.values();
            this.listing.groups.addAll(mediaItemGroupCollection);
        }
        return this.listing;
    }
    
    /**
     * Compares the caller's three totals with those read from the last response object carrying
     * them, and returns true only when all three match. If no response had totals, the stored
     * values are zero.
     */
    public boolean matchesCounts(long totalActiveMedia, long totalActiveMediaToMe, long totalActiveMediaByMe)
    {
        boolean result = true;
        
        if (totalActiveMedia != this.activeCount) {
            result = false;
        } else
        {
            if ((totalActiveMediaToMe != this.activeSharedToMeCount) || (totalActiveMediaByMe != this.activeSharedByMeCount)) {
                result = false;
            }
        }
        return result;
    }
    
    public int getSharedItemCount() {
        return this.sharedCount;
    }
    
  /**
   * Accepts an object starting with "{" or a bare array starting with "[{"; null, an empty array
   * or text with leading whitespace gives null. From an object it reads the active totals when all
   * three are present, keeps total, start and count for type 8 devices, and returns the results
   * array, or null when that key is absent. A parse error is logged and the array found so far, if
   * any, is returned.
   */
  public JSONArray parseResponse(String buffer)
    {
        JSONArray arrayOfObject = null;
        try {
            if (buffer == null || !buffer.startsWith("{"))
            {
                if ((buffer != null) && (buffer.startsWith("[{")))
                {
                    arrayOfObject = new JSONArray(buffer);
                }
            } else
            {
                JSONObject json = new JSONObject(buffer);
                this.hasTotals = hasCountFields(json);
                if (this.hasTotals) {
                    this.activeCount = json.getInt("total_active_media");
                    this.activeSharedToMeCount = json.getInt("total_active_media_shared_to_me");
                    this.activeSharedByMeCount = json.getInt("total_active_media_shared_by_me");
                }
                if (json.has("total"))
                {
                    int val = json.getInt("total");
                    if (this.device.getType() == 8) {
                        this.totalCount = val;
                    }
                }
                if (json.has("start"))
                {
                    int val = json.getInt("start");
                    if (this.device.getType() == 8) {
                        this.startIndex = val;
                    }
                }
                if (json.has("count"))
                {
                    int val = (json.getInt("count"));
                    if (this.device.getType() == 8) {
                        this.pageCount = val;
                    }
                }
                if (json.has("results")) {
                    arrayOfObject = json.getJSONArray("results");
                }
            }
        }
        catch (Exception e) {
            AppLog.error("RP-JSONtoValues", "parsejsonUpperLayer JSON exception: " + e.getMessage());
        }
        
        return arrayOfObject;
    }
    
  public MediaListing getListing()
    {
        return this.listing;
    }
    
    /**
     * For type 8 devices this returns -1 when the response total differs from the entries parsed,
     * for example a total of 50 with 48 parsed; otherwise it returns 0, as it does for every other
     * device type.
     */
    public int checkConsistency()
    {
        int returnValue = 0;
        
        if (this.device.getType() == 8)
        {
            AppLog.warning("RP-CloudDevice", "check Consistency from cloud : " + this.totalCount + " counted " + this.countedItems);
            
            if (this.totalCount != this.countedItems) {
                returnValue = -1;
            }
        }
        return returnValue;
    }
    
    public boolean hasTotals() {
        return this.hasTotals;
    }
    
    public int getActiveCount() {
        return this.activeCount;
    }
    
    public int getActiveSharedToMeCount() {
        return this.activeSharedToMeCount;
    }
    
    public int getActiveSharedByMeCount() {
        return this.activeSharedByMeCount;
    }
    
    public int getTotalCount() {
        return this.totalCount;
    }
    
    /**
     * The page size from the response's count field, not the number of items parsed.
     */
    public int getCount() {
        return this.pageCount;
    }
    
    /**
     * Reads the device's current type, not the deviceType passed to the constructor.
     */
    public int getDeviceType()
    {
        return this.device.getType();
    }

}
