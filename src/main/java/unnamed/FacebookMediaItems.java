/*
 * Turns parsed Facebook posts and uploaded videos into MediaItem records, and supplies the two
 * fixed groups that those items belong to. createFromPost and createFromVideo each fill one new
 * MediaItem from a StreamItem or an UploadedVideo and the owning AccountInfo. Each also copies the
 * name of every group in the given set into the item. The two groups are built on first request
 * and kept in static fields, so all callers share them until reset clears them.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class FacebookMediaItems
{
    //
    // Singleton
    //

    private static FacebookMediaItems instance = null;

    /**
     * Built on first request by its getter and held in a static field; reset sets it back to null.
     */
    private static MediaItemGroup uploadedVideosGroup = null;
    private static MediaItemGroup sharedVideosGroup = null;

    private FacebookMediaItems()
    {
    }

    /**
     * Creates the single instance on the first call, without any locking; later calls return that
     * same object.
     */
    public static FacebookMediaItems getInstance()
    {
        if (instance == null)
        {
            instance = new FacebookMediaItems();
        }
        return instance;
    }

    //
    // Methods
    //

    public MediaItem createFromPost(StreamItem item, AccountInfo user, Set<MediaItemGroup> groups)
    {
        // Returns null without touching groups when the post or the user is missing, so callers
        // must skip null results.
        if (item == null || user == null)
        {
            return null;
        }

        MediaItem m = new MediaItem();

        // A post without an attachment gets no file name, title, persistent id, description,
        // release date, asset URL or link; only the user, type and group fields below are set.
        if (item.getAttachment() != null)
        {
            // file name
            String fileName = item.getAttachment().getName();

            // The title holds the post_id value set by FacebookVideoParser.parsePost. A nameless
            // attachment is therefore named after its post id, which is also used as the
            // persistent id below.
            if (fileName == null || fileName.equals("")) // use the title for the file name
            {
                fileName = item.getTitle();
            }
            m.setFileName(fileName);
            m.setTitle(fileName);
            m.setPersistentId(item.getTitle());

            m.setDescription(item.getAttachment().getDescription());
            m.setReleaseDate(item.getCreatedTime());

            // set playbackDuration
            if (item.getAttachment().getMedia() != null)
            {
                m.setPlaybackDuration(item.getAttachment().getMedia().getValue());
            }

            //image
            if (item.getAttachment().getMedia() != null && item.getAttachment().getMedia().getSrc() != null)
            {
                // Prefers the media source as the asset URL and falls back to the attachment link
                // when there is no media or no source.
                m.setAssetUrl(item.getAttachment().getMedia().getSrc());
            }
            else
            {
                m.setAssetUrl(item.getAttachment().getLink());
            }

            // video
            m.setLink(item.getAttachment().getLink().toString());
        }

        // The media type, device id and artist fields match createFromVideo; only the local file
        // origin differs, 64 here and 2 for videos.
        m.setMediaType(8192);
        m.setDeviceId("FacebookDevice");
        m.setArtistArtworkUrl(user.getPictureUrl());
        m.setLocalFileOrigin(64);
        m.setArtist(user.getDisplayName()); // show user's name
        m.setArtistId(user.getFacebookId()); // show user's uid

        // for Facebook Posting date at creation
        m.setCreationDate(item.getCreatedTime());

        // group names
        List<String> groupNames = new ArrayList<String>();
        // Group names follow the iteration order of the given set; an empty set yields an empty
        // list.
        for (MediaItemGroup gp : groups)
        {
            groupNames.add(gp.getName());
        }
        m.setGroupNameList(groupNames);

        return m;
    }

    public MediaItem createFromVideo(UploadedVideo video, AccountInfo user, Set<MediaItemGroup> groups)
    {
        if (video == null || user == null)
        {
            return null;
        }

        MediaItem m = new MediaItem();

        // use the videoID for persistentID
        m.setPersistentId(video.getVideoId());

        // file name
        String fileName = video.getDescription();

        // FacebookVideoParser stores the JSON title as the description and the JSON description as
        // the file name. So the video's JSON title becomes this item's file name and title, and
        // its JSON description becomes the item's description.
        if (fileName == null || fileName.equals(""))
        {
            // With no title, the item is named after the creation date in Date.toString form, or
            // "null" when no date was parsed.
            fileName = "" + video.getCreatedTime();
        }

        m.setFileName(fileName);
        m.setTitle(fileName);

        m.setDescription(video.getFileName());
        m.setReleaseDate(video.getCreatedTime());
        m.setPlaybackDuration(video.getDuration().doubleValue());

        // image(thumbnail)
        m.setArtworkUrl(video.getVideoUrl());

        // The parser stores thumbnail_link under getVideoUrl and src under getThumbnailUrl. So the
        // artwork URL above holds the thumbnail link, and the asset URL holds the video source.
        m.setAssetUrl(video.getThumbnailUrl());

        // video
        m.setLink(video.getSourceId());

        m.setMediaType(8192);
        m.setDeviceId("FacebookDevice");
        m.setArtistArtworkUrl(user.getPictureUrl());
        m.setLocalFileOrigin(2);
        m.setArtist(user.getDisplayName()); // show user's name
        m.setArtistId(user.getFacebookId()); // show user's uid
        m.setCreationDate(video.getCreatedTime());
        // group names
        List<String> groupNames = new ArrayList<String>();
        for (MediaItemGroup gp : groups)
        {
            groupNames.add(gp.getName());
        }
        m.setGroupNameList(groupNames);

        return m;
    }

    /**
     * Builds the uploaded-videos group once, with fixed name, ids and description, attached to the
     * device returned for type 512, not editable, ordered and dated at the epoch via Date(0).
     * Later calls return the same object until reset.
     */
    public MediaItemGroup getUploadedVideosGroup()
    {
        if (uploadedVideosGroup == null)
        {
            uploadedVideosGroup = new MediaItemGroup();
            uploadedVideosGroup.setDescription("Uploaded videos by my friends.");
            uploadedVideosGroup.setDeviceID(DeviceManager.getInstance().getDeviceByType(512).getId());
            uploadedVideosGroup.setEditable(false);
            uploadedVideosGroup.setGlobalPersistentId("Facebook-uploaded-gpid");
            uploadedVideosGroup.setLastModifiedDate(null);
            uploadedVideosGroup.setCreationDate(new Date(0));
            uploadedVideosGroup.setOrdered(true);
            uploadedVideosGroup.setParentGroupId(null);
            uploadedVideosGroup.setPersistentId("Facebook-uploaded-pid");
            uploadedVideosGroup.setName("__FB_UPLOADED_VIDEOS");
        }

        return uploadedVideosGroup;
    }

    /**
     * Built like the uploaded-videos group, with its own name, ids and description, and cached in
     * its own field.
     */
    public MediaItemGroup getSharedVideosGroup()
    {
        if (sharedVideosGroup == null)
        {
            sharedVideosGroup = new MediaItemGroup();
            sharedVideosGroup.setDescription("Shared videos by my friends.");
            sharedVideosGroup.setDeviceID(DeviceManager.getInstance().getDeviceByType(512).getId());
            sharedVideosGroup.setEditable(false);
            sharedVideosGroup.setGlobalPersistentId("Facebook-shared-gpid");
            sharedVideosGroup.setLastModifiedDate(null);
            sharedVideosGroup.setCreationDate(new Date(0));
            sharedVideosGroup.setOrdered(true);
            sharedVideosGroup.setParentGroupId(null);
            sharedVideosGroup.setPersistentId("Facebook-shared-pid");
            sharedVideosGroup.setName("__FB_SHARED_VIDEOS");
        }

        return sharedVideosGroup;
    }

    /**
     * Clears both cached groups so the next getter call builds new group objects; the singleton
     * instance itself is kept.
     */
    public void reset()
    {
        uploadedVideosGroup = null;
        sharedVideosGroup = null;
    }
}
