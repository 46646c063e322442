/*
 * Gives the caption namespace that CastPlayer registers and sends caption commands on; messages
 * arriving from the receiver on it are ignored.
 */
package unnamed;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

class CaptionChannel implements Cast.MessageReceivedCallback
{
	final CastPlayer owner;
	
    CaptionChannel(CastPlayer owner)
    {
        this.owner = owner;
    }

	public String getNamespace()
	{
		return "urn:x-cast:cloudcast.caption";
	}

	@Override
	public void onMessageReceived(CastDevice castDevice, String namespace, String message)
	{
	}
}
