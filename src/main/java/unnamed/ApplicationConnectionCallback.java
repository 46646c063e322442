/*
 * Handles the result of a Cast launch or join request for a CastPlayer. On success it stores the
 * session id, creates and registers the control and caption channels, sends capabilities and
 * attaches the media player. It then tells the listener onLoaded when joining or onPaused when
 * launching. Any failure status is passed to the listener's onError.
 */
package unnamed;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.Cast.ApplicationConnectionResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

class ApplicationConnectionCallback implements ResultCallback
{
	final CastPlayer owner;
	
    ApplicationConnectionCallback(CastPlayer owner)
    {
        this.owner = owner;
    }

    public void onApplicationConnected(ApplicationConnectionResult result)
    {
        AppLog.info("RP-ChromeCast", "ConnectionResultCallback.onResult called");

        Status status = result.getStatus();

        if (status.isSuccess())
        {
            owner.sessionId = result.getSessionId();
            // The channels must exist before sendCapabilities below, which sends on the control
            // channel's namespace.
            owner.controlChannel = new ControlChannel(owner);
            owner.captionChannel = new CaptionChannel(owner);

			// Registration failures are only logged, and setup still goes on to send capabilities.
			try
			{
                Cast.CastApi.setMessageReceivedCallbacks(owner.apiClient, owner.controlChannel.getNamespace(), owner.controlChannel);
                Cast.CastApi.setMessageReceivedCallbacks(owner.apiClient, owner.captionChannel.getNamespace(), owner.captionChannel);
			}
			catch (Exception e)
			{
                AppLog.warning("RP-ChromeCast", "Exception while creating channel", e);
			}

			// A failure here returns early, so the listener gets onError and never onLoaded or
			// onPaused.
			try
			{
				owner.sendCapabilities();
				owner.attachMediaPlayer();
			}
			catch (Exception e)
			{
				owner.callback.onError(e);
				return;
			}

			if (owner.joinExisting)
				owner.callback.onLoaded();
			else
				owner.callback.onPaused();
		}
		else
		{
			owner.callback.onError(new Exception(status.toString()));
		}
	}

    @Override
    public void onResult(Result result) {
        onApplicationConnected((ApplicationConnectionResult) result);
    }
}
