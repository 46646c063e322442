package unnamed;

import java.util.List;

/**
 * Called once per fetch, from a worker thread. Null covers both failure and no posts.
 */
public interface SharedVideosListener
{
    //
    // Methods
    //

    /**
     * onSharedVideos
     * List of StreamItem video items shared by the given user, or null on failure
     */
    void onSharedVideos(List<StreamItem> sharedVideos);
}
