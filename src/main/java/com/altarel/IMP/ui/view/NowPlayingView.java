/*
 * Shows the media item currently playing on the cast device: title, artwork, a position/duration
 * line and a play/pause toggle. It hides itself when nothing is playing or the cast session drops.
 * activate registers with ChromecastManager and starts a refresh loop that rewrites the time text
 * every 500 ms while the view is visible; deactivate unregisters and cancels that loop.
 * Media-status callbacks choose between show and hide and set the play button's selected state,
 * which onClick later reads to decide between pause and play. Child views are found in
 * onFinishInflate, so inflation must finish before activate or any callback touches them.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.cast.MediaStatus;
import com.altarel.IMP.chromecast.ChromeSessionDisconnectedException;
import com.altarel.IMP.chromecast.ChromecastEvent;
import com.altarel.IMP.chromecast.ChromecastManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;

/******************************************************************************
 * NowPlayingView.java - A UI component for displaying information about the
 * currently playing media item on the cast device.
 *****************************************************************************/
public final class NowPlayingView extends RelativeLayout implements ChromecastManager.ChromecastListener, View.OnClickListener {
    // data members
    private MediaItem mediaItem;
    private ImageView artworkView;
    private ViewGroup infoContainer;
    private TextView titleView;
    private TextView durationView;
    private ImageButton playButton;
    /**
     * Posts itself again only while the view is VISIBLE, so setting GONE ends the loop after the
     * next tick even without removeCallbacks.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                updateDuration();

                if (getVisibility() == View.VISIBLE)
                    postDelayed(refreshRunnable, 500L);
            }
            catch (ChromeSessionDisconnectedException e) {
                // hide also removes pending posts and clears the item, so a dropped session stops
                // the loop at once.
                hide();
            }
        }
    };

    /**
     * Creates an instance with the specified parameters.
     *
     * @param context  The context in which the view is used.
     */
    public NowPlayingView(Context context) {
        this(context, null);
    }

    /**
     * Creates an instance with the specified parameters.
     *
     * @param context  The context in which the view is used.
     * @param attrs The attributes with which the view is defined.
     */
    public NowPlayingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates an instance with the specified parameters.
     *
     * @param context  The context in which the view is used.
     * @param attrs The attributes with which the view is defined.
     * @param defStyle The style that contains the attributes.
     */
    public NowPlayingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts receiving cast callbacks and shows or hides the view.
     */
    public void activate() {
        ChromecastManager chromeManager = ChromecastManager.getInstance();

        Logger.log("RP-ChromeCast", "NowPlaying.activate: " + this);

        chromeManager.addListener(this);

        // show may already have posted the runnable if it just made the view visible. Removing it
        // and posting again leaves exactly one pending loop, even when activate is called
        // repeatedly.
        if (chromeManager.isConnected()) {
            show();
            removeCallbacks(refreshRunnable);
            if (getVisibility() == View.VISIBLE)
                postDelayed(refreshRunnable, 500L);
        }
        else
            hide();
    }

    /**
     * Stops receiving cast callbacks.
     */
    public void deactivate() {
        Logger.log("RP-ChromeCast", "NowPlaying.deactivate: " + this);
        ChromecastManager.getInstance().removeListener(this);
        // The loop would otherwise keep polling the manager after callbacks have stopped.
        removeCallbacks(refreshRunnable);
    }

    /**
     * Gets the item.
     *
     * @return The item.
     */
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    public void onClick(View v) {
        if (v == playButton) {
            // The selected state follows the player (playing or buffering means selected), so a
            // selected button means the tap should pause.
            if (playButton.isSelected())
                ChromecastManager.getInstance().pause();
            else {
                try {
                    ChromecastManager.getInstance().play();
                }
                catch (Exception e) {
                    // A failed play is only printed; the button state waits for the next status
                    // update.
                    e.printStackTrace();
                }
            }
        }
        else if (v == artworkView || v == infoContainer) {
            if (mediaItem != null)
                ActionManager.getInstance().presentEntity(mediaItem, false);
        }
    }

    @Override
    public void onEvent(ChromecastEvent event) {
        // Only a disconnect is handled here; other events are ignored and visibility is driven by
        // media-status updates.
        switch (event) {
            case SESSION_DISCONNECTED:
                Logger.log("RP-ChromeCast", "disconnect");
                hide();
                break;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Each id must exist in the inflated layout; a missing one fails at the setOnClickListener
        // call that follows.
        artworkView = (ImageView)findViewById(R.id.image);
        artworkView.setOnClickListener(this);

        infoContainer = (ViewGroup) findViewById(R.id.info);
        infoContainer.setOnClickListener(this);

        titleView = (TextView)findViewById(R.id.title);

        durationView = (TextView)findViewById(R.id.duration);

        playButton = (ImageButton)findViewById(R.id.play_button);
        playButton.setOnClickListener(this);
    }

    @Override
    public void onMediaStatusUpdated(MediaItem mediaItem, String sessionId, int mediaState) {
        Logger.log("RP-ChromeCast", "NowPlaying.onMediaStatusUpdate(" + sessionId + ", " + mediaState + ", " + mediaItem + ")");

        // show ignores the mediaItem argument and reads the current item from the manager again,
        // so only null versus non-null matters here.
        if (mediaItem != null)
            show();
        else
            hide();

        // default shares the idle/paused branch, so any unlisted state leaves the button
        // unselected, showing play.
        switch (mediaState) {
            default:
            case MediaStatus.PLAYER_STATE_IDLE:
            case MediaStatus.PLAYER_STATE_PAUSED:
                playButton.setSelected(false);
                break;

            case MediaStatus.PLAYER_STATE_PLAYING:
            case MediaStatus.PLAYER_STATE_BUFFERING:
                playButton.setSelected(true);
                break;
        }
    }

    @Override
    public void onThumbnailLoaded() {
    }

    @Override
    public void onVisibilityChanged(boolean on) {
    }

    // internal
    private void hide() {
        Logger.log("RP-ChromeCast", "NowPlaying.hide: " + this);
        removeCallbacks(refreshRunnable);
        // Visibility is set before clearing the item, so the view is hidden even when clearing
        // throws.
        setVisibility(View.GONE);
        try {
            setMediaItem(null);
        } catch (ChromeSessionDisconnectedException e) {
            //we could not remove the media item
        }
    }

    private void show() {
        MediaItem pi = ChromecastManager.getInstance().getCurrentMediaItem();

        try {
            setMediaItem(pi);

            // Posting only on the switch to VISIBLE keeps repeated status updates from stacking
            // several refresh loops.
            if (mediaItem != null && getVisibility() != View.VISIBLE) {
                Logger.log("RP-ChromeCast", "NowPlaying.show: " + this);
                setVisibility(View.VISIBLE);
                postDelayed(refreshRunnable, 500L);
            }
        } catch (ChromeSessionDisconnectedException e) {
            hide();
        }
    }

    private void updateDuration() throws ChromeSessionDisconnectedException{
        ChromecastManager chromecastManager = ChromecastManager.getInstance();
        // Both values are rounded up before formatting, so a position of 12.2 becomes 13. The
        // format string receives duration first, then position.
        long position = (long) Math.ceil(chromecastManager.getCurrentTime());
        long duration = (long) Math.ceil(chromecastManager.getDuration());
        String durationStr = getResources().getString(R.string.cdvc_times, 
            IMPUtil.formatDuration(duration), IMPUtil.formatDuration(position));

        durationView.setText(durationStr);
    }

    private void setMediaItem(MediaItem mediaItem) throws ChromeSessionDisconnectedException{
        this.mediaItem = mediaItem;

        // A null item blanks every field and unselects the button, so a later show never displays
        // stale data.
        if (this.mediaItem == null) {
            titleView.setText("");
            durationView.setText("");
            artworkView.setImageURL(null);
            playButton.setSelected(false);
        }
        else {
            artworkView.setImageURL(this.mediaItem.getThumbnailUrl());
            titleView.setText(this.mediaItem.getTitle());

            // May throw if the session has dropped; show catches that and hides the view.
            updateDuration();

            // Sets the initial toggle state directly, before any status callback arrives.
            playButton.setSelected(ChromecastManager.getInstance().isPlaying());
        }
    }
}
