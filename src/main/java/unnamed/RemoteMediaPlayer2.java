package unnamed;

import android.net.Uri;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common control surface for a remote cast player. Positions, durations and volumes are doubles,
 * and most commands can fail with IOException or cast-specific exceptions.
 */
public interface RemoteMediaPlayer2 {

    void play();

    void seek(double position) throws IOException, CastException, CastIOException;

    void load(String title, String subTitle, Uri url, JSONObject customData, int expectedPosition) throws IOException, CastException, CastIOException;

    void sendMediaMessage(MediaTextCommand message) throws JSONException, CastException, CastIOException;

    void sendCommand(SpeedTestStartMessage command) throws JSONException, CastException, CastIOException;

    void setMuted(boolean mute);

    void pause();

    void setVolume(double newVolume) throws IOException;

    String getSessionId();

    JSONObject getStatusJson();

    double getPosition() throws CastException, CastIOException;

    double getDuration();

    double getVolume();

    void requestStatus() throws IOException;

    void stopSpeedTest() throws IOException;

    void stop();
}
