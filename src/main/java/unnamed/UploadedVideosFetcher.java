/*
 * Starts a Facebook request for videos by the given owners through FacebookManager, passing the
 * listener in by way of an UploadedVideosCallback2.
 */
package unnamed;

import com.facebook.RequestAsyncTask;

import java.util.List;

public class UploadedVideosFetcher
{
    //
    // Singleton
    //

    private static UploadedVideosFetcher instance = null;

    private UploadedVideosFetcher()
    {
    }

    public static UploadedVideosFetcher getInstance()
    {
        if (instance == null)
        {
            instance = new UploadedVideosFetcher();
        }
        return instance;
    }

    //
    // Methods
    //
    public RequestAsyncTask fetchUploadedVideos(List<String> ownerIds, UploadedVideosListener listener)
    {
        // Returns FacebookManager's request task as a handle to the running request; results reach
        // the listener later, on another thread.
        return FacebookManager.getInstance().fetchVideosByOwners(ownerIds, new UploadedVideosCallback2(this, listener));
    }
}
