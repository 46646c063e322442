package app.core.lib.social;

import org.json.JSONObject;

/**
 * A like on a shared entity, as the cloud lists it: the user who liked it.
 */
public class Like {
    private final String userId;
    private final String firstName;

    public Like(JSONObject json) {
        userId = json.optString("user_id", null);
        firstName = json.optString("first_name", null);
    }

    /** A like known only by the user's id (the likes list gives ids). */
    public Like(String userId) {
        this.userId = userId;
        this.firstName = null;
    }

    public String getUserId() { return userId; }

    public String getFirstName() { return firstName; }
}
