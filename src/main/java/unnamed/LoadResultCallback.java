/*
 * Receives the outcome of CastPlayer.load and calls the listener's onMuteChanged with true on
 * failure, after logging the status, or with false on success. pendingLoad is cleared in every
 * case, even without a listener, so StatusUpdateListener can then treat an IDLE state as the end
 * of playback.
 */
package unnamed;

import com.google.android.gms.cast.RemoteMediaPlayer.MediaChannelResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

class LoadResultCallback implements ResultCallback
{
	final CastPlayer owner;
	
    LoadResultCallback(CastPlayer owner)
    {
        this.owner = owner;
    }

    public void onLoadResult(MediaChannelResult result)
    {
    	if (owner.callback != null)
        {
            boolean error = !result.getStatus().isSuccess();
            if (error)
            {
                AppLog.error("RP-ChromeCast", "Error while executing load request: " + result.getStatus().toString());
            }
            owner.callback.onMuteChanged(error);
        }
        owner.pendingLoad = null;
    }

    @Override
    public void onResult(Result result) {
        onLoadResult((MediaChannelResult) result);
    }
}
