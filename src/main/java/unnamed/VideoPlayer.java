/*
 * Declares the player operations used for video playback: data source and subtitle setup; prepare,
 * start, pause, seek, stop and reset; position, duration and state queries; a zoom controller; and
 * buffering and readiness listeners.
 */
package unnamed;

import android.media.MediaPlayer;
import android.net.Uri;

public abstract interface VideoPlayer 
{
	public abstract void enableHLSPlaybackMode();
	
	public abstract boolean isReady();
	
	public abstract boolean isBuffering();
	
	public abstract void reset();
	
	public abstract boolean isSeekable();
	
	public abstract void prepare() ;
	
	public abstract int getCurrentPosition() ;
	
	public abstract int getDuration() ;
	
	public abstract VideoZoomController getVideoViewZoomController();
	
	public abstract boolean isPlaying();
	
	public abstract void pause();
	
	public abstract void seekTo(int aPosition);
	
	public abstract void setDataSource(Uri uri, int flags) ;
	
	public abstract void setVideoSource(SubtitleTrack subtitle);
	
	public abstract void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener);
	
	public abstract void setOnPlaybackReadyListener(PlaybackReadyListener listener);
	
	/**
	 * Sets the playing state and the position in one call.
	 */
	public abstract void setPlaybackState(boolean isPlaying, int aPosition);
	
	public abstract void start();
	
	public abstract void stopPlayback();

}
