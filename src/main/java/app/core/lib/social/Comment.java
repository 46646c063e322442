package app.core.lib.social;

import org.json.JSONObject;

/**
 * A comment on a shared entity, as the cloud lists it: its id, text, author and creation time.
 */
public class Comment {
    private final String id;
    private final String text;
    private final String userId;
    private final String firstName;
    private final long createDate;

    public Comment(JSONObject json) {
        id = json.optString("id", null);
        text = json.optString("text", "");
        userId = json.optString("user_id", null);
        firstName = json.optString("first_name", null);
        createDate = json.optLong("create_date", 0L);
    }

    public String getId() { return id; }

    public String getText() { return text; }

    public String getUserId() { return userId; }

    public String getFirstName() { return firstName; }

    public long getCreateDate() { return createDate; }
}
