/*
 * Plain holder for one uploaded video's fields: ids, title, description, file name, links,
 * duration, creation time and source. Each field is set separately through a setter after the
 * no-argument constructor and starts null until set.
 */
package unnamed;

import com.altarel.util.URL;

import java.util.Date;

public class UploadedVideo {
	private String videoId;
	/**
	 * addUploadedItems uses getTitle as the key into its account map when attaching an owner to
	 * the video.
	 */
	private String title;
	private String description;
	private String fileName;
	private URL videoUrl;
	private URL thumbnailUrl;
	/**
	 * Boxed Double, so it stays null when no length was set instead of reading 0.
	 */
	private Double duration;
	private Date createdTime;
	private String sourceId;

	/**
	 * No fields are filled here; an object that is never passed through the setters returns null
	 * from every getter.
	 */
	public UploadedVideo() {
	}

	public String getSourceId() {
		return sourceId;
	}
	
	public void setThumbnailUrl(URL thumbnailLink) {
		this.thumbnailUrl = thumbnailLink;
	}

	public void setDuration(Double duration) {
		this.duration = duration;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoUrl(URL videoLink) {
		this.videoUrl = videoLink;
	}

	public void setVideoId(String vid) {
		this.videoId = vid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public Double getDuration() {
		return duration;
	}

	public URL getThumbnailUrl() {
		return thumbnailUrl;
	}

	public URL getVideoUrl() {
		return videoUrl;
	}

}
