/*
 * Dialog button handler that starts the owner's video from its current position, without seeking.
 */
package com.zaldevel.ndkplayer;

import android.content.DialogInterface;

class RestartClickListener implements DialogInterface.OnClickListener {
	private final MovieViewControl owner;

	RestartClickListener(MovieViewControl movieViewControl) {
		owner = movieViewControl;
	}

	public void onClick(DialogInterface dialog, int which) {
		owner.mVideoView.start();
	}
}
