/*
 * Parses one media entry of a feed attachment and accepts it only as a video: type "video", or
 * type "link" whose href or src is a video URL. A URL counts as video when it contains the fixed
 * path prefix, or when its host contains a VIDEO_HOSTS entry and its path contains a SHARE_PATHS
 * entry. A video entry also yields its VideoSource and length. Anything else makes parse throw
 * InvalidShareException.
 */
package unnamed;

import com.altarel.util.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareAttachment {
	
	/**
	 * Matched with contains, so any host containing one of these strings, such as a subdomain,
	 * also counts.
	 */
	private static final String[] VIDEO_HOSTS = { "vendor.example", "vendorone.example", "vendorbeta.example" };
	private static final String[] SHARE_PATHS = { "/share/", "/s/" };
	
	private String type;
	private URL href;
	private String alt;
	private VideoSource video;
	private URL src;
	private double value;
	
	public static ShareAttachment parse(JSONObject jsonObject) throws JSONException, InvalidShareException {
		if (!isValidAttachment(jsonObject)) {
			throw new InvalidShareException();
		}
		
		ShareAttachment newAttachment = new ShareAttachment();
		
		if (jsonObject.has("video")) {
			newAttachment.setVideo(
					VideoSource.parse(jsonObject.getJSONObject("video")));
			newAttachment.value = jsonObject.getJSONObject("video").optDouble("length", 0);
		}
		
		// getString throws JSONException for a missing key, so href, alt, type and src must all be
		// present even after validation passes.
		String href = jsonObject.getString("href");
		if (href != null) {
			newAttachment.setHref(new URL(href));
		}
		newAttachment.setAlt(jsonObject.getString("alt"));
		newAttachment.setType(jsonObject.getString("type"));
		
		String src = jsonObject.getString("src");
		if (src != null) {
			newAttachment.setSrc(new URL(src));
		}
		
		return newAttachment;
	}

	private static boolean isValidAttachment(JSONObject shareObject) {
		boolean result = false;
		boolean isVideoType = false;
		boolean isLinkType = false;
		boolean hasVideoUrl;
		try {
			// The raw "type" value is compared with equals, so only the exact lowercase strings
			// match.
			if (shareObject.has("type")
					&& "video".equals(shareObject.get("type"))) {
				isVideoType = true;
			}
			if (shareObject.has("type")
					&& "link".equals(shareObject.get("type"))) {
				isLinkType = true;
			}
			hasVideoUrl = hasVideoUrl(shareObject);
			// Traces: type "video" gives true whatever the URLs are; type "link" gives
			// hasVideoUrl; any other type, or no type, gives false. A JSONException leaves the
			// result false.
			result = isVideoType ? true : (isLinkType ? hasVideoUrl : isVideoType);
		} catch (JSONException e) {
		}
		
		return result;
	}

	/**
	 * If URL construction throws, the string is not a video URL.
	 */
	private static boolean isVideoUrl(String url) {
		boolean isVideoUrl = false;
		boolean isRealshare = false;
		URL netUrl;
		try {
			netUrl = new URL(url);
		} catch (Exception e) {
			return isVideoUrl;
		}
		// This substring decides alone, before the host and path checks.
		if (url.contains("videos.vendor.example/v/"))
		{
			isVideoUrl = true;
			return isVideoUrl;
		}
		
		String host = netUrl.getHost();
		for (String hostUrl : VIDEO_HOSTS) {
			// Once true it stays true, so the loop ORs all matches. For example, host
			// "m.vendor.example" with path "/s/abc" sets both isRealshare and isSharePath.
			isRealshare = isRealshare ? true : host.contains(hostUrl);
		}
		
		boolean isSharePath = false;
		for (String sharePath : SHARE_PATHS) {
			isSharePath = isSharePath ? true : netUrl.getPath().contains(sharePath);
		}
		
		isVideoUrl = isRealshare && isSharePath;
		return isVideoUrl;
	}

	private static boolean hasVideoUrl(JSONObject shareObject) throws JSONException {
		// href is checked first; src is consulted only when href is absent or not a video URL.
		boolean hasVideoUrl = shareObject.has("href") ? isVideoUrl(shareObject.get("href").toString()) : false; 
		if (!hasVideoUrl) {
			hasVideoUrl = shareObject.has("src") ? isVideoUrl(shareObject.get("src").toString()) : false;
		}
		return hasVideoUrl;
	}

	/** The video's length in seconds (the "length" of its video entry), 0 when not given. */
	public double getValue() {
		return value;
	}

	public URL getSrc() {
		return src;
	}
	
	public void setHref(URL href) {
		this.href = href;
	}
	
	public void setAlt(String alt) {
		this.alt = alt;
	}
	
	public void setVideo(VideoSource videoSource) {
		this.video = videoSource;
	}
	
	public VideoSource getVideo() {
		return video;
	}
	
	public void setSrc(URL src) {
		this.src = src;
	}
	
	public void setType(String type) {
		this.type = type;
	}

}
