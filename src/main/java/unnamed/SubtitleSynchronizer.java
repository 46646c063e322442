/*
 * Drives caption display for a MediaPlayer. The constructor picks a parser and starts encoding
 * detection, whose callback fills subtitles. start and stop switch a 100 ms polling task posted on
 * a Handler.
 */
package unnamed;

import android.media.MediaPlayer;
import android.nfc.FormatException;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

public class SubtitleSynchronizer {
    MediaPlayer player;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the update task runs
     * on that thread.
     */
    Handler handler = new Handler();
    boolean playing = false;
    SubtitleDocument subtitles;
    private Runnable updateTask = new SubtitleUpdateTask(this);
    LogListener listener;

    public SubtitleSynchronizer(MediaPlayer player, File file, LogListener listener) throws FormatException, IOException {
        this.player = player;
        this.listener = listener;
        SubtitleParser parser = SubtitleHelper.createParser(file);
        // A format with no parser is rejected before any encoding detection starts.
        if (parser == null) throw new FormatException();
        new EncodingDetector().detectEncoding(file, new SubtitleDecodeCallback(this, parser, file));
    }

    /**
     * Synchronize subtitles with MediaPlayer
     */
    public void start() {
        playing = true;
        handler.postDelayed(updateTask, 100);
    }

    public void stop() {
        // Clears the flag and drops any pending tick so it cannot post again.
        playing = false;
        handler.removeCallbacks(updateTask);
    }
}
