/*
 * Contract for driving playback on a remote cast receiver: starting, joining and ending a session,
 * loading a URL with title, poster and JSON content info, play, pause, stop, seek, volume, and
 * sending subtitle or speed-test messages. Most commands declare I/O or cast exceptions, while the
 * position, duration, status and session getters declare none.
 */
package unnamed;

import android.net.Uri;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface RemoteMediaPlayer2 {

    void joinSession();

    void setVolume(double volume) throws IOException, CastException, CastIOException;

    void load(String url, String title, Uri poster, JSONObject contentInfo, int playbackType) throws IOException, CastException, CastIOException;

    void sendMediaMessage(MediaTextCommand message) throws JSONException, CastException, CastIOException;

    void sendCommand(SpeedTestStartMessage command) throws JSONException, CastException, CastIOException;

    void endSession(boolean disconnect);

    void startSession();

    void seek(double position) throws IOException;

    String getSessionId();

    JSONObject getStatusJson();

    double getVolume() throws CastException, CastIOException;

    double getPosition();

    double getDuration();

    void play() throws IOException;

    void pause() throws IOException;

    void stop();
}
