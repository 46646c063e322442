/*
 * Sign-out dialog with a back button and a sign-out button. Signing out restarts device type 8,
 * dismisses the dialog and then reports the sign-out with code 13 and the origination read before
 * the restart. The back button and the Back key run an optional back action.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.altarel.RealPlayerCloud.R;

public class SignOutDialog extends BaseDialog implements View.OnClickListener
{
	private Button signOutButton;
	private Button backButton;
	private Runnable onBackAction;
	
	@Override
	public View createContentView(LayoutInflater inflater, Context context, Bundle savedInstanceState) 
	{
		View contentView = inflater.inflate(R.layout.sign_out_dialog, null);
		
		backButton = (Button)contentView.findViewById(R.id.back_button);
		// The back button must exist in this layout, unlike in SignInDialog where it is optional.
		backButton.setOnClickListener(this);
		if (DeviceType.getInstance().isPhone())
		{
			backButton.setText(R.string.sign_out);
		}
		signOutButton = (Button)contentView.findViewById(R.id.button_sign_out);
		signOutButton.setOnClickListener(this);		
		
		return contentView;
	}
	
	public void setOnBackAction(Runnable runnable)
	{
		onBackAction = runnable;
	}
	
	@Override
	public int getThemeId()
	{
		return isLargeScreen() ? R.style.Theme_Custom_Holo_VerticalSlidingDialog : R.style.Theme_Custom_Holo_HorizontalSlidingDialog_Fullscreen;
	}
	/**
	 * Origination is captured before the device restart, and the report is sent only after
	 * dismiss().
	 */
	protected void signOut()
	{
		int destination = MediaAnalytics.getInstance().getOrigination();
		MediaDevice cloudDevice = DeviceManager.getInstance().getDeviceByType(8);
		cloudDevice.onStart();
		dismiss();
		MediaAnalytics.getInstance().reportSignOut(13, destination);
	}

	@Override
	public void onClick(View view)
	{
		if (view == backButton)
		{
			if(onBackAction != null)
			{
				onBackAction.run();
			}
		}
		else if (view == signOutButton)
		{
			signOut();
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
	{
		// No action type is checked, so the back action runs for each Back key event delivered,
		// and Back is always consumed.
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				if (onBackAction != null)
				{
					onBackAction.run();
				}
				return true;
		}
		
		return false;
	}
}
