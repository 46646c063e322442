/*
 * Parses each message received on the control namespace as JSON and forwards speed-test results to
 * the listener. Only messages whose type equals the SPEED_TEST_DONE enum name become a
 * CastStatusInfo passed to onStatusChanged, and all other types are ignored. Parse and handling
 * errors are logged.
 */
package unnamed;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

import org.json.JSONObject;

class ControlChannel implements Cast.MessageReceivedCallback
{
	final CastPlayer owner;
	
    ControlChannel(CastPlayer owner)
    {
        this.owner = owner;
    }

	public String getNamespace()
	{
		return "urn:x-cast:cloudcast.control";
	}

	@Override
	public void onMessageReceived(CastDevice castDevice, String namespace, String message)
	{
		AppLog.debug("RP-ChromeCast", "onMessageReceived: " + message);

		try
		{
			JSONObject json = new JSONObject(message);
			if (json.has("type"))
			{
				String type = json.getString("type");
                if (type.equals(SpeedTestEvent.SPEED_TEST_DONE.name()))
                {
                    CastStatusInfo st = new CastStatusInfo(json);
                    owner.callback.onStatusChanged(st);
                }
			}
		}
		catch (Exception e)
		{
			AppLog.warning("RP-ChromeCast", e.getMessage(), e);
		}
	}
}
