package unnamed;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.util.HashMap;

/**
 * Device that can play, upload, delete, rename and browse nothing. It only goes through the state
 * changes below.
 */
public class ScratchpadDevice extends MediaDevice 
{
	/** Scratchpad device */
	public ScratchpadDevice(Context context)
	{
		super(context, 8192, "scratchpad", "Scratchpad", 1);
		setAttribute(Boolean.TRUE, "dev.prop.autoconnect");
	}
	
	@Override
	public void onStart()
	{
		// Returns state 3 to 0, so that a later fetchDetails runs again.
		if (getState2() == 3) setState(0);
	}
	
	@Override
	public void fetchDetails(HashMap<String, Object> settings, DeviceErrorCallback callback)
	{
		// Returns at once when already in state 3. Otherwise it sets state 3 and reports to the
		// callback with a null exception.
		if (getState2() == 3) return;
		
		setState(3);
		if (callback != null) callback.onError(this, null);
	}
	
	/** If true, the device can play the provided content. */
	@Override
	public boolean canPlay(MediaItem item)
	{
		return false;
	}
	
	/** If true, the device can play the provided group. */
	@Override
	public boolean canPlayGroup(MediaItemGroup group)
	{
		return false;
	}
	
	//////////// DEVICE AUTOCONNCET ////////////
	
	/** Try to connect this device if auto-connect is on and the device is not connected. */
	private void connectIfAutoConnect()
	{
		// Only devices in state 0 or 1 are connected.
		if (getState2() > 1) return;
		
		// The test is by identity, so only the Boolean.TRUE instance counts as on.
		boolean enabled = getAttribute("dev.prop.enabled") == Boolean.TRUE;
		boolean autoConnect = getAttribute("dev.prop.autoconnect") == Boolean.TRUE;
		if (enabled && autoConnect) fetchDetails(null, null);
	}
	
	@Override
	protected void onAttributeChanged(Object value, String name)
	{
		if (name.equals("dev.prop.enabled"))
		{
			if (value == Boolean.TRUE) connectIfAutoConnect();
			else onStart();
		}
	}
	
	
	
	
	
	//////////// DEVICE PERMISSIONS ////////////
	
	@Override public boolean canUpload(MediaItem item) { return false; }
	@Override public boolean canDelete(MediaItem item) { return false; }
	@Override public boolean canRename(MediaItem item) { return false; }
	@Override public boolean canBrowse(MediaItem item) { return false; }
}
