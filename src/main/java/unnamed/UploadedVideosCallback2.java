/*
 * Receives the completed Facebook owner-videos request and hands the response to an
 * UploadedVideosResponseTask on a new thread.
 */
package unnamed;

import com.facebook.Request;
import com.facebook.Response;

class UploadedVideosCallback2 implements Request.Callback
{
    //
    // Members
    //
    final UploadedVideosFetcher owner;
    final UploadedVideosListener listener;

    //
    // 'Structors
    //

    UploadedVideosCallback2(UploadedVideosFetcher owner, UploadedVideosListener listener)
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
        new Thread(new UploadedVideosResponseTask(this, response), "Get facebook uploaded videos thread").start();
    }
}
