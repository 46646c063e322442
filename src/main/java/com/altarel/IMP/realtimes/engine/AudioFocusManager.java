package com.altarel.IMP.realtimes.engine;

import android.content.Context;
import android.media.AudioManager;

import com.altarel.util.Logger;

/**
 * Holds the music stream's audio focus for a story player: ducks the player while another app
 * speaks briefly, pauses it on a longer loss.
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
    private final AudioPlayer player;
    private final boolean transientFocus;

    private AudioFocusManager(AudioPlayer player, boolean transientFocus) {
        this.player = player;
        this.transientFocus = transientFocus;
    }

    /**
     * Asks for focus on the music stream, for the whole story or (transientFocus) for a short
     * preview. Returns null when the focus is refused.
     */
    public static AudioFocusManager requestFocus(AudioPlayer player, Context context, boolean transientFocus) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioFocusManager manager = new AudioFocusManager(player, transientFocus);
        int result = audioManager.requestAudioFocus(manager, AudioManager.STREAM_MUSIC,
                transientFocus ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT : AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? manager : null;
    }

    public void abandonFocus(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Logger.debug("RP-RT-Engine", "Audio focus change: " + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                player.setVolume(0.2f, 0.2f);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                player.setVolume(1f, 1f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (player.isPlaying()) {
                    player.pause();
                }
                break;
            default:
                break;
        }
    }
}
