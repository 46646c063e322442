/*
 * Lets the user pick a start position in an audio track by scrolling a waveform, and preview
 * playback from that point. When the view becomes visible, an AudioSampleReader decodes samples
 * and reports them through onDataReady. The first chunk sets the duration, places the waveform and
 * creates the AudioPlayer. Later chunks only replace the sample buffer, which the waveform reads
 * through the DataSource getters. Dragging the waveform updates the chosen start and pauses
 * progress polling; when the drag ends the player seeks there, while ProgressHandler moves the
 * played marker every 200 ms during playback.
 */
package com.altarel.IMP.activity.gallery;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.realtimes.AudioSampleReader;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.engine.AudioPlayer;
import com.altarel.IMP.realtimes.engine.CompletionListener;
import com.altarel.IMP.realtimes.engine.CompositionChangeListener;
import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;
import com.altarel.IMP.realtimes.engine.PreparedListener;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.ToastUtils;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;
import com.altarel.widget.FadingProgressBar;

public final class WaveformViewController extends ViewController implements View.OnClickListener,
        AudioSampleReader.SampleListener, WaveformView.DataSource, PreparedListener,
        WaveformView.WaveformOnPositionChangeListener, CompletionListener, CompositionChangeListener {
    /**
     * Message code for progress polling; ProgressHandler acts only on this value.
     */
    private static final int SHOW_PROGRESS_MSG = 1;
    private static final long PROGRESS_CHECK_INTERVAL = 200L; // ms

    /**
     * Passed to the sample reader constructor together with the segment end.
     */
    private static final long SAMPLE_SKIP_OFFSET_US = 500000L; // 500ms

    /**
     * Caps how far the reader reads: with a start of 60 s, the reader's end argument is
     * 360,000,000 µs.
     */
    private static final long AUDIO_SEGMENT_LENGTH_US = 300000000L; // 300 seconds

    /**
     * Smallest range the waveform allows to be selected; applied on first data and again when the
     * view is restored.
     */
    private static final long MIN_SELECTABLE_RANGE_US = 3000000L; // 3 seconds

    private static final int PROGRESS_MAX = 100;

    private ProgressHandler mProgressHandler;

    private String mTrackName;

    private AudioTrack mAudioTrack;

    /**
     * Latest chunk info from the reader, replaced on every onDataReady.
     */
    private AudioSampleReader.AudioSampleInfo mData;

    private long mDurationUS;

    /**
     * Millisecond copy of the duration; play is refused when the chosen start is at or past it.
     */
    private int mDurationMS;

    private float[] mSamples;

    /**
     * End time of the buffered samples in µs; hasAvailableDataForTime is bounded by it.
     */
    private long mSampleBufferRangeUS;

    private long mStartPositionUS;

    private AudioSampleReader mAudioSampleReader;

    /**
     * Time covered by one sample in µs; stays zero until the first chunk, which
     * indexOfSampleAtTime guards against.
     */
    private long mPerSampleRangeUS;

    private ImageButton mCancelButton;

    private Button mDoneButton;

    private ImageButton mResetPositionButton;

    private ImageButton mPlayButton;

    private ImageButton mPauseButton;

    private FadingProgressBar mProgressBar;

    private WaveformView mWavefromView;

    private TextView mTrackNameView;

    private AudioPlayer mAudioPlayer;

    /**
     * Set in onPrepared; until then the play, pause and reset buttons do nothing.
     */
    private boolean mIsPlayerPrepared;

    /**
     * Chosen start in ms, set by setAudioStartPosition and by waveform drags, and returned by
     * getStartTime.
     */
    private int mTargetSeekPositionMS;

    /**
     * Seek applied once the player is prepared; zero means no seek, and onSeekComplete clears it
     * back to zero.
     */
    private int mOnPreparedSeekPositionMS;

    /**
     * Becomes true on the first onDataReady; guards the one-time setup and the restore after a
     * configuration change.
     */
    private boolean mIsPositionInitializationDone;

    /**
     * True while the user drags the waveform, so polling does not move the played marker during
     * the drag.
     */
    private boolean mIsPositionChangeInProgress;

    /**
     * Polling keeps rescheduling only while all three hold, so pausing or starting a drag ends the
     * loop.
     */
    private boolean canUpdateProgress() {
        return mAudioPlayer != null && mAudioPlayer.isPlaying() && !mIsPositionChangeInProgress;
    }

    /**
     * Detaches the waveform's data source and the button listeners, so replaced or destroyed views
     * cannot call back into this controller.
     */
    private void cleanupUIReferences() {
        if (mWavefromView != null) {
            mWavefromView.setDataSource(null);
        }

        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(null);
        }

        if (mDoneButton != null) {
            mDoneButton.setOnClickListener(null);
        }

        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(null);
        }

        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(null);
        }

        if (mResetPositionButton != null) {
            mResetPositionButton.setOnClickListener(null);
        }
    }

    /**
     * Scales the player position by 1000 and adds 500 to match the µs unit the waveform uses, e.g.
     * 1234 becomes 1,234,500; returns 0 when there is no player.
     */
    private long getCurrentPosition() {
        if (mAudioPlayer == null) {
            return 0;
        }

        return 500 + 1000 * mAudioPlayer.getPosition();
    }

    private void handlePlayPauseButton() {
        if (mIsPlayerPrepared) {
            // A start at or past the end leaves nothing to play, so the press is ignored.
            if (mTargetSeekPositionMS >= mDurationMS) {
                // we cant't really play!
                return;
            }

            if (mAudioPlayer.isPlaying()) {
                requestPause();
            } else {
                requestPlay();
            }
        }
    }

    private void handleResetPositionButton() {
        // move the waveform and the player back to the selected start position
        if (mIsPlayerPrepared) {
            // The waveform takes µs, hence the multiplication of the ms target by 1000.
            mWavefromView.setStartPosition(mTargetSeekPositionMS * 1000L);
            mWavefromView.reload();
            mAudioPlayer.seekTo(mTargetSeekPositionMS);
        }
    }

    private void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.hide();
        }
    }

    /**
     * Creates the reader only once; further chunks come through requestNextChunk on the same
     * instance.
     */
    private void initSampleReader() {
        if (mAudioSampleReader != null) {
            return;
        }

        showProgressBar();

        mAudioSampleReader = new AudioSampleReader(mAudioTrack, this, SAMPLE_SKIP_OFFSET_US,
                mStartPositionUS + AUDIO_SEGMENT_LENGTH_US);
        mAudioSampleReader.start();
    }

    /**
     * Always starts from a fresh player. Listeners are attached before prepare so that onPrepared,
     * onCompletion and onSeekComplete reach this controller.
     */
    private void initializePlayer() {
        releasePlayer();

        mAudioPlayer = new AudioPlayer(mAudioTrack, getActivity(),
                AudioPlayer.AudioPlayerType.SimpleAudioPlayer, 0.0F);
        mAudioPlayer.setPreparedListener((PreparedListener) this);
        mAudioPlayer.setCompletionListener((CompletionListener) this);
        mAudioPlayer.setSeekCompleteListener((CompositionChangeListener) this);

        mAudioPlayer.prepare();
    }

    /**
     * Listeners are cleared before stop and release so teardown fires no callbacks. Any exception
     * is swallowed; if it is thrown before the last line, mAudioPlayer keeps its old reference.
     */
    private void releasePlayer() {
        try {
            if (mAudioPlayer != null) {
                mAudioPlayer.setPreparedListener((PreparedListener) null);
                mAudioPlayer.setCompletionListener((CompletionListener) null);
                mAudioPlayer.setSeekCompleteListener((CompositionChangeListener) null);
                mAudioPlayer.stop();
                mAudioPlayer.release();
                mAudioPlayer = null;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * The isPlaying guard makes repeated calls no-ops, so polling and buttons are only touched on
     * a real state change.
     */
    private void requestPause() {
        if (mAudioPlayer.isPlaying()) {
            mAudioPlayer.pause();
            stopTrackingPlaybackProgress();
            updatePlayPauseButtonState(false);
        }
    }

    private void requestPlay() {
        if (!mAudioPlayer.isPlaying()) {
            mAudioPlayer.start();
            startTrackingPlaybackProgress();
            updatePlayPauseButtonState(true);
        }
    }

    /**
     * The freshly inflated waveform has none of the old state, so it is reloaded and given the
     * start, the range and the current played position again.
     */
    private void restoreWaveformViewState() {
        mWavefromView.reload();
        mWavefromView.setStartPosition(mTargetSeekPositionMS * 1000L);
        mWavefromView.setMinSelectableRange(MIN_SELECTABLE_RANGE_US);
        if (mAudioPlayer != null) {
            mWavefromView.setPlayedPosition(getCurrentPosition());
            updatePlayPauseButtonState(mAudioPlayer.isPlaying());
        }
    }

    /**
     * The flag is cleared before the toast, so the hint appears at most once per set flag.
     */
    private void showFirstUsageHintIfNeeded() {
        if (IMPUtil.isAudioStratTimeSet()) {
            IMPUtil.setAudioStratTimeSet(false);
            ToastUtils.showToast(App.getInstance(), R.string.select_audio_hint);
        }
    }

    private void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.show();
        }
    }

    /**
     * Sends the first message at once; ProgressHandler then reschedules itself every
     * PROGRESS_CHECK_INTERVAL.
     */
    private void startTrackingPlaybackProgress() {
        mProgressHandler.sendEmptyMessage(SHOW_PROGRESS_MSG);
    }

    private void stopTrackingPlaybackProgress() {
        // Dropping the pending message ends the self-rescheduling loop.
        mProgressHandler.removeMessages(SHOW_PROGRESS_MSG);
    }

    private void updatePlayPauseButtonState(boolean isPlaying) {
        // Exactly one of the two buttons is visible at a time.
        mPauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        mPlayButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }

    private void updateProgress() {
        // check state
        if (mAudioPlayer == null || mWavefromView == null || mIsPositionChangeInProgress) {
            return;
        }

        // update progress
        mWavefromView.setPlayedPosition(getCurrentPosition());
    }

    @Override
    public long getFileDuration() {
        return mDurationUS;
    }

    @Override
    public int getModalTheme() {
        return R.style.Theme_RPC_Dark_Dialog_Phone;
    }

    @Override
    public long getPerSampleRange() {
        return mPerSampleRangeUS;
    }

    /**
     * Indices outside the buffer yield -1 instead of throwing.
     */
    @Override
    public float getSampleAtIndex(int index) {
        if ((index >= mSamples.length) || (index < 0)) {
            return -1;
        }

        return mSamples[index];
    }

    @Override
    public long getSampleBufferRange() {
        return mSampleBufferRangeUS;
    }

    public int getStartTime() {
        return mTargetSeekPositionMS;
    }

    @Override
    public boolean hasAvailableDataForTime(long atTime) {
        // Time is in µs and valid from 0 through the buffer end, inclusive.
        return (atTime >= 0 && atTime <= mSampleBufferRangeUS);
    }

    /**
     * Example: with 10,000 µs per sample, a time of 25,000 µs maps to index 2 through integer
     * division.
     */
    @Override
    public int indexOfSampleAtTime(long time) {
        if (mPerSampleRangeUS == 0) {
            return -1;
        }

        return (int) (time / mPerSampleRangeUS);
    }

    @Override
    public void onClick(View view) {
        // Play and pause share one handler, which toggles based on the player's current state.
        if ((mPlayButton == view) || (mPauseButton == view)) {
            handlePlayPauseButton();
        } else if (mResetPositionButton == view) {
            handleResetPositionButton();
        } else if (mCancelButton == view) {
            // Cancel dismisses with code 0 and Save with code 1.
            dismiss(0);
        } else if (mDoneButton == view) {
            dismiss(1);
        }
    }

    /**
     * After completion a new player is prepared, and the pending seek is set to the chosen start
     * so onPrepared seeks back to it.
     */
    @Override
    public void onCompletion(MediaProducerWrapper mediaProducer) {
        // recreate the player, return to the selected start position and show the play button
        initializePlayer();
        mOnPreparedSeekPositionMS = mTargetSeekPositionMS;
        updatePlayPauseButtonState(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout is rebuilt in the existing container; initUI re-inflates the content and
        // assigns the new views to the fields.
        super.onConfigurationChanged(newConfig);

        // cleanup old UI elements references
        cleanupUIReferences();

        // recreate the view
        LayoutInflater
                inflater = LayoutInflater.from(getActivity());
        ViewGroup container = (ViewGroup) getView();
        container.removeAllViews();
        container.addView(initUI(inflater, container, null));

        // force redraw of content UI
        if (mWavefromView != null) {
            // The state restore is posted 100 ms later instead of running immediately, and only
            // after the first data has arrived.
            mWavefromView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mIsPositionInitializationDone) {
                        restoreWaveformViewState();
                    }
                }
            }, 100);
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedState) {
        // Inflates the dialog layout; the pause button starts hidden because nothing plays yet.
        View view = inflater.inflate(R.layout.waveform_view_dialog, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.audio_selection_title);

        mCancelButton = (ImageButton) view.findViewById(R.id.back_button);
        mCancelButton.setOnClickListener(this);

        mDoneButton = (Button) view.findViewById(R.id.right_button);
        mDoneButton.setText(R.string.save);
        mDoneButton.setVisibility(View.VISIBLE);
        mDoneButton.setOnClickListener(this);

        mResetPositionButton = (ImageButton) view.findViewById(R.id.reset_audio_position_button);
        mResetPositionButton.setOnClickListener(this);

        mPlayButton = (ImageButton) view.findViewById(R.id.play_button);
        mPlayButton.setOnClickListener(this);

        mPauseButton = (ImageButton) view.findViewById(R.id.pause_button);
        mPauseButton.setVisibility(View.GONE);
        mPauseButton.setOnClickListener(this);

        mProgressBar = (FadingProgressBar) view.findViewById(R.id.fading_progress_bar);

        mWavefromView = (WaveformView) view.findViewById(R.id.waveform_view);
        mWavefromView.setOnPositionChangeListener(this);
        mWavefromView.setDataSource(this);

        mTrackNameView = (TextView) view.findViewById(R.id.track_name);
        mTrackNameView.setText(mTrackName);

        // Created with the views; onDestroyView clears its messages and drops it.
        mProgressHandler = new ProgressHandler(this);

        return view;
    }

    @Override
    public void onDataReady(final AudioSampleReader.AudioSampleInfo data) {
        // Reader callbacks are moved onto the UI thread before touching views or fields.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                hideProgressBar();
                // Runs only for the first chunk: duration, waveform start and player setup happen
                // once.
                if (!mIsPositionInitializationDone) {
                    mIsPositionInitializationDone = true;
                    mData = data;
                    mDurationUS = mData.getDuration();
                    // Example: 200,000,000 µs gives 200,000 ms.
                    mDurationMS = (int) (mDurationUS / 1000);
                    mWavefromView.setMinSelectableRange(MIN_SELECTABLE_RANGE_US);
                    mWavefromView.setStartPosition(mStartPositionUS);
                    // The player is created only once the duration is known.
                    initializePlayer();

                    showFirstUsageHintIfNeeded();
                }

                // update the sample buffer shown by the waveform
                mData = data;
                // Each chunk replaces the buffer end, samples and per-sample time that the
                // DataSource getters return.
                mSampleBufferRangeUS = mData.getEndTime();
                mSamples = mData.getSamples();
                mPerSampleRangeUS = mData.getFrameTime();
                mWavefromView.reload();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Pending polls are removed first, so none runs after the views below are nulled.
        if (mProgressHandler != null) {
            mProgressHandler.removeCallbacksAndMessages(null);
            mProgressHandler = null;
        }

        if (mAudioSampleReader != null) {
            mAudioSampleReader.stop();
            mAudioSampleReader = null;
        }

        releasePlayer();

        // cleanup UI references
        cleanupUIReferences();

        // clear strong references to UI elements
        mCancelButton = null;
        mDoneButton = null;
        mResetPositionButton = null;
        mPlayButton = null;
        mPauseButton = null;
        mProgressBar = null;
        mWavefromView = null;
        mTrackNameView = null;

        super.onDestroyView();
    }

    /**
     * A reader error only hides the spinner; the data state stays as it was.
     */
    @Override
    public void onError(Exception exception) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                hideProgressBar();
            }
        });
    }

    @Override
    public void onPause() {
        // Playback stops whenever the controller is paused.
        if (mAudioPlayer != null) {
            requestPause();
        }

        super.onPause();
    }

    @Override
    public void onPositionChange(long position) {
        // invoked while the position is changing
        mTargetSeekPositionMS = (int) (position / 1000);
    }

    @Override
    public void onPositionChangeDidEnd() {
        // invoked when the position change has ended
        mIsPositionChangeInProgress = false;
        if (mAudioPlayer != null) {
            // Seeks to the chosen start and resumes polling; the poll loop stops by itself if the
            // player is not playing.
            mAudioPlayer.seekTo(mTargetSeekPositionMS);
            startTrackingPlaybackProgress();
        }
    }

    @Override
    public void onPositionChangeWillBegin() {
        // invoked when the position change is about to begin
        mIsPositionChangeInProgress = true;
        stopTrackingPlaybackProgress();
    }

    @Override
    public void onPrepared(MediaProducerWrapper mediaProducer, boolean playWhenReady) {
        mIsPlayerPrepared = true;
        // A zero pending seek means no seek is issued.
        if (mOnPreparedSeekPositionMS != 0) {
            mAudioPlayer.seekTo(mOnPreparedSeekPositionMS);
        }
    }

    @Override
    public void onProgressChanged(final float progress) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mProgressBar != null) {
                    // The fraction is shown as a percentage, e.g. 0.42 shows "42%".
                    mProgressBar.setText((int) (100 * progress) + "%");
                }
            }
        });
    }

    @Override
    public void onSeekComplete(MediaProducerWrapper mediaProducer) {
        // Clearing the pending seek keeps it from being applied again, and the marker jumps to the
        // new position.
        mOnPreparedSeekPositionMS = 0;
        mWavefromView.setPlayedPosition(getCurrentPosition());
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        initSampleReader();
    }

    @Override
    public void requestNextChunk() {
        // Restarts the existing reader to load the next chunk, showing the spinner while it works.
        if (mAudioSampleReader != null) {
            showProgressBar();
            mAudioSampleReader.start();
        }
    }

    public void setAudioStartPosition(long start) {
        mStartPositionUS = start;
        // Example: 90,000,000 µs sets both the target and the pending seek to 90,000 ms.
        mTargetSeekPositionMS = (int) (mStartPositionUS / 1000L);
        mOnPreparedSeekPositionMS = mTargetSeekPositionMS;
    }

    public void setAudioTrack(AudioTrack track) {
        mAudioTrack = track;
    }

    public void setTrackName(String name) {
        // Null becomes an empty string, and the view is updated if it already exists.
        mTrackName = name != null ? name : "";
        if (mTrackNameView != null) {
            mTrackNameView.setText(mTrackName);
        }
    }

    /**
     * Holds a strong reference to the controller; onDestroyView removes its messages and drops the
     * handler.
     */
    private static final class ProgressHandler extends Handler {

        private final WaveformViewController mController;

        public ProgressHandler(WaveformViewController controller) {
            mController = controller;
        }

        @Override
                    public void handleMessage(Message msg) {
            // Reschedules only while canUpdateProgress holds, so the loop ends on pause, on a drag
            // or on player release.
            if (msg.what == SHOW_PROGRESS_MSG && mController.canUpdateProgress()) {
                mController.updateProgress();
                sendMessageDelayed(obtainMessage(SHOW_PROGRESS_MSG), PROGRESS_CHECK_INTERVAL);
            }
        }
    }
}
