/*
 * Dialog cancel handler that calls the owner's empty onCompletion(), so playback is not started.
 */
package com.zaldevel.ndkplayer;

import android.content.DialogInterface;

class ResumeCancelListener implements
		DialogInterface.OnCancelListener {
	private final MovieViewControl owner;

	ResumeCancelListener(MovieViewControl movieViewControl) {
		owner = movieViewControl;
	}

	public void onCancel(DialogInterface dialog) {

		owner.onCompletion();
	}
}
