package base.app.api.social;

import java.util.ArrayList;
import java.util.List;

/** The comments of one item as last loaded, or the error of the last load. */
public class CommentsResponse {
    private final List<StoryOwner> comments;
    private final Exception error;
    private final boolean loaded;

    public CommentsResponse(List<StoryOwner> comments, Exception error, boolean loaded) {
        this.comments = comments == null ? new ArrayList<StoryOwner>() : comments;
        this.error = error;
        this.loaded = loaded;
    }

    /** True once a load has answered. */
    public boolean hasData() {
        return loaded;
    }

    public List<StoryOwner> getComments() {
        return comments;
    }

    public Exception getError() {
        return error;
    }
}
