/*
 * Builds a MediaItem for an uploaded file from its JSON metadata plus the caller's URLs, sender id
 * and size. Fixed defaults are set first, and each metadata key that is present then overwrites
 * its own field independently. The item needs a global persistent id, taken from source_id or
 * built from the file guid and size; without one the method returns null. The container type is
 * resolved through a chain of fallbacks that ends at the file guid's extension.
 */
package unnamed;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse metadata into a media item
 */
public class MediaItemParser {
	
	public static MediaItem parseMediaItem(JSONObject metadata, String fileGuid, URL url,
			URL thumbnailUrl, String senderId, long expectedFileSize) throws JSONException {
		
		// create media item
		MediaItem mediaItem = new MediaItem();
		
		mediaItem.setDeviceId(senderId);
		mediaItem.setAssetUrl(url);
		mediaItem.setLibraryInsertionDate(new Date());
		mediaItem.setLastModificationDate(new Date());
		mediaItem.setMediaType(32768);
		
		// title
		if (metadata.has("title")) {
			mediaItem.setTitle(metadata.getString("title"));
		} else {
			mediaItem.setTitle(fileGuid);
		}
		
		// codec
		mediaItem.setVideoCodecs(16384);
		
		// file location and origin
		mediaItem.setLocalFileLocation(2);
		mediaItem.setLocalFileOrigin(1);
		if (metadata.has("source")) {
			String jsonSource = metadata.getString("source");
			int itemSource = MediaSources.toFileOrigin(jsonSource);
			mediaItem.setLocalFileOrigin(itemSource);
		}
		
		// filename
		String lookedUpFileName = JsonUtils.getStringOrNull(metadata, "file_name");
		// file_name wins and the title is the fallback; with neither, the file name stays unset
		// even though the title itself fell back to fileGuid.
		if (lookedUpFileName != null) {
			mediaItem.setFileName(lookedUpFileName);
		} else {
			String lookedUpTitle = JsonUtils.getStringOrNull(metadata, "title");
			if (lookedUpTitle != null) {
				mediaItem.setFileName(lookedUpTitle);
			}
		}
		
		// size
		mediaItem.setFileSize(expectedFileSize);
		
		// guid
		String jsonGuid = null;
		if (metadata.has("source_id")) {
			jsonGuid = metadata.getString("source_id");
		}
		
		String guidToUse = jsonGuid;
		// With no source_id, both a file guid and a size of 0 or more are needed to build the id;
		// a negative size leaves it null, and the method returns null below before filling the
		// rest of the item.
		if (guidToUse == null && fileGuid != null && expectedFileSize > -1) {
			guidToUse = GpidHelper.createGpidFromParts(fileGuid, expectedFileSize);
		}
		
		if (guidToUse != null) {
			mediaItem.setGlobalPersistentId(guidToUse);
		} else {
			return null;
		}
		
		// thumbnail url
		if (thumbnailUrl != null && thumbnailUrl.getPath().length() > 0) {
			URL decoded = thumbnailUrl;
			mediaItem.setArtworkUrl(decoded);
		}
		
		// video codec
		if (metadata.has("video_format")) {
			mediaItem.setVideoCodecs(MediaFormats.getVideoCodecType(metadata.getString("video_format")));
		}
		
		// audio codec
		if (metadata.has("audio_format")) {
			mediaItem.setAudioCodecs(MediaFormats.getAudioCodecType(metadata
					.getString("audio_format")));
		}
		
		// container type
		if (metadata.has("file_format")) {
			mediaItem.setContainerFileType(MediaFormats.getContainerTypeFromExtension(metadata.getString("file_format")));
		}
		
		// no container type yet, try the mime type
		if (mediaItem.getContainerFileType() == 0 && metadata.has("mime_type")) {
			String mimeType = metadata.getString("mime_type");
			
			// check the mime type for container type
			int containerType = MediaFormats.getContainerTypeFromMimeType(mimeType);
			if (containerType == 0 || containerType == -1) {
				// check the mime type itself for container type
				containerType = MediaFormats.getContainerTypeFromExtension(metadata.getString("mime_type"));
			}
			
			mediaItem.setContainerFileType(containerType);
		}
		
		// if we still don't have a format type we go by the file name extension
		if (mediaItem.getContainerFileType() == 0) {
			String extension = PathUtils.getExtension(fileGuid);
			mediaItem.setContainerFileType(MediaFormats.getContainerTypeFromExtension(extension));
		}
		
		// release date
		if (metadata.has("add_date")) {
			// Dates are read as epoch milliseconds, which is what java.util.Date takes.
			long addDate = metadata.getLong("add_date");
			mediaItem.setReleaseDate(new Date(addDate));
		}
		
		// modification date
		if (metadata.has("mod_date")) {
			long modDate = metadata.getLong("mod_date");
			mediaItem.setLastModificationDate(new Date(modDate));
		}
		
		// play count
		mediaItem.setPlayCount(1);
		
		// last played date
		if (metadata.has("access_date")) {
			long accessDate = metadata.getLong("access_date");
			mediaItem.setLastPlayedDate(new Date(accessDate));
		}
		
		// last played position
		if (metadata.has("resume_offset")) {
			long resumeOffset = metadata.getLong("resume_offset");
			// Offsets arrive in milliseconds and are stored in seconds, so 90500 becomes 90.5;
			// values of 1000 or less leave the field unset.
			if(resumeOffset > 1000)
				mediaItem.setLastPlayedPosition(resumeOffset / 1000.0);
		}
		
		// playback duration
		if (metadata.has("duration")) {
			long duration = metadata.getLong("duration");
			if(duration > 1000)
				mediaItem.setPlaybackDuration(duration / 1000.0);
		}
		
		return mediaItem;
	}

}
