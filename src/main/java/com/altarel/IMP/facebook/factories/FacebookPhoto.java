/*
 * Parses one photo object of the Graph API into immutable fields. Only id is required; a missing
 * id makes the constructor throw JSONException.
 */
package com.altarel.IMP.facebook.factories;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** One photo of a Facebook album, as the Graph API describes it. */
public class FacebookPhoto {
    private final String id;
    private final String name;
    private final String picture;
    private final String source;
    private final Date createdTime;

    public FacebookPhoto(JSONObject data) throws ParseException, JSONException {
        id = data.getString("id");
        // A missing name becomes an empty string, while a missing picture or source URL stays
        // null.
        name = data.optString("name", "");
        picture = data.optString("picture", null);
        source = data.optString("source", null);
        String created = data.optString("created_time", null);
        // The pattern's Z takes an offset such as +0000; a time in any other form makes the
        // constructor throw ParseException.
        createdTime = created == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(created);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The thumbnail URL. */
    public String getPicture() {
        return picture;
    }

    /** The full-size media URL. */
    public String getSource() {
        return source;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use the id alone, so a FacebookVideo equals a photo with the same id.
        return o instanceof FacebookPhoto && id.equals(((FacebookPhoto) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
