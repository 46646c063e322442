/*
 * Holds one parsed feed attachment: its first media entry, name, link, caption, description and
 * icon. parse reads these with getString and getJSONArray, which throw JSONException when a key is
 * missing. It lets InvalidShareException from ShareAttachment.parse pass through, so a first media
 * entry that is not a video rejects the whole attachment.
 */
package unnamed;

import com.altarel.util.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedAttachment {
	private URL link;
	private String name;
	private ShareAttachment media;
	private URL icon;
	private String caption;
	private String description;
	

	public FeedAttachment() {
	}
	
	public static FeedAttachment parse(JSONObject jsonObject) throws JSONException, InvalidShareException {
		FeedAttachment newAttachment = new FeedAttachment();
		
		// Only index 0 of "media" is parsed and later entries are ignored; an empty array throws
		// JSONException.
		newAttachment.setMedia(
				ShareAttachment.parse(jsonObject.getJSONArray("media").getJSONObject(0)));
		newAttachment.setName(jsonObject.getString("name"));
		
		String href = jsonObject.getString("href");
		if (href != null) {
			newAttachment.setLink(new URL(href));
		}
		newAttachment.setCaption(jsonObject.getString("caption"));
		newAttachment.setDescription(jsonObject.getString("description"));
		
		String icon = jsonObject.getString("icon");
		if (icon != null) {
			newAttachment.setIcon(new URL(icon));
		}
		
		return newAttachment;
	}

	public ShareAttachment getMedia() {
		return media;
	}
	
	public void setLink(URL link) {
		this.link = link;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMedia(ShareAttachment media) {
		this.media = media;
	}

	public String getName() {
		return name;
	}
	
	public void setIcon(URL icon) {
		this.icon = icon;
	}
	
	public void setCaption(String caption) {
		this.caption = caption;
	}

	public URL getLink() {
		return link;
	}

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
