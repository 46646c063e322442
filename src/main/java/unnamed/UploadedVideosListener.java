package unnamed;

import java.util.List;

/**
 * Called once per fetch, from a worker thread. Null covers both failure and no videos.
 */
public interface UploadedVideosListener
{
    //
    // Methods
    //

    /**
     * onUploadedVideos
     * List of UploadedVideo items uploaded by the given user, or null on failure
     */
    void onUploadedVideos(List<UploadedVideo> uploadedVideos);
}
