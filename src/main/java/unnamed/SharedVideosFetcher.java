/*
 * Starts a Facebook stream-post request for the given owners through FacebookManager, passing the
 * listener in by way of a SharedVideosCallback2.
 */
package unnamed;

import com.facebook.RequestAsyncTask;

import java.util.List;

public class SharedVideosFetcher
{
    //
    // Singleton
    //

    private static SharedVideosFetcher instance = null;

    private SharedVideosFetcher()
    {
    }

    public static SharedVideosFetcher getInstance()
    {
        if (instance == null)
        {
            instance = new SharedVideosFetcher();
        }
        return instance;
    }

    //
    // Methods
    //
    public RequestAsyncTask fetchSharedVideos(List<String> ownerIds, SharedVideosListener listener)
    {
        // Returns FacebookManager's request task as a handle to the running request; results reach
        // the listener later, on another thread.
        return FacebookManager.getInstance().fetchStreamPosts(ownerIds, new SharedVideosCallback2(this, listener));
    }
}
