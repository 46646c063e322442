/*
 * Subclasses the platform media player but sends playback work to a native peer through JNI, and
 * delivers that peer's events to the standard listener interfaces plus a subtitle listener. The
 * constructor loads the native library, creates the peer, then starts a thread whose run() blocks
 * in the native notify loop. The static postEventFromNative and displaySubtitleFromNative turn
 * their arguments into Messages for an EventHandler bound to a Looper, so listener callbacks run
 * on that Looper's thread rather than on the notify thread. Wake-lock and keep-screen-on state
 * follow start, pause, stop, completion, error and release. The inner equalizer encodes each
 * command as a Parcel of service id, command id and arguments and passes it to native_invoke.
 */
package com.zaldevel.ndkplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class HelixMediaPlayer extends MediaPlayer 
	implements Runnable
{

	// properties
	private HelixEqualizer mEqualizer = null;
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Set from arg1 of MEDIA_SEEK_COMPLETE, but only while a seek-complete listener is registered,
	 * so it stays 0 or stale without one.
	 */
	int mSeekDonePos = 0;
	
	// constants references to notifier module notifications
	private static final int MEDIA_NOP = 0;
	/**
	 * Matched against msg.what in EventHandler.handleMessage; displaySubtitleFromNative posts
	 * MEDIA_SUBTITLE itself.
	 */
	private static final int MEDIA_PREPARED = 1;
	private static final int MEDIA_PLAYBACK_COMPLETE = 2;
	private static final int MEDIA_BUFFERING_UPDATE = 3;
	private static final int MEDIA_SEEK_COMPLETE = 4;
	private static final int MEDIA_SET_VIDEO_SIZE = 5;
	private static final int MEDIA_ERROR = 100;
	private static final int MEDIA_INFO = 200;
	private static final int MEDIA_SUBTITLE = 99;
	
	// internal helix service ids
	private static final int HELIX_SERVICE_GETPLAYERINFO = 200;
	/**
	 * Written as the first int of every equalizer Parcel; EQ covers band commands and VOL covers
	 * the pre-amp gain.
	 */
	private static final int HELIX_SERVICE_EQ = 201;
	private static final int HELIX_SERVICE_VOL = 202;
	
	// equalizer and volume command ids
	private static final int TRANSACTION_AUDIO_EQUALIZER_ENABLE = 100; 
	/**
	 * Written as the second int of an equalizer Parcel, right after the service id.
	 */
	private static final int TRANSACTION_AUDIO_EQUALIZER_DISABLE = 101; 
	private static final int TRANSACTION_AUDIO_EQUALIZER_GET_PROPERTY_ALL = 102; 
	private static final int TRANSACTION_AUDIO_EQUALIZER_SET_PROPERTY_ALL = 103; 
	private static final int TRANSACTION_AUDIO_EQUALIZER_GET_PROPERTY_BAND_GAIN = 104;
	private static final int TRANSACTION_AUDIO_EQUALIZER_SET_PROPERTY_BAND_GAIN = 105;
	private static final int TRANSACTION_AUDIO_EQUALIZER_GET_PROPERTY_BANDS_NUM = 106;
	private static final int TRANSACTION_AUDIO_EQUALIZER_SET_PROPERTY_BANDS_NUM = 107; 
	private static final int TRANSACTION_AUDIO_VOLUME_GET = 108;  
	private static final int TRANSACTION_AUDIO_VOLUME_SET = 109; 

	/**
	 * Sent as the band id in place of an index by SetBassGain and SetTrebleGain, with no check
	 * against TotalBands.
	 */
	private static final int BASSBAND = 128;
	private static final int TREBLEBAND = 129;
	
	// tag for trace log
	private static final String TAG = "HelixMediaPlayer";
	
	// properties
	private EventHandler mEventHandler;
	/**
	 * Filled from LibraryLoader.getPath() right after the library loads.
	 */
	private String mAppPath; // path to helix libs and items
	/**
	 * True selects SURFACE_TYPE_PUSH_BUFFERS for the display holder, false selects
	 * SURFACE_TYPE_NORMAL.
	 */
	private boolean mSurfaceHWMode;
	private Surface mSurface;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Runs run(), which stays inside run_notify until the native loop returns; release() waits on
	 * it.
	 */
	private Thread mNotifyThread;
	private String mToken;
	
	/**
	 * The screen is kept on only while both this and mScreenOnWhilePlaying are true.
	 */
	private boolean mStayAwake;
    private boolean mScreenOnWhilePlaying;

	
	private Context mContext = null;
	
	
	// client notification 
	MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
	MediaPlayer.OnCompletionListener mOnCompletionListener;
	MediaPlayer.OnErrorListener mOnErrorListener;
	
	MediaPlayer.OnInfoListener mOnInfoListener;
	MediaPlayer.OnPreparedListener mOnPreparedListener;
	MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
	
	MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
	OnSubtitleListener mOnSubtitleListener;
	
	// video dimensions
	int mVideoWidth = 0;
	int mVideoHeight = 0;
	
	// native library ref
	int mNativeMediaPlayer; // value is updated by native code
	private int mNativeSurfaceHolder;
	private int mNativeMsgQueue;
	/**
	 * Read by run() on the notify thread and passed to run_notify.
	 */
	private int mNativeNotifyQueue;
	private int mNativeAudioSink;

	// constructor
	public HelixMediaPlayer(Context context) {
		// Steps run in a fixed order: the handler exists before the peer can post events, the
		// library is loaded and native_init has run before native_setup or any other native call,
		// and the notify thread starts only after the peer is set up.
		mContext = context;
		
		// use the current thread's Looper, else the main one, for the event handler
		Looper looper;
		// Looper.myLooper() is null on a thread without a Looper, so the main Looper is used
		// instead; if mEventHandler ends up null, posted events are dropped.
		if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
		
		// Built before the native peer exists; it only keeps a back-reference and sends nothing
		// until one of its methods is called.
		mEqualizer = new HelixEqualizer(this);
		
		loadNativeLibrary();
		// create native peer
		native_setup(new WeakReference<HelixMediaPlayer>(this));
		
		// create and start listener thread
		mNotifyThread = new Thread(this);
		// The thread calls run(), which hands mNativeNotifyQueue to the blocking native notify
		// loop.
		mNotifyThread.start();
		
		// default HW acceleration off
		this.setPreference("HWAcceleration", "0");

	}
	
	// dispatches native events to the registered listeners
	class EventHandler extends Handler
	{
		private HelixMediaPlayer mMediaPlayer;
		
		public EventHandler(HelixMediaPlayer mp, Looper looper){
			super(looper);
			mMediaPlayer = mp;
		}
		
		/**
		 * Runs on the Looper given to the constructor, so each listener below is called on that
		 * thread.
		 */
		@Override
        public void handleMessage(Message msg) {
			// Once the native reference has gone back to 0, queued events are logged and dropped
			// instead of reaching listeners of a released player.
			if (mMediaPlayer.mNativeMediaPlayer == 0) {
				Log.w(TAG, "mediaplayer went away with unhandled events");
				return;
			}
			
			switch(msg.what){
			case MEDIA_NOP:
				break;
			case MEDIA_PREPARED:
				if(mOnPreparedListener != null)
				{
					mOnPreparedListener.onPrepared(mMediaPlayer);
				}
				break;
			case MEDIA_BUFFERING_UPDATE:
				if (mOnBufferingUpdateListener != null)
				{
					mOnBufferingUpdateListener.onBufferingUpdate(mMediaPlayer, msg.arg1);
				}
				break;
			case MEDIA_PLAYBACK_COMPLETE:
				if(mOnCompletionListener != null)
				{
					mOnCompletionListener.onCompletion(mMediaPlayer);
				}
				// Playback ended, so the wake lock is released and keep-screen-on is turned off.
				stayAwake(false);
				break;
			case MEDIA_SEEK_COMPLETE:
				if(mOnSeekCompleteListener != null)
				{
					// Assigned inside the listener check, so getSeekDonePos only advances when a
					// seek-complete listener is set.
					mSeekDonePos = msg.arg1; 
					mOnSeekCompleteListener.onSeekComplete(mMediaPlayer);
				}
				break;
			case MEDIA_SET_VIDEO_SIZE:
				// Dimensions are stored whether or not a size listener is registered.
				mVideoWidth = msg.arg1;
				mVideoHeight = msg.arg2;
				if(mOnVideoSizeChangedListener != null)
				{
					mOnVideoSizeChangedListener.onVideoSizeChanged(mMediaPlayer, msg.arg1, msg.arg2);
				}
				break;
			case MEDIA_ERROR:
	            Log.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
	            // The completion listener also fires when no error listener exists or the error
	            // listener returns false; for example, onError returning true suppresses
	            // onCompletion.
	            boolean error_was_handled = false;
	            if (mOnErrorListener != null) {
	                error_was_handled = mOnErrorListener.onError(mMediaPlayer, msg.arg1, msg.arg2);
	            }
	            if (mOnCompletionListener != null && ! error_was_handled) {
	                mOnCompletionListener.onCompletion(mMediaPlayer);
	            }
	            stayAwake(false);
	            return;
	        case MEDIA_INFO:
	            if (mOnInfoListener != null) {
	                mOnInfoListener.onInfo(mMediaPlayer, msg.arg1, msg.arg2);
	            }
	            break;
	        case MEDIA_SUBTITLE:
	        	if(mOnSubtitleListener !=null)
	        	{
	        		Bundle b = msg.getData();
	        		
	        		byte[] buf = b.getByteArray("subtitle");
	        		long timeStart = b.getLong("startTime");
	        		long timeEnd = b.getLong("endTime");
	        		long duration = b.getLong("subLength");
	        		// With a positive subLength the track, times and bytes are passed through;
	        		// otherwise the listener gets the track with zero times and a null buffer.
	        		if (duration > 0)
	        			mOnSubtitleListener.onSubtitle(msg.arg1,timeStart,timeEnd,duration, buf);
	        		else
	        			mOnSubtitleListener.onSubtitle(msg.arg1, 0, 0,0,null);
	        	}
	        	break;
	        default:
	            // Unknown ids are logged and ignored.
	            Log.e(TAG, "Unknown message type " + msg.what);
	            return;
			}
		}	
		
	}
	
	/**
	 * Wraps an event in a Message from the handler's pool and queues it, so the caller's thread
	 * never runs listener code; a null player or handler drops the event silently.
	 */
	private static void postEventFromNative(Object mediaplayer_ref, int what,
            int arg1, int arg2, Object obj) {
		HelixMediaPlayer player = (HelixMediaPlayer) mediaplayer_ref;
		if (player == null)
			return;

		if (player.mEventHandler != null) {
			Message m = player.mEventHandler.obtainMessage(what, arg1, arg2, obj);
			player.mEventHandler.sendMessage(m);
		}

	}
	
	/**
	 * Packs subtitle data under the Bundle keys that the MEDIA_SUBTITLE case reads back; the
	 * caller's what value travels as arg1 and reaches onSubtitle as the track.
	 */
	private static void displaySubtitleFromNative(Object mediaplayer_ref, int what,long timeStart, long timeEnd, long duration, byte[] bytes) {
        HelixMediaPlayer player = (HelixMediaPlayer) mediaplayer_ref;
        if (player == null)
            return;

        if (player.mEventHandler != null) {
            Message m = player.mEventHandler.obtainMessage(MEDIA_SUBTITLE, what, 0);
            Bundle b = new Bundle();
            b.putByteArray("subtitle", bytes);
            b.putLong("startTime", timeStart);
            b.putLong("endTime", timeEnd);
            b.putLong("subLength", duration);
            m.setData(b);
            
            player.mEventHandler.sendMessage(m);
        }

    }
	
	
	/**
	 * The library must be loaded before native_init, and the library path is recorded in between.
	 */
	private void loadNativeLibrary() {
		LibraryLoader.loadLibrary(this.mContext);
		mAppPath = LibraryLoader.getPath();
		native_init();
	}

	private final native void run_notify(int queue);
	/**
	 * Applies the mode to the current holder if one is attached; otherwise setDisplay applies the
	 * stored flag later.
	 */
	private void setSurfaceHWMode(boolean mode)
	{
		mSurfaceHWMode = mode;
		if (mSurfaceHolder != null)
		{
			int surfaceType;
			if (mSurfaceHWMode == true)
				surfaceType = SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS;
			else 
				surfaceType = SurfaceHolder.SURFACE_TYPE_NORMAL;
			
			mSurfaceHolder.setType(surfaceType);
		}
	}
	
	
	/**
	 * Acquires only when not held and releases only when held; mStayAwake is stored even with no
	 * wake lock, so keep-screen-on still follows playback.
	 */
	final void stayAwake(boolean awake) {
        if (mWakeLock != null) {
            if (awake && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            } else if (!awake && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }
	
	/**
	 * Keeps the screen on only when both flags are true, for example screen-on requested but
	 * paused gives false.
	 */
	private void updateSurfaceScreenOn() {
        if (mSurfaceHolder != null) {
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }
    }
	
	//INTERNAL METHODS
	/***************************************************************************/
	
	//Get the equalizer module reference
	public HelixEqualizer GetEqualizer()
	{
		return mEqualizer;
	}
	
	private static final native void native_init();
	final native void native_invoke(Parcel request, Parcel reply);
	private final native void native_setup(Object mediaplayer_this);
	private final native void native_finalize();
	
	/***************************************************************************/
	@Override
	protected void finalize() {
		Log.d(TAG, "finalize.");

		// super.finalize() sits in finally so it runs even if native_finalize throws.
		try {
			native_finalize();
		} finally {
			super.finalize();
		}
	}
	
	/*******************************************************
	 * HelixMediaPlayer interface
	 *******************************************************/ 
	
	private native String _lockGetCurrentBandwidthAndTrack();
	
	/**
	 * Each public method here forwards its arguments unchanged to the matching private native
	 * method and returns its result.
	 */
	public String lockGetCurrentBandwithAndTrack(){
		return _lockGetCurrentBandwidthAndTrack();
	}
	
	
	public native void  setMaxBandwidth(int maxBW);
	
	
	private native boolean _setCurTrackID(int id, int trackType);
	
	//tell the producer to stream the track associated with this track id
	public boolean setCurTrackID(int id, int trackType){
	
		return _setCurTrackID(id, trackType);
	}
	
	private native int _getCurTrackID(int type);
	
	public int getCurTrackID(int type){
		
		return _getCurTrackID(type);
	}
	
	private native int _getTrackInfoSize(int type);
	
	public int getTrackInfoSize(int type){
		return _getTrackInfoSize(type);
		
	}

	private native String _getAllTrackInfo(int type);
	
	// method:get all info about a track
	public String getAllTrackInfo(int type){
		
		return _getAllTrackInfo(type);
	}
	
	// all bandwidth and track info
	private native String _getAllBandwidthAndTrackInfo();
	
	public String getAllBandwidthAndTrackInfo(){
		
		return _getAllBandwidthAndTrackInfo();
	}
	
	private native boolean _unlockSetCurrentBandwidthAndTrack(boolean unlockBW,boolean lockedBW, int curBW, boolean unlockAT, int audioTrack, boolean unlockVT, int videoTrack, 
			boolean unlockST, int subtitleTrack);
	
	// locks or unlocks the current bandwidth and the audio, video and subtitle tracks
	public boolean unlockSetCurrentBandwidthAndTrack(boolean unlockBW,boolean lockedBW, int curBW, boolean unlockAT, int audioTrack, 
			boolean unlockVT, int videoTrack, boolean unlockST, int subtitleTrack){
		
		return _unlockSetCurrentBandwidthAndTrack(unlockBW, lockedBW, curBW, unlockAT, audioTrack, 
				unlockVT, videoTrack, unlockST, subtitleTrack);
		
	}
	
	private native void _setPreference(String key, String value);
	/**
	 * For "HWAcceleration", exactly "0" turns hardware surface mode off and any other value, such
	 * as "1", turns it on; every key, including this one, is then forwarded to the native layer.
	 */
	public void setPreference(String key, String value)
	{
		// process local items
		if (key.equals("HWAcceleration"))
		{
			if (value.equals("0"))
				this.setSurfaceHWMode(false);
			else
				this.setSurfaceHWMode(true);
		}
		
		// set at native level
		_setPreference(key, value);
	}
	
	/**
	 * Threshold type and value are passed to native code as given, with no range check here.
	 */
	private native boolean _setSwitchThresholdValue(int type, int thresholdValue);
	
	private native int _getSwitchUpThresholdValue();
	
	private native int _getSwitchDownThresholdValue();
	
	public boolean setSwitchThresholdValue(int type, int thresholdValue){
		return _setSwitchThresholdValue(type, thresholdValue);
	}
	
	public int getSwitchUpThresholdValue(){
		return _getSwitchUpThresholdValue();
	}
	
	public int getSwitchDownThresholdValue(){
		return _getSwitchDownThresholdValue();
	}
	
	// register subtitle listener
	public void setOnSubtitleListener(OnSubtitleListener listener) {
		mOnSubtitleListener = listener;
	}
	/**
	 * Fully native; it takes a time in milliseconds and returns a Bitmap.
	 */
	public native Bitmap getFrameAt(int msec);
	
	/*******************************************************
	 * MediaPlayer interface implementation
	 *******************************************************/
	
	public void setDataSource(Uri uri)
	throws IOException {
		// A non-null, non-file scheme is opened through the ContentResolver; a negative declared
		// length means the descriptor is used whole, otherwise its offset and length are passed. A
		// null descriptor returns without setting a source. A SecurityException or IOException,
		// including one thrown by the descriptor overloads, falls through to passing the URI
		// string as a path. The descriptor is closed in finally only after the native call
		// returns.
		String scheme = uri.getScheme();
		if ((scheme != null) && (!scheme.equals("file"))) {
			AssetFileDescriptor afd = null;

			try {
				ContentResolver resolver = mContext.getContentResolver();
				afd = resolver.openAssetFileDescriptor(uri, "r");
				if (afd == null) {
					return;
				}
				if (afd.getDeclaredLength() < 0) {
					setDataSource(afd.getFileDescriptor());
				} else {
					setDataSource(afd.getFileDescriptor(), afd
							.getStartOffset(), afd.getDeclaredLength());
				}
				return;
			} catch (SecurityException ex) {
			} catch (IOException ex) {
			} finally {
				if (afd != null) {
					afd.close();
				}
			}
			setDataSource(uri.toString());
		} else {
			setDataSource(uri.getPath());
		}
	}
	
	public native void setDataSource(String path) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException;
	
	public void setDataSource(FileDescriptor fd) throws IOException {
		// Starts at offset 0 with a fixed very large length, so the native side gets a length
		// argument even though the whole descriptor is meant.
		setDataSource(fd, 0, 0x7ffffffffffffffL);
	}
	
	public native void setDataSource(FileDescriptor fd, long offset,
	        long length) throws IOException, IllegalArgumentException,
	        IllegalStateException;
	
	public native void prepare() throws IOException, IllegalStateException;
	
	public native void prepareAsync() throws IllegalStateException;
	
	private native void _setVideoSurface();
	
	/**
	 * A null holder clears mSurface; either way _setVideoSurface runs so the native side picks up
	 * the change, and screen-on is then reapplied to the new holder.
	 */
	public void setDisplay(SurfaceHolder sholder){
		mSurfaceHolder = sholder;
		if (mSurfaceHolder != null)
		{
			// set type
			int surfaceType;
			if (mSurfaceHWMode == true)
				surfaceType = SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS;
			else 
				surfaceType = SurfaceHolder.SURFACE_TYPE_NORMAL;
			
			mSurfaceHolder.setType(surfaceType);
			
			// get surface
			mSurface = sholder.getSurface();		
		}
		else
		{
			mSurface = null;
		}

		this._setVideoSurface();
		this.updateSurfaceScreenOn();
	}

	public native void setAudioStreamType(int streamtype);
	
	public native void setLooping(boolean looping);
	
	public native boolean isLooping();

	public native boolean isPlaying();

	private native void _start();
	/**
	 * The wake lock is taken before native playback starts; stop and pause release it before their
	 * native calls.
	 */
	public void start(){
		stayAwake(true);
		_start();
	}
	
	private native void _stop();
	public void stop(){
		stayAwake(false);
		_stop();
	}
	
	private native void _pause();
	public void pause(){
		stayAwake(false);
		_pause();
	}
	
	public native int getVideoWidth();
	
	public native int getVideoHeight();
	
	public native int getCurrentPosition();
	
	public native int getDuration();
	
	private native void _release();
	/**
	 * Wake-lock and screen-on are cleared and the listeners are detached before the native
	 * release. The loop that follows spins until run() returns, so this call blocks until the
	 * native notify loop has ended.
	 */
	public void release(){
		stayAwake(false);
        updateSurfaceScreenOn();
        mOnPreparedListener = null;
        mOnBufferingUpdateListener = null;
        mOnCompletionListener = null;
        mOnSeekCompleteListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnVideoSizeChangedListener = null;
        _release();
		// wait for the notify thread to finish
		while(mNotifyThread.isAlive()) ;
		mNotifyThread = null;
	}
	
	private native void _reset();
	/**
	 * After the native reset, the stored dimensions are cleared and all queued handler messages
	 * are removed, so events still pending from the previous source never reach listeners.
	 */
	public void reset(){
        stayAwake(false);
		_reset();
		mVideoWidth = 0;
		mVideoHeight = 0;
		mEventHandler.removeCallbacksAndMessages(null);
	}
	
	public native void seekTo(int msec) throws IllegalStateException;
	
	/**
	 * Returns the position from the last seek-complete event seen with a listener set, or 0 before
	 * any.
	 */
	public int getSeekDonePos()
	{
		return mSeekDonePos;
	}
	
	public native void setVolume(float leftVolume, float rightVolume);
	
	public void setScreenOnWhilePlaying(boolean screenOn) {
        // Only a real change touches the holder.
        if (mScreenOnWhilePlaying != screenOn) {
            mScreenOnWhilePlaying = screenOn;
            updateSurfaceScreenOn();
        }
    }
	
	public boolean getSurfaceHWMode(){
		return mSurfaceHWMode;
	}
	
	public void setToken(String token)
	{
		mToken = token;
	}
	
	/**
	 * An existing lock is released if held and dropped, then a new one is created with
	 * ON_AFTER_RELEASE. It is not reference counted, so one release frees it however many times
	 * acquire ran. It is reacquired only if the old lock was held, so wake state carries over a
	 * mode change.
	 */
	public void setWakeMode(Context context, int mode) {
        boolean washeld = false;
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                washeld = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(mode|PowerManager.ON_AFTER_RELEASE,
                MediaPlayer.class.getName());
        mWakeLock.setReferenceCounted(false);
        if (washeld) {
            mWakeLock.acquire();
        }
    }
	
	// implement Runnable interface
	public void run(){
		// Runs on mNotifyThread and returns only when the native loop ends.
		run_notify(mNativeNotifyQueue);
	}

	// set the listener
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener){
		// A null listener turns that callback off; handleMessage checks each one for null before
		// calling it.
		mOnPreparedListener = listener;
	}
	
	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener){
		mOnBufferingUpdateListener = listener;
	}
	
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener){
		mOnCompletionListener = listener;
	}
	public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener){
		mOnSeekCompleteListener = listener;
	}
	
	public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener){
		mOnVideoSizeChangedListener = listener;
	}
	
	public void setOnErrorListener(MediaPlayer.OnErrorListener listener){
		mOnErrorListener = listener;
	}
	
	public void setOnInfoListener(MediaPlayer.OnInfoListener listener){
		mOnInfoListener = listener;
	}
	
	/**
	 * Every command obtains a request and a reply Parcel, writes the service id, command id and
	 * arguments, rewinds the request so reading starts at the service id, calls native_invoke and
	 * recycles both Parcels. TotalBands is the local band count; it starts at 0, so SetBand and
	 * GetProperties act on no bands until SetNumberOfBands is called.
	 */
	public class HelixEqualizer {

		private int TotalBands;
		
		/**
		 * Request layout is int service, int command, int band id, float gain; the reply is not
		 * read.
		 */
		private void SetBandValue(int ID, float Value){
			Parcel request = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			
			request.writeInt(HELIX_SERVICE_EQ); 
			request.writeInt(TRANSACTION_AUDIO_EQUALIZER_SET_PROPERTY_BAND_GAIN); 
			request.writeInt(ID);
			request.writeFloat(Value); 
	        
			request.setDataPosition(0);
			
			mMediaPlayer.native_invoke(request, reply); 
			
			request.recycle();
			reply.recycle();
		}
		
		/**
		 * The request has no argument after the enable or disable command id.
		 */
		public void Enable(boolean enable){
			Parcel request = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			
			request.writeInt(HELIX_SERVICE_EQ); 
			if (enable)
				request.writeInt(TRANSACTION_AUDIO_EQUALIZER_ENABLE);
			else 
				request.writeInt(TRANSACTION_AUDIO_EQUALIZER_DISABLE);
	        
			request.setDataPosition(0);
			
			mMediaPlayer.native_invoke(request, reply); 
			
			request.recycle();
			reply.recycle();
		}
		
		private HelixMediaPlayer mMediaPlayer;
		public HelixEqualizer(HelixMediaPlayer mp){
			TotalBands = 0;
			mMediaPlayer = mp;
		}

		/**
		 * The reply is rewound before its single float is read, since native_invoke leaves its
		 * position after what it wrote.
		 */
		public float GetPreAmpGain(){
			float value;
			Parcel request = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			
			request.writeInt(HELIX_SERVICE_VOL); 
			request.writeInt(TRANSACTION_AUDIO_VOLUME_GET); 
	        
			request.setDataPosition(0);
			
			mMediaPlayer.native_invoke(request, reply); 
			
			reply.setDataPosition(0);
			
			value = reply.readFloat();
			
			request.recycle();
			reply.recycle();
			
			return value;
		}
		
		public void SetPreAmpGain(float Value){
			Parcel request = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			
			request.writeInt(HELIX_SERVICE_VOL); 
			request.writeInt(TRANSACTION_AUDIO_VOLUME_SET);
			request.writeFloat(Value); 
	        
			request.setDataPosition(0);
			
			mMediaPlayer.native_invoke(request, reply); 
			
			request.recycle();
			reply.recycle();		
		}
		
		//returns 0 on success, negative if cannot be set
		public int SetBand(int BandLevelID, float Value){
			// Accepts ids from 0 up to but not including TotalBands. Other ids return -1 and send
			// nothing.
			if (BandLevelID < 0 || BandLevelID >= TotalBands)
				return -1;
			
			// For example, with TotalBands 5, id 4 is sent and id 5 returns -1 before this call.
			SetBandValue(BandLevelID, Value);
			return 0;
		}
		
		/**
		 * Negative gains are rejected and 0 is accepted; the value goes out under the fixed treble
		 * id.
		 */
		public int SetTrebleGain(float Value){
			if (Value < 0)
				return -1;
			
			SetBandValue(TREBLEBAND, Value);
			return 0;
	}
		
		/**
		 * Same rule as treble: negative gains return -1, anything else is sent under the fixed
		 * bass id.
		 */
		public int SetBassGain(float Value){
			if (Value < 0)
				return -1;
			
			SetBandValue(BASSBAND, Value);
			return 0;
	}
		
		/**
		 * The count is stored locally before it is sent, with no range check; a zero or negative
		 * count makes SetBand(int) reject every id.
		 */
		public void SetNumberOfBands(int Number){
			TotalBands = Number;
			
			Parcel request = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			
			request.writeInt(HELIX_SERVICE_EQ); 
			request.writeInt(TRANSACTION_AUDIO_EQUALIZER_SET_PROPERTY_BANDS_NUM); 
			request.writeInt(TotalBands);
	        
			request.setDataPosition(0);
			
			mMediaPlayer.native_invoke(request, reply); 
			
			request.recycle();
			reply.recycle();
		}
		
		/**
		 * Both arrays need at least TotalBands slots. The reply starts with a band count; only
		 * when it equals TotalBands are level and value floats read in alternating pairs, for
		 * example count 2 then l0, v0, l1, v1. A mismatch returns -1 and leaves the arrays
		 * unchanged.
		 */
		public int GetProperties(float [] BandLevels, float [] BandValues){
			int i;
			int NumBands;
			int status = 0;
			
			if (BandLevels.length < TotalBands || BandValues.length < TotalBands)
				return -1;
			
			Parcel request = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			
			request.writeInt(HELIX_SERVICE_EQ); 
			request.writeInt(TRANSACTION_AUDIO_EQUALIZER_GET_PROPERTY_ALL); 
	        
			request.setDataPosition(0);
			
			mMediaPlayer.native_invoke(request, reply); 
			
			reply.setDataPosition(0);
			
			NumBands = reply.readInt();
			
			if (TotalBands == NumBands)
			{
				for (i=0;i<TotalBands;i++)
				{
					BandLevels[i] = reply.readFloat();
					BandValues[i] = reply.readFloat();
				}
			}
			else
				status = -1;
			
			
			request.recycle();
			reply.recycle();
			
			return status;
		}
		
		//returns 0 on success, negative if cannot be set
		public int SetBand(float[] BandValues){
			int i;
			
			if (BandValues.length < TotalBands)
				return -1;
				
			Parcel request = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			
			request.writeInt(HELIX_SERVICE_EQ); 
			request.writeInt(TRANSACTION_AUDIO_EQUALIZER_SET_PROPERTY_ALL);
			request.writeInt(TotalBands);
			
			for (i=0;i<TotalBands;i++)
			{
				request.writeFloat(BandValues[i]);
			}

			request.setDataPosition(0);
			
			mMediaPlayer.native_invoke(request, reply); 
			
			request.recycle();
			reply.recycle();
			
			return 0;
		}
	}
	
	/**
	 * Called on the event handler's thread with the track from arg1; times are zero and the buffer
	 * null when subLength is not positive.
	 */
	public interface OnSubtitleListener {
		public void onSubtitle(int track, long timeStart,long timeEnd,long duration,byte[] buffer);

	}
	
}
