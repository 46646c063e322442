/*
 * Receives the completed Facebook stream-post request and hands the response to a
 * SharedVideosResponseTask on a new thread.
 */
package unnamed;

import com.facebook.Request;
import com.facebook.Response;

class SharedVideosCallback2 implements Request.Callback
{
    //
    // Members
    //
    final SharedVideosFetcher owner;
    final SharedVideosListener listener;

    //
    // 'Structors
    //

    SharedVideosCallback2(SharedVideosFetcher owner, SharedVideosListener listener)
    {
        this.owner = owner;
        this.listener = listener;
    }

    //
    // Request.Callback
    //

    @Override
    public void onCompleted(final Response response)
    {
        // Each completion starts its own named thread, so the listener runs on that thread, not on
        // the thread delivering onCompleted.
        new Thread(new SharedVideosResponseTask(this, response), "Get facebook shared videos thread").start();
    }
}
