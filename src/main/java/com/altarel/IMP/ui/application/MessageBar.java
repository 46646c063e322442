package com.altarel.IMP.ui.application;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a short message at the bottom of the screen; it may be called from any thread.
 */
public final class MessageBar
{
	private static MessageBar instance;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private MessageBar()
	{
	}

	public static synchronized MessageBar getInstance()
	{
		if (instance == null)
			instance = new MessageBar();

		return instance;
	}

	public void showMessage(final int resId)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(App.getInstance(), resId, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
