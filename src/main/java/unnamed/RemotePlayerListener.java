/*
 * Callbacks through which remote player code reports session, status, state, volume, mute and
 * error changes, plus the loaded, paused, stopped and ended events.
 */
package unnamed;

public interface RemotePlayerListener {

    void onSessionStarted(CastDevice2 castDevice);

    void onSessionChanged(ChromeContentInfo title, boolean iAmPlaying);

    void onStatusChanged(CastStatusInfo castStatus);

    void onError(Exception error);

    void setVolume(double newVolume);

    void onStateChanged(int mediaState);

    void onMuteChanged(boolean isMuted);

    void onLoaded();

    void onPaused();

    void onStopped();

    void onEnded();

}
