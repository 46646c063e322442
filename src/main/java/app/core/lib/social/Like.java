package app.core.lib.social;

/** One like of a shared item: the id of the user who liked it. */
public class Like {
    private final String userId;

    public Like(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
