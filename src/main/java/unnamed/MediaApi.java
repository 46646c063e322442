/*
 * Serves the JSON endpoints for the media library: looking up one item by id, listing items page
 * by page, giving one item's download path and resume point, reporting device details and reading
 * an upload's offset. Items are found by building LibraryQuery conditions and running them against
 * the media library, restricted to the devices the device manager returns for type 3.
 * mediaItemToJson builds the per-item JSON that both the list endpoint and the upload API send
 * back. Each endpoint writes its result through ResponseUtils and returns whatever that writer
 * returns.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaApi
{
  /**
   * Collects the ids of the devices of the requested type, then queries with an id condition plus
   * a device-id condition built from that list; returns the first match, or null when the query
   * gives null or nothing, so callers must check for null.
   */
  public static MediaItem findMediaItem(String id)
  {
    List<String> deviceIds = new ArrayList<String>();
    List<? extends MediaDevice> devices = DeviceManager.getInstance().getDevicesByType(3);
    for (MediaDevice device : devices) {
      deviceIds.add(device.getId());
    }
    LibraryQuery query = new LibraryQuery(0);
    MediaFilter idPredicate = new MediaFilter(id, MediaItem.idKey, 0);
    MediaFilter devicePredicate = new MediaFilter(deviceIds, MediaItem.deviceIdKey, 4);
    query.addCondition(idPredicate);
    query.addCondition(devicePredicate);
    query.setDistinct(false);
    List mediaItems = MediaLibrary.getInstance().queryEntities(query);
    if ((mediaItems == null) || (mediaItems.isEmpty())) {
      return null;
    }
    return (MediaItem)mediaItems.get(0);
  }

  /**
   * Wraps the download path in an absolute http URL from the Wi-Fi address and the server's port,
   * and never adds the profile parameter.
   */
  public static String buildDownloadUrl(MediaItem mediaItem)
  {
    String url = buildDownloadPath(mediaItem, false);
    return "http://" + DeviceInfo.getWifiIpAddress() + ":" + MediaServer.obtainInstance().getPort() + url;
  }

  /**
   * The persistent id is URL-encoded and the extension comes from the asset URL; with
   * includeProfile true the result looks like "/download?id=abc&mediaextension=mp4&profile=src".
   */
  private static String buildDownloadPath(MediaItem mediaItem, boolean includeProfile)
  {
    String extension = mediaItem.getAssetUrl().getExtension();
    String path = "/download?id=" + UrlEncoder.encode(mediaItem.getPersistentId()) + "&mediaextension=" + extension;
    if (includeProfile) {
      path = path + "&profile=src";
    }
    return path;
  }

  /**
   * Runs one query per device and concatenates the results in device order, so paging in
   * getMediaList follows that order; each query pairs a sourceId condition on "" with that
   * device's id.
   */
  private static List<MediaLibraryItem> listAllMediaItems()
  {
    List<? extends MediaDevice> devices = DeviceManager.getInstance().getDevicesByType(3);
    List<MediaLibraryItem> mediaItems = new ArrayList<MediaLibraryItem>();

    for (MediaDevice device : devices)
    {
      LibraryQuery query = new LibraryQuery(0);
      MediaFilter emptyPredicate = new MediaFilter("", MediaItem.sourceIdKey, 1);
      MediaFilter devicePredicate = new MediaFilter(device.getId(), MediaItem.deviceIdKey, 0);
      query.addCondition(emptyPredicate);
      query.addCondition(devicePredicate);
      query.setDistinct(false);

      List<MediaLibraryItem> itemList = MediaLibrary.getInstance().queryEntities(query);
      mediaItems.addAll(itemList);
    }
    return mediaItems;
  }

  /**
   * An offset below 0 or past the end gives an empty list, and a count of 0 means everything from
   * offset on. Example: 10 items, offset 8, count 5: 8+5 is not below 10, so items 8 and 9 are
   * returned. A page is a subList view backed by the given list.
   */
  private static List<MediaLibraryItem> listMediaPage(List<MediaLibraryItem> mediaItems, int offset, int count)
  {
    List<MediaLibraryItem> mediaItemsReturned = null;
    if ((offset < 0) || (offset > mediaItems.size())) {
      mediaItemsReturned = new ArrayList<MediaLibraryItem>();
    }
    else {
      if (count == 0) {
        count = mediaItems.size();
      }
      if (offset + count < mediaItems.size()) {
        mediaItemsReturned = mediaItems.subList(offset, offset + count);
      }
      else {
        mediaItemsReturned = mediaItems.subList(offset, mediaItems.size());
      }
    }
    return mediaItemsReturned;
  }

  /**
   * Handles media_info URL requests. HLS delivery gets a not-implemented reply, and a profile
   * other than "src" returns null without writing anything. Otherwise the id is taken from the
   * path and the reply holds the download path (with the profile parameter only for "src"), the
   * resume offset and the rotation in degrees.
   */
  public static HttpServletResponse getMediaInfo(QueryParams queryParams, String path, HttpServletResponse response) throws JSONException
  {
    if ("hls".equals(queryParams.getDeliveryType())) {
      return ResponseUtils.writeNotImplemented(response, "HLS delivery is unsupported.");
    }
    JSONObject responseObj = new JSONObject();
    String profile = queryParams.getProfile();
    boolean returnProgressiveUrl = false;
    if (profile != null)
    {
      if ("src".equals(profile))
        returnProgressiveUrl = true;
      else {
        return null;
      }
    }
    // The path must contain "/url" after the id: "/media_info/abc/url" yields "abc", starting just
    // past "media_info/".
    String id = path.substring(path.indexOf("media_info", 0) + "media_info".length() + 1, path.indexOf("/url"));
    if ((id == null) || (id.length() <= 0)) {
      return ResponseUtils.writeServerError(response, null);
    }
    MediaItem mediaItem = findMediaItem(id);

    if (mediaItem == null) {
      return ResponseUtils.writeServerError(response, null);
    }
    responseObj.put("url", buildDownloadPath(mediaItem, returnProgressiveUrl));
    // The stored position is scaled by 1000, so 12.5 becomes 12500.0; mediaItemToJson and
    // updateMediaInfo use the same factor.
    responseObj.put("resume_offset", mediaItem.getLastPlayedPosition() * 1000.0D);
    responseObj.put("rotation", mediaItem.getOrientation().getDegrees());
    return ResponseUtils.writeJson(response, responseObj.toString());
  }

  public static HttpServletResponse getDeviceInfo(QueryParams queryParams, HttpServletResponse response) throws JSONException
  {
    JSONObject responseObj = new JSONObject();
    responseObj.put("instance_model", DeviceInfo.getDeviceModelName());
    responseObj.put("instance_id", DeviceInfo.getDeviceId());
    responseObj.put("version", DeviceInfo.getApiVersion());
    responseObj.put("instance_type", DeviceInfo.getDeviceType());
    responseObj.put("instance_name", DeviceInfo.getBluetoothName());
    return ResponseUtils.writeJson(response, responseObj.toString());
  }

  /**
   * Lets a client resume a chunked upload by reporting how many bytes its session has accepted; an
   * unknown or already removed upload_id gets a server error.
   */
  public static HttpServletResponse getUploadOffset(HttpServletRequest request, HttpServletResponse response) throws JSONException {
    String uploadId = request.getParameter("upload_id");
    UploadSession uploadSession = MediaServer.obtainInstance().getSession(uploadId);

    if (uploadSession == null) {
      return ResponseUtils.writeServerError(response, "BAD REQUEST - maybe the upload was already canceled!");
    }

    JSONObject responseObject = new JSONObject();
    responseObject.put("offset", uploadSession.getOffset());
    responseObject.put("upload_id", uploadId);
    return ResponseUtils.writeJson(response, responseObject.toString());
  }

  /**
   * Builds one item's JSON. String and date fields are left out when their value is null, while
   * file_size, media_type, duration and resume_offset are always written. The image URL uses the
   * same encoded persistent id as the download path.
   */
  public static JSONObject mediaItemToJson(MediaItem mediaItem, QueryParams queryParams) throws JSONException
  {
    JSONObject mediaObj = new JSONObject();

    String id = mediaItem.getPersistentId();
    if (id != null) {
      mediaObj.put("id", id);
    }
    String socialSource = mediaItem.getAssetSource();
    if (socialSource != null) {
      FilterFlags.parseSocialSource(socialSource);
    }

    String sourceId = mediaItem.getSourceId();
    // source_id is written only when GpidHelper finds no matching gpid for the item.
    if ((sourceId != null) && (!(GpidHelper.hasMatchingGpid(mediaItem)))) {
      mediaObj.put("source_id", sourceId);
    }
    String title = mediaItem.getTitle();
    if (title != null) {
      mediaObj.put("title", title);
    }
    if (mediaItem.getPersistentId() != null) {
      String imagePath = "/image?id=" + UrlEncoder.encode(mediaItem.getPersistentId());
      mediaObj.put("image_url", imagePath);
    }
    String fileName = mediaItem.getFileName();
    if (fileName != null) {
      mediaObj.put("file_name", fileName);
    }
    mediaObj.put("file_size", mediaItem.getFileSize());
    // An item counts as audio when none of the 0xFF00 bits are set: type 0x0001 gives "audio",
    // 0x0100 gives "video".
    boolean audioOnly = (mediaItem.getMediaType() & 0xFF00) == 0;
    mediaObj.put("media_type", audioOnly ? "audio" : "video");
    String mimeType = MediaFormats.getMimeForContainer(mediaItem.getContainerFileType());
    if (mimeType != null) {
      mediaObj.put("mime_type", mimeType);
    }
    String containerFormat = MediaFormats.getContainerExtension(mediaItem.getContainerFileType());
    if (containerFormat != null) {
      mediaObj.put("file_format", containerFormat);
    }

    String audioFormat = MediaFormats.getAudioCodecName(mediaItem.getAudioCodecs());
    if (audioFormat != null) {
      mediaObj.put("audio_format", audioFormat);
    }
    String videoFormat = MediaFormats.getVideoCodecName(mediaItem.getVideoCodecs());
    if (videoFormat != null) {
      mediaObj.put("video_format", videoFormat);
    }
    mediaObj.put("duration", mediaItem.getPlaybackDuration() * 1000.0D);
    mediaObj.put("resume_offset", mediaItem.getLastPlayedPosition() * 1000.0D);
    Date releaseDate = mediaItem.getReleaseDate();
    if (releaseDate != null) {
      // Every date goes through ResponseUtils.convertTimestamp with the request's parameters, so
      // all four date fields share one format.
      mediaObj.put("add_date", ResponseUtils.convertTimestamp(releaseDate.getTime(), queryParams));
    }
    Date modifiedDate = mediaItem.getModifiedDate();
    if (modifiedDate != null) {
      mediaObj.put("mod_date", ResponseUtils.convertTimestamp(modifiedDate.getTime(), queryParams));
    }
    Date lastPlayedDate = mediaItem.getLastPlayedDate();
    if (lastPlayedDate != null) {
      mediaObj.put("access_date", ResponseUtils.convertTimestamp(lastPlayedDate.getTime(), queryParams));
    }
    Date createdDate = mediaItem.getCreatedDate();
    if (createdDate != null) {
      mediaObj.put("create_date", ResponseUtils.convertTimestamp(createdDate.getTime(), queryParams));
    }
    return mediaObj;
  }

  /**
   * Reports the current time rather than a stored change time, so each call returns a newer
   * mod_date.
   */
  public static HttpServletResponse getLibraryModDate(QueryParams queryParams, HttpServletResponse response) throws JSONException
  {
    JSONObject responseObj = new JSONObject();
    responseObj.put("mod_date", ResponseUtils.getCurrentTimestamp(queryParams));
    return ResponseUtils.writeJson(response, responseObj.toString());
  }

  /**
   * "total" counts every item before paging, while "count" is the size of the returned page and
   * "start" echoes the requested start, even when that page is empty.
   */
  public static HttpServletResponse getMediaList(QueryParams queryParams, HttpServletResponse response) throws JSONException
  {
    List<MediaLibraryItem> allItems = listAllMediaItems();
    List<MediaLibraryItem> mediaItems = listMediaPage(allItems, queryParams.getStart(), queryParams.getCount());
    if (mediaItems != null) {
      JSONArray mediaList = new JSONArray();
      for (MediaLibraryItem mediaItem : mediaItems)
      {
        mediaList.put(mediaItemToJson((MediaItem)mediaItem, queryParams));
      }

      JSONObject responseObj = new JSONObject();
      responseObj.put("total", allItems.size());
      responseObj.put("start", queryParams.getStart());
      responseObj.put("count", mediaItems.size());
      responseObj.put("mod_date", ResponseUtils.getCurrentTimestamp(queryParams));
      responseObj.put("results", mediaList);
      return ResponseUtils.writeJson(response, responseObj.toString());
    }

    JSONObject responseObj = new JSONObject();
    responseObj.put("total", 0);
    responseObj.put("start", 0);
    responseObj.put("count", 0);
    responseObj.put("mod_date", ResponseUtils.getCurrentTimestamp(queryParams));
    responseObj.put("results", new JSONArray());
    return ResponseUtils.writeJson(response, responseObj.toString());
  }
}
