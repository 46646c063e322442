/*
 * Wraps a media player in a surface view and keeps two states: mCurrentState is what the player
 * has reached, and mTargetState is what the caller last asked for. Calls made before preparation
 * finishes are remembered as the target state or a pending seek, and the internal prepared
 * listener applies them. The surface lifecycle drives the player: creating the surface opens the
 * video if no player exists, and destroying it releases the player. Internal listeners update
 * state and hide the controller first, then forward the event to the caller's listeners.
 */
package com.zaldevel.ndkplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import java.io.IOException;

/**
 * Displays a video played by HelixMediaPlayer on a surface, like the platform VideoView. The key given
 * with the URI is handed to the player as its licence token. When the native libraries cannot be loaded
 * the player cannot be made, and the error listener is told (MEDIA_ERROR_UNKNOWN), so that the caller
 * can fall back to another player.
 */
public class HelixVideoView extends SurfaceView implements MediaController.MediaPlayerControl {
    private static final String TAG = "HelixVideoView";

    /**
     * isInPlaybackState treats PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED as the states in
     * which calls may reach the player.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private Uri mUri;
    private String mKey;
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;
    /**
     * Null while no surface exists; openVideo and surfaceCreated use it to decide when to attach
     * the display.
     */
    private SurfaceHolder mSurfaceHolder;
    private HelixMediaPlayer mMediaPlayer;
    private MediaController mMediaController;
    /**
     * A seek in milliseconds requested before preparation finished; 0 means no seek is pending.
     */
    private int mSeekWhenPrepared;
    private int mCurrentBufferPercentage;

    /**
     * These are the caller's listeners, called by the internal wrappers below after state is
     * updated.
     */
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;

    public HelixVideoView(Context context) {
        super(context);
        init();
    }

    public HelixVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HelixVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Registering this callback lets surface creation and destruction open and release the
        // player.
        getHolder().addCallback(mSHCallback);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setVideoURI(Uri uri) {
        // Keeps the key given earlier, so it is reused for the new URI.
        setVideoURI(uri, mKey);
    }

    public void setVideoURI(Uri uri, String key) {
        mUri = uri;
        mKey = key;
        // Clears any pending seek so an old position is not applied to the new content.
        mSeekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    private void openVideo() {
        if (mUri == null) {
            return;
        }
        // Passing false keeps mTargetState, so a start() made before the URI was set still starts
        // playback once the new player is prepared.
        release(false);
        try {
            mMediaPlayer = new HelixMediaPlayer(getContext());
        } catch (LinkageError e) {
            // UnsatisfiedLinkError or ExceptionInInitializerError from LibraryLoader: no native player here
            Log.w(TAG, "Native player unavailable: " + e.getMessage());
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            if (mOnErrorListener != null) {
                // No player exists here, so the caller's listener receives null as its MediaPlayer
                // argument.
                mOnErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return;
        }
        try {
            mMediaPlayer.setToken(mKey);
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            // The caller's info listener is set directly, without a wrapper, which is why
            // setOnInfoListener also updates a live player.
            mMediaPlayer.setOnInfoListener(mOnInfoListener);
            mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            mCurrentBufferPercentage = 0;
            mMediaPlayer.setDataSource(mUri);
            // Without a surface yet, the display is attached later in surfaceCreated.
            if (mSurfaceHolder != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.prepareAsync();
            // The state stays PREPARING until the player reports preparation through
            // mPreparedListener.
            mCurrentState = STATE_PREPARING;
            attachMediaController();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.w(TAG, "Unable to open content: " + mUri, e);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // Routing through the internal listener gives the same state change, controller hiding
            // and forwarding as an error the player reports itself.
            mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void setMediaController(MediaController controller) {
        if (mMediaController != null) {
            mMediaController.hide();
        }
        mMediaController = controller;
        attachMediaController();
    }

    private void attachMediaController() {
        if (mMediaPlayer != null && mMediaController != null) {
            mMediaController.setMediaPlayer(this);
            // The controller is anchored to the parent when the parent is a View, and otherwise to
            // this view.
            View anchorView = getParent() instanceof View ? (View) getParent() : this;
            mMediaController.setAnchorView(anchorView);
            // The controller is disabled until playback is possible; onPrepared enables it later.
            mMediaController.setEnabled(isInPlaybackState());
        }
    }

    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            // The state is set first so that the seekTo and start calls below see a playback state
            // and reach the player.
            mCurrentState = STATE_PREPARED;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            if (mMediaController != null) {
                mMediaController.setEnabled(true);
            }
            // For example, seekTo(5000) during preparation stored 5000, and the seek is applied
            // here.
            if (mSeekWhenPrepared != 0) {
                seekTo(mSeekWhenPrepared);
            }
            // Playback starts only if start() was called while the video was still preparing.
            if (mTargetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            // Both states are set so nothing restarts on its own after the end is reached.
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mMediaController != null) {
                mMediaController.hide();
            }
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.d(TAG, "Error: " + what + "," + extra);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            if (mMediaController != null) {
                mMediaController.hide();
            }
            // Returns true only when the caller's listener exists and reports the error as
            // handled.
            return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
        }
    };

    private final MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            mCurrentBufferPercentage = percent;
        }
    };

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
        // openVideo sets the info listener only when it opens, so a player that already exists
        // must get the new listener here.
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnInfoListener(l);
        }
    }

    private final SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceHolder = holder;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            } else {
                // No player exists when setVideoURI ran before the surface existed or after
                // surfaceDestroyed released it; the stored URI and key are reused.
                openVideo();
            }
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceHolder = null;
            if (mMediaController != null) {
                mMediaController.hide();
            }
            // Passing true clears the target state, so a video reopened on a new surface does not
            // start on its own.
            release(true);
        }
    };

    private void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            // reset comes before release; release(false) is used when reopening, so the caller's
            // target state survives.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (clearTargetState) {
                mTargetState = STATE_IDLE;
            }
        }
    }

    /**
     * Unlike release, this stops the player and always clears both states.
     */
    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isInPlaybackState() && mMediaController != null) {
            if (mMediaController.isShowing()) {
                mMediaController.hide();
            } else {
                mMediaController.show();
            }
        }
        // Returning false leaves the event unconsumed after the controller is toggled.
        return false;
    }

    public void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        // The target is recorded even when the player is not ready, so onPrepared can start
        // playback later.
        mTargetState = STATE_PLAYING;
    }

    public void pause() {
        // Pauses only when the player is actually playing, but records the target state either
        // way.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    public int getDuration() {
        // Returns -1 when the duration cannot be asked of the player yet.
        return isInPlaybackState() ? mMediaPlayer.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(int msec) {
        // Seeks now when possible; otherwise the position is stored and applied in onPrepared.
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public int getBufferPercentage() {
        // Returns 0 without a player, because the stored percentage belongs to a player that is
        // gone.
        return mMediaPlayer != null ? mCurrentBufferPercentage : 0;
    }

    private boolean isInPlaybackState() {
        // False for error, idle and preparing, and whenever no player exists.
        return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    public int getAudioSessionId() {
        // Returns 0 without a player.
        return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
    }
}
