package app.core.lib.social;

import base.app.api.social.StoryOwner;

import org.json.JSONObject;

import java.util.Date;

/** A comment as the cloud lists it (id, text, user_id, first_name, last_name, avatar_url, create_date in ms). */
public class Comment extends StoryOwner {
    public Comment(JSONObject o) {
        super(o.optString("id", null), o.optString("text", ""), o.optString("user_id", null), o.optString("first_name", null),
                o.optString("last_name", null), o.isNull("avatar_url") ? null : new com.altarel.util.URL(o.optString("avatar_url")), new Date(o.optLong("create_date", 0)));
    }
}
