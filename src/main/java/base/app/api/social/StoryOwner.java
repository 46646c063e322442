package base.app.api.social;

import com.altarel.IMP.device.User;
import com.altarel.util.URL;

import java.util.Date;

/** One comment on a shared item: its text, when it was written and by whom. */
public class StoryOwner {
    protected String id;
    protected String text;
    protected String userId;
    protected String firstName;
    protected String lastName;
    protected URL imageUrl;
    protected Date timestamp;

    public StoryOwner(String id, String text, String userId, String firstName, String lastName, URL imageUrl, Date timestamp) {
        this.id = id;
        this.text = text;
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.imageUrl = imageUrl;
        this.timestamp = timestamp;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /** The name shown for the writer: first and last name, else the user id. */
    public String getDisplayName() {
        String name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
        return name.length() > 0 ? name : userId;
    }

    public URL getImageUrl() {
        return imageUrl;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /** True when the signed-in user wrote it. */
    public boolean isOwnedBy(User user) {
        return user != null && userId != null && userId.equals(user.getUserId());
    }
}
