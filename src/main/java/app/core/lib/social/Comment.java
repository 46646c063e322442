package app.core.lib.social;

import base.app.api.social.StoryOwner;

import org.json.JSONObject;

import java.util.Date;

/**
 * A comment on a shared entity, as the cloud lists it: its id, text, author and creation time
 * (id, text, user_id, first_name, last_name, avatar_url, create_date in ms).
 */
public class Comment extends StoryOwner {
    private final long createDate;

    public Comment(JSONObject o) {
        super(o.optString("id", null), o.optString("text", ""), o.optString("user_id", null), o.optString("first_name", null),
                o.optString("last_name", null), o.isNull("avatar_url") ? null : new com.altarel.util.URL(o.optString("avatar_url")), new Date(o.optLong("create_date", 0)));
        createDate = o.optLong("create_date", 0L);
    }

    public long getCreateDate() { return createDate; }
}
