/*
 * Parses JSON arrays from Facebook into UploadedVideo and StreamItem objects. parseVideos and
 * parsePosts each walk the array, pass every element to a private per-record parser and keep the
 * non-null results. A malformed record is dropped rather than failing the list, while text that is
 * not a JSON array throws JSONException to the caller. The response tasks call these methods on
 * their worker threads.
 */
package unnamed;

import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookVideoParser
{
    //
    // Singleton
    //

    private static FacebookVideoParser instance = null;

    private FacebookVideoParser()
    {
    }

    public static FacebookVideoParser getInstance()
    {
        if (instance == null)
        {
            instance = new FacebookVideoParser();
        }
        return instance;
    }

    //
    // Implementation
    //
    private UploadedVideo parseVideo(JSONObject jsonObject)
    {
        if (jsonObject == null)
        {
            return null;
        }

        // Stays null unless every field is read, so a JSONException from any missing key drops the
        // record. Keys map to differently named fields: owner to title, title to description,
        // description to file name.
        UploadedVideo video = null;
        try
        {
            UploadedVideo parsed = new UploadedVideo();
            parsed.setVideoId(jsonObject.getString("vid"));
            parsed.setTitle(jsonObject.getString("owner"));
            parsed.setDescription(jsonObject.getString("title"));
            parsed.setFileName(jsonObject.getString("description"));

            // created_time is in seconds, and multiplying by 1000L does the math in long. For
            // example, 1,500,000,000 s becomes 1,500,000,000,000 ms, which would overflow int
            // arithmetic.
            Integer createdTime = jsonObject.getInt("created_time");
            if (createdTime != null)
            {
                parsed.setCreatedTime(new Date(createdTime * 1000L));
            }
            Double duration = jsonObject.getDouble("length");
            if (duration != null)
            {
                parsed.setDuration(duration);
            }
            // An empty thumbnail_link leaves the video URL unset instead of building a URL from an
            // empty string.
            String thumbnailUrl = jsonObject.getString("thumbnail_link");
            if (thumbnailUrl != null && !"".equals(thumbnailUrl)){
                parsed.setVideoUrl(new URL(thumbnailUrl));
            }

            // src goes into the thumbnail URL field and thumbnail_link into the video URL field;
            // createFromVideo reads them back through those same getters.
            String videoUrl = jsonObject.getString("src");
            if (videoUrl != null)
            {
                parsed.setThumbnailUrl(new URL(videoUrl));
            }
            parsed.setSourceId(jsonObject.getString("link"));
            video = parsed;
        }
        catch (JSONException e)
        {
            // Error in one friend's videos
        }

        return video;
    }

    /**
     * Returns null for a null object and for any exception, including one thrown by
     * FeedAttachment.parse.
     */
    private StreamItem parsePost(JSONObject jsonObject)
    {
        StreamItem item = null;

        try
        {
            StreamItem parsed = new StreamItem();
            if (jsonObject != null)
            {
                // post_id is kept as the title and source_id as the post id; createFromPost uses
                // this title as the media item's persistent id.
                parsed.setTitle(jsonObject.getString("post_id"));
                parsed.setPostId(jsonObject.getString("source_id"));

                Long createdTime = jsonObject.getLong("created_time");
                if (createdTime != null)
                {
                    // A Long times 1000 is computed in long arithmetic, so seconds become
                    // milliseconds without int overflow.
                    parsed.setCreatedTime(new Date(createdTime * 1000));
                }

                FeedAttachment attachment = FeedAttachment.parse(jsonObject.getJSONObject("attachment"));
                parsed.setAttachment(attachment);
                item = parsed;
            }
        }
        catch (Exception e)
        {
        }

        return item;
    }

    //
    // Methods
    //

    public List<UploadedVideo> parseVideos(String json) throws JSONException
    {
        // Returns null for an empty array. Otherwise it returns a list, which can be empty when
        // every record is skipped.
        JSONArray jsonArray = new JSONArray(json);
        if (jsonArray == null || jsonArray.length() == 0)
        {
            return null;
        }

        List<UploadedVideo> videos = new ArrayList<UploadedVideo>();
        for (int i = 0; i < jsonArray.length(); i++)
        {
            // This catch only sees failures outside parseVideo, such as an element that is not a
            // JSON object. These are passed to AppLog.warning under the RP-Facebook tag and the
            // loop goes on.
            try
            {
                UploadedVideo video = parseVideo(jsonArray.getJSONObject(i));
                if (video != null)
                {
                    videos.add(video);
                }
            }
            catch (Exception ex)
            {
                AppLog.warning("RP-Facebook", ex.getMessage(), ex);
            }
        }

        return videos;
    }

    public List<StreamItem> parsePosts(String json) throws JSONException
    {
        // Same contract as parseVideos, for stream posts: null for an empty array, failing records
        // skipped.
        JSONArray jsonArray = new JSONArray(json);
        if (jsonArray == null || jsonArray.length() == 0)
        {
            return null;
        }

        List<StreamItem> items = new ArrayList<StreamItem>();
        for (int i = 0; i < jsonArray.length(); i++)
        {
            try
            {
                StreamItem item = parsePost(jsonArray.getJSONObject(i));
                if (item != null)
                {
                    items.add(item);
                }
            }
            catch (Exception ex)
            {
                AppLog.warning("RP-Facebook", ex.getMessage(), ex);
            }
        }

        return items;
    }
}
