/*
 * Overlay controller for a video player: it inflates the controller layout into itself, binds the
 * buttons, seek bar, volume bar and text views, and drives the VideoPlayer given to setVideoView
 * for play, pause, seeking, volume, zoom and audio focus. Showing and hiding slide the header and
 * control bars over 300 ms, and the timeouts run through a message handler whose messages 2 and 3
 * hide the overlay and the volume bar. A seek runs through beginSeek, scrubTo and commitSeek, then
 * applyPendingSeek or onSeekFinished, and these share the seeking, pendingSeek, savedPosition and
 * seekTarget state. The listener and handler classes reach that private state through the static
 * accessors at the end. release belongs last, since it detaches the handler and sets the destroyed
 * flag that show, hide, applyPendingSeek and updateProgress check.
 */
package com.altarel.IMP.activity.video;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.chromecast.ChromeDevicePickerButton;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.RealPlayerCloud.R;

import unnamed.AppConfig;
import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.AutoHideRunnable;
import unnamed.ChromeController;
import unnamed.CloseClickListener;
import unnamed.ControllerClickListener;
import unnamed.ControllerHandler;
import unnamed.ControllerTouchListener;
import unnamed.DeviceType;
import unnamed.GestureCallback;
import unnamed.GestureTouchListener;
import unnamed.HideControllerAnimListener;
import unnamed.Menu;
import unnamed.MenuCallback;
import unnamed.MenuClickListener;
import unnamed.MenuItem;
import unnamed.MenuPresenter;
import com.altarel.util.NotificationCenter;
import unnamed.Observer;
import unnamed.PlaybackReadyListener;
import unnamed.ProgressSeekListener;
import unnamed.ScrubbingSeekListener;
import unnamed.ShowControllerAnimListener;
import unnamed.UpdateProgressRunnable;
import unnamed.VideoPlayer;
import unnamed.VideoZoomController;
import unnamed.VolumeControl;
import unnamed.VolumeGestureListener;
import unnamed.ZoomException;
import unnamed.ZoomTapListener;

/**
 * Receives focus changes from AudioManager, buffering updates and the ready signal from the video
 * view, and the orientation notification as an Observer.
 */
public class RichMediaController extends RelativeLayout implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnBufferingUpdateListener, Observer, PlaybackReadyListener
{
	private TextView subtitleView;
	private View controllerView;
	private VideoPlayer videoView;
	private View headerView;
	private View controlsView;
	private SeekBar seekBar;
	private TextView positionView;
	private TextView durationView;
	private TextView titleView;
	/**
	 * Kept so that a title set before its view is bound is still applied when bindTitle runs.
	 */
	private String titleText = null;
	private TextView infoView;
	private String infoText = null;
	/**
	 * True while the overlay counts as showing; it is written only through setOverlayAnimated, and
	 * show, hide, isShowing and setMenuOpen branch on it.
	 */
	private boolean overlayAnimated;
	private ImageButton volumeButton;
	private VolumeSeekBarControl volumeControl;
	private TextView seekTimeView;

	private View playButton;
	private View pauseButton;
	private View backButton;
	private View menuButton;
	private ChromeDevicePickerButton castButton;

	/**
	 * Last timeout passed to show, in ms, reused after seeks and volume presses; 0 means no
	 * auto-hide, because scheduleOverlayHide(0) only cancels.
	 */
	private int overlayTimeout;
	/**
	 * Time the volume bar stays up, in ms; it starts at 0, which leaves the bar up until it is
	 * hidden, and volumeUp/volumeDown set it to 2000.
	 */
	private int volumeTimeout;

	/**
	 * When true, seek bar moves seek the player live; when false, the target is stored in
	 * savedPosition and applied once by commitSeek.
	 */
	private boolean scrubbingEnabled = false;

	private boolean chromecasting = false;
	private boolean autoResume = true;
	/**
	 * Whether playback restarts after a seek; beginSeek sets it from isPlaying and togglePlayPause
	 * flips it while a seek is in flight.
	 */
	private boolean resumeAfterSeek;
	private boolean volumeAdjusting;
	/**
	 * Both guarded by focusLockObject: pauseOnFocusLoss decides whether a focus loss pauses, and
	 * resumeOnFocusGain whether a later focus gain calls play.
	 */
	private volatile boolean pauseOnFocusLoss = true;
	private volatile boolean resumeOnFocusGain;

	/**
	 * True from the moment a seek is issued to the player until it finishes; meanwhile new scrub
	 * positions queue in pendingSeek, which is -1 when none is queued.
	 */
	private boolean seeking;
	/**
	 * Position that rewind and fast-forward steps build on, so repeated steps add up even when the
	 * player position lags behind.
	 */
	private int seekTarget;
	private int pendingSeek = -1;
	private boolean seekTimeStaysVisible;

	/**
	 * Created lazily by scheduleAutoHide and dropped by clearPendingHide; null means no auto-hide
	 * is pending.
	 */
	private Handler handler;
	/**
	 * rewinding and fastForwarding mark an active key-driven seek; the Held flags are true only
	 * while the key is down, and seekHeld spans beginSeek to commitSeek and blocks updates from
	 * playback in updateProgress.
	 */
	private boolean rewinding;
	private boolean rewindHeld;
	private boolean fastForwarding;
	private boolean fastForwardHeld;
	private boolean seekHeld;
	/**
	 * Time of the last rewind or fast-forward step, used for the 250 ms step throttle.
	 */
	private long lastSeekTime;
	/**
	 * Seek target kept in non-scrubbing mode until commitSeek applies it.
	 */
	private int savedPosition;

	private boolean destroyed;
	/**
	 * Set by onPlaybackReady and cleared by reset; prepareControls and updateProgress do nothing
	 * while it is false.
	 */
	private boolean mediaReady;
	/**
	 * Once setDuration has been called, this value wins over the player's own duration in
	 * getDuration.
	 */
	private Integer durationOverride;
	private Object focusLockObject = new Object();
	private ControllerHandler messageHandler;
	private boolean closeVolumeKeepsOverlay;
	/**
	 * Time of the latest focus grant or gain in ms, or 0 after a loss or a granted abandon;
	 * handleFocusLoss ignores a loss that arrives within 400 ms of it.
	 */
	private volatile long focusLostTime;
	private boolean singleTapHidesOverlay = true;
	private MediaTransferProgressView transferBar;
	private boolean controlsEnabled;

	private Drawable thumbDrawable = null;
	private boolean useBufferingProgress;
	private GestureCallback mediaControllerListener;
	private GestureDetector gestureDetector;

	private MenuPresenter popupMenu;

	private int accentColor;

	public RichMediaController(Context context)
	{
		super(context);
		init(context);
	}

	public RichMediaController(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	/**
	 * Field initializers run after the RelativeLayout constructor and before init, so these
	 * listeners exist by the time init binds them to views.
	 */
	private OnClickListener onControlClick = new ControllerClickListener(this);
	private SeekBar.OnSeekBarChangeListener onSeekBarChange = new ScrubbingSeekListener(this);
	private SeekBar.OnSeekBarChangeListener onVolumeSeekChange = new ProgressSeekListener(this);
	private OnTouchListener onOverlayTouch = new GestureTouchListener(this);
	private GestureDetector.SimpleOnGestureListener gestureListener = new VolumeGestureListener(this);

	/**
	 * Assumes both buttons exist in the inflated layout; the visibility of each follows the
	 * playing state.
	 */
	private void bindPlayButtons()
	{
		if (controllerView != null)
		{
			playButton = controllerView.findViewById(R.id.playButton);
			playButton.setOnClickListener(onControlClick);
			pauseButton = controllerView.findViewById(R.id.pauseButton);
			pauseButton.setOnClickListener(onControlClick);
			updatePlayPauseButtons();
		}	
	}

	private void updatePlayPauseButtons()
	{
		if (playButton != null && pauseButton != null)
		{
			// Every play/pause refresh also hides the volume bar and cancels its timer.
			setVolumeVisible(false);
			// With no video view yet, playback counts as running, so the pause button is the one
			// shown.
			boolean isPlaying = videoView != null ? videoView.isPlaying() : true;
			if (isPlaying)
			{
				playButton.setVisibility(INVISIBLE);
				pauseButton.setVisibility(VISIBLE);
			}
			else
			{
				playButton.setVisibility(VISIBLE);
				pauseButton.setVisibility(INVISIBLE);
			}
		}
	}

	private void bindMenuButtons()
	{
		if (controllerView != null)
		{
			// Each button is looked up and wired only once; later calls skip any that are already
			// bound.
			if (backButton == null)
			{
				backButton = controllerView.findViewById(R.id.backButton);
				backButton.setOnClickListener(new CloseClickListener(this));
			}
			if (menuButton == null)
			{
				menuButton = controllerView.findViewById(R.id.menuButton);
				// On a TV the menu button is hidden and gets no click listener.
				if (DeviceType.getInstance().isTv())
				{
					menuButton.setVisibility(View.GONE);
				}
				else
				{
					menuButton.setVisibility(View.VISIBLE);
					menuButton.setOnClickListener(menuClickListener);
				}
			}
			if (castButton == null)
			{
				castButton = (ChromeDevicePickerButton) controllerView.findViewById(R.id.playerCastButton);
				castButton.setIsOnVideoPlayer(true);
			}
		}	
	}

	private void bindTitle()
	{
		if (controllerView != null && titleView == null)
		{
			titleView = (TextView)controllerView.findViewById(R.id.titleView);
			updateTitle();
		}
	}

	private void updateTitle()
	{
		if (titleView != null && titleText != null)
		{
			titleView.setText(titleText);
		}
	}
	private void bindInfo()
	{
		if (controllerView != null && infoView == null)
		{
			infoView = (TextView)controllerView.findViewById(R.id.infoTextView);
			updateInfo();
		}
	}

	/**
	 * A null infoText hides the view entirely instead of showing an empty line.
	 */
	private void updateInfo()
	{
		if (infoView != null)
		{
			if (infoText != null)
			{
				infoView.setText(infoText);
				infoView.setVisibility(VISIBLE);
			}
			else
			{
				infoView.setVisibility(GONE);
			}
		}
	}

	private void bindVolume()
	{
		if (controllerView != null)
		{
			volumeButton = (ImageButton)controllerView.findViewById(R.id.volumeButton);

			// Volume wiring happens only when the layout has a volume button; the volume bar is
			// then expected next to it.
			if (volumeButton != null)
			{
				volumeButton.setVisibility(DeviceType.getInstance().isTv() ? INVISIBLE : VISIBLE);
				volumeButton.setOnClickListener(onControlClick);
				volumeButton.setOnTouchListener(new ControllerTouchListener(this));
				
				volumeControl = (VolumeSeekBarControl)controllerView.findViewById(R.id.volumeBarControl);
				volumeControl.setOnSeekBarChangeListener(onVolumeSeekChange);

				setVolumeVisible(false);
			}
		}
	}

	/**
	 * Requires a video view; the position goes through updateProgress, which may skip the bar
	 * update during a held seek or before media is ready.
	 */
	private void syncPosition()
	{
		int position = videoView.getCurrentPosition();
		updateProgress(position);
	}

	/**
	 * Centers the seek time label above the seek bar thumb.
	 */
	private void positionSeekTime()
	{
		// Example: padding 16, thumb width 40 and offset 20 give center 0; with the bar at screen
		// x 0 and thumb bounds.left 200, left is 216, and a 100 px wide label gets leftMargin 166,
		// centred over the thumb.
		if (seekBar != null && thumbDrawable != null)
		{
			int[] pos = new int[2];
			seekBar.getLocationOnScreen(pos);

			Rect bounds = thumbDrawable.getBounds();
			int offset = seekBar.getThumbOffset();
			int center = (bounds.width() / 2) - offset;
			int left = seekBar.getPaddingLeft() + center + pos[0];
			left += bounds.left;
			int textWidth = seekTimeView.getMeasuredWidth();
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)seekTimeView.getLayoutParams();
			layout.leftMargin = left - (textWidth / 2);
			seekTimeView.setLayoutParams(layout);
			seekTimeView.requestLayout();
		}
	}

	private void updateBufferingProgress()
    {
        if (seekBar != null)
        {
            // With buffering progress on, the secondary bar starts empty and onBufferingUpdate
            // fills it; with it off, the bar is filled to the maximum so no buffering gap shows.
            if (useBufferingProgress)
            {
                seekBar.setSecondaryProgress(0);
                AppLog.debug("RP-VideoPlayer","media controller: buffering progress = 0");
            }
            else
            {
                seekBar.setSecondaryProgress(seekBar.getMax());
                AppLog.debug("RP-VideoPlayer","media controller: buffering progress = " + seekBar.getMax());
            }
        }
    }

	/**
	 * Does nothing until onPlaybackReady has set mediaReady; it then enables the seek bar that
	 * bindSeekBar left disabled, fills both labels, syncs the bar and sends message 1.
	 */
	private void prepareControls()
	{
		if (mediaReady)
		{
			AppLog.debug("RP-VideoPlayer", "media controller: preparing the media controller.");
			if (!seekBar.isEnabled())
			{
				seekBar.setEnabled(true);
			}

			if (durationView != null)
			{
				durationView.setText(AppUtils.formatDuration(getDuration()));
			}

			if (positionView != null)
			{
				positionView.setText(AppUtils.formatDuration(videoView.getCurrentPosition()));
			}

			syncPosition();
			messageHandler.sendEmptyMessage(1);
			updatePlayPauseButtons();
		}
	}

	private void clearPendingHide()
	{
		// While a rewind or fast-forward key is still held, nothing is cancelled and the seek mode
		// flags stay set.
		if (!rewindHeld && !fastForwardHeld)
		{
			if (handler != null)
			{
				handler.removeCallbacksAndMessages(null);
			}
			handler = null;

			// Clearing these lets the next startRewind or startFastForward begin a fresh step
			// sequence.
			fastForwarding = false;
			rewinding = false;
		}
	}

	/**
	 * Posts the auto-hide runnable after one second.
	 */
	private void scheduleAutoHide()
	{
		if (handler != null)
		{
			handler.removeCallbacksAndMessages(null);
		}
		else
		{
			handler = new Handler();
		}

		handler.postDelayed(new AutoHideRunnable(this), 1000);
	}

	private void init(Context context)
	{
		useBufferingProgress = true;
		controlsEnabled = true;
		messageHandler = new ControllerHandler(this);

		gestureDetector = new GestureDetector(context, gestureListener);

		// release removes this observer again.
		NotificationCenter.getInstance().addObserver(this, "app.screen_orientation_changed");

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		controllerView = inflater.inflate(R.layout.player_controller_layout, this);
		transferBar = (MediaTransferProgressView)controllerView.findViewById(R.id.playerTransferBar);
		transferBar.setTransferDisplayOptions(1);
		transferBar.setVisibility(View.GONE);

		// accentColor tints the text of every popup menu item built in setMenuOpen.
		accentColor = context.getResources().getColor(R.color.white);
		
		this.setOnTouchListener(onOverlayTouch);

		headerView = controllerView.findViewById(R.id.header);
		controlsView = controllerView.findViewById(R.id.playerControls);
		subtitleView = (TextView)controllerView.findViewById(R.id.subtitleText);

		bindPlayButtons();
		bindMenuButtons();
		bindTitle();
		bindVolume();
		bindSeekBar(context);
	}

	private void bindSeekBar(Context context)
	{
		if (controllerView != null)
		{
			seekBar = (SeekBar)controllerView.findViewById(R.id.mediaSeekBar);
			if (seekBar != null)
			{
				seekBar.setOnSeekBarChangeListener(onSeekBarChange);
				seekBar.setVisibility(VISIBLE);

				// Android's setThumb recomputes the thumb offset from the new drawable, so the
				// offset read before it is put back afterwards.
				int offset = seekBar.getThumbOffset();
				thumbDrawable = context.getResources().getDrawable(R.drawable.seek_thumb);
				seekBar.setThumb(thumbDrawable);
				seekBar.setThumbOffset(offset);
				AppLog.debug("RP-VideoPlayer","media controler re-sets thumbOffset back to: " + seekBar.getThumbOffset() + " pix.");
                updateBufferingProgress();
				// Stays disabled until prepareControls runs for ready media.
				seekBar.setEnabled(false);
			}

			positionView = (TextView)controllerView.findViewById(R.id.mediaPositionTextView);
			if (positionView != null)
			{
				positionView.setVisibility(VISIBLE);
			}

			durationView = (TextView)controllerView.findViewById(R.id.mediaDurationTextView);
			if (durationView != null)
			{
				durationView.setVisibility(VISIBLE);
			}

			seekTimeView = (TextView)controllerView.findViewById(R.id.seekTimeView);
		}
	}

	/**
	 * Three cases: scrubbing enabled with no seek in flight seeks at once; a seek already in
	 * flight queues the position in pendingSeek; without scrubbing the position is only stored for
	 * commitSeek.
	 */
	private void scrubTo(int position)
	{
		if (scrubbingEnabled && !seeking)
		{
			seeking = true;
			videoView.seekTo(position);
		}
		else
		{
			if (seeking)
			{
				pendingSeek = position;
			}
			else
			{
				savedPosition = position;
			}
		}

		// The labels follow the finger in all three cases, even when the player has not moved yet.
		updateTimeLabels(position);
	}

	private void updateTimeLabels(int position)
	{
		String text = AppUtils.formatDuration(position);
		if (positionView != null)
		{
			positionView.setText(text);
		}
		// The floating seek-time label is left alone during key-driven rewind or fast-forward.
		if (seekTimeView != null && !fastForwarding && !rewinding)
		{
			seekTimeView.setText(text);
			positionSeekTime();
		}
	}

	private void updateProgress(int position)
	{
		// Grouping is rewinding, or fastForwarding, or all four of the remaining checks, so
		// key-driven seeks update the bar even while seekHeld is set.
		if (fastForwarding || rewinding || videoView != null && !destroyed && !seekHeld && mediaReady)
		{
			int duration = getDuration();
			if (seekBar != null && duration > 0)
			{
				// Done in long because max times position overflows int for long media: max 1000
				// at 7,200,000 ms gives 7.2e9; with duration 600,000 and position 90,000 the
				// progress is 150.
				long pos = (long)seekBar.getMax() * position / duration;
				seekBar.setProgress((int)pos);
			}

			if (positionView != null)
			{
				positionView.setText(AppUtils.formatDuration(position));
			}
		}
	}

	private void setVolumeVisible(boolean visible)
	{
		if (volumeControl != null)
		{
			int visibility = visible ? View.VISIBLE : View.INVISIBLE;

			// While the view is buffering and offers its own volume, the volume bar drives that
			// view's volume instead of the system stream.
			if (visible && videoView != null)
			{
				if (videoView.isBuffering() && videoView instanceof VolumeControl)
				{
					volumeControl.setAudioManagerOverride((VolumeControl)videoView);
					
				}
				else
				{
					volumeControl.resetAudioOverride();
				}
			}

			if (visible)
			{
				AppLog.debug("RP-VideoPlayer","mediacontroller: show volume: "+volumeTimeout + " ms");
				scheduleVolumeHide(volumeTimeout);
			}
			else
			{
				AppLog.debug("RP-VideoPlayer","mediacontroller: hide volume.");
				scheduleVolumeHide(0);
			}

			volumeControl.setVisibility(visibility);
		}
	}

	/**
	 * Schedules message 2 (hide controls); a timeout of 0 only cancels it.
	 */
	private void scheduleOverlayHide(int timeout)
	{
		Message msg = messageHandler.obtainMessage(2);
		if (timeout != 0)
		{
			messageHandler.removeMessages(2);
			messageHandler.sendMessageDelayed(msg, timeout);
		}
		else
		{
			messageHandler.removeMessages(2);
		}
	}

	/**
	 * Example: a 10-minute video gives step max(10000, 6000) = 10000 ms, while a 2-hour one gives
	 * 72000 ms.
	 */
	private void seekStep(boolean forward)
	{
		long duration = getDuration();
		long step = Math.max(10000, (long)(0.01f * duration));
		long position = videoView.getCurrentPosition();

		if (forward)
		{
			// Building on the larger of the player position and the last target lets fast repeats
			// advance even before the player has caught up.
			if (position <= seekTarget)
			{
				position = seekTarget;
			}

			position += step;
			seekTarget = (int)Math.min(position, duration);
		}
		else
		{
			if (position >= seekTarget)
			{
				position = seekTarget;
			}

			position -= step;
			// Clamped at 0 going back, just as the forward branch clamps at the duration.
			seekTarget = Math.max((int)position, 0);
		}

		updateProgress(seekTarget);
		scrubTo(seekTarget);

		// Without live scrubbing, each step restarts the one-second auto-hide delay.
		if (!scrubbingEnabled)
		{
			scheduleAutoHide();
		}
	}

	/**
	 * Schedules message 3 (hide volume); a timeout of 0 only cancels it.
	 */
	private void scheduleVolumeHide(int timeout)
	{
		Message msg = messageHandler.obtainMessage(3);
		if (timeout != 0)
		{
			messageHandler.removeMessages(3);
			messageHandler.sendMessageDelayed(msg, timeout);
		}
		else
		{
			messageHandler.removeMessages(3);
		}
	}

	private AudioManager getAudioManager()
	{
		return (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Requires a video view unless setDuration has been called.
	 */
	private int getDuration()
	{
		return durationOverride != null ? durationOverride : videoView.getDuration();
	}

	/**
	 * Example: focus granted at time t and lost at t+200 ms does not pause; lost at t+500 ms, it
	 * pauses only if pauseOnFocusLoss is set.
	 */
	private void handleFocusLoss(int focusChange)
	{
		boolean pause = true;

		synchronized (focusLockObject)
		{
			if (System.currentTimeMillis() - focusLostTime < 400)
			{
				pause = false;
			}
			else
			{
				pause = pauseOnFocusLoss;
			}
			// Reset so that a later loss is measured against 0 and falls back on pauseOnFocusLoss.
			focusLostTime = 0;
		}

		if (pause)
			pause();
	}

	@Override
	public void onPlaybackReady()
	{
		AppLog.debug("RP-VideoPlayer","media controller playback ready.");
		mediaReady = true;
		prepareControls();
	}

	public void show(int timeout)
	{
		AppLog.debug("RP-VideoPlayer","mediacontroller: show " +timeout + " ms");
		
		// Stored even after release, so later seeks and volume presses reuse it.
		overlayTimeout = timeout;

		if (!destroyed)
		{
			if (overlayAnimated)
			{
				scheduleOverlayHide(timeout);

				// During key-driven seeks the controls are not re-prepared, since prepareControls
				// would sync the bar back to the player position over the stepped target.
				if (!fastForwarding && !rewinding)
				{
					prepareControls();
				}
			}
			else
			{
				prepareControls();
				scheduleOverlayHide(timeout);

				// Header slides down from one header height above and the controls slide up from
				// below; only the header animation carries the listener.
				ValueAnimator headerAnimatorfadeIn = ObjectAnimator.ofFloat(headerView, "TranslationY", -headerView.getHeight(), 0);
				headerAnimatorfadeIn.setDuration(300);
				headerAnimatorfadeIn.addListener(new ShowControllerAnimListener(this));

				ValueAnimator controlsAnimatorfadeIn = ObjectAnimator.ofFloat(controlsView, "TranslationY", controlsView.getHeight(), 0);
				controlsAnimatorfadeIn.setDuration(300);

				headerAnimatorfadeIn.start();
				controlsAnimatorfadeIn.start();

				// Lifts the subtitle 10 px above the control bar; hide puts it back to 20 px from
				// the bottom.
				MarginLayoutParams params = (MarginLayoutParams)subtitleView.getLayoutParams();
				params.setMargins(0, 0, 0, controlsView.getHeight() + 10);
				subtitleView.requestLayout();
			}
		}
	}

	@Override
	public void handleNotification(String signal, Object data, Object sender)
	{
		if (signal == "app.screen_orientation_changed")
		{
			// An orientation change closes any open popup menu.
			if (isMenuOpen())
			{
				setMenuOpen(false);
			}
		}
	}

	public void setScrubbingEnabled(boolean enabled)
	{
		AppLog.debug("RP-VideoPlayer","mediacontroller enable scrubbing: " + enabled);
		scrubbingEnabled = enabled;
	}

	/** Whether the seek bar takes seeks at all. */
	public void setSeekEnabled(boolean enabled)
	{
		if (seekBar != null)
		{
			seekBar.setEnabled(enabled);
		}
	}

	/**
	 * Back to the state before playback: no media ready, no seek pending, position 0, overlay
	 * hidden.
	 */
	public void reset()
	{
		mediaReady = false;
		seeking = false;
		pendingSeek = -1;
		updateTimeLabels(0);
		hide();
	}

	/**
	 * Example: with duration 120,000 ms, a pending seek to 119,500 lies within 1000 ms of the end
	 * and becomes 118,500.
	 */
	public void applyPendingSeek()
	{			
		if (!destroyed)
		{
			// Clears the subtitle text on every call, whichever branch follows.
			setSubtitleText("");
			
			if (seeking && pendingSeek != -1)
			{
				int seekPos = pendingSeek;
				pendingSeek = -1;

				if (videoView.isReady() && videoView.getDuration() - seekPos < 1000)
				{
					seekPos -= 1000;
				}

				videoView.seekTo(seekPos);
				updateTimeLabels(seekPos);
			}
			else if (resumeAfterSeek && autoResume)
			{
				// Leaves seeking set and hands over to UpdateProgressRunnable after 500 ms.
				postDelayed(new UpdateProgressRunnable(this), 500);
			}
			else
			{
				// Finishes the seek like onSeekFinished but without restarting playback.
				seeking = false;

				syncPosition();
				updatePlayPauseButtons();

				clearPendingHide();
				scheduleOverlayHide(overlayTimeout);

				if (!seekTimeStaysVisible && seekTimeView != null)
				{
					seekTimeView.setVisibility(View.INVISIBLE);
				}

				messageHandler.sendEmptyMessage(1);
			}
		}
	}

	public void showWithVolume(int timeout)
	{
		show(timeout);
		// If the volume bar is already up, its hide timer is left running instead of restarted.
		if (!volumeControl.isMainViewVisible())
		{
			setVolumeVisible(true);
		}
	}

	public void setAutoResume(boolean enabled)
	{
		autoResume = enabled;
	}

	public void showDefault()
	{
		// While casting, the overlay stays up with no timeout; otherwise it hides after 7 seconds.
		if (chromecasting)
		{
			show(0);
		}
		else
		{
			show(7000);
		}
	}

	public void setMenuOpen(boolean open)
	{
		// Acts only when the requested state differs from the current one, so repeated calls are
		// harmless.
		if (open != isMenuOpen())
		{
			if (!overlayAnimated)
			{
				show(0);
			}

			if (!open)
			{
				if (popupMenu != null)
				{
					popupMenu.dismiss();
					popupMenu = null;
				}
			}
			else
			{
				// show(0) cancels the pending auto-hide, keeping the overlay up while the menu is
				// open.
				show(0);
				setVolumeVisible(false);

				// Without a listener or video view no menu is built, popupMenu stays null and
				// isMenuOpen keeps returning false.
				if (mediaControllerListener != null && videoView != null)
				{
					final Menu menu = Menu.createPlayerMenu();
					mediaControllerListener.onAction(menu);
					// add Fit to Screen or Fill Screen menu item, as needed
					VideoZoomController zoomController = videoView.getVideoViewZoomController();
					if (zoomController != null && zoomController.isSizeSet() && !zoomController.isPinchEnabled())
					{
						// The zoom item goes just before the Subtitles entry, or at the end when
						// there is no such entry.
						int separatorIndex = menu.indexOfTitle(App.getInstance().getResources().getString(R.string.subtitles));
						if (separatorIndex == -1)
						{
							separatorIndex = menu.size();
						}
						
						if (zoomController.isFillScreen())
						{
							MenuItem item = MenuItem.createItemFromResource(R.string.videoplayer_fit_to_screen);
							// Both the fit and fill items carry the same tag, whichever one is
							// shown.
							item.setTag(34756);
							menu.insertItem(item, separatorIndex);
							item.setIconResource(R.drawable.icon_fit_to_screen);
						}
						else
						{
							MenuItem item = MenuItem.createItemFromResource(R.string.videoplayer_fill_screen);
							item.setTag(34756);
							menu.insertItem(item, separatorIndex);
							item.setIconResource(R.drawable.icon_fill_screen);
						}
					}

					for (MenuItem item : menu.getItems())
					{
						item.setPrimaryTextColor(accentColor);
					}
					popupMenu = new MenuPresenter(menu);
					popupMenu.setRepositionOnRotate(false);
					// Anchored to the menu button, which stays selected while the menu shows.
					popupMenu.show(menuButton, menuItemListener);
					menuButton.setSelected(true);
				}
			}
		}
	}

	public void hide()
	{
		AppLog.debug("RP-VideoPlayer","mediacontroller: hide");
		
		if (!destroyed)
		{
			// Stops message 1 and cancels the pending overlay hide.
			messageHandler.removeMessages(1);
			messageHandler.removeMessages(2);

			setVolumeVisible(false);
			setMenuOpen(false);

			if (AppConfig.chromecastMode)
			{
				ChromeController.getInstance().hideDialog();
				ChromeController.getInstance().hideOverlay();
			}

			// The slide-out runs only when the overlay is showing; the header animation carries
			// the hide listener.
			if (overlayAnimated)
			{
				ValueAnimator headerAnimatorfadeOut = ObjectAnimator.ofFloat(headerView, "TranslationY", 0, -headerView.getHeight());
				headerAnimatorfadeOut.setDuration(300);
				headerAnimatorfadeOut.addListener(new HideControllerAnimListener(this));

				ValueAnimator controlsAnimatorfadeOut = ObjectAnimator.ofFloat(controlsView, "TranslationY", 0, controlsView.getHeight());
				controlsAnimatorfadeOut.setDuration(300);

				headerAnimatorfadeOut.start();
				controlsAnimatorfadeOut.start();

				MarginLayoutParams params = (MarginLayoutParams)subtitleView.getLayoutParams();
				params.setMargins(0, 0, 0, 20);
				subtitleView.requestLayout();
			}
		}
	}

	/**
	 * Requests music-stream focus; a missing AudioManager counts as granted.
	 */
	public boolean requestAudioFocus(boolean resume)
	{
		AudioManager audioManager = getAudioManager();
		int result = audioManager != null ? audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) : AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		boolean focusGranted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

		if (!focusGranted)
		{
			synchronized (focusLockObject)
			{
				// On denial the resume wish is remembered so a later focus gain calls play.
				resumeOnFocusGain = resume;
			}
		}
		else
		{
			synchronized (focusLockObject)
			{
				// Starts the 400 ms window in which handleFocusLoss ignores a loss.
				focusLostTime = System.currentTimeMillis();
			}
		}

		return focusGranted;
	}

	public void release()
	{
		abandonAudioFocus();

		// hide runs before destroyed is set, because hide does nothing once it is.
		hide();

		destroyed = true;

		if (messageHandler != null)
		{
			messageHandler.detach();
		}

		NotificationCenter.getInstance().removeObserver(this, "app.screen_orientation_changed");

		thumbDrawable = null;
	}

	public void volumeUp()
	{
		// A volume key press shows the volume bar for 2 seconds and keeps the overlay on its last
		// timeout.
		volumeTimeout = 2000;
		showWithVolume(overlayTimeout);
		volumeControl.volumeUp();
	}

	public void volumeDown()
	{
		volumeTimeout = 2000;
		showWithVolume(overlayTimeout);
		volumeControl.volumeDown();
	}

	public boolean isShowing()
	{
		return overlayAnimated;
	}

	/** Up or down on a remote brings the overlay up (or keeps it up). */
	public void onVerticalNavigation()
	{
		showDefault();
	}

	/** Centre on a remote: clicks the focused control while the overlay shows, else shows it. */
	public void onSelect()
	{
		// Both paths end in showDefault, so a click also restarts the overlay timeout.
		View focused = findFocus();
		if (isShowing() && focused != null)
		{
			focused.performClick();
		}
		showDefault();
	}

	public boolean getSingleTapHidesOverlay()
	{
		return singleTapHidesOverlay;
	}

	public MediaTransferProgressView getTransferDisplay()
	{
		return transferBar;
	}

	public float getVolumeAsPercentage()
	{
		return volumeControl.getVolumeAsPercentage();
	}
	
	public boolean isMenuOpen()
	{
		return popupMenu != null ? popupMenu.isShowing() : false;
	}
	
	public void togglePlayPause()
	{
		if (videoView != null)
		{
			// During a seek the player is left alone; flipping resumeAfterSeek changes whether
			// playback restarts when the seek ends.
			if (seeking)
			{
				updatePlayPauseButtons();
				resumeAfterSeek = !resumeAfterSeek;
			}
			else if (videoView.isPlaying())
			{
				pause();
			}
			else
			{
				play();
			}
		}
	}

	/** 
	 * @return true if controller is enabled.
	 */
	@Override
	public boolean isEnabled()
	{
		return controlsEnabled;
	}

	public void play()
	{
		// Requires a video view; if focus is denied, resumeOnFocusGain is set and a later gain
		// retries this method.
		if (!videoView.isPlaying() && requestAudioFocus(true))
		{
			messageHandler.sendEmptyMessage(1);
			videoView.start();
			updatePlayPauseButtons();
		}
	}

	public void pause()
	{
		if (videoView != null)
		{
			if (videoView.isPlaying())
			{
				// Shows the overlay first so the play button is visible once playback stops.
				showDefault();

				messageHandler.removeMessages(1);
				videoView.pause();
				updatePlayPauseButtons();

				// Abandoning focus clears resumeOnFocusGain, so a later focus gain does not
				// restart a paused video.
				abandonAudioFocus();
			}
		}
	}

	public void syncPlaybackState()
	{
		if (videoView != null)
		{
			if (videoView.isPlaying())
			{
				messageHandler.sendEmptyMessage(1);
			}
			else
			{
				messageHandler.removeMessages(1);
			}
		}
		// Buttons refresh even without a video view, showing pause in that case.
		updatePlayPauseButtons();
	}

	public void toggleVisibility()
	{
		if (overlayAnimated)
		{
			hide();
		}
		else
		{
			showDefault();
		}
	}

	public void toggleVideoZoom()
	{
		// Switches between fill and fit; a ZoomException is only logged and the zoom stays as it
		// was.
		VideoZoomController zoomController = videoView.getVideoViewZoomController();
		if (zoomController != null && zoomController.isSizeSet())
		{
			try
			{
				zoomController.useFullScreen(!zoomController.isFillScreen());
			}
			catch (ZoomException e)
			{
				AppLog.error("RP-VideoPlayer", "Exception toggleVideoZoom",e);
			}
		}
	}
	
	public void startRewind()
	{
		// Ignored while fast-forwarding. The first call starts the seek and steps once; repeated
		// calls, such as key repeats, step at most once every 250 ms.
		if (videoView != null && !fastForwarding)
		{
			rewindHeld = true;

			if (!rewinding)
			{
				rewinding = true;
				showDefault();
				beginSeek();
				seekStep(false);
				lastSeekTime = System.currentTimeMillis();
			}

			long time = System.currentTimeMillis();
			long diff = time - lastSeekTime;
			if (diff > 250)
			{
				lastSeekTime = time;
				seekStep(false);
			}
		}
	}
	
	public void stopRewind()
	{
		if (videoView != null && rewindHeld)
		{
			rewindHeld = false;

			// With scrubbing on, releasing the key starts the one-second auto-hide; without it
			// seekStep has already scheduled it.
			if (scrubbingEnabled)
			{
				scheduleAutoHide();
			}
		}
	}
	
	public void startFastForward()
	{
		// Mirrors startRewind: ignored while rewinding, and steps are throttled to one per 250 ms.
		if (videoView != null && !rewinding)
		{
			fastForwardHeld = true;

			if (!fastForwarding)
			{
				fastForwarding = true;
				showDefault();
				beginSeek();
				seekStep(true);
				lastSeekTime = System.currentTimeMillis();
			}

			long time = System.currentTimeMillis();
			long diff = time - lastSeekTime;
			if (diff > 250)
			{
				lastSeekTime = time;
				seekStep(true);
			}
		}
	}

	public void stopFastForward()
	{
		if (videoView != null && fastForwardHeld)
		{
			fastForwardHeld = false;
			if (scrubbingEnabled)
			{
				scheduleAutoHide();
			}
		}
	}

	public void abandonAudioFocus()
	{
		// we no longer want focus, we'll have to explicitly resume later
		synchronized (focusLockObject)
		{
			resumeOnFocusGain = false;
		}

		AudioManager audioManager = getAudioManager();
		if (audioManager != null)
		{
			// focusLostTime is cleared only when the abandon is granted.
			int result = audioManager.abandonAudioFocus(this);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			{
				synchronized (focusLockObject)
				{
					focusLostTime = 0;
				}
			}
		}
	}

	public void hideSubtitle()
	{
		subtitleView.setVisibility(View.GONE);
	}
	
	public void showSubtitle()
	{
		subtitleView.setVisibility(View.VISIBLE);
	}
	
	private void beginSeek()
	{
		// Does nothing if a seek is already in flight, so the first target and resume state are
		// kept.
		if (!seeking)
		{
			seekTarget = videoView.getCurrentPosition();
			setVolumeVisible(false);
			// A one-hour hide delay keeps the overlay up for the whole seek.
			scheduleOverlayHide(60 * 60 * 1000);
			seekHeld = true;
			messageHandler.removeMessages(1);

			// In non-scrubbing mode with auto-resume, playback pauses and the resume choice is
			// saved for onSeekFinished.
			if (!scrubbingEnabled && autoResume)
			{
				resumeAfterSeek = videoView.isPlaying();
				videoView.pause();
				savedPosition = videoView.getCurrentPosition();
			}

			if (seekTimeView != null && !fastForwarding && !rewinding)
			{
				positionSeekTime();
				// Copies the current position text, so a position view is required here.
				seekTimeView.setText(positionView.getText());
				seekTimeView.setVisibility(VISIBLE);
			}
		}
	}
	
	/**
	 * Example: duration 120,000 ms and savedPosition 119,600 become a seek to 118,600, never
	 * landing in the last second.
	 */
	private void commitSeek()
	{
		seekHeld = false;

		if (!scrubbingEnabled)
		{
			if (videoView.isReady() && videoView.getDuration() - savedPosition < 1000)
			{
				savedPosition = savedPosition - 1000;
			}

			seeking = true;

			videoView.seekTo(savedPosition);
		}
		else
		{
			// In scrubbing mode the seek already went out in scrubTo, so only any queued position
			// remains to apply.
			applyPendingSeek();
		}
	}

	private void onSeekFinished()
	{
		// Restarts playback only if it was playing when the seek began and auto-resume is on.
		if (resumeAfterSeek && autoResume)
		{
			videoView.start();
		}

		syncPosition();
		updatePlayPauseButtons();

		seeking = false;

		clearPendingHide();
		scheduleOverlayHide(overlayTimeout);

		if (!seekTimeStaysVisible && seekTimeView != null)
		{
			seekTimeView.setVisibility(View.INVISIBLE);
		}

		messageHandler.sendEmptyMessage(1);
	}
	
	private void endVolumeAdjust()
	{
		// Does nothing unless a volume adjustment is marked in progress; then it hides the bar
		// and, unless closeVolumeKeepsOverlay is set, restarts a 7-second overlay timeout while
		// showing.
		if (volumeAdjusting)
		{
			volumeAdjusting = false;

			if (volumeControl.isMainViewVisible())
			{
				setVolumeVisible(false);
			}

			if (overlayAnimated && !closeVolumeKeepsOverlay)
			{
				show(7000);
			}
		}
	}
	
	private void updateControlsEnabled()
	{
		// Expects all five controls to be bound.
		if (controllerView != null)
		{
			playButton.setEnabled(controlsEnabled);
			pauseButton.setEnabled(controlsEnabled);
			menuButton.setEnabled(controlsEnabled);
			castButton.setEnabled(controlsEnabled);
			volumeButton.setEnabled(controlsEnabled);
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		switch (focusChange)
		{
		// A gain restarts the 400 ms window and, if a resume was requested, calls play; other
		// focus changes, such as ducking, are ignored.
		case AudioManager.AUDIOFOCUS_GAIN:
			boolean tryResume = false;
			synchronized (focusLockObject)
			{
				focusLostTime = System.currentTimeMillis();
				tryResume = resumeOnFocusGain;
			}

			if (tryResume)
			{
				play();
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		case AudioManager.AUDIOFOCUS_LOSS:
			handleFocusLoss(focusChange);
			break;
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		AppLog.verbose("RP-VideoPlayer","media controller onBufferingUpdate: percent = " + percent);

		if (seekBar != null)
		{
			final long pos = percent;
			// Example: 45 percent on a bar with max 1000 gives secondary progress 450.
			seekBar.setSecondaryProgress((int)(pos *seekBar.getMax() / 100));
		}
	}
	
	public void setCloseVolumeDoesNotRestartOverlay(boolean state)
	{
		closeVolumeKeepsOverlay = state;
	}

	public void setDuration(int duration)
	{
		durationOverride = duration;
	}

	@Override
	public void setEnabled(boolean state)
	{
		// Only a real change updates the child controls.
		if (controlsEnabled != state)
		{
			controlsEnabled = state;
			updateControlsEnabled();
		}
	}

	public void setInfoText(String info)
	{
		infoText = info;
		bindInfo();
		updateInfo();
	}

	public void setIsChromecasting(boolean state)
	{
		chromecasting = state;
	}

	public void setMediaContollerListener(GestureCallback listener)
	{
		mediaControllerListener = listener;
	}
	
	public void setShouldPausePlaybackOnFocusLoss(boolean state)
	{
		synchronized (focusLockObject)
		{
			pauseOnFocusLoss = state;
		}
	}
	
	public void setShouldRequestPlaybackOnFocusGain(boolean state)
	{
		synchronized (focusLockObject)
		{
			resumeOnFocusGain = state;
		}
	}

	public void setSingleTapHidesOverlay(boolean state)
	{
		singleTapHidesOverlay = state;
	}

	public void setSubtitleText(CharSequence text)
	{
		subtitleView.setText(text);
	}

	public void setTitleText(String title)
	{
		if (title == null)
		{
			// Null titles are rejected, unlike setInfoText, where null hides the text.
			throw new IllegalArgumentException("Title must not be null.");
		}
		titleText = title;
		bindTitle();
		updateTitle();
	}

	public void setUseBufferingProgress(boolean state)
    {
        useBufferingProgress = state;
        updateBufferingProgress();
    }

	/**
	 * Registers this controller for buffering and ready callbacks, which drive onBufferingUpdate
	 * and onPlaybackReady.
	 */
	public void setVideoView(VideoPlayer videoView)
	{
		this.videoView = videoView;
		this.videoView.setOnBufferingUpdateListener(this);
		this.videoView.setOnPlaybackReadyListener(this);
	}

	public void setVolumeAsPercentage(float percentage)
	{
		volumeControl.setVolumeAsPercentage(percentage);		
	}

	/**
	 * Which volume the volume bar sets: 0 the phone's music stream, otherwise the playing view's
	 * own volume where it has one (a cast receiver).
	 */
	public void setAudioStream(int stream)
	{
		if (stream != 0 && videoView instanceof VolumeControl)
		{
			volumeControl.setAudioManagerOverride((VolumeControl)videoView);
		}
		else
		{
			volumeControl.resetAudioOverride();
		}
	}

	/**
	 * Package-visible so that the menu button and menu item callbacks can be wired in
	 * bindMenuButtons and setMenuOpen.
	 */
	OnClickListener menuClickListener = new MenuClickListener(this);

	MenuCallback menuItemListener = new ZoomTapListener(this);
	// Access for the controller's listeners and handlers (unnamed.*), which work on its state

	public static void beginSeekExternal(RichMediaController c) { c.beginSeek(); }

	public static void commitSeekExternal(RichMediaController c) { c.commitSeek(); }

	public static void endVolumeAdjustExternal(RichMediaController c) { c.endVolumeAdjust(); }

	public static void finishSeek(RichMediaController c) { c.onSeekFinished(); }

	public static void syncPositionExternal(RichMediaController c) { c.syncPosition(); }

	public static void scrubTo(RichMediaController c, int position) { c.scrubTo(position); }

	public static void setMenuOpen(RichMediaController c, boolean open) { c.setMenuOpen(open); }

	public static void setVolumeVisible(RichMediaController c, boolean visible) { c.setVolumeVisible(visible); }

	/**
	 * Schedules the overlay hide through message 2 and leaves the stored overlayTimeout unchanged.
	 */
	public static void setOverlayTimeout(RichMediaController c, int timeout) { c.scheduleOverlayHide(timeout); }

	public static void setVolumeTimeout(RichMediaController c, int timeout) { c.scheduleVolumeHide(timeout); }

	/**
	 * Returns the timeout of the last show call, not the time left before hiding.
	 */
	public static int getOverlayTimeout(RichMediaController c) { return c.overlayTimeout; }

	public static int getVolumeTimeout(RichMediaController c) { return c.volumeTimeout; }

	public static int getMediaDuration(RichMediaController c) { return c.getDuration(); }

	public static GestureDetector getGestureDetector(RichMediaController c) { return c.gestureDetector; }

	public static GestureCallback getMediaControllerListener(RichMediaController c) { return c.mediaControllerListener; }

	public static VideoPlayer getVideoView(RichMediaController c) { return c.videoView; }

	public static VolumeSeekBarControl getVolumeControl(RichMediaController c) { return c.volumeControl; }

	public static SeekBar getSeekBar(RichMediaController c) { return c.seekBar; }

	public static View getPlayButton(RichMediaController c) { return c.playButton; }

	public static View getPauseButton(RichMediaController c) { return c.pauseButton; }

	public static View getMenuButton(RichMediaController c) { return c.menuButton; }

	public static ImageButton getVolumeButton(RichMediaController c) { return c.volumeButton; }

	public static boolean isControlsEnabled(RichMediaController c) { return c.controlsEnabled; }

	public static boolean isDestroyed(RichMediaController c) { return c.destroyed; }

	public static boolean isSeeking(RichMediaController c) { return c.seeking; }

	public static boolean isSeekHeld(RichMediaController c) { return c.seekHeld; }

	public static void setSeekHeld(RichMediaController c, boolean held) { c.seekHeld = held; }

	public static boolean isOverlayAnimated(RichMediaController c) { return c.overlayAnimated; }

	/**
	 * Sole writer of overlayAnimated, which every show or hide decision reads.
	 */
	public static void setOverlayAnimated(RichMediaController c, boolean animated) { c.overlayAnimated = animated; }

	public static boolean isScrubbingEnabled(RichMediaController c) { return c.scrubbingEnabled; }

	public static boolean isSingleTapHides(RichMediaController c) { return c.singleTapHidesOverlay; }
}
