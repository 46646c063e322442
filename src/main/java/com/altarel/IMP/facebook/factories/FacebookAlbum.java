/*
 * Holds one Facebook album's id, name, cover photo, timestamps and photo items. An album is built
 * either from a JSON object or by the two factories, which make synthetic tagged-photo and video
 * albums with fixed ids. toMediaItemGroup turns an album into a media-library group that carries
 * only metadata. The id "facebook-tagged" set by createTaggedAlbum is what makes that group an
 * EventGroup rather than an AlbumGroup, so the string must stay the same in both places.
 */
package com.altarel.IMP.facebook.factories;

import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.EventGroup;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbum {
	public enum AlbumType {
		PHOTO, VIDEO
	}

	private String id;
	private String name;
	private String coverPhoto;
	private Date createdTime;
	private Date updatedTime;

	/**
	 * Null until setItems is called; the JSON constructor never fills it.
	 */
	private List<FacebookPhoto> items;

	public static FacebookAlbum createTaggedAlbum(
			Set<FacebookPhoto> taggedPhotos, Set<FacebookPhoto> otherPhotos) {
		// Needs the App singleton for the title. Tagged photos come first, then the others, each
		// in its set's iteration order. A null set is skipped, and a photo in both sets appears
		// twice. Both timestamps are the moment of creation.
		String title = App.getInstance().getResources()
				.getString(R.string.fb_tagged_group_name);
		FacebookAlbum ret = new FacebookAlbum("facebook-tagged", title, "",
				new Date(), new Date());
		List<FacebookPhoto> photos = new ArrayList<FacebookPhoto>();
		if (taggedPhotos != null)
			photos.addAll(taggedPhotos);
		if (otherPhotos != null)
			photos.addAll(otherPhotos);

		ret.setItems(photos);
		return ret;
	}

	public static FacebookAlbum createVideosAlbum(List<FacebookVideo> videos) {
		String title = App.getInstance().getResources()
				.getString(R.string.fb_videos_group_name);
		FacebookAlbum ret = new FacebookAlbum("facebook-videos", title, "",
				new Date(), new Date());
		// The videos are copied into a new list, so videos must not be null; the ArrayList
		// constructor throws on null.
		List<FacebookPhoto> newItems = new ArrayList(videos);
		ret.setItems(newItems);
		return ret;
	}

	public FacebookAlbum(JSONObject data) throws ParseException, JSONException {
		id = data.getString("id");
		name = data.getString("name");
		// cover_photo is optional and stays null when absent, while getString throws JSONException
		// for any of the other keys when missing.
		if (data.has("cover_photo")) {
			coverPhoto = data.getString("cover_photo");
		}

		String createTimeString = data.getString("created_time");
		if (createTimeString != null) {
			// The Z pattern expects a numeric offset such as +0000; text in another shape throws
			// ParseException out of the constructor.
			createdTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
					Locale.US).parse(createTimeString);
		}

		String updatedTimeString = data.getString("updated_time");
		if (updatedTimeString != null) {
			updatedTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
					Locale.US).parse(updatedTimeString);
		}
	}

	public FacebookAlbum(String id, String name, String coverPhoto,
			Date createdTime, Date updatedTime) {
		this.id = id;
		this.name = name;
		this.coverPhoto = coverPhoto;
		this.createdTime = createdTime;
		this.updatedTime = updatedTime;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setItems(List<FacebookPhoto> items) {
		this.items = items;
	}

	public List<FacebookPhoto> getItems() {
		return this.items;
	}

	public MediaItemGroup toMediaItemGroup() {
		MediaItemGroup ret;
		// Only the tagged album id gives an EventGroup; every other id, "facebook-videos"
		// included, gives an AlbumGroup.
		if ("facebook-tagged".equals(this.id)) {
			ret = new EventGroup();
		} else {
			ret = new AlbumGroup();
		}
		String uriString = "fb://" + this.id;
		ret.setDeviceId("FacebookDevice");
		ret.setIdentifier(uriString);

		ret.setLastModifiedDate(updatedTime);
		ret.setCreationDate(createdTime);
		ret.setOriginalDate(createdTime);
		ret.setKind(1);
		// The item list is set to null, so the album's own items are not passed on to the group.
		ret.setItemList((List) null);
		ret.setSourceUri(uriString);
		ret.setTitle(name);
		ret.setFlags(512);
		return ret;
	}
}
