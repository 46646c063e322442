/*
 * Holds one stream post: its id, creation time, title and parsed FeedAttachment. Fields are filled
 * through setters after the no-argument constructor and start null.
 */
package unnamed;

import java.util.Date;

public class StreamItem {
	
	private String postId;
	private Date createdTime;
	private String title;
	private FeedAttachment attachment;


	public StreamItem() {}

	public String getTitle() {
		return title;
	}

	public void setTitle(String caption) {
		this.title = caption;
	}

	public void setCreatedTime(Date date) {
		this.createdTime = date;
	}

	/**
	 * @param attachment the attachment to set
	 */
	public void setAttachment(FeedAttachment attachment) {
		this.attachment = attachment;
	}
	
	public FeedAttachment getAttachment() {
		return attachment;
	}
	public void setPostId(String postId) {
		this.postId = postId;
	}
	
	/**
	 * addSharedItems uses this id as the key into its account map when building shared media
	 * items.
	 */
	public String getPostId() {
		return postId;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

}
