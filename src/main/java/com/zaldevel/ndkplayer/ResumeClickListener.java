/*
 * Dialog button handler that seeks the owner's video to the stored bookmark in milliseconds, then
 * starts playback.
 */
package com.zaldevel.ndkplayer;

import android.content.DialogInterface;

class ResumeClickListener implements DialogInterface.OnClickListener {
	private final MovieViewControl owner;
	final Integer bookmark;

	ResumeClickListener(MovieViewControl movieViewControl, Integer bookmark) {
		owner = movieViewControl;
		this.bookmark = bookmark;
	}

	public void onClick(DialogInterface dialog, int which) {
		owner.mVideoView.seekTo(bookmark);
		owner.mVideoView.start();
	}
}
