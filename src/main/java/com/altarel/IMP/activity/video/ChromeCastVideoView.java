/*
 * Shows a thumbnail and optional title bar in place of a video while media plays on a cast
 * receiver, and forwards each playback command to the ChromeController singleton. setDataSource
 * only stores the URI and start position; start() sends them to the controller, plays, then shows
 * the item's thumbnail. Position, duration and volume are read from the controller, and the last
 * good position and duration are cached for when it throws DeviceException. Play state is kept
 * locally in paused, which pause(), setIsPlaying and onCastPlaybackStarted update. The methods
 * after the BaseVideoView marker map that interface onto the VideoPlayer ones.
 */
package com.altarel.IMP.activity.video;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.RealPlayerCloud.R;
import com.altarel.IMP.activity.video.subtitles.Subtitle;

import unnamed.AppLog;
import unnamed.ChromeController;
import com.altarel.IMP.device.DeviceException;
import unnamed.PlaybackControl;
import unnamed.PlaybackReadyListener;
import unnamed.SubtitleManager;
import unnamed.SubtitleTrack;
import com.altarel.util.URL;
import unnamed.VideoPlayer;
import unnamed.VideoZoomController;
import unnamed.VolumeControl;

public class ChromeCastVideoView
		extends RelativeLayout
		implements VideoPlayer, BaseVideoView, VolumeControl {

	/**
	 * Last values read from the controller, both zero until the first good read; they are returned
	 * whenever the controller throws DeviceException.
	 */
	private int lastPosition = 0, lastDuration = 0;
	/**
	 * Time of the last volume change sent to the receiver, which setVolume uses to send at most
	 * one change per 100 ms; zero means setVolume has not been called yet.
	 */
	private long lastVolumeTime = 0;
	private MediaPlayer.OnCompletionListener completionListener;
	/**
	 * Local play state read by isPlaying() and passed to seekTo. pause() sets it; setIsPlaying and
	 * onCastPlaybackStarted can clear it.
	 */
	private boolean paused = true;
	private PlaybackReadyListener playbackReadyListener;
	/**
	 * videoUri and startPosition are only stored by setDataSource and reach the controller when
	 * start() runs.
	 */
	private Uri videoUri;
	private int startPosition;
	private PlaybackControl playbackListener;
	private ImageView thumbnailView;
	private View titleBarView;
	private TextView titleBarText;
	private MediaItem mediaItem;


	public ChromeCastVideoView(Context context) {
		super(context);
		init(context);
	}

	public ChromeCastVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ChromeCastVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * All three constructors call this, so the thumbnail and title bar fields are set before any
	 * other method can run; the layout is inflated into this RelativeLayout itself.
	 */
	private void init(Context context) {
		AppLog.debug("RP-ChromeCast", "Initializing ChromeCast view.");

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.chromecast_layout, this);

		thumbnailView = (ImageView)v.findViewById(R.id.chromeCastThumbnail);
		titleBarView =  v.findViewById(R.id.chromeCastTextBar);
		titleBarText =  (TextView)v.findViewById(R.id.chromeCastTextBarText);
	}

	private void updateThumbnail() {
		// Prefers the item given through setMediaItem and otherwise uses the controller's current
		// item; the thumbnail replaces any image set through setPlaceholderImageURL.
		MediaItem item = mediaItem != null ? mediaItem : ChromeController.getInstance().getCurrentMediaItem();
		URL thumbnailUrl = item.getThumbnailUrl();
		thumbnailView.setVisibility(VISIBLE);
		thumbnailView.setContentMode(2);
		thumbnailView.setPlaceholderContentMode(1);
		thumbnailView.setImageURL(thumbnailUrl);
	}

	@Override
	public void prepare() {
		// Only writes a log line; onDestroy calls this method too.
		AppLog.debug("RP-ChromeCast", "chromecast: on destroy.");
	}

	@Override
	public void setDataSource(Uri vUri, int currentPosition) {
		this.videoUri = vUri;
		this.startPosition = currentPosition;
	}

	@Override
	public void setVideoSource(SubtitleTrack subTrack) {
		// When the controller does not accept the track, the manager's selection is cleared so no
		// subtitle track stays marked as chosen.
		if (!ChromeController.getInstance().setSubtitle(subTrack)) {
			SubtitleManager.getInstance().setSelected((SubtitleTrack) null);
		}
	}

	@Override
	public void setPlaybackState(boolean isPlaying, int position) {
		// The seek runs before start or pause, so seekTo sends the paused flag as it stood before
		// this call.
		seekTo(position);

		if (isPlaying) {
			start();
		} else {
			pause();
		}
	}

	@Override
	public void enableHLSPlaybackMode() {

	}

	@Override
	public void reset() {
		pause();
	}

	@Override
	public boolean isSeekable() {
		return true;
	}

	/**
	 * Calls show on the playback listener, then the ready listener, then onPause2 on the playback
	 * listener, skipping any null listener, and finally clears paused so isPlaying returns true.
	 */
	public void onCastPlaybackStarted() {
		if (playbackListener != null)
			playbackListener.show();
		if (playbackReadyListener != null)
			playbackReadyListener.onPlaybackReady();
		if (playbackListener != null)
			playbackListener.onPause2();

		paused = false;
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public boolean isBuffering() {
		return true;
	}

	@Override
	public int getCurrentPosition() {
		try {
			// The controller's position is narrowed to int and cached; on DeviceException the
			// cached value is returned instead.
			lastPosition = (int) ChromeController.getInstance().getPosition();
			return lastPosition;
		}
		catch (DeviceException e) {
			AppLog.debug("RP-ChromeCast", "+returning position: " + lastPosition);
			return lastPosition;
		}
	}

	@Override
	public int getDuration() {
		try {
			int duration = (int) ChromeController.getInstance().getDuration();
			// A non-positive reading keeps the earlier duration: a cached 120000 followed by a
			// reported 0 still returns 120000.
			if (duration > 0)
				lastDuration = duration;
			return lastDuration;
		}
		catch (DeviceException e) {
			AppLog.debug("RP-ChromeCast", "*returning duration: " + lastDuration);
			return lastDuration;
		}
	}

	@Override
	public int getMaxVolume() {
		return 100;
	}

	@Override
	public VideoZoomController getVideoViewZoomController() {
		return null;
	}

	@Override
	public int getVolume() {
		// Scales to the 0 to 100 range that getMaxVolume reports, truncating: 0.357 gives 35.
		return (int) (ChromeController.getInstance().getVolume() * 100d);
	}

	/**
	 * Notifies the completion listener that playback has ended.
	 */
	public void notifyCompletion() {
		// Passes null as the MediaPlayer because no local player exists here.
		if (completionListener != null)
			completionListener.onCompletion(null);
	}

	@Override
	public boolean isPlaying() {
		return !paused;
	}

	public void setIsPlaying(boolean b) {
		paused = !b;
	}

	public void setLastKnownStreamDuration(int duration) {
		lastDuration = duration;
	}

	public void setMediaController(MediaController controller) {
	}

	@Override
	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener) {
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
		this.completionListener = completionListener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener errorListener) {
	}

	public void setOnPlaybackListener(PlaybackControl client) {
		this.playbackListener = client;
	}

	@Override
	public void setOnPlaybackReadyListener(PlaybackReadyListener client) {
		playbackReadyListener = client;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width;
		int height;

		int orientation = App.getInstance().getResources().getConfiguration().orientation;

		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Orientation comes from the application's resources. Portrait gives a square at 70% of
		// the available width, so 1080 gives 756 by 756; landscape is 70% of the available height
		// tall and 60% of it wide, so 600 gives 420 tall by 360 wide.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {

			width = (int)(maxWidth * 0.7F);
			height = width;
		} else {

			height = (int)(maxHeight * 0.7F);
			width = (int)(maxHeight * 0.6F);
		}

		// The original measure modes are kept and now apply to the reduced sizes.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec));
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec));

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void pause() {
		ChromeController.getInstance().pause();
		paused = true;
	}

	@Override
	public void seekTo(int progress) {

		AppLog.debug("RP-VideoPlayer", "chromecast: seeking to:" + progress);
		try {
			// The local paused flag is sent with the target position; any exception, including one
			// from the listener's release call, is logged and not rethrown.
			ChromeController.getInstance().seekTo(progress, paused);
			playbackListener.release();
		}
		catch (Exception e) {
			AppLog.warning("RP-ChromeCast", "SeekTo failed!", e);
		}
	}

	@Override
	public void setVolume(int volumeLevel) {

		// The first call only records the time and sends nothing. With calls at 1000, 1050 and
		// 1150 ms, only the last is sent, since 1150 minus 1000 exceeds 100, and a level of 40
		// goes out as 0.4. A skipped level is never sent later.
		if (lastVolumeTime == 0) {
			lastVolumeTime = System.currentTimeMillis();
		}

		long currentTimeMillis = System.currentTimeMillis();
		if (currentTimeMillis - lastVolumeTime > 100) {
		ChromeController.getInstance().setReceiverVolume(volumeLevel / 100d);
			lastVolumeTime = currentTimeMillis;
		}
	}

	/** The item being cast; its thumbnail shows while casting. Null falls back to the controller's item. */
	public void setMediaItem(MediaItem item) {
		mediaItem = item;
	}

	public void setTitleBarText(String titleBarText) {

		if (titleBarText != null) {
			this.titleBarText.setText(titleBarText);
			this.titleBarView.setVisibility(View.VISIBLE);
		} else {
			this.titleBarView.setVisibility(View.GONE);
		}
	}

	@Override
	public void start() {

		try {
			// Every start sends the stored URI and start position before play; an exception from
			// any step is logged and skips the steps after it.
			ChromeController.getInstance().setUriToPlay(videoUri, startPosition);
			ChromeController.getInstance().play();
			updateThumbnail();
		}
		catch (Exception e) {
			AppLog.warning("RP-ChromeCast", e.getMessage(), e);
		}
	}

	@Override
	public void stopPlayback() {

		try {
			// Failures while disconnecting are only logged.
			ChromeController.getInstance().disconnect();
		} catch (Exception e) {
			AppLog.warning("RP-ChromeCast", e.getMessage(), e);
		}
	}
	// BaseVideoView: the same operations under the names the newer pages use

	/** The delivery type does not matter to the cast device; playback starts from the beginning. */
	@Override
	public void setVideoURI(Uri uri, int deliveryType) {
		setDataSource(uri, 0);
	}

	@Override
	public void setOnPlaybackListener(OnPlaybackListener listener) {
		// Wraps the BaseVideoView listener so the PlaybackControl overload can store it; null
		// clears the stored listener.
		setOnPlaybackListener(listener != null ? new PlaybackListenerControl(listener) : null);
	}

	@Override
	public void onDestroy() {
		prepare();
	}

	@Override
	public void suspendPlayer() {
		reset();
	}

	/** The last known duration, used while the device does not report one. */
	@Override
	public int getDefaultDuration() {
		return lastDuration;
	}

	@Override
	public void setDefaultDuration(int defaultDuration) {
		setLastKnownStreamDuration(defaultDuration);
	}

	@Override
	public boolean isPlaybackReady() {
		// Always true, since isSeekable always returns true.
		return isSeekable();
	}

	/** Shown in place of the video while it plays on the cast device; null hides it. */
	@Override
	public void setPlaceholderImageURL(URL url) {
		thumbnailView.setVisibility(url != null ? VISIBLE : GONE);
		thumbnailView.setImageURL(url);
	}

	@Override
	public void useHLSPlaybackMode() {
		enableHLSPlaybackMode();
	}

	@Override
	public boolean isHLSPlaybackMode() {
		// Always false, since isReady always returns false.
		return isReady();
	}

	@Override
	public boolean isUseVolumeController() {
		// Always true, since isBuffering always returns true.
		return isBuffering();
	}

	@Override
	public void restart(boolean playing, int position) {
		setPlaybackState(playing, position);
	}

	/** The cast device keeps its own player; there is no local one to reset. */
	@Override
	public boolean resetMediaPlayer(MediaPlayer mp) {
		return false;
	}

	@Override
	public void loadSubtitles(Subtitle subtitle) {
		// A null subtitle sends a null track to setVideoSource; otherwise the subtitle's file and
		// language form the track.
		setVideoSource(subtitle != null ? new SubtitleTrack(subtitle.getFile(), subtitle.getLang()) : null);
	}
}
