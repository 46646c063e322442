/*
 * Parses a paged JSON answer from a cloud or hub device into media items, album and event groups,
 * and deletion markers, all collected in a ParseResult. parseEntity opens the HTTP body as UTF-8
 * JSON. parseStream reads the paging counters of the top-level object and passes the "results"
 * array to parseObjectList, which calls parseObject once for each element. parseObject first maps
 * every key through keyMap into local values. It then uses "type" and "status" to decide whether
 * to build a group, an item or a marker that carries only the id. Time spent reading and building
 * adds up in readTimeMs and buildTimeMs, and the requestType given at construction sets the share
 * state for devices of type 8.
 */
package com.altarel.IMP.device.cloud;

import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonToken;

import com.altarel.IMP.format.FormatMapper;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.ExtraInfoProvider;
import com.altarel.IMP.device.PidCalculator;
import com.altarel.IMP.device.cloud.externalstorage.ExternalStorage.ExternalStorageType;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.EventGroup;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.util.IMPUtil;
import com.altarel.util.ItemUtils;
import com.altarel.util.Logger;
import com.altarel.util.PathEncoder;
import com.altarel.util.URL;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;

/**
 * ValuesStream for all iMP Server and PC HUB that are organised in JSON
 */
public class JSONtoValuesStream extends CloudStream
    {
    /**
     * Set by the only constructor shown. For devices of type 8, parseObject and fillMediaItemGroup
     * turn 0 into share state 1 and 1 into share state 4, and any other value into 0 with a
     * warning.
     */
    private int              requestType = -1;
    protected int               pendingCount        = 0;
    /**
     * Milliseconds spent turning parsed values into items and groups, summed over every
     * parseObject call on this stream; nothing here resets it.
     */
    protected long              buildTimeMs         = 0;
    /**
     * Milliseconds spent reading JSON. parseStream adds the time taken to reach "results", and
     * parseObject adds the time spent reading each object.
     */
    protected long              readTimeMs          = 0;
    
    /**
     * Lets parseObject switch on an enum instead of comparing key strings. It stays null until
     * initKeyMap runs in the constructor, and a key absent from it is skipped with its whole
     * value.
     */
    HashMap<String,KEYLIST> keyMap = null;

    /**
     * A key reaches the switch in parseObject only if initKeyMap mapped it; a mapped constant with
     * no case of its own falls to the default branch, which logs the key name and skips the value.
     */
    public enum KEYLIST
        {
        KEY_DUARATION_INT, 
        KEY_HEIGHT_INT, 
        KEY_WIDTH_INT, 
        KEY_SOURCE_INT, 
        KEY_STATUS_INT,
        KEY_TITLE_INT,
        KEY_TYPE_INT,
        KEY_BITRATE_INT,
        KEY_ROTATION_INT,
        KEY_ACCESS_DATE_INT,
        KEY_ADD_DATE_INT,
        KEY_COLLECTION_IDS_INT,
        KEY_MEDIA_AUDIO_FORMAT_INT,
        KEY_CREATE_DATE_INT,
        KEY_FILE_NAME_INT,
        KEY_FILE_SIZE_INT,
        KEY_FILE_FORMAT_INT,
        KEY_IMAGE_BASE_PATH_INT,
        KEY_IMAGE_FILES_INT,
        KEY_MEDIA_GEO_LOCATION_INT,
        KEY_MEDIA_ID_INT,
        KEY_MEDIA_TYPE_INT,
        KEY_MOD_DATE_INT,
        KEY_PLACE_INT,
        KEY_RESUME_OFFSET_INT,
        KEY_SOURCE_ID_INT,
        KEY_MEDIA_OWNER_ID_INT,
        KEY_MEDIA_VIDEO_FORMAT_INT,
        KEY_AUTO_UPLOAD_INT,
        KEY_DEFAULT_ITEM_INT,
        KEY_IMAGE_URL_INT,
        KEY_MEDIA_PLACE_DATA_INT,
        KEY_FILE_PATH_INT,
        KEY_ID_INT,
        KEY_ENTITLEMENT_TYPE_INT,
        KEY_GENRE_LIST_INT,
        KEY_FEATURED_INT,
        KEY_PUBLISH_DATE_INT,
        KEY_ACCESS_TOKEN_INT,
        KEY_PROFILES_INT,
        KEY_IMAGES_INT,
        KEY_ARTIST_INT,
        KEY_ALBUM_INT,
        KEY_IMAGE_ANALYSIS_INT,
        KEY_METRICS_INT,
        KEY_FACES_INFO_INT,
        KEY_STORAGE_TYPE_INT,
        KEY_EXTERNAL_MEDIA_ID_INT,
        KEY_USE_STORAGE_INT,
        KEY_DISPLAY_CREATE_DATE_INT
        }

    /**
     * keyMap must exist before any parse call because parseObject calls keyMap.get on every key,
     * so initKeyMap runs here as the last step.
     */
    public JSONtoValuesStream(CloudDevice entity, String path, int count, int requestType)
        {
        super(entity, path, count);
        this.requestType = requestType;
        initKeyMap();
        }

    /**
     * Fills the inherited parseResult and returns that same object. Any exception while reading is
     * logged and the partly filled result is still returned; for a null entity, getContent throws,
     * the error is logged, and the finally block skips cleanup.
     */
    @Override
    public ParseResult parseEntity(HttpEntity entity)
        {
        try
            {
            InputStream inputStream = entity.getContent();
            // The body is decoded as UTF-8 whatever charset the response declares.
            JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            // parseStream closes the reader itself, so no close is needed here.
            parseStream(reader, parseResult);
            }
        catch (Exception e)
            {
            Logger.error("RP-CloudLibRefresh", "parseEntity Exception : could not read content : ", e);
            }
        finally
            {
            if (entity != null)
                {
                // clear up the connection
                try
                    {
                    // Consuming the rest of the body releases the underlying HTTP connection even
                    // when parsing stopped early; a failure here is only logged.
                    entity.consumeContent();
                    }
                catch (Exception e)
                    {
                    Logger.error("RP-CloudLibRefresh", "parseMediaInfoAnswer 2 Exception : could not consume content : ", e);
                    }
                }
            }
        return parseResult;
        }
    
    
    /**
     * Expects one top-level object with "total", "start", "count" and "results" members, in any
     * order; other members are skipped. Any exception is logged rather than thrown, and the reader
     * is always closed in the finally block.
     */
    public void parseStream(JsonReader reader, ParseResult results)
        {
        Logger.debug("RP-JSONtoValuesStream","parsejsonStreamUpperLayer ++");

        long startTime = System.currentTimeMillis();

        try
            {
            // Strict mode makes non-standard JSON, such as unquoted names, raise an exception,
            // which the catch below logs.
            reader.setLenient(false);
            JsonToken valTest = reader.peek();
            if (valTest == JsonToken.NULL)
                {
                reader.skipValue();
                }
            reader.beginObject();
            while (reader.hasNext())
                {
                String name = reader.nextName();
                if (name.equals("total") )
                    {
                    // The paging counters go into inherited fields; parsing of the results does
                    // not depend on them, so they may come before or after the array.
                    this.totalCount = reader.nextInt();
                    }
                else if (name.equals("start"))
                     {
                     startIndex = reader.nextInt();
                     }
                else if (name.equals("count"))
                    {
                    itemCount = reader.nextInt();
                    }
                else if (name.equals("results") )
                    {
                    // Only the time spent before "results" is reached is added here. parseObject
                    // adds its own read time per element, and time spent after the array is not
                    // counted.
                    this.readTimeMs = this.readTimeMs + (System.currentTimeMillis() - startTime);
                    parseObjectList(reader, results);
                    }
                else
                    {
                    // skipValue discards the whole value, including nested arrays or objects.
                    reader.skipValue();
                    }
                }
            reader.endObject();
            }
        catch (Exception e)
            {
            Logger.error("RP-CloudLibRefresh", "parsejsonUpperLayer JSON exception: ", e);
            }
        finally 
            {
            try
                {
                // A failure to close is ignored on purpose because the result has already been
                // filled.
                reader.close();
                }
            catch (IOException e)
                {
                }
            }
        }

    /**
     * Consumes the "results" array, handing each element to parseObject, and always returns 0.
     */
    public int parseObjectList(JsonReader reader, ParseResult results) throws IOException
        {
        Logger.verbose("RP-CloudDevice", "retrieveJSONObjectList ++");

        reader.beginArray();
        while (reader.hasNext())
            {
            // The try sits inside the loop, so an exception from one element is logged and the
            // loop goes on to the next hasNext check instead of ending the array.
            try
                {
                parseObject(reader, results);
                }
            catch(Exception e)
                {
                Logger.error("RP-CloudDevice", "retrieveJSONObjectList errror", e);
                }
            }
        reader.endArray();

        return 0;
        }

    /**
     * Works in two phases. It reads one object's members into locals, then builds exactly one
     * group, item or deletion marker from them and adds it to results; an item missing a global id
     * or an id is dropped with a warning. It always returns 0.
     */
    public int parseObject(JsonReader reader, ParseResult results) throws IOException
        {
        Logger.verbose("RP-CloudDevice", "retrieveJSONObject ++");
        
        // cloudDevice is inherited from CloudStream; every device check and id below uses this
        // alias.
        CloudDevice device = cloudDevice;
        
        String title = null;
        String mediaType = null;
        String status = null;
        String id = null;
        String type = null;

        // Boxed so that null means "key absent"; the long fields below use -1 for absent and are
        // later tested with > 0.
        Integer rotation = null;
        Integer width = null;
        Integer height = null;
        Integer bitrate = null;
        long addDate = -1;
        long modDate = -1;
        long createDate = -1;
        long accessDate = -1;
        long fileSize = -1;
        long resumeOffset = -1;
        long duration = -1;
        long displayCreateDate = -1;
        boolean autoUpload = false;
        
        String audioFormat = null;
        String source = null;
        String latitude = null;
        String longitude = null;
        String fileName = null;
        String fileFormat = null;
        String videoFormat = null;
        String sourceId = null;
        String mediaOwnerId = null;
        String place = null;
        String externalMediaId = null;
        String filePath = null;
        String imageUrl = null;
        String imageBasePath = null;
        ArrayList<String> imageFiles = null;
        // Bits collected from the parsed booleans; more bits are ORed in during the build phase
        // before a single setFlags call.
        int flags = 0;
        String city = null;
        String region = null;
        String country = null;
        ImageAnalysis ia = null;
        List <String> collectionIds = null;
        String storageType = null;
        boolean hasStorageType = false;
        
        boolean defaultItem = false;
        boolean noStorage = false;

        // Times the read phase and is restarted later to time the build phase.
        long startReadTimeRef = SystemClock.elapsedRealtime();
        reader.beginObject();
        while (reader.hasNext())
            {
            String name = reader.nextName();
            // A key absent from keyMap yields null and its value is skipped whole, so unknown
            // fields never break parsing.
            KEYLIST keyType = keyMap.get(name);
            
            if (keyType == null)
            	{
            	reader.skipValue();
            	continue;
            	}
            
            switch (keyType)
                {
                // Both keys write the same local, so if an object carries both, the one read last
                // wins.
                case KEY_ID_INT:
                case KEY_MEDIA_ID_INT:
                    // remember we can have both object with media_id and id 
                    id = reader.nextString();
                    break;
                case KEY_DUARATION_INT:
                    // Kept as read; the build phase stores duration/1000.0 and only when it is
                    // above 1000.
                    duration = reader.nextLong();
                    break;
                case KEY_HEIGHT_INT:
                    height = reader.nextInt();
                    break;
                case KEY_WIDTH_INT:
                    width = reader.nextInt();
                    break;
                case KEY_SOURCE_INT:
                    source = reader.nextString();
                    break;
                case KEY_STATUS_INT:
                    status = reader.nextString();
                    break;
                case KEY_TITLE_INT:
                    title = reader.nextString();
                    break;
                case KEY_TYPE_INT:
                    type = reader.nextString();
                    break;
                case KEY_MEDIA_TYPE_INT:
                    mediaType = reader.nextString();
                    break;
                case KEY_MEDIA_AUDIO_FORMAT_INT:
                    audioFormat = reader.nextString();
                    break;
                case KEY_MEDIA_VIDEO_FORMAT_INT:
                    videoFormat = reader.nextString();
                    break;
                case KEY_SOURCE_ID_INT:
                    sourceId = reader.nextString();
                    break;
                case KEY_FILE_PATH_INT:
                    filePath = reader.nextString();
                    break;
                case KEY_MEDIA_OWNER_ID_INT:
                    mediaOwnerId = reader.nextString();
                    break;
                case KEY_AUTO_UPLOAD_INT:
                    // Besides setting flag 8, a true value stops the last-modified date from being
                    // set in the build phase.
                    autoUpload = reader.nextBoolean();
                    break;
                case KEY_BITRATE_INT:
                    bitrate = reader.nextInt();
                    break;
                case KEY_ROTATION_INT:
                    rotation = reader.nextInt();
                    break;
                case KEY_FILE_FORMAT_INT:
                    fileFormat = reader.nextString();
                    break;
                case KEY_MOD_DATE_INT:
                    modDate = reader.nextLong();
                    break;
                case KEY_ADD_DATE_INT:
                    addDate = reader.nextLong();
                    break;
                case KEY_DISPLAY_CREATE_DATE_INT:
                    displayCreateDate = reader.nextLong();
                    break;

                case KEY_CREATE_DATE_INT:
                    createDate = reader.nextLong();
                    break;
                case KEY_ACCESS_DATE_INT:
                    accessDate = reader.nextLong();
                    break;
                case KEY_FILE_NAME_INT:
                    fileName = reader.nextString();
                    break;
                case KEY_FILE_SIZE_INT:
                    fileSize = reader.nextLong();
                    break;
                case KEY_RESUME_OFFSET_INT:
                    resumeOffset = reader.nextLong();
                    break;
                case KEY_DEFAULT_ITEM_INT:
                    // Fed by the "default_video" key and turned into flag 32.
                    defaultItem = reader.nextBoolean();
                    break;
                case KEY_IMAGE_BASE_PATH_INT:
                    imageBasePath = reader.nextString();
                    break;
                case KEY_IMAGE_FILES_INT:
                    // The list is created only when the key is present, so null means absent while
                    // an empty array gives an empty list; the storage check later treats both
                    // alike.
                    reader.beginArray();
                    if (imageFiles == null)
                        {
                        imageFiles = new ArrayList<String>();
                        }
                    while (reader.hasNext())
                        {
                        imageFiles.add(reader.nextString());
                        }
                    reader.endArray();
                    break;
                case KEY_IMAGE_URL_INT:
                    imageUrl = reader.nextString();
                    break;
                case KEY_COLLECTION_IDS_INT:
                    // For groups, the first id becomes the parent group. For items on streams of
                    // type 8, the whole list becomes the item's group ids.
                    reader.beginArray();
                    if (collectionIds == null)
                        {
                        collectionIds = new ArrayList<String>();
                        }
                    while (reader.hasNext())
                        {
                        collectionIds.add(reader.nextString());
                        }
                    reader.endArray();
                    break;
               case KEY_PLACE_INT:
                    place = reader.nextString();
                    break;
                case KEY_MEDIA_PLACE_DATA_INT:
                    // Only city, region and country are kept from this nested object; other
                    // members are skipped. The inner loop reuses the name variable, which is
                    // harmless because the outer loop reads a fresh name each time.
                    reader.beginObject();
                    while (reader.hasNext())
                        {
                        name = reader.nextName();
                        if (name.equals("city"))
                            {
                            city = reader.nextString();
                            }
                        else if (name.equals("region"))
                            {
                            region = reader.nextString();
                            }
                        else if (name.equals("country"))
                            {
                            country = reader.nextString();
                            }
                        else
                            {
                            reader.skipValue();
                            }
                        }
                    reader.endObject();
                    break;
                case KEY_MEDIA_GEO_LOCATION_INT:
                    // nextString returns numbers as text too, so lat and long may be JSON numbers
                    // or strings. They are parsed with Double.valueOf later, and non-numeric text
                    // throws there; parseObjectList catches and logs that exception.
                    reader.beginObject();
                    while (reader.hasNext())
                        {
                        name = reader.nextName();
                        if (name.equals("lat"))
                            {
                            latitude = reader.nextString();
                            }
                        else if (name.equals("long"))
                            {
                            longitude = reader.nextString();
                            }
                        else
                            {
                            reader.skipValue();
                            }
                        }
                    reader.endObject();
                    break;
                case KEY_IMAGE_ANALYSIS_INT:
                    // The object is opened and closed here, so the ImageAnalysis constructor must
                    // read only the members and stop before the closing brace. A new instance
                    // replaces any one created earlier by metrics or faces_info.
                    reader.beginObject();
                    ia = new ImageAnalysis(reader);
                    reader.endObject();
                    break;
                
                     case KEY_METRICS_INT:
                    // metrics and faces_info may come without image_analysis, so an empty analysis
                    // is created on demand. parseMetrics and parseFacesInfo must consume the whole
                    // value because nothing skips it here.
                    if (ia == null)
                        {
                        ia = new ImageAnalysis();
                        }
                    ia.parseMetrics(reader);
                    break;
                case  KEY_FACES_INFO_INT:
                    if (ia == null)
                        {
                        ia = new ImageAnalysis();
                        }
                    ia.parseFacesInfo(reader);
                    break;
                case KEY_EXTERNAL_MEDIA_ID_INT:
                    externalMediaId = reader.nextString();
                    break;
                 case KEY_STORAGE_TYPE_INT:
                        storageType = reader.nextString();
                        break;
                 case KEY_USE_STORAGE_INT:
                        // The key is inverted: "use_storage": false sets noStorage and later flag
                        // 0x200000, while an absent key leaves it false.
                        noStorage = !reader.nextBoolean();
                        break;
                default:
                    // Reached only by a constant that keyMap maps but the switch has no case for;
                    // the value is skipped so the reader stays aligned.
                    Logger.warn("RP-CloudLibRefresh", "wrong case for name : " + name);
                    reader.skipValue();
                    break;
                }
            }
        reader.endObject();
        
        this.readTimeMs = this.readTimeMs + (SystemClock.elapsedRealtime() - startReadTimeRef);

        // Example: default_video true and auto_upload true give 32 | 8 = 40.
        if (defaultItem == true) flags |= 32;
        if (autoUpload == true) flags |= 8;
        if (noStorage) flags |= 0x200000;
        

        // From here on the time counts as build time and goes into buildTimeMs.
        startReadTimeRef = SystemClock.elapsedRealtime();
        
        hasStorageType = storageType != null;
        // cloudType is the storage type's id when storage_type is present, otherwise the device
        // id. It decides the Dropbox flag, the item's cloud type and the provider used by
        // addDevices.
        ExternalStorageType exType = (hasStorageType ? ExternalStorageType.fromTypeId(storageType) : null);
        String cloudType =  hasStorageType ? exType.getTypeId() :   device.getId();

        // "collection" becomes an AlbumGroup and "vcollection" an EventGroup; any other type,
        // including a missing one, becomes a MediaItem.
        if (type != null && type.equals("collection")) // IS GROUP
            {
            MediaItemGroup collection = new AlbumGroup();
            
            // A deleted group carries only its persistent id; all other parsed fields are ignored.
            if (status != null && status.equals("deleted"))
                {
                collection.setPersistentId(id);
                results.deletedGroups.add(collection);
                }
            else
                {
                // At this point flags hold only the default, auto-upload and no-storage bits, and
                // the primitive dates are boxed into the Long parameters, so none of them is null.
                fillMediaItemGroup(collection, flags, id, title, collectionIds, addDate, modDate, createDate, 1, device, this.requestType);
                results.groups.add(collection);
                }
            }
        else if (type != null && type.equals("vcollection")) // IS EVENT
            {
            MediaItemGroup event = new EventGroup();
            if (status != null && status.equals("deleted"))
                {
                event.setPersistentId(id);
                results.deletedGroups.add(event);
                }
            else
                {
                fillMediaItemGroup(event, flags, id, title, collectionIds, addDate, modDate, createDate, 2, device, this.requestType);
                results.groups.add(event);
                }
            }
        else // IS ITEM
            {
            MediaItem item = new MediaItem();

            if (status != null && status.equals("deleted"))
                {
                // As with groups, a deleted item keeps only its id and goes to deletedItems.
                item.setPersistentId(id);
                results.deletedItems.add(item);
                }
            else
                {
                // Without source_id a global id is derived from the file name and the size as
                // text, e.g. file_size 2048 gives "2048". A missing name or a size of 0 or less
                // leaves it null, and the item is then dropped below.
                if (sourceId == null)
                    {
                    if (fileName == null || fileSize <= 0)
                        sourceId = null;
                    else
                        {                        
                        sourceId = PidCalculator.calculateGlobalPid(fileName, String.valueOf(fileSize));

                        // Flag 0x400000 is added only when the id was derived here and cloudType
                        // resolves to Dropbox, never when source_id came in the JSON.
                        if (ExternalStorageType.DROPBOX.equals(ExternalStorageType.fromTypeId(cloudType)))
                            {
                            flags = flags | 0x400000;
                            }
                        }
                    }
                
                // An item is kept only with a non-empty source id and a non-empty id; otherwise
                // just a warning is logged and nothing is added to results. The warning names the
                // file even when it is the id that is missing.
                if (sourceId == null || sourceId.isEmpty() || id == null || id.isEmpty())
                    {
                    Logger.warn("RP-JSONtoValuesStream", "[" + device.getId() + "] Failed to calculate global PID - missing filename or filesize with name : " + fileName);
                    }
                else
                    {
                    // getType is the device's type. For type 8, grouping comes from
                    // collection_ids; for types 4 and 16, the group found for file_path supplies
                    // the single group id; for other types no group ids are set.
                    if (this.getType() == 8)
                        {
                        if (collectionIds != null && collectionIds.size() > 0)
                            {
                            item.setGroupIds(collectionIds);
                            }
                        }
                    else if (this.getType() == 4 ||
                             this.getType() == 16)
                        {
                        if (filePath != null)
                            {
                            MediaItemGroup group = getGroupForPath(filePath);
                            ArrayList<String> ids = new ArrayList<String>(1);
                            ids.add(group.getPersistentId());
                            item.setGroupIds(ids);
                            }
                        }

                    if (videoFormat != null)
                        {
                        int videoFormatType = FormatMapper.videoFormatFromString(videoFormat);
                        item.setVideoCodecs(videoFormatType);
                        }
                    if (audioFormat != null)
                        {
                        int audioFormatType = FormatMapper.audioFormatFromString(audioFormat);
                        item.setAudioCodecs(audioFormatType);
                        }
                    // file_format takes precedence. Otherwise the extension includes the dot and
                    // is taken after the last dot, e.g. "clip.final.mp4" gives ".mp4"; a name
                    // without a dot leaves the container type unset.
                    if(fileFormat != null)
                        {
                        item.setContainerFileType(FormatMapper.fileFormatFromString(fileFormat));
                        }
                    else
                        {
                        if(fileName != null)
                            {
                            if(fileName.contains("."))
                                {
                                String ext = fileName.substring(fileName.lastIndexOf('.'));
                                item.setContainerFileType(FormatMapper.fileFormatFromExtension(ext));
                                }
                            }
                        }
                    if (city != null)
                        {
                        item.setCity(city);
                        }
                    if (country != null)
                        {
                        item.setCountry(country);
                        }
                    if (region != null)
                        {
                        item.setRegion(region);
                        }
         
                    if(bitrate != null)
                        {
                        // The value is multiplied by 1024 before storing, e.g. 128 becomes 131072.
                        item.setContainerBitrate(bitrate * 1024);
                        }
                    // Dimensions are stored only as a pair; a lone width or height is dropped.
                    if (width != null && height != null)
                        {
                        item.setVideoWidth(width);
                        item.setVideoHeight(height);
                        }
                    
                    item.setPersistentId(id);

                    if(externalMediaId != null)
                        {
                        item.setExternalMediaId(externalMediaId);
                        }
                    
                    // An empty title leaves whatever title the item already had.
                    if (IMPUtil.isNotEmpty(title))
                        {
                        item.setTitle(title);
                        }

                    // Called whether or not media_type was present, so mediaTypeFromString may
                    // receive null.
                    item.setMediaType(MediaTypes.mediaTypeFromString(mediaType));
                    
                    // The place name is stored whenever present; the nested check below only logs
                    // and changes nothing on the item.
                    if (place != null)
                        {
                        item.setLocationNameValue(place);
                        if (latitude != null)
                            {
                            if (city == null && region == null && country == null)
                                {
                                Logger.info("RP-JSONtoValuesStream", "JSON getplaces EMPTY data for");
                                }
                            }
                        }
                    if (latitude != null)
                        {
                        item.setLatitude(Double.valueOf(latitude).doubleValue());
                        }
                    if (longitude != null)
                        {
                        item.setLongitude(Double.valueOf(longitude).doubleValue());
                        }
                    
                    // rotation in degrees is mapped to the Exif orientation:
                    // 0 --> 1
                    // 90 --> 6
                    // 180 --> 3
                    // 270 --> 8
                    // values 1..8 are taken as Exif orientation as they are
                    int orientation = 1;
                    // Without a rotation key, orientation stays 1.
                    if (rotation != null)
                        {
                        switch (rotation)
                            {
                            case 0:
                                orientation = 1;
                                break;
                            case 90:
                                orientation = 6;
                                break;
                            case 180:
                                orientation = 3;
                                break;
                            case 270:
                                orientation = 8;
                                break;
                            default:
                                // A value outside both sets, e.g. 45 or 360, leaves orientation at
                                // 1.
                                if (rotation >=1 && rotation <=8)
                                    orientation = rotation;
                                break;
                            }
                        }
                    item.setOrientation(orientation);
                        
                    // The raw source string becomes both the mapped source type and the source
                    // name.
                    if (source != null)
                        {
                        item.setSourceType(MediaTypes.sourceTypeFromString(source));
                        item.setSourceName(source);
                        }
                    
                    // sourceId is non-null here because the check above dropped items without it.
                    item.setAssetSource(sourceId);
                    
                    if (mediaOwnerId != null)
                        {
                        item.setOwnerId(mediaOwnerId);
                        }
                    
                    // Same mapping as fillMediaItemGroup: request type 0 gives share state 1, 1
                    // gives 4, and anything else gives 0 with a warning.
                    if (device.getType() == 8)
                        {
                        int shareState = 0;
                        if (requestType == 0)
                            {
                            shareState = 1;
                            }
                        else if (requestType == 1)
                            {
                            shareState = 4;
                            }
                        else
                            {
                            Logger.warn("RP-CloudLibRefresh", "defineShareState has a wrong request type");
                            }
                        item.setShareState(shareState);
                        }
                    // cloudType may differ from the device id when storage_type is present; the
                    // device id is still stored separately.
                    item.setCloudType(cloudType);
                    item.setDeviceId(device.getId());
                    
                    // URLs come from this device when there is no storage_type, or when an image
                    // base path or a non-empty image_files list is present. Otherwise the external
                    // storage provider supplies them; e.g. storage_type set with an empty
                    // image_files array goes to addDevices.
                    if (!hasStorageType || imageBasePath != null || (imageFiles != null && !imageFiles.isEmpty()))
                        {
                        // buildUrl returns null for device types other than 4, 8 and 16.
                        item.setAssetUrl(buildUrl(id, mediaType, device));
                        if (imageUrl != null)
                            {
                            // For devices other than types 4 and 16, artwork needs a type value.
                            // Collection types were already sent to the group branches, so this
                            // passes whenever a type key was present.
                            if (getDeviceType(device) != 4 &&
                                getDeviceType(device) != 16)
                                {
                                if (type != null && !type.equals("collection"))
                                    {
                                    // item.getFlags() reads the item's current flags, not the
                                    // local flags, which are applied only by setFlags further
                                    // down. The owner id goes into the artwork URL for type-8
                                    // photos when flag bit 1 is clear and an owner exists, or when
                                    // IMPUtil.useOwnerIdForPhotos is true.
                                    if (getDeviceType(device) == 8 && "photo".equalsIgnoreCase(mediaType) &&
                                        (((item.getFlags() & 1) == 0 && item.getOwnerId() != null && !item.getOwnerId().isEmpty()) ||
                                         IMPUtil.useOwnerIdForPhotos()))
                                        {
                                        item.setArtworkUrl(MediaUrlBuilder.buildArtworkUrl(imageBasePath, imageFiles, imageUrl, mediaType, device.getId(), mediaOwnerId));
                                        }
                                    else
                                        {
                                        item.setArtworkUrl(MediaUrlBuilder.buildArtworkUrl(imageBasePath, imageFiles, imageUrl, mediaType, device.getId(), null));
                                        }
                                    }
                                }
                            else
                                {
                                // Devices of type 4 and 16 build artwork from image_url alone,
                                // ignoring the base path and the file list.
                                item.setArtworkUrl(MediaUrlBuilder.buildArtworkUrlFromImageUrl(imageUrl, mediaType, device.getId()));
                                }
                            }
                        }
                    else
                        {
                        // In this branch buildUrl is not used, so the asset URL comes only from
                        // the provider.
                        addDevices(item, cloudType, externalMediaId, id);
                        }
                    if (fileName != null)
                        {
                        item.setFileName(fileName);
                        }
                    // A size of 0 or -1 (absent) leaves the item's size untouched.
                    if (fileSize > 0)
                        {
                        item.setFileSize(fileSize);
                        }
                    // Dates are set only when add_date is positive. Creation falls back to the add
                    // date, e.g. add_date 1000 with create_date absent sets both to 1000; a
                    // create_date without add_date is ignored.
                    if (addDate > 0)
                        {
                        Date addToLibraryTime = new Date(addDate);
                        item.setCreationDate((createDate > 0) ? new Date(createDate) : addToLibraryTime);
                        item.setAddedDate(addToLibraryTime);
                        }                    
                    // Set unconditionally, so an absent key stores -1.
                    item.setDisplayCreationDate(displayCreateDate);
                     
                    // Like the owner check above, this reads the item's flags before the local
                    // flags are applied.
                    boolean forWeb = ((item.getFlags() & 4) != 0) &&
                            ((item.getFlags() & 1) == 0);

                    // when possible we set modDate
                    if (modDate > 0 &&
                        getDeviceType(device) == 8 &&
                        forWeb == false &&
                        autoUpload == false)
                        {
                        // Set only when the date is positive, the device is of type 8, the item is
                        // not forWeb, and auto_upload was false.
                        item.setLastModifiedDate(new Date(modDate));
                        }
                    
                    // The play date is trusted only when add_date and create_date are both
                    // positive and both differ from access_date. Example: add 100, create 200,
                    // access 300 sets it; access 200 only logs.
                    if (accessDate > 0) 
                        {                        
                        // the item is played on web
                        boolean wasAddedToWeb = false;
                        if (addDate > 0)
                            {
                            wasAddedToWeb = (addDate != accessDate);
                            }                        
                        
                        boolean wasPlayedOnWeb = false;
                        if (wasAddedToWeb && createDate > 0)
                            {
                            wasPlayedOnWeb = (createDate != accessDate);
                            }                        

                        if (wasPlayedOnWeb == true)
                            {
                            if (forWeb == false)
                                {
                                item.setLastPlayedDate(new Date(accessDate));
                                }
                            }
                        else
                            {
                            Logger.verbose("RP-CloudLibRefresh", " Cloud is sending us wrong playe date, once you do not see this message the workaroud code can be removed. ");
                            }
                        }
                    
                    // Offsets of 1000 or less are ignored. Others are divided by 1000, e.g. 2500
                    // becomes 2.5, and stored only when the item is not forWeb.
                    if (resumeOffset > 1000)
                        {
                        if (forWeb == false)
                            {
                            item.setLastPlayedPosition(resumeOffset/1000.0);
                            }
                        }
                    // Same scaling as the resume offset: 90000 becomes 90.0, and values of 1000 or
                    // less leave the duration unset.
                    if (duration > 1000)
                        {
                        item.setDuration(duration/1000.0);
                        }

                    // isPrivate inspects the item as built so far; its result only adds bit 0x100
                    // to the local flags.
                    if (ItemUtils.isPrivate(item) == true)
                        {
                        flags |= 0x100;
                        }                    
                    
                    // This single call replaces the item's flags with every bit collected above.
                    item.setFlags(flags);
                    
                    // The comparison here is case-sensitive, unlike the equalsIgnoreCase photo
                    // check used for artwork.
                    if (ia != null && "photo".equals(mediaType))
                        {
                        item.setImageAnalysis(ia);
                        }
                    
                    results.items.add(item);
                    }
                }
            }
        
        
        // Covers every path after reading, including deleted markers, groups and dropped items.
        this.buildTimeMs = this.buildTimeMs + (SystemClock.elapsedRealtime() - startReadTimeRef);

        Logger.verbose("RP-CloudDevice", "retrieveJSONObject --");
        return 0;
        }
    
    /**
     * Apply extra storage (like Dropbox) item information
     * @param item the media item
     * @param cloudType the cloud type
     * @param externalMediaId external media ID
     * @param id item ID
     */
    private static void addDevices(MediaItem item, String cloudType, String externalMediaId, String id) {
        // The device registered under cloudType is cast to ExtraInfoProvider. If none is found,
        // both URLs stay unset; a device that is not a provider throws, and parseObjectList
        // catches and logs that.
        ExtraInfoProvider extraInfoProvider = (ExtraInfoProvider) DeviceManager.getInstance().getDevice(cloudType);
        if (extraInfoProvider != null) {
            item.setArtworkUrl(extraInfoProvider.getArtworkUrl(id, externalMediaId));
            item.setAssetUrl(extraInfoProvider.getContentUrl(id, externalMediaId));
        }
    }

    /**
     * Copies parsed values onto a group. Any exception is logged and swallowed, so the caller
     * still adds a possibly partly filled group. createDate is unboxed whenever addDate is
     * positive; parseObject always passes boxed primitives.
     */
    public static void fillMediaItemGroup(MediaItemGroup collection, int flags, String id,
            String title, List<String> collectionIds, Long addDate, Long modDate, Long createDate,
            int collectionType, CloudDevice device, int requestType)
    {
        Logger.debug("RP-CloudLibRefresh","createMediaItemGroup ++");
        try
            {
            // Same request-type mapping as for items: 0 gives 1, 1 gives 4, and any other value
            // gives 0 with a warning.
            if (device.getType() == 8)
                {
                int shareState = 0;
                if (requestType == 0)
                    {
                    shareState = 1;
                    }
                else if (requestType == 1)
                    {
                    shareState = 4;
                    }
                else
                    {
                    Logger.warn("RP-CloudLibRefresh", "defineShareState has a wrong request type");
                    }
                collection.setShareState(shareState);
                }
            collection.setDeviceId(device.getId());
         
            collection.setPersistentId(id);
            collection.setTitle(title);

            if (collectionIds != null && collectionIds.size() > 0)
                {
                // Only the first collection id is used as the parent; later ids are ignored.
                collection.setParentGroupId(collectionIds.get(0));
                }
            // Example: add date 500 with create date -1 sets both the creation date and the added
            // date to 500.
            if (addDate != null && addDate > 0)
                {
                Date addToLibraryTime = new Date(addDate);
                collection.setCreationDate((createDate > 0) ? new Date(createDate) : addToLibraryTime);
                collection.setDateAdded(addToLibraryTime);
                }
            if (modDate != null && modDate > 0)
                {
                collection.setLastModifiedDate(new Date(modDate));
                }
            if (device.getType() == 8)
                {
                }

            // Only the flags computed in parseObject before any item-specific bits are applied.
            collection.setFlags(flags);
            }
            catch (Exception e)
                {
                Logger.error("RP-CloudLibRefresh", "createMediaItemGroup exc : ",e);
                }
        Logger.debug("RP-CloudLibRefresh","createMediaItemGroup --");
        }

    /**
     * The id is path-encoded and placed after the media type, e.g. mediaType "photo" gives
     * "/photo/" followed by the encoded id, with port -1. Devices of type 4 and 16 use scheme
     * "pchub", type 8 uses "cloud", and any other type returns null.
     */
    private static URL buildUrl(String id, String mediaType, Device device)
        {
        String path = PathEncoder.encode(id);
        URL url = null;
        switch (device.getType())
            {
            case 4:
            case 16:
                url = new URL("pchub", device.getId(), -1, "/" + mediaType + "/" + path, null, null);
                break;
            case 8:
                url = new URL("cloud", device.getId(), -1, "/" + mediaType + "/" + path, null, null);
                break;
            }
        return url;
        }

    /**
     * The stream's type is its device's type; parseObject uses it to choose how group ids are set.
     */
    @Override
    public int getType()
        {
        return getDeviceType(this.cloudDevice);
        }
    
    /**
     * Static so that fillMediaItemGroup-style callers can use it without a stream instance.
     */
    public static int getDeviceType(CloudDevice device)
        {
        return device.getType();
        }

    /**
     * Matching is exact and case-sensitive on the JSON key; a second put for the same key would
     * replace the earlier mapping.
     */
    protected void initKeyMap() 
        {
        keyMap = new HashMap<String,KEYLIST>();
        
        keyMap.put("duration",   KEYLIST.KEY_DUARATION_INT);
        keyMap.put("height",   KEYLIST.KEY_HEIGHT_INT);
        keyMap.put("width",   KEYLIST.KEY_WIDTH_INT);
        keyMap.put("source",   KEYLIST.KEY_SOURCE_INT);
        keyMap.put("status",   KEYLIST.KEY_STATUS_INT);
        keyMap.put("title",   KEYLIST.KEY_TITLE_INT);
        keyMap.put("type",   KEYLIST.KEY_TYPE_INT);
        keyMap.put("bitrate",   KEYLIST.KEY_BITRATE_INT);
        keyMap.put("rotation",   KEYLIST.KEY_ROTATION_INT);
        keyMap.put("access_date",   KEYLIST.KEY_ACCESS_DATE_INT);
        keyMap.put("add_date",   KEYLIST.KEY_ADD_DATE_INT);
        keyMap.put("collection_ids",   KEYLIST.KEY_COLLECTION_IDS_INT);
        keyMap.put("audio_format",   KEYLIST.KEY_MEDIA_AUDIO_FORMAT_INT);
        keyMap.put("create_date",   KEYLIST.KEY_CREATE_DATE_INT);
        keyMap.put("file_name",   KEYLIST.KEY_FILE_NAME_INT);
        keyMap.put("file_size",   KEYLIST.KEY_FILE_SIZE_INT);
        keyMap.put("file_format",   KEYLIST.KEY_FILE_FORMAT_INT);
        keyMap.put("image_base_path",   KEYLIST.KEY_IMAGE_BASE_PATH_INT);
        keyMap.put("image_files",   KEYLIST.KEY_IMAGE_FILES_INT);
        // The "location" object carries lat/long, while "place_data" carries city, region and
        // country.
        keyMap.put("location",   KEYLIST.KEY_MEDIA_GEO_LOCATION_INT);
        keyMap.put("media_id",   KEYLIST.KEY_MEDIA_ID_INT);
        keyMap.put("media_type",   KEYLIST.KEY_MEDIA_TYPE_INT);
        keyMap.put("mod_date",   KEYLIST.KEY_MOD_DATE_INT);
        keyMap.put("place",   KEYLIST.KEY_PLACE_INT);
        keyMap.put("resume_offset",   KEYLIST.KEY_RESUME_OFFSET_INT);
        keyMap.put("source_id",   KEYLIST.KEY_SOURCE_ID_INT);
        keyMap.put("media_owner_id",   KEYLIST.KEY_MEDIA_OWNER_ID_INT);
        keyMap.put("video_format",   KEYLIST.KEY_MEDIA_VIDEO_FORMAT_INT);
        keyMap.put("auto_upload",   KEYLIST.KEY_AUTO_UPLOAD_INT);
        // "default_video" is the key that sets the default-item flag.
        keyMap.put("default_video",   KEYLIST.KEY_DEFAULT_ITEM_INT);
        keyMap.put("image_url",   KEYLIST.KEY_IMAGE_URL_INT);
        keyMap.put("place_data",   KEYLIST.KEY_MEDIA_PLACE_DATA_INT);
        keyMap.put("file_path",   KEYLIST.KEY_FILE_PATH_INT);
        keyMap.put("id",   KEYLIST.KEY_ID_INT);
        keyMap.put("image_analysis",   KEYLIST.KEY_IMAGE_ANALYSIS_INT);
        keyMap.put("metrics",   KEYLIST.KEY_METRICS_INT);
        keyMap.put("faces_info",   KEYLIST.KEY_FACES_INFO_INT);
        keyMap.put("storage_type", KEYLIST.KEY_STORAGE_TYPE_INT);
        keyMap.put("external_media_id", KEYLIST.KEY_EXTERNAL_MEDIA_ID_INT);
        keyMap.put("use_storage", KEYLIST.KEY_USE_STORAGE_INT);    
        keyMap.put("display_create_date", KEYLIST.KEY_DISPLAY_CREATE_DATE_INT);    
    }    
}
