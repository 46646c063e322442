/*
 * A SurfaceView that sizes itself to the video according to one of three playback modes: native
 * size, best fit keeping the aspect ratio, or full. Each constructor records the default display's
 * size once, and setMediaPlayer copies the video's width and height from the player, so both must
 * be in place before onMeasure can apply a mode. Until a player is set, measuring falls back to
 * SurfaceView's own behaviour and native mode counts as available. setVideoMode only triggers a
 * new layout when a player exists and the mode actually changes.
 */
package com.altarel.IMP.activity.video;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.altarel.util.Logger;

/**
 * Overrides the default surface view with application specific properties and
 * behavior.
 */
public class IMPVideoView extends SurfaceView {
    /* Real Player: Constants that identify the different video playback modes */
    public static final int VIDEO_PB_NATIVE = 1;
    public static final int VIDEO_PB_BEST = 2;
    public static final int VIDEO_PB_FULL = 3;
    private static final String TAG = "RP-IMPVideoView";
    private static final int NUM_VIDEO_MODES = 3;
    private MediaPlayer mMediaPlayer;
    /**
     * Starts in best-fit mode until setMediaPlayer or setVideoMode supplies another mode.
     */
    private int mVideoMode = VIDEO_PB_BEST;
    private int mVideoWidth;
    private int mVideoHeight;
    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * Constructor.
     *
     * @param context the application context
     */
    public IMPVideoView(Context context) {
        super(context);
        // The screen size is read only here, so nativeModeOK compares against the display size as
        // it was when the view was created.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mScreenWidth = size.x;
        mScreenHeight = size.y;
    }

    /**
     * Constructor.
     *
     * @param context the application context
     * @param attrs   the view attributes
     */
    public IMPVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mScreenWidth = size.x;
        mScreenHeight = size.y;
    }

    /* Real Player: Utility method that returns the next available video mode */
    public int getNextMode(int mode) {
        // Modes cycle 1, 2, 3 and then wrap. For example, mode 3 becomes 4, which exceeds
        // NUM_VIDEO_MODES, so it wraps to native if the video fits the screen, otherwise to best
        // fit.
        mode++;
        if (mode > NUM_VIDEO_MODES) {
            mode = nativeModeOK() ? VIDEO_PB_NATIVE : VIDEO_PB_BEST;
        }
        return mode;
    }

    /* Real Player: Utility method that returns TRUE if native video playback mode is available */
    public boolean nativeModeOK() {
        if (mMediaPlayer == null)
            return true;
        // Native size fits only if both sides fit. For example, a 1920x1080 video on a 1080x1920
        // screen fails because 1920 > 1080.
        if (mVideoWidth > mScreenWidth || mVideoHeight > mScreenHeight)
            return false;
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Logger.debug("RP-IMPVideoView", "player:onMeasure start " + MeasureSpec.toString(widthMeasureSpec) + "," + MeasureSpec.toString(heightMeasureSpec));
        // Without a player there are no video dimensions to fit, so the default SurfaceView
        // measurement applies.
        if (mMediaPlayer == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);

        /* Real Player: Video Playback Modes support */
        switch (mVideoMode) {
            case VIDEO_PB_NATIVE:
                if (nativeModeOK()) {
                    width = mVideoWidth;
                    height = mVideoHeight;
                    break;
                }
                // falls through to best fit when native size does not fit the screen
            case VIDEO_PB_BEST:
                if (mVideoWidth > 0 && mVideoHeight > 0) {
                    // Compares aspect ratios by cross-multiplying rather than dividing. For
                    // example, a 1920x1080 video in 1080x1920 room gives 1920*1920 > 1080*1080, so
                    // height becomes 1080*1080/1920 = 607 (integer division).
                    if (mVideoWidth * height > width * mVideoHeight) {
                        height = width * mVideoHeight / mVideoWidth;
                    } else if (mVideoWidth * height < width * mVideoHeight) {
                        width = height * mVideoWidth / mVideoHeight;
                    }
                }
                break;
            case VIDEO_PB_FULL:
                Logger.debug("RP-IMPVideoView", "player:onMeasure in VIDEO_PB_FULL width is " + width + ", height is " + height);
                // In portrait, full mode swaps the two measured sides.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    int tmp  = height;
                    height = width;
                    width = tmp;
                }
                break;
        }
        Logger.debug("RP-IMPVideoView", "player:onMeasure end " + width + ","+ height + ":" + mVideoWidth +"," + mVideoHeight);
        setMeasuredDimension(width, height);
    }

    void setMediaPlayer(MediaPlayer mp, int currentVideoMode) {
        mMediaPlayer = mp;
        mVideoMode = currentVideoMode;
        try {
            // If the player is in a state that rejects these queries, the previous dimensions are
            // kept but the new player and mode still apply.
            mVideoWidth = mMediaPlayer.getVideoWidth();
            mVideoHeight = mMediaPlayer.getVideoHeight();
        } catch (IllegalStateException ex) {
            Logger.error("RP-IMPVideoView", "IllegalStateException " + ex.getMessage());
        }
    }

    void setVideoMode(int mode) {
        Logger.debug("RP-IMPVideoView", "Real Player VideoView::setVideoMode " + mVideoMode + " -> " + mode);

        // With no player the mode is stored directly, so the check below sees no change and skips
        // requestLayout.
        if (mMediaPlayer == null) {
            mVideoMode = mode;
        }

        if (mVideoMode != mode) {
            mVideoMode = mode;
            requestLayout();
        }
    }
}
