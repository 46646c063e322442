/*
 * Runs when a seek from CastPlayer.seek completes and re-sends the capabilities message whether or
 * not the seek succeeded; nothing happens without a listener, and a send error goes to the
 * listener's onError.
 */
package unnamed;

import com.google.android.gms.cast.RemoteMediaPlayer.MediaChannelResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

class SeekResultCallback implements ResultCallback
{
	final CastPlayer owner;
	
    SeekResultCallback(CastPlayer owner)
    {
        this.owner = owner;
    }

    public void onSeekResult(MediaChannelResult result)
    {
    	if (owner.callback != null)
    		try { owner.sendCapabilities(); } catch (Exception e) { owner.callback.onError(e); }
    }

    @Override
    public void onResult(Result result) {
        onSeekResult((MediaChannelResult) result);
    }
}
