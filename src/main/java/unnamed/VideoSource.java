/*
 * Holds a video's source URL and source type parsed from JSON. Both "source_url" and "source_type"
 * must be present, because getString throws JSONException for a missing key.
 */
package unnamed;

import com.altarel.util.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoSource {

	private URL sourceUrl;
	private String sourceType;
	
	public static VideoSource parse(JSONObject jsonObject) throws JSONException {
		VideoSource resultObject = new VideoSource();
		String sourceUrl = jsonObject.getString("source_url");
		if (sourceUrl != null) {
			resultObject.setSourceUrl(new URL(sourceUrl));
		}
		resultObject.setSourceType(jsonObject.getString("source_type"));
		return resultObject;
	}
	
	public URL getSourceUrl() {
		return sourceUrl;
	}
	
	public void setSourceUrl(URL sourceUrl) {
		this.sourceUrl = sourceUrl;
	}
	
	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}
}
