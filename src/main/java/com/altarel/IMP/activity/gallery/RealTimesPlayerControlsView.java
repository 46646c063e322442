/*
 * Builds a media controls overlay by inflating a layout into a RelativeLayout with two
 * interchangeable frames: playback (play and pause, seek bar, position and duration, theme and
 * music buttons) and recording (record button, progress bar). Every button tap goes through one
 * listener, which may defer it through AppConfiguration, then through handleButtonClick to a
 * PlayerControlsHandler callback. The owner pushes state back with setPlaybackState and
 * onPlaybackProgressUpdate, and the view reads position and duration from the same handler.
 * Requests to show the overlay go to a ControlsVisibilityController. An animated configuration
 * frame opens over the controls, and the handler fills it.
 */
package com.altarel.IMP.activity.gallery;

import android.animation.Animator;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.altarel.IMP.activity.video.VolumeSeekBarControl;
import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.ui.view.RealTimesRecordingButton;
import com.altarel.IMP.ui.viewcontroller.ButtonBackgrounds;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;

public class RealTimesPlayerControlsView extends RelativeLayout {
    /**
     * Delay before the volume bar is hidden after its last change; the fade timer always uses this
     * value.
     */
    private static final int DEFAULT_VOLUME_TIMEOUT = 4000;
    private static final int NO_VOLUME_TIMEOUT = -1;
    /**
     * Seek bar and recording progress bar share this scale, so their progress is a percentage of
     * the duration.
     */
    private static final int MAX_PROGRESS = 100;
    private static final int NO_OVERLAY_TIMEOUT = -1;
    private static final int DEFAULT_OVERLAY_TIMEOUT = 6000;
    /**
     * Holds the same value as NO_OVERLAY_TIMEOUT. What the visibility controller does with it is
     * up to that controller.
     */
    public static final int CURRENT_OVERLAY_TIMEOUT = -1;
    /**
     * Delays before the configuration frame starts collapsing. hideConfigurationFrame uses the
     * long one when quickClose is true and the short one otherwise.
     */
    private static final long CONFIG_HIDE_LONG_DELAY = 100L;
    private static final long CONFIG_HIDE_SHORT_DELAY = 20L;
    private static final long CONFIG_ANIM_DURATION = 250L;

    public enum PlaybackState {
        PREPARED,
        PLAYING,
        PAUSED,
        COMPLETED,
        STOPPED
    }

    public enum ConfigurationSelection {
        CONFIG_THEME,
        CONFIG_FILTER_MUSIC
    }

    /**
     * Set when a recording start or pause is sent to the handler, and cleared by setPlaybackState.
     * Taps made in between are ignored, so one tap cannot send two recording commands.
     */
    private boolean mIsRecordingStateBeingChanged = false;

    /**
     * Shared by every button. AppConfiguration may queue the click as a Runnable; in that case the
     * id is read when the Runnable runs, not when the tap lands.
     */
    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (AppConfiguration.getInstance().shouldDeferClick(v)) {
                AppConfiguration.getInstance().runDeferredClick(new Runnable() {
                    @Override
                    public void run() {
                        handleButtonClick(v.getId());
                    }
                });
            }
            else {
                handleButtonClick(v.getId());
            }
        }
    };

    /**
     * Implemented by the owner, which decides whether the overlay is actually shown and for how
     * long. The view only asks it to show.
     */
    public interface ControlsVisibilityController {
        public void playerControlsRequestShow(int timeout);
        public void playerControlsRequestHide();
        public boolean playerControlsIsOverlayShown();
    }

    public interface ConfigurationFrameController {
    }

    /**
     * Implemented by the owner to receive user actions and to supply position and duration. While
     * it is unset, actions are dropped and position and duration read as 0.
     */
    public interface PlayerControlsHandler {
        public void onFilterContentButtonClick();

        public void onConfigurationFrameWillOpen();
        public void onConfigurationFrameWillClose();

        /**
         * Returns true if the handler put content in holderView and the frame should open. Returns
         * false to leave it closed and clear the button highlights.
         */
        public boolean onConfigButtonClick(ConfigurationSelection selection, ViewGroup holderView);

        public boolean onPlayButtonClick();
        public boolean onPauseButtonClick();

        public void onDoPerfomSeek(int progress);
        public void onDoSeekPreprocess();
        public void onDoSeekPostprocess(int progress);

        public long getCurrentPosition();
        public long getDuration();

        public void onRemixButtonClick();

        public void onTitleButtonClick();

        public void onRecordingStartButtonClick();
        public void onRecordingPauseButtonClick();
    }

    private SeekBar mSeekBar;
    private VolumeSeekBarControl mVolumeSeekBar;
    private TextView mPositionTextView;
    private TextView mDurationTextView;
    private View mRemixButton;
    private View mConfigButton;
    private View mFilterMusicButton;
    private View mFilterContentButton;
    private View mTitleButton;
    private View mPlayButton;
    private View mPauseButton;
    private boolean mIsEnabled = true;
    private ConfigurationSelection mLastConfig;
    private View mPlaybackFrame;
    private View mRecordingFrame;
    private ViewGroup mConfigFrameHolder;
    private View mConfigButtonsFrame;
    private ViewGroup mConfigurationFrame;
    private RealTimesRecordingButton mRecordingButton;
    private ProgressBar mRecordingProgressBar;
    private TextView mRecordingPositionTextView;
    private TextView mRecordingDurationTextView;

    /**
     * Starts as STOPPED, so progress updates are ignored until the owner reports another state.
     */
    private PlaybackState mPlayBackState = PlaybackState.STOPPED;

    private ControlsVisibilityController mVisibilityController;
    private PlayerControlsHandler mPlayerControlsHandler;
    private CoachMarkPopover mCoachMarkPopover;

    /**
     * True while the user's finger is on the seek bar. External progress updates are skipped
     * during this time so the thumb does not jump under the finger.
     */
    private boolean mIsTrackingTouch;
    /**
     * Set by setControlsEnabled(false). It stops updateUI from enabling the seek bar again on
     * later state changes.
     */
    private boolean mIsExplicitlyDisabled;
    private boolean mCanDisplayVolumeBar;

    private boolean mIsRecordingMode;
    private boolean mIsConfigurationFrameOpen;

    private Handler mVolumeDisplayHandler;

    public RealTimesPlayerControlsView(Context context) {
        super(context);

        initialize(context);
    }

    public RealTimesPlayerControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
    }

    public RealTimesPlayerControlsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(context);
    }

    public void doCleanup() {
    }

    public static int getCurrentOverlayTimeout() {
        return CURRENT_OVERLAY_TIMEOUT;
    }

    public static int getDefaultOverlayTimeout() {
        return DEFAULT_OVERLAY_TIMEOUT;
    }

    /**
     * Progress is frozen once playback is stopped or completed, so the bar keeps its last value.
     */
    private boolean canUpdateProgress() {
        return mPlayBackState != PlaybackState.STOPPED && mPlayBackState != PlaybackState.COMPLETED;
    }

    private long getCurrentPosition() {
        return (mPlayerControlsHandler != null) ? mPlayerControlsHandler.getCurrentPosition() : 0;
    }

    private long getDuration() {
        return (mPlayerControlsHandler != null) ? mPlayerControlsHandler.getDuration() : 0;
    }

    /**
     * Play, pause, remix, title, content and volume taps also close the configuration frame.
     * Recording, theme, music and unknown ids leave it alone, because the theme and music buttons
     * handle the frame themselves.
     */
    private void handleButtonClick(int id) {
        boolean hideConfigOnClick = true;

        if (id == R.id.recording_button)
        {
            handleRecordingButton();
            hideConfigOnClick = false;
        }
        else if (id == R.id.play_button)
        {
            handlePlayButton();
        }
        else if (id == R.id.pause_button)
        {
            handlePauseButton();
        }
        else if (id == R.id.rt_remix_button)
        {
            handleRemixButton();
        }
        else if (id == R.id.rt_title_button)
        {
            handleTitleButton();
        }
        else if (id == R.id.rt_content_button)
        {
            handleFilterContentButton();
        }
        else if (id == R.id.rt_config_button)
        {
            handleConfigButton(ConfigurationSelection.CONFIG_THEME);
            hideConfigOnClick = false;
        }
        else if (id == R.id.rt_music_button)
        {
            handleConfigButton(ConfigurationSelection.CONFIG_FILTER_MUSIC);
            hideConfigOnClick = false;
        }
        else if (id == R.id.volume_button)
        {
            showNativeVolumeControl();
            handleVolumeButton();
        }
        else
        {
            hideConfigOnClick = false;
        }

        if (hideConfigOnClick) {
            hideConfigurationFrame(false);
        }
    }

    /**
     * Amplitude animation is switched off at once. setPauseButtonsVisibility turns it back on when
     * PLAYING arrives in recording mode. PLAYING means pause the recording; any other state means
     * start it.
     */
    private void handleRecordingButton() {
        mRecordingButton.setIsReceivingAmplitudeUpdates(false);

        if (mPlayerControlsHandler != null && !mIsRecordingStateBeingChanged) {
            mIsRecordingStateBeingChanged = true;
            if(mPlayBackState == PlaybackState.PLAYING) {
                mPlayerControlsHandler.onRecordingPauseButtonClick();
            } else {
                mPlayerControlsHandler.onRecordingStartButtonClick();
            }
        }
    }

    private void handleVolumeButton() {
    }

    /**
     * ADJUST_SAME with FLAG_SHOW_UI shows the system volume panel without changing the level.
     */
    protected void showNativeVolumeControl() {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Clears every pending callback on the handler before scheduling. Repeated volume changes
     * therefore keep pushing the hide back, and only the last one counts. The Handler is created
     * lazily on the calling thread's Looper.
     */
    private void startVolumeFadeOutTimer(final int moment) {
        if (mVolumeDisplayHandler != null) {
            mVolumeDisplayHandler.removeCallbacksAndMessages(null);
        } else {
            mVolumeDisplayHandler = new Handler();
        }

        // Any argument other than NO_VOLUME_TIMEOUT schedules the hide after
        // DEFAULT_VOLUME_TIMEOUT.
        if (moment != NO_VOLUME_TIMEOUT) {
            mVolumeDisplayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setVolumeControlVisibility(false);
                }

            }, DEFAULT_VOLUME_TIMEOUT);
        }
    }

    public void setVolumeControlVisibility(boolean isVisible) {
    }

    /**
     * Set the mode before sending state or progress. The text and progress setters pick their
     * target views from mIsRecordingMode.
     */
    public void enterRecordingMode() {
        mIsRecordingMode = true;
        mConfigButtonsFrame.setVisibility(View.GONE);
        mRecordingFrame.setVisibility(View.VISIBLE);
        mPlaybackFrame.setVisibility(View.GONE);
    }

    public void enterPlaybackMode() {
        mIsRecordingMode = false;
        mPlaybackFrame.setVisibility(View.VISIBLE);
        mRecordingFrame.setVisibility(View.GONE);
        mConfigButtonsFrame.setVisibility(View.VISIBLE);
    }

    private void handleRemixButton() {
        if (mPlayerControlsHandler != null) {
            mPlayerControlsHandler.onRemixButtonClick();
        }
    }

    private void handleTitleButton() {
        if (mPlayerControlsHandler != null) {
            mPlayerControlsHandler.onTitleButtonClick();
        }
    }

    private void handleFilterContentButton() {
        if (mPlayerControlsHandler != null) {
            mPlayerControlsHandler.onFilterContentButtonClick();
        }
    }

    /**
     * Works as a toggle. Tapping the button whose panel is open closes the frame. Switching from
     * theme to music while the frame is open asks the handler to refill the holder; the frame is
     * already open, so showConfigurationFrame only renews the overlay request and does not call
     * onConfigurationFrameWillOpen again.
     */
    private void handleConfigButton(ConfigurationSelection selection) {
        if (mLastConfig == selection) {
            hideConfigurationFrame(true);
            return;
        }

        // Stored before the handler check. With no handler, the selection is remembered but
        // nothing opens.
        mLastConfig = selection;

        if (mPlayerControlsHandler != null) {
            // Highlights are set before the handler is asked, and are cleared again if it
            // declines.
            mConfigButton.setSelected(selection == ConfigurationSelection.CONFIG_THEME);
            mFilterMusicButton.setSelected(selection == ConfigurationSelection.CONFIG_FILTER_MUSIC);
            if (mPlayerControlsHandler.onConfigButtonClick(selection, mConfigFrameHolder)) {
                showConfigurationFrame();
            } else {
                mConfigButton.setSelected(false);
                mFilterMusicButton.setSelected(false);
            }
        }
    }

    private void handleDoPerfomSeek(int progress) {
        if (mPlayerControlsHandler != null) {
            mPlayerControlsHandler.onDoPerfomSeek(progress);
        }
    }

    private void handleDoSeekPreprocess() {
        if (mPlayerControlsHandler != null) {
            mPlayerControlsHandler.onDoSeekPreprocess();
        }
    }

    private void handleDoSeekPostprocess(int progress) {
        if (mPlayerControlsHandler != null) {
            mPlayerControlsHandler.onDoSeekPostprocess(progress);
        }
    }

    private void handlePauseButton() {
        if (mPlayerControlsHandler != null) {
            mPlayerControlsHandler.onPauseButtonClick();
        }
    }

    private void handlePlayButton() {
        if (mPlayerControlsHandler != null) {
            mPlayerControlsHandler.onPlayButtonClick();
        }
    }

    /**
     * mNewCurrentTime carries the last seek target from the drag callbacks to onStopTrackingTouch.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        private int mNewCurrentTime;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser || mSeekBar == null || !mIsEnabled) {
                return;
            }

            // Maps bar progress to the handler's duration units. Example: progress 50, duration
            // 20000, max 100 gives 50 * 20000 / 100 = 10000.
            mNewCurrentTime = progress * (int)mPlayerControlsHandler.getDuration() / seekBar.getMax();

            handleDoPerfomSeek(mNewCurrentTime);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Keeps the overlay up while dragging. Overlay and volume are handled even when the
            // controls are disabled; only the seek callbacks are skipped.
            show(CURRENT_OVERLAY_TIMEOUT);

            // hide volume control if necessary
            setVolumeControlVisibility(false);

            mIsTrackingTouch = true;

            if (!mIsEnabled) {
                return;
            }

            // Seeded with the current position, so a touch that never moves reports the current
            // position to postprocess.
            mNewCurrentTime = (int)getCurrentPosition();
            handleDoSeekPreprocess();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            show();
            mIsTrackingTouch = false;

            if (!mIsEnabled) {
                return;
            }

            handleDoSeekPostprocess(mNewCurrentTime);
        }
    };

    private SeekBar.OnSeekBarChangeListener mVolumeSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!mIsEnabled) {
                return;
            }

            // Keeps the overlay shown while the volume changes.
            show();
            // remove pending volume display cancellations and queue it up again should the user
            // stop paging the seek bar
            startVolumeFadeOutTimer(DEFAULT_VOLUME_TIMEOUT);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    private void initialize(Context context) {
        // The layout editor preview skips inflation. Every view field stays null there, which the
        // null-checked setters allow for.
        if (this.isInEditMode()) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.realtimes_player_controls_layout, this);

        mConfigButtonsFrame = rootView.findViewById(R.id.config_buttons_frame);

        mPlaybackFrame = rootView.findViewById(R.id.player_controls_frame);

        mPlayButton = rootView.findViewById(R.id.play_button);
        // Initial look is playback mode with the pause button showing, until the first
        // setPlaybackState posts the real state.
        mPlayButton.setVisibility(View.INVISIBLE);
        mPlayButton.setOnClickListener(mButtonClickListener);

        mPauseButton = rootView.findViewById(R.id.pause_button);
        mPauseButton.setVisibility(View.VISIBLE);
        mPauseButton.setOnClickListener(mButtonClickListener);

        mSeekBar = (SeekBar)rootView.findViewById(R.id.media_seek_bar);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

        // setThumb replaces the thumb offset with one taken from the new drawable, so the original
        // offset is saved and restored.
        int thumbOffset = mSeekBar.getThumbOffset();
        mSeekBar.setMax(MAX_PROGRESS);
        mSeekBar.setThumb(context.getResources().getDrawable(R.drawable.seek_thumb));
        mSeekBar.setThumbOffset(thumbOffset);

        mPositionTextView = (TextView)rootView.findViewById(R.id.media_position_text_view);
        mDurationTextView = (TextView)rootView.findViewById(R.id.media_duration_text_view);

        // initialize control buttons
        rootView.findViewById(R.id.volume_button).setOnClickListener(mButtonClickListener);

        // initialize volume seek-bar
        mVolumeSeekBar = (VolumeSeekBarControl)rootView.findViewById(R.id.volume_control_bar);
        mVolumeSeekBar.setOnSeekBarChangeListener(mVolumeSeekBarListener);

        mRecordingFrame = rootView.findViewById(R.id.recording_controls_frame);
        // Hidden at start, so playback mode is the first layout, matching mIsRecordingMode being
        // false.
        mRecordingFrame.setVisibility(View.GONE);
        mRecordingButton = (RealTimesRecordingButton)rootView.findViewById(R.id.recording_button);
        mRecordingButton.setOnClickListener(mButtonClickListener);
        mRecordingProgressBar = (ProgressBar)rootView.findViewById(R.id.recording_progress_bar);
        mRecordingProgressBar.setProgress(0);
        mRecordingProgressBar.setMax(MAX_PROGRESS);
        mRecordingPositionTextView = (TextView)rootView.findViewById(R.id.recording_position_text_view);
        mRecordingDurationTextView = (TextView)rootView.findViewById(R.id.recording_duration_text_view);

        mRemixButton = rootView.findViewById(R.id.rt_remix_button);
        mRemixButton.setOnClickListener(mButtonClickListener);

        mTitleButton = rootView.findViewById(R.id.rt_title_button);
        mTitleButton.setOnClickListener(mButtonClickListener);

        mConfigButton = rootView.findViewById(R.id.rt_config_button);
        mConfigButton.setOnClickListener(mButtonClickListener);

        mFilterContentButton = rootView.findViewById(R.id.rt_content_button);
        mFilterContentButton.setOnClickListener(mButtonClickListener);

        mFilterMusicButton = rootView.findViewById(R.id.rt_music_button);
        mFilterMusicButton.setOnClickListener(mButtonClickListener);

        mConfigurationFrame = (ViewGroup)rootView.findViewById(R.id.configuration_frame);
        mConfigFrameHolder = (ViewGroup)rootView.findViewById(R.id.configuration_frame_holder);

        // prevent click from passing through
        mConfigurationFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mRemixButton.setBackgroundDrawable(ButtonBackgrounds.createButtonBackground());
        mConfigButton.setBackgroundDrawable(ButtonBackgrounds.createButtonBackground());
        mFilterContentButton.setBackgroundDrawable(ButtonBackgrounds.createButtonBackground());
        mFilterMusicButton.setBackgroundDrawable(ButtonBackgrounds.createButtonBackground());
        mTitleButton.setBackgroundDrawable(ButtonBackgrounds.createButtonBackground());
    }

    public void setCanDisplayVolumeBar(boolean canDisplayVolumeBar) {
        mCanDisplayVolumeBar = canDisplayVolumeBar;
    }

    /**
     * Unlike setControlsEnabled, this leaves mIsExplicitlyDisabled, play, pause and the seek bar
     * unchanged.
     */
    public void setConfigControlsEnabled(boolean enabled) {
        setTitleButtonEnabled(enabled);
        setRemixButtonEnabled(enabled);
        setFilterContentButtonEnabled(enabled);
        setFilterMusicButtonEnabled(enabled);
        setConfigButtonEnabled(enabled);
    }

    /**
     * Also records the explicit choice, so a later updateUI cannot enable the seek bar again while
     * the controls are disabled.
     */
    public void setControlsEnabled(boolean enabled) {
        mIsExplicitlyDisabled = !enabled;

        setTitleButtonEnabled(enabled);
        setConfigButtonEnabled(enabled);

        setRemixButtonEnabled(enabled);

        setFilterContentButtonEnabled(enabled);
        setFilterMusicButtonEnabled(enabled);

        setPlaybackEnabled(enabled);

        setSeekBarEnabled(enabled);
    }

    private void updateUI() {
        if (mIsExplicitlyDisabled) {
            return;
        }

        // Seeking is allowed only in PLAYING or PAUSED. PREPARED, COMPLETED and STOPPED disable
        // the bar.
        boolean enableSeekBar = (mPlayBackState == PlaybackState.PLAYING || mPlayBackState == PlaybackState.PAUSED);
        setSeekBarEnabled(enableSeekBar);
    }

    /**
     * The state and the recording guard change at once, so getPlaybackState reflects the new value
     * immediately. The widget updates are posted to the view's UI-thread queue and read
     * mPlayBackState when they run, so if two states arrive before the queue runs, both runnables
     * apply the latest one.
     */
    public void setPlaybackState(PlaybackState playbackState) {
        mPlayBackState = playbackState;
        mIsRecordingStateBeingChanged = false;
        post(new Runnable() {
            @Override
            public void run() {
                setPauseButtonsVisibility(mPlayBackState == PlaybackState.PLAYING);
                updateUI();

                // Duration and position are refreshed only for active states, so a stopped or
                // completed player keeps its last text.
                if (mPlayBackState != PlaybackState.STOPPED && mPlayBackState != PlaybackState.COMPLETED) {
                    setDurationText(IMPUtil.formatDuration(getDuration()));
                    setPositionText(IMPUtil.formatDuration(getCurrentPosition()));
                    updateProgress();
                }
            }
        });
    }

    /**
     * Writes to the recording or the playback duration label, depending on the current mode.
     */
    private void setDurationText(String value) {
        if (mIsRecordingMode) {
            if (mRecordingDurationTextView != null) {
                mRecordingDurationTextView.setText(value);
            }
        }
        else {
            if (mDurationTextView != null) {
                mDurationTextView.setText(value);
            }
        }
    }

    protected void setPositionText(String value) {
        if (mIsRecordingMode) {
            if (mRecordingPositionTextView != null) {
                mRecordingPositionTextView.setText(value);
            }
        }
        else {
            if (mPositionTextView != null) {
                mPositionTextView.setText(value);
            }
        }
    }

    private void show() {
        show(CURRENT_OVERLAY_TIMEOUT);
    }

    private void show(int timeout) {
        if (mVisibilityController != null) {
            mVisibilityController.playerControlsRequestShow(timeout);
        }
    }

    /**
     * Entry point for the owner's periodic progress, given in the same units as the handler's
     * position and duration.
     */
    public void onPlaybackProgressUpdate(long currentTime, long duration) {
        if (mIsTrackingTouch) {
            return;
        }

        updateProgress(currentTime, duration);
    }

    /**
     * Fills in the missing position from the handler, or uses 0 with no handler, then goes on to
     * the duration-reading overload.
     */
    private void updateProgress() {
        long current = (mPlayerControlsHandler != null) ? mPlayerControlsHandler.getCurrentPosition() : 0;
        updateProgress(current);
    }

    private void updateProgress(long currentTime) {
        if (!canUpdateProgress()) {
            return;
        }

        long duration = getDuration();
        updateProgress(currentTime, duration);
    }

    /**
     * Example: current 30000, duration 120000 gives 30000 * 100 / 120000 = 25. With a duration of
     * 0 or less the bar keeps its value, but the position text is still updated.
     */
    private void updateProgress(long currentTime, long duration) {
        if (!canUpdateProgress()) {
            return;
        }

        if (mIsRecordingMode) {
            if (duration > 0) {
                long progress = (currentTime * MAX_PROGRESS) / duration;
                mRecordingProgressBar.setProgress((int)progress);
            }
        }
        else
        {
            if (mSeekBar != null && duration > 0) {
                long progress = (currentTime * MAX_PROGRESS) / duration;
                mSeekBar.setProgress((int)progress);
            }
        }

        setPositionText(IMPUtil.formatDuration(currentTime));
    }

    /**
     * In recording mode, PLAYING drives the record button's own recording animation instead of
     * swapping play and pause.
     */
    private void setPauseButtonsVisibility(boolean showPauseButton) {
        if (mIsRecordingMode) {
            if (showPauseButton) {
                mRecordingButton.startRecording();
                mRecordingButton.setIsReceivingAmplitudeUpdates(true);
            } else {
                mRecordingButton.stopRecording();
            }
        }
        else
        {
            mPauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.INVISIBLE);
            mPlayButton.setVisibility(showPauseButton ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void setPlaybackEnabled(boolean enabled) {
        if (mPlayButton != null) {
            mPlayButton.setEnabled(enabled);
            mPauseButton.setEnabled(enabled);
        }
    }

    public void setSeekBarEnabled(boolean enabled) {
        if (mSeekBar != null) {
            mSeekBar.setEnabled(enabled);
        }
    }

    /**
     * Volume keys move the in-view bar only when the owner has allowed it with
     * setCanDisplayVolumeBar. Otherwise this method does nothing.
     */
    public void keyVolumeUp() {
        if (mVolumeSeekBar == null) {
            return;
        }

        if (mCanDisplayVolumeBar) {
            setVolumeControlVisibility(true);
            mVolumeSeekBar.volumeUp();
        }
    }

    public void keyVolumeDown() {
        if (mVolumeSeekBar == null) {
            return;
        }

        if (mCanDisplayVolumeBar) {
            setVolumeControlVisibility(true);
            mVolumeSeekBar.volumeDown();
        }
    }

    public void setPlayerControlsHandler(PlayerControlsHandler handler) {
        mPlayerControlsHandler = handler;
    }

    public void setRemixButtonEnabled(boolean enabled) {
        if (mRemixButton != null) {
            mRemixButton.setEnabled(enabled);
        }
    }

    public void setTitleButtonEnabled(boolean enabled) {
        if (mTitleButton != null) {
            mTitleButton.setEnabled(enabled);
        }
    }

    public void setConfigButtonEnabled(boolean enabled) {
        if (mConfigButton != null) {
            mConfigButton.setEnabled(enabled);
        }
    }

    public void setFilterContentButtonEnabled(boolean enabled) {
        if (mFilterContentButton != null) {
            mFilterContentButton.setEnabled(enabled);
        }
    }

    public void setFilterMusicButtonEnabled(boolean enabled) {
        if (mFilterMusicButton != null) {
            mFilterMusicButton.setEnabled(enabled);
        }
    }

    /**
     * Goes through the same toggle as a tap. Calling it with the selection that is already open
     * closes the frame instead.
     */
    public void showConfigurationFrame(final ConfigurationSelection selection) {
        handleConfigButton(selection);
    }

    /**
     * Always forgets the last selection and asks for the overlay, even when the frame is already
     * closed. The close callback fires right away, before the delayed collapse, and the frame
     * becomes INVISIBLE only when the animation ends.
     */
    public void hideConfigurationFrame(boolean quickClose) {
        mLastConfig = null;
        show();

        // close configuration frame, if opened
        if (mIsConfigurationFrameOpen) {
            mIsConfigurationFrameOpen = false;

            // pivotY is taken from getBottom(), so the scale collapses toward that point.
            mConfigurationFrame.setPivotY(mConfigurationFrame.getBottom());
            mConfigButton.setSelected(false);
            mFilterMusicButton.setSelected(false);

            mConfigurationFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewPropertyAnimator animator = mConfigurationFrame.animate();
                    animator.setDuration(CONFIG_ANIM_DURATION);
                    animator.setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mConfigurationFrame.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                    });
                    animator.scaleY(0.0f);
                }
            }, quickClose ? CONFIG_HIDE_LONG_DELAY : CONFIG_HIDE_SHORT_DELAY);

            if (mPlayerControlsHandler != null) {
                mPlayerControlsHandler.onConfigurationFrameWillClose();
            }
        }
    }

    public boolean isConfigurationFrameOpen() {
        return mIsConfigurationFrameOpen;
    }

    /**
     * Asks for the overlay with NO_OVERLAY_TIMEOUT while the frame is open. The frame becomes
     * visible when the scale animation starts, 50 ms after posting, and the open callback fires
     * before that.
     */
    public void showConfigurationFrame() {
        show(NO_OVERLAY_TIMEOUT);

        if (!mIsConfigurationFrameOpen) {
            mIsConfigurationFrameOpen = true;

            mConfigurationFrame.setPivotY(mConfigurationFrame.getBottom());
            mConfigurationFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewPropertyAnimator animator = mConfigurationFrame.animate();
                    animator.setDuration(CONFIG_ANIM_DURATION);
                    animator.setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            mConfigurationFrame.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                    });
                    animator.scaleY(1.0f);
                }
            }, 50L);

            if (mPlayerControlsHandler != null) {
                mPlayerControlsHandler.onConfigurationFrameWillOpen();
            }
        }
    }

    public void setVisibilityController(ControlsVisibilityController controller) {
        mVisibilityController = controller;
    }

    /**
     * Reports the frame of the current mode, recording or playback.
     */
    public int getControlsHolderVisibility() {
        return mIsRecordingMode ? mRecordingFrame.getVisibility() : mPlaybackFrame.getVisibility();
    }

    public void setControlsHolderVisibility(int visibility) {
        if (mIsRecordingMode) {
            mRecordingFrame.setVisibility(visibility);
        }
        else {
            mPlaybackFrame.setVisibility(visibility);
        }
    }

    public PlaybackState getPlaybackState() {
        return mPlayBackState;
    }

    /**
     * Amplitude is passed on only in recording mode.
     */
    public void animateRecordingButton(int amplitude) {
        if (mIsRecordingMode && mRecordingButton != null) {
            mRecordingButton.setMaxAmplitude(amplitude);
        }
    }

    /**
     * Reuses an existing popover if there is one and anchors it to the configuration buttons
     * frame.
     */
    public void showCoachMarkPopup(CoachMarkPopover.CompletionHandler handler) {
        if (mCoachMarkPopover == null) {
            mCoachMarkPopover = new CoachMarkPopover();
        }

        mCoachMarkPopover.setTitleResId(R.string.realtimes_coach_mark_popup_title);
        mCoachMarkPopover.setBodyResId(R.string.realtimes_coach_mark_popup_body_text);

        mCoachMarkPopover.show(mConfigButtonsFrame, handler);
    }

    /**
     * Drops the reference, so the next showCoachMarkPopup builds a new popover. dismissAnimated is
     * not read.
     */
    public void dismissCoachMarkPopup(boolean dismissAnimated) {
        if (mCoachMarkPopover != null) {
            mCoachMarkPopover.dismiss();
        }

        mCoachMarkPopover = null;
    }

    public boolean isShowingCoachmarkPopup() {
        return (mCoachMarkPopover != null && mCoachMarkPopover.isShowing());
    }
}
