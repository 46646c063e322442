package com.zaldevel.ndkplayer;

import android.view.View;

/**
 * Check the MediaPlayer status every 250ms and hide the progress bar when
 * MediaPlayer starts to work.
 */
class PlayingChecker implements Runnable {
	private final MovieViewControl owner;

	PlayingChecker(MovieViewControl movieViewControl) {
		owner = movieViewControl;
	}

	/**
	 * Re-posts itself every 250 ms until playback starts. onPause and onError remove it through
	 * removeCallbacksAndMessages.
	 */
	public void run() {
		if (owner.mVideoView.isPlaying()) {
			owner.mProgressView.setVisibility(View.GONE);
		} else {
			owner.mHandler.postDelayed(owner.mPlayingChecker, 250);
		}
	}
}
