/*
 * Records microphone narration as AAC in an MPEG-4 file at the path of the narration track's
 * section at 0 ms. It answers the same prepare, start, pause, stop and release calls and listener
 * callbacks as the story's other producers, so the engine can drive it as its playback control.
 * Every callback hands the listener the wrapper made in the constructor. prepare() must run before
 * start(), stop() completes the file and release() frees the recorder. The position is only
 * stored: the story's clock sets it through updatePosition() and seekTo().
 */
package com.altarel.IMP.realtimes.engine;

import android.media.MediaRecorder;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.util.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Records the voice narration of a story from the microphone, in step with the story's clock, into
 * the file of the narration track's section.
 */
public class AudioRecorder implements PlaybackControl {
    private static final String TAG = "RP-RT-Engine";

    private final AudioTrack track;
    private final MediaProducerWrapper producerWrapper;
    private MediaRecorder recorder;
    private File outputFile;
    private boolean recording;
    /**
     * paused only means something while recording is true; start() reads both flags to choose
     * between starting and resuming the recorder.
     */
    private boolean paused;
    private long position;
    private PreparedListener preparedListener;
    private CompletionListener completionListener;
    private ErrorListener errorListener;
    private CompositionChangeListener seekCompleteListener;

    public AudioRecorder(AudioTrack track) {
        this.track = track;
        this.producerWrapper = new MediaProducerWrapper(this);
    }

    @Override
    public void prepare() {
        TrackSection section = track.getSectionAt(0);
        // With no section at 0 ms the file falls back to a fixed relative name.
        outputFile = new File(section != null ? section.getPath() : "narration.m4a");
        try {
            // The MediaRecorder setters run in the order it requires: source, then output format,
            // then encoder and file, then prepare.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.prepare();
            if (preparedListener != null) {
                preparedListener.onPrepared(producerWrapper, false);
            }
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "Narration recorder could not be prepared: " + e);
            if (errorListener != null) {
                errorListener.onError(producerWrapper, -8001, 0L);
            }
        }
    }

    @Override
    public void start() {
        if (recorder == null) {
            return;
        }
        try {
            // The first start() begins the recording; a later one after pause() resumes into the
            // same file instead of starting anew.
            if (!recording) {
                recorder.start();
                recording = true;
            } else if (paused) {
                recorder.resume();
            }
            paused = false;
        } catch (RuntimeException e) {
            Logger.error(TAG, "Narration recorder could not start: " + e);
            if (errorListener != null) {
                errorListener.onError(producerWrapper, -8002, 0L);
            }
        }
    }

    @Override
    public void pause() {
        if (recorder != null && recording && !paused) {
            recorder.pause();
            paused = true;
        }
    }

    @Override
    public void stop() {
        if (recorder != null && recording) {
            boolean stopped = true;
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Logger.error(TAG, "Narration recorder stop failed: " + e);
                stopped = false;
            }
            // Both flags are cleared whether or not the stop succeeded, so isPlaying() turns false
            // and pause() does nothing afterwards.
            recording = false;
            paused = false;
            if (!stopped) {
                deleteRecording();
                if (errorListener != null) {
                    errorListener.onError(producerWrapper, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0L);
                }
                return;
            }
            if (completionListener != null) {
                completionListener.onCompletion(producerWrapper);
            }
        }
    }

    /** Ends the recording so that its file is complete. */
    public void save() {
        stop();
    }

    /** Loudest sample since the last call, for the recording meter. */
    public int getProgress() {
        // getMaxAmplitude resets at each call, so polling gives the peak of each interval; 0 when
        // nothing is recording.
        return recorder != null && recording ? recorder.getMaxAmplitude() : 0;
    }

    public void deleteRecording() {
        if (outputFile != null && outputFile.exists() && !outputFile.delete()) {
            Logger.warn(TAG, "Could not delete narration " + outputFile);
        }
    }

    @Override
    public void release() {
        // The file is completed by stop() or save(), not here; this only frees the recorder.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /** A narration is recorded from its start only: a seek just reports completion. */
    @Override
    public void seekTo(int msec) {
        // Only the stored position changes; the recording goes on from where it is.
        position = msec;
        if (seekCompleteListener != null) {
            seekCompleteListener.onSeekComplete(producerWrapper);
        }
    }

    @Override
    public boolean isPlaying() {
        return recording && !paused;
    }

    @Override
    public int getPosition() {
        return (int) position;
    }

    @Override
    public void updatePosition(long newPosition) {
        position = newPosition;
    }

    @Override
    public void setVolume(float left, float right) {
    }

    @Override
    public void setPreparedListener(PreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setSeekCompleteListener(CompositionChangeListener listener) {
        seekCompleteListener = listener;
    }
}
