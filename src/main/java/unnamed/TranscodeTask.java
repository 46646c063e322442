/*
 * Runs one transcode on its own HandlerThread: run() builds the transcoder with
 * BaseTranscoder.create, passing this task as its ProgressListener, then calls transcode() and
 * turns the result or any thrown error into a TranscodeState for reportState. The transcoder field
 * stays null until run() creates it, so cancel() and the getters fall back to defaults
 * (STATE_IDLE, 0) before that point. Settings are fixed at construction, and the work starts once
 * the thread is started.
 */
package unnamed;

import android.content.Context;
import android.os.HandlerThread;

import java.io.File;

/**
 * A wrapper class for transcoding a video file.
 * 
 * It does low-level transcoding and performs the task on a different thread.
 */
public class TranscodeTask extends HandlerThread implements ProgressListener {
    /**
     * Assigned only inside run(), on the task's own thread; other threads read it through cancel()
     * and the getters.
     */
    private BaseTranscoder transcoder = null;
    private OutputFormat outputFormat;
    private File inputFile;
    private File outputFile;
    private DecoderMode mode;
    private MuxerFactory profile;
    private Context context;

    /**
     * Constructor. Since base class is thread, does no thread input here
     */
    private TranscodeTask() {
        // Both public constructors chain here to set the thread name.
        super("TranscoderWrapper");
    }

    public TranscodeTask(File inputFile, File outputFile, MuxerFactory profile, Context context) {
        // Uses DecoderMode.AUTO_DETECTED when the caller gives no mode.
        this(inputFile, outputFile, profile, DecoderMode.AUTO_DETECTED, context);
    }

    public TranscodeTask(File inputFile, File outputFile, MuxerFactory profile, DecoderMode mode,
            Context context) {
        this();
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.profile = profile;
        // No constructor takes a container format, so every task writes non-progressive MP4.
        this.outputFormat = OutputFormat.FORMAT_MP4_NON_PROGRESSIVE;
        this.mode = mode;
        this.context = context;
    }

    /**
     * Cancels the transcoding
     */
    public void cancel() {
        // A cancel that arrives before run() has created the transcoder has no effect.
        if (transcoder != null) {
            transcoder.cancel();
        }
    }

    /**
     * The task passes itself as the listener at creation, but these callbacks do nothing here.
     */
    @Override
    public void onProgress(float percent, BaseTranscoder transcoder) {
    }

    public void reportState(TranscodeState state) {
    }

    @Override
    public void onStateChanged(TranscodeState state, BaseTranscoder transcoder) {
    }

    public TranscodeState getTranscodeState() {
        TranscodeState retValue = TranscodeState.STATE_IDLE;
        // The field is read once into a local, so the null check and the call use the same object
        // even if run() assigns the field in between.
        BaseTranscoder transcoder = this.transcoder;
        if (transcoder != null) {
            retValue = transcoder.getState();
        }

        return retValue;
    }

    public int getProgress() {
        int retValue = 0;
        BaseTranscoder transcoder = this.transcoder;
        if (transcoder != null) {
            retValue = transcoder.getProgress();
        }

        return retValue;
    }

    public int getEncodedBytes() {
        int retValue = 0;

        BaseTranscoder transcoder = this.transcoder;
        if (transcoder != null) {
            retValue = transcoder.getEncodedBytes();
        }

        return retValue;
    }

    /** Width of the transcoded video; 0 until the transcoder has sized its output. */
    public int getOutputWidth() {
        BaseTranscoder transcoder = this.transcoder;
        return transcoder != null ? transcoder.mWidth : 0;
    }

    public int getOutputHeight() {
        BaseTranscoder transcoder = this.transcoder;
        return transcoder != null ? transcoder.mHeight : 0;
    }

    /**
     * Main transcoding routine
     */
    @Override
    public void run() {

        // Stays STATE_IDLE until transcode() returns, which lets the Throwable handler tell
        // whether a result was already produced.
        TranscodeState retValue = TranscodeState.STATE_IDLE;

        AppLog.debug("RP-Transfer", "TranscodeWrapper.run()-> Starting :" + retValue);

        try {
            transcoder = BaseTranscoder.create(inputFile, outputFile, outputFormat, profile, this,
                    mode, context);

            retValue = transcoder.transcode();

            AppLog.debug("RP-Transfer", "TranscodeWrapper.run()->Transcoding finished with: "
                    + retValue);
        } catch (TranscodeException e) {
            retValue = e.getState();
            AppLog.info("RP-Transfer",
                    "TranscodeWrapper.run()->Transcoding finished exception with result: "
                            + retValue);
        } catch (Throwable t) {
            // If create() or transcode() threw, retValue is still STATE_IDLE and becomes
            // STATE_FAILED; a state already returned by transcode() is kept.
            if (retValue == TranscodeState.STATE_IDLE) {
                retValue = TranscodeState.STATE_FAILED;
            }
            t.printStackTrace();
            AppLog.info("RP-Transfer",
                    "TranscodeWrapper.run()->Transcoding finished with throwable with message "
                            + t.getMessage() + " result: " + retValue);
        }

        // Reached after success and after either catch branch, so each run reports one final
        // state.
        reportState(retValue);
    }
}
