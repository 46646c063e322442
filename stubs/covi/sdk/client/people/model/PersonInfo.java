/*
 * Stand-in for the CoVi people and vision SDK (vendor, not served): a person as the SDK's people
 * service knows it.
 */
package covi.sdk.client.people.model;

import java.util.ArrayList;
import java.util.List;

public class PersonInfo
{
	private String id;
	private String name;
	private String displayName;
	private String imageUrl;
	private List<String> tags;
	private Boolean favorite;
	private final List<String> faceIds = new ArrayList<String>();

	public PersonInfo(String id)
	{
		this.id = id;
	}

	public String getId() { return id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDisplayName() { return displayName; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public String getImageUrl() { return imageUrl; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
	public List<String> getTags() { return tags; }
	public void setTags(List<String> tags) { this.tags = tags == null ? null : new ArrayList<String>(tags); }
	public boolean isFavorite() { return favorite != null && favorite; }
	public void setFavorite(boolean favorite) { this.favorite = favorite; }
	/** Null when this update leaves the favourite state as it is. */
	public Boolean getFavorite() { return favorite; }
	public List<String> getFaceIds() { return faceIds; }
}
