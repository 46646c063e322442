/*
 * Declares show, hide, load by title, pause, resume and stop hooks, and release for a playback
 * control.
 */
package unnamed;

public interface PlaybackControl 
{
	public abstract void show();
	
	public abstract void load(String aTitle);
	
	public abstract void hide();
	
	public abstract void onPause2();
	
	public abstract void onResume2();
	
	public abstract void onStop2();
	
	public abstract void release() ;
}
