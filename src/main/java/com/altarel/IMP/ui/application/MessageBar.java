package com.altarel.IMP.ui.application;

import unnamed.InterruptionNotifier;

/**
 * The newer screens' name for InterruptionNotifier's short on-screen message, taken by resource
 * id; it may be called from any thread.
 */
public final class MessageBar extends InterruptionNotifier
{
	private static MessageBar instance;

	public static synchronized MessageBar getInstance()
	{
		if (instance == null)
			instance = new MessageBar();

		return instance;
	}

	public void showMessage(int resId)
	{
		showMessageRes(resId);
	}
}
