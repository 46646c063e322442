package com.altarel.IMP.activity.video;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import unnamed.VolumeControl;
import unnamed.VolumeSeekBarChangeListener;

/**
 * A volume bar for the player controls: a SeekBar from 0 to 100 percent that sets the music stream volume,
 * or the volume of a player that keeps its own (a cast device) when one is set as the override.
 */
public class VolumeSeekBarControl extends FrameLayout {
    private SeekBar volumeSeekBar;
    private AudioManager audioManager;
    private SeekBar.OnSeekBarChangeListener seekBarListener;
    /** A player with its own volume; when set it takes the place of the audio manager. */
    public VolumeControl audioManagerOverride;

    public VolumeSeekBarControl(Context context) {
        super(context);
        init(context);
    }

    public VolumeSeekBarControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VolumeSeekBarControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        volumeSeekBar = new SeekBar(context);
        volumeSeekBar.setMax(100);
        addView(volumeSeekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        volumeSeekBar.setOnSeekBarChangeListener(new VolumeSeekBarChangeListener(this));
        updateSeekBar();
    }

    public static SeekBar getVolumeSeekBar(VolumeSeekBarControl control) {
        return control.volumeSeekBar;
    }

    public static AudioManager getAudioManager(VolumeSeekBarControl control) {
        return control.audioManager;
    }

    public static SeekBar.OnSeekBarChangeListener getSeekBarListener(VolumeSeekBarControl control) {
        return control.seekBarListener;
    }

    public static void setVolumeOf(VolumeSeekBarControl control, int volume) {
        control.applyVolume(volume);
    }

    public static int percentToVolumeOf(VolumeSeekBarControl control, int percent) {
        return Math.round(percent * control.getMaxVolume() / 100f);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        seekBarListener = listener;
    }

    public void setAudioManagerOverride(VolumeControl override) {
        audioManagerOverride = override;
        updateSeekBar();
    }

    public void resetAudioOverride() {
        audioManagerOverride = null;
        updateSeekBar();
    }

    public int getMaxVolume() {
        if (audioManagerOverride != null) {
            return audioManagerOverride.getMaxVolume();
        }
        return audioManager != null ? audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 0;
    }

    public int getVolume() {
        if (audioManagerOverride != null) {
            return audioManagerOverride.getVolume();
        }
        return audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;
    }

    /** Sets the volume, clamped to 0..getMaxVolume(), and moves the bar to it. */
    public void setVolume(int volume) {
        applyVolume(Math.max(0, Math.min(volume, getMaxVolume())));
        updateSeekBar();
    }

    private void applyVolume(int volume) {
        if (audioManagerOverride != null) {
            audioManagerOverride.setVolume(volume);
        } else if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    }

    public void volumeUp() {
        setVolume(getVolume() + 1);
    }

    public void volumeDown() {
        setVolume(getVolume() - 1);
    }

    /** The volume as a fraction of the maximum, 0 to 1. */
    public float getVolumeAsPercentage() {
        int max = getMaxVolume();
        return max > 0 ? (float) getVolume() / max : 0f;
    }

    /** Sets the volume from a fraction of the maximum, 0 to 1. */
    public void setVolumeAsPercentage(float percentage) {
        setVolume(Math.round(percentage * getMaxVolume()));
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    public boolean isMainViewVisible() {
        return isShown();
    }

    private void updateSeekBar() {
        int max = getMaxVolume();
        volumeSeekBar.setProgress(max > 0 ? Math.round(getVolume() * 100f / max) : 0);
    }
}
