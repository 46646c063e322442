/*
 * Drives playback of one video in a HelixVideoView whose views are looked up by resource name. The
 * constructor registers itself as listener and sends a broadcast asking the music service to
 * pause. It then either starts playback or offers to resume from a bookmark read from the media
 * provider. onPause saves the position to the provider and to fields, and onResume restores
 * playback from those fields. For http and rtsp streams, a progress indicator is polled every 250
 * ms until playback starts.
 */
package com.zaldevel.ndkplayer;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;

/**
 * Controls playback of a movie in a HelixVideoView, showing a progress
 * indicator for streams and offering to resume from a stored bookmark.
 */
public class MovieViewControl implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private static final String TAG = "HelixMovieViewControl";

    /**
     * Package-visible so the listener and checker classes can reach the view.
     */
    final HelixVideoView mVideoView;
    final View mProgressView;

    private MediaController mMediaController;
    
    /**
     * Thresholds in milliseconds used to decide whether a stored bookmark is offered.
     */
    private static final int ONE_MINUTE = 60 * 1000;
    private static final int TWO_MINUTES = 2 * ONE_MINUTE;
    private static final int FIVE_MINUTES = 5 * ONE_MINUTE;

    private final ContentResolver mContentResolver;

    private final Uri mUri;

    /**
     * -1 means no position was saved by onPause.
     */
    private int mPositionWhenPaused = -1;
    private boolean mWasPlayingWhenPaused = false;
    

	@Override
	public void onPrepared(MediaPlayer mp) {
		// show(0) keeps the controller visible until it is hidden explicitly.
		if (mWasPlayingWhenPaused) {

			mMediaController.show(0);

		}
	}

    public MovieViewControl(View rootView, Context context, Uri videoUri,
    		String mime) {
        Log.d(TAG, "Creating MovieViewControl");
        Log.i(TAG, "**** VERSION INFO: " + HXConstants.mVersionCode + ", " +HXConstants.mVersionName);
        
        
        Resources res = context.getResources();
        String pkgName = context.getPackageName();
        mContentResolver = context.getContentResolver();
        // Get UI issued from rootView.
        mVideoView = (HelixVideoView) rootView.findViewById(res.getIdentifier("surface_view", "id", pkgName));
        mProgressView =
                rootView.findViewById(res.getIdentifier("progress_indicator", "id", pkgName));
        

        mUri = videoUri;
        String Scheme = mUri.getScheme();

		// Field initializers run before this body, so mHandler and mPlayingChecker already exist
		// here.
		if (!"http".equalsIgnoreCase(Scheme)
				&& !"rtsp".equalsIgnoreCase(Scheme)) {

            // Not a stream, so we don't need to check the progress.
            mProgressView.setVisibility(View.GONE);
        } else {
            // For streams, we show the progress indicator initially,
            // and periodically check the status of MediaPlayer.
            // When the playing status changes, the progress indicator will be
            // hidden.
            mHandler.postDelayed(mPlayingChecker, 250);
        }

        mVideoView.setOnErrorListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setVideoURI(mUri, mime);
        mMediaController = new MediaController(context);
        mVideoView.setMediaController(mMediaController);
        mVideoView.requestFocus();
        
        // Pause MediaPlayback.
        Intent i = new Intent(SERVICECMD);
        i.putExtra(CMDNAME, CMDPAUSE);
        context.sendBroadcast(i);

		// Resume seeks to the bookmark and plays, and restart plays from the start. Cancelling
		// calls the empty onCompletion(), so nothing starts.
		Integer bookmark = getBookmark();

		if (bookmark != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(res.getIdentifier("resume_playing_title",
					"string", pkgName));
			builder.setMessage(String.format(context.getString(res
					.getIdentifier("resume_playing_message", "string", pkgName)),
					formatDuration(context, bookmark)));
			builder.setOnCancelListener(new ResumeCancelListener(this));
			builder.setPositiveButton(res.getIdentifier("resume_playing_resume",
					"string", pkgName), new ResumeClickListener(this, bookmark));
			builder.setNegativeButton(res.getIdentifier("resume_playing_restart",
					"string", pkgName), new RestartClickListener(this));
			builder.show();
		} else {

			mVideoView.start();
		}
    }
    
  
    
    /**
     * Created without a Looper argument, so it posts to the thread that built this object.
     */
    final Handler mHandler = new Handler();
    
	final Runnable mPlayingChecker = new PlayingChecker(this);
    
    private static final String SERVICECMD = "com.android.music.musicservicecommand";

    private static final String CMDNAME = "command";

    private static final String CMDPAUSE = "pause";

    public HelixVideoView getVideoView() {
        return mVideoView;
    }

    public void onCompletion() {
    }

    public void onPause() {
    	// Clears every pending post, which includes the playing checker.
    	mHandler.removeCallbacksAndMessages(null);
    	setBookmark(mVideoView.getCurrentPosition());
		// Both values are read before stopPlayback so they describe the player being stopped.
		mPositionWhenPaused = mVideoView.getCurrentPosition();
		mWasPlayingWhenPaused = mVideoView.isPlaying();
		mVideoView.stopPlayback();
    }

	public void onResume() {
		// Runs only after onPause saved a position; resetting it to -1 makes a second call do
		// nothing.
		if (mPositionWhenPaused >= 0) {
			mVideoView.setVideoURI(mUri);
			mVideoView.seekTo(mPositionWhenPaused);

			if (mWasPlayingWhenPaused) {

				mVideoView.start();
			}
			// Polling restarts only while the indicator is still shown, that is, when playback had
			// not started before the pause.
			if (mProgressView.getVisibility() == View.VISIBLE) {
				mHandler.postDelayed(mPlayingChecker, 250);
			}
			mPositionWhenPaused = -1;

		}
	}

 
    

	/**
	 * Any read failure counts as 0, which getBookmark then treats as too short to resume.
	 */
	private static int getCursorInteger(Cursor cursor, int columnIndex) {
		try {
			return cursor.getInt(columnIndex);
		} catch (SQLiteException e) {
			return 0;

		} catch (NumberFormatException e) {

			return 0;
		}
	}

    
    /**
     * Only content URIs of the media authority are read from or written to.
     */
    private static boolean uriSupportsBookmarks(Uri uri) {
        String scheme = uri.getScheme();
        String authority = uri.getAuthority();

		return ("content".equalsIgnoreCase(scheme) && "media"
				.equalsIgnoreCase(authority));
    }

    private void setBookmark(int bookmark) {
        if (!uriSupportsBookmarks(mUri)) {
            return;
        }

		ContentValues values = new ContentValues();
		// The position is stored as text in the "bookmark" column, and update failures are
		// ignored.
		values.put("bookmark", Integer.toString(bookmark));
		try {
			mContentResolver.update(mUri, values, null, null);
		} catch (SecurityException ex) {

		} catch (SQLiteException ex) {

		} catch (UnsupportedOperationException ex) {
			// content provider does not support update
		}
    }

    /**
     * A bookmark is offered only if position >= 2 min, duration >= 5 min and position <= duration
     * - 1 min. Example: duration 600000 and position 150000 passes. Position 560000 exceeds 540000
     * and gives null.
     */
    private Integer getBookmark()   {

        if (!uriSupportsBookmarks(mUri))    {

            return null;

        }

        String[] projection = new String[] {"duration",
                                            "bookmark"};
        Integer bookmark = null;
        try {
            Cursor cursor = 
            	mContentResolver.query(mUri, projection, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int duration = getCursorInteger(cursor, 0);
                        int position = getCursorInteger(cursor, 1);
                        if ((position < TWO_MINUTES) 
                        	|| (duration < FIVE_MINUTES)
                        	|| (position > duration - ONE_MINUTE)   )
                                return null;
                        bookmark = position;
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SQLiteException ex) {
           ; // fall out and return null as the bookmark
        }
        return bookmark;
    }

    
    /**
     * Example: 3725000 ms is 3725 s, giving h = 1, m = 2, s = 5 in the "details_hms" format.
     * 150000 ms gives h = 0, so "details_ms" shows 2 and 30.
     */
    private static String formatDuration(final Context context, final int duration) {
        int h,m,s;
        // duration is given in milliseconds
        int totalSeconds = duration / 1000;
        h = totalSeconds / 3600;
        m = (totalSeconds - (h * 3600)) / 60;
        s = totalSeconds - ((h * 3600) + (m * 60));
        String durationValue;
       	Resources res = context.getResources();
        String pkgName = context.getPackageName();
        if (h == 0) {
            durationValue = String.format(context.getString(res
					.getIdentifier("details_ms", "string", pkgName)),
					Integer.valueOf(m), Integer.valueOf(s));
	    } else {                                            
			durationValue = String.format(context.getString(res
					.getIdentifier("details_hms", "string", pkgName)),
					Integer.valueOf(h), Integer.valueOf(m), Integer.valueOf(s));
	    }
	    return durationValue;
    }
    
    public void onCompletion(MediaPlayer player) {

		onCompletion();
    }

    /**
     * Stops polling and hides the indicator. Returning false reports the error as not handled.
     */
    public boolean onError(MediaPlayer player, int arg1, int arg2) {
		mHandler.removeCallbacksAndMessages(null);
		mProgressView.setVisibility(View.GONE);
		return false;
    }
   
}
