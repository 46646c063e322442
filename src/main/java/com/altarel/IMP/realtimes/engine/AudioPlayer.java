/*
 * Plays an AudioTrack through an Android MediaPlayer. The track is made of sections, and each
 * section maps a span of timeline (target) time onto a span of its source media. Events are
 * reported to the registered listeners through a MediaProducerWrapper rather than through this
 * object. prepareSection builds and async-prepares a player for the section at a position, and
 * onPrepared then seeks and either restarts looping playback or notifies the listener. The owner
 * calls updatePosition with the timeline position to switch, prefetch or stop sections and to
 * apply section gain. If loading fails, the player enters silent mode, where control calls still
 * succeed but skip the MediaPlayer.
 */
package com.altarel.IMP.realtimes.engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.util.Logger;

public class AudioPlayer implements PlaybackControl, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * Set by each StoryMusicPlayer constructor and read by StoryPassThroughPlayer, so a
     * pass-through player built before any music player gets null focus.
     */
    private static AudioFocusManager sharedAudioFocus;
    /**
     * True for SimpleAudioPlayer and StoryPassThroughPlayer. In this mode a seek or position
     * change into another section releases the player and prepares a new one, whereas the other
     * mode only seeks inside the section it prepared.
     */
    private boolean isSimple;
    private MediaProducerWrapper producerWrapper;
    private Context context;
    private AudioTrack track;
    private AudioTrackSection currentSection;
    private MediaPlayer mediaPlayer;
    /**
     * Last section gain read in updatePosition, kept to detect changes larger than 0.05.
     */
    private float sectionVolume;
    /**
     * Set by handleCompletion and consumed by the next onPrepared of a non-simple player, which
     * then starts playback instead of notifying the prepared listener.
     */
    private boolean looping;
    private volatile boolean playing;
    private String logTag;
    private float volume;
    /**
     * Starts at 0, so the first updatePosition inside a section applies the volume whenever volume
     * differs from 0 by more than 0.05.
     */
    private float appliedVolume;
    /**
     * Starting at -100 lets a first updatePosition at 0 pass the 100 ms throttle, since |0 -
     * (-100)| is not below 100.
     */
    private long lastPosition;
    /**
     * Set when the source cannot be loaded. Seek, start, pause, stop and setVolume then leave the
     * MediaPlayer alone, and updatePosition returns at once.
     */
    private boolean silent;
    /**
     * Simple mode only: the timeline position given to prepareSection, which onPrepared seeks to
     * and then resets to 0.
     */
    private int pendingSeekPosition;
    private AudioFocusManager audioFocus;
    private boolean prepared;
    /**
     * Volatile flag for an async prepare in flight; updatePosition checks it so it does not
     * release and re-prepare while one is pending.
     */
    private volatile boolean preparing;
    private PreparedListener preparedListener;
    private ErrorListener errorListener;
    private CompletionListener completionListener;
    private CompositionChangeListener seekCompleteListener;

    public enum AudioPlayerType {
        SimpleAudioPlayer,
        StoryMusicPlayer,
        StoryPassThroughPlayer,
    }

    public AudioPlayer(AudioTrack track, Context context, AudioPlayerType type, float volume) {
        this.audioFocus = null;

        this.producerWrapper = new MediaProducerWrapper(this);
        this.pendingSeekPosition = 0;
        this.lastPosition = -100;

        this.track = track;
        this.context = context;

        switch(type) {
            case SimpleAudioPlayer: {
                this.isSimple = true;
                this.volume = volume;
                this.logTag = "FTPLAY";

                // A null focus result is only logged; construction and playback continue.
                this.audioFocus = AudioFocusManager.requestFocus(this, this.context, true);
                if(this.audioFocus == null) {
                    Logger.error("RP-RT-Engine", this.logTag + " Could not gain audio focus! This will probably result with no audio during playback!");
                }
            } break;

            case StoryMusicPlayer: {
                this.isSimple = false;
                this.volume = volume;
                this.logTag = "APLAY";

                this.audioFocus = AudioFocusManager.requestFocus(this, this.context, false);
                if(this.audioFocus == null) {
                    Logger.error("RP-RT-Engine", this.logTag + " Could not gain audio focus! This will probably result with no audio during playback!");
                }

                AudioPlayer.sharedAudioFocus = this.audioFocus;
            } break;

            case StoryPassThroughPlayer: {
                this.isSimple = true;
                this.volume = volume;
                this.logTag = "APASS";

                // Reuses the music player's focus object without a new request, and releasePlayer
                // skips abandoning it when it is that same object.
                this.audioFocus = AudioPlayer.sharedAudioFocus;
                if(this.audioFocus == null) {
                    Logger.error("RP-RT-Engine", this.logTag + " Could not gain audio focus! This will probably result with no audio during playback!");
                }
            } break;

            default: {
            } break;
        }
    }

    private void releasePlayer(boolean removeAudioFocus) {
        Logger.debug("RP-RT-Engine", this.logTag + " Releasing (full=" + removeAudioFocus + ")");

        if(this.mediaPlayer != null)
            this.mediaPlayer.release();

        // Focus is given up only on a full release. A simple player holding the shared focus keeps
        // it, so the pass-through player cannot drop focus the music player also uses.
        if(this.audioFocus != null && removeAudioFocus && (!this.isSimple || this.audioFocus != AudioPlayer.sharedAudioFocus)) {
            this.audioFocus.abandonFocus(this.context);
        }

        // Clearing prepared is what lets prepareSection run again, since it refuses while prepared
        // is set.
        this.prepared = false;
        this.playing = false;
        this.mediaPlayer = null;
    }

    public int getPosition() {
        // Needs a live player: mediaPlayer is null before preparation and after any release or
        // completion. The value is in source time, not timeline time.
        return this.mediaPlayer.getCurrentPosition();
    }

    @Override
    public boolean isPlaying() {
        if(!this.prepared)
            return false;

        // A silent or player-less instance counts as playing once started, so the timeline keeps
        // running without sound.
        if(this.playing)
            return this.silent || this.mediaPlayer == null || this.mediaPlayer.isPlaying();

        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.debug("RP-RT-Engine", this.logTag + " OnCompletion (inner) requested");

        // RegularAudio tracks complete with loop set, so their next onPrepared restarts playback
        // on its own.
        if(this.track.getTrackType() == AudioTrack.AudioTrackType.RegularAudio) {
            handleCompletion(mp, true);
        } else {
            handleCompletion(mp, false);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if(this.errorListener != null) {
            return errorListener.onError(this.producerWrapper, what, extra);
        }

        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.debug("RP-RT-Engine", this.logTag + " AudioPlayer OnPrepared");
        this.preparing = false;
        this.prepared = true;

        // The non-simple mode rewinds to timeline 0. The simple mode seeks to the position it was
        // prepared for; that position maps into the current section, so the seek lands on the
        // mapped source offset rather than re-preparing.
        if(!this.isSimple) {
            if(this.track.getSections().size() > 0) {
                this.seekTo(0);
            }
        } else {
            this.seekTo(this.pendingSeekPosition);
            this.pendingSeekPosition = 0;
        }

        if(this.looping && !this.isSimple) {
            Logger.info("RP-RT-Engine", this.logTag + " Audio Player Looping audio track!");
            this.looping = false;
            this.start();
        } else if(this.preparedListener != null) {
            this.preparedListener.onPrepared(this.producerWrapper, true);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if(this.seekCompleteListener != null) {
            this.seekCompleteListener.onSeekComplete(this.producerWrapper);
        }
    }

    @Override
    public void pause() {
        Logger.debug("RP-RT-Engine", this.logTag + " Audio Player Pause requested");

        this.playing = false;
        if(!this.silent && this.mediaPlayer != null)
            this.mediaPlayer.pause();
    }

    @Override
    public void release() {
        this.releasePlayer(true);
    }

    @Override
    public void seekTo(int msec) {
        Logger.debug("RP-RT-Engine", this.logTag + " seek to " + msec + " requested");

        if(this.silent) {
            // Silent mode and gaps with no section still report completion right away, so a
            // listener waiting on the seek is not left hanging.
            this.onSeekComplete(null);
            return;
        }

        AudioTrackSection section = this.track.getSectionAt(msec);

        if(section == null) {
            this.onSeekComplete(null);
            return;
        }

        // A seek into another section in simple mode replaces the player entirely.
        if(this.isSimple && section != this.currentSection) {
            this.releasePlayer(false);
            this.prepareSection((long) msec);
        } else if(!this.isSimple && this.mediaPlayer != null && section.getTargetStart() <= msec && section.getTargetEnd() >= msec) {
            // Maps timeline to source time. For example, targetStart 1000 and sourceStart 5000
            // with a seek to 1500 give a source seek to 5500.
            this.mediaPlayer.seekTo(msec + section.getSourceStart() - section.getTargetStart());
        } else {
            // Same section in simple mode, mapped the same way, but only once the player is
            // prepared.
            if(this.isSimple && this.prepared) {
                this.mediaPlayer.seekTo(msec + section.getSourceStart() - section.getTargetStart());
            } else {
                Logger.warn("RP-RT-Engine", "ignoring seek to " + msec);
                this.onSeekComplete(null);
            }
        }
    }

    @Override
    public void start() {
        Logger.debug("RP-RT-Engine", this.logTag + " Audio Player Start requested");

        // A start before preparation goes to the error listener, if any, and otherwise does
        // nothing.
        if(!this.prepared) {
            if(this.errorListener != null) {
                this.errorListener.onError(this.producerWrapper, -8001, 0L);
            }

            return;
        }

        this.playing = true;

        if(!this.silent && this.mediaPlayer != null)
            this.mediaPlayer.start();
    }

    @Override
    public void stop() {
        Logger.debug("RP-RT-Engine", this.logTag + " Audio Player Stop requested");

        this.playing = false;
        // A stopped MediaPlayer must be prepared again before it can restart, so prepared is
        // cleared to match.
        this.prepared = false;
        if(!this.silent && this.mediaPlayer != null)
            this.mediaPlayer.stop();
    }

    private void prepareSection(long position) {
        Logger.debug("RP-RT-Engine", this.logTag + " Prepare async for " + position + " requested");

        // Preparing twice is reported as an error; callers release the player first, which clears
        // prepared.
        if(this.prepared) {
            if(this.errorListener != null) {
                this.errorListener.onError(this.producerWrapper, -8002, 0L);
            }

            return;
        }

        this.preparing = true;
        try {
            this.currentSection = this.track.getSectionAt(position);
            // In simple mode an empty timeline spot completes preparation at once, with no player
            // and no source loaded.
            if(this.currentSection == null && this.isSimple) {
                this.onPrepared(null);
                this.preparing = false;
                Logger.debug("RP-RT-Engine", this.logTag + " Prepare async for " + position + " cancelled (null track)");
                return;
            }

            // The non-simple mode falls back to the first section. With no sections at all, get(0)
            // throws, and the catch below turns that into silent playback.
            if(this.currentSection == null)
                this.currentSection = (AudioTrackSection) this.track.getSections().get(0);

            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnErrorListener(this);
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnSeekCompleteListener(this);
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mediaPlayer.setDisplay(null);

            TrackSection.SourceType srcType = this.currentSection.getSourceType();

            // Files and HTTP streams are opened by path; assets are opened through a descriptor
            // with an offset and length.
            if(srcType == TrackSection.SourceType.file || srcType == TrackSection.SourceType.httpStream) {
                this.mediaPlayer.setDataSource(this.currentSection.getSourcePath());
            } else if(srcType == TrackSection.SourceType.asset) {
                AssetFileDescriptor afd = this.currentSection.getAssetFileDescriptor();
                this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                this.preparing = false;
                // The catch below receives this too, so an unknown type also ends in silent mode.
                throw new RuntimeException("AudioTrackSection source type unknown!");
            }

            this.silent = false;

            if(this.isSimple) {
                this.pendingSeekPosition = (int) position;
            }

            this.mediaPlayer.prepareAsync();
        } catch(Exception e) {
            if(this.errorListener != null) {
                this.errorListener.onError(this.producerWrapper, -8003, 0L);
            }

            Logger.error("RP-RT-Engine", this.logTag + " Media player cannot load file. Playing silently!");
            this.silent = true;
            this.onPrepared(null);
            this.preparing = false;
            return;
        }

        Logger.debug("RP-RT-Engine", this.logTag + " Prepare async for " + position + " completed");
    }

    @Override
    public void prepare() {
        this.prepareSection(0);
    }

    @Override
    public void setCompletionListener(CompletionListener listener) {
        this.completionListener = listener;
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    @Override
    public void setPreparedListener(PreparedListener listener) {
        this.preparedListener = listener;
    }

    @Override
    public void setSeekCompleteListener(CompositionChangeListener listener) {
        this.seekCompleteListener = listener;
    }

    /**
     * Clears playing and prepared, records whether to loop, frees the player and then notifies the
     * completion listener. A failure while releasing is logged, not rethrown.
     */
    private void handleCompletion(MediaPlayer mp, boolean loop) {
        Logger.debug("RP-RT-Engine", this.logTag + " OnCompletion (outer) requested");

        this.playing = false;
        this.prepared = false;
        this.looping  = loop;

        try {
            if(this.mediaPlayer != null)
                this.mediaPlayer.release();
        } catch (Throwable throwable) {
            Logger.error("RP-RT-Engine", "Failed to release media player=" + throwable.getMessage());
        }
        this.mediaPlayer = null;

        if(this.completionListener != null) {
            this.completionListener.onCompletion(this.producerWrapper);
        }
    }

    @Override
    public void updatePosition(long newPosition) {
        if(this.silent)
            return;

        // Throttles work to moves of at least 100 ms: after 1000, a call at 1050 is skipped and
        // one at 1100 is handled.
        if(Math.abs(newPosition - this.lastPosition) < 100)
            return;

        this.lastPosition = newPosition;

        // A paused non-simple player ignores updates, while a simple one keeps checking so it can
        // prefetch the next section.
        if(!this.playing && !this.isSimple)
            return;

        AudioTrackSection nextSection = this.track.getSectionAt(newPosition);

        // In the non-simple mode, leaving all sections stops playback. It reports completion only
        // if audio was actually playing.
        if((nextSection == null && !this.isSimple)) {
            boolean wasPlaying = this.playing;
            this.stop();
            if(wasPlaying) {
                this.handleCompletion(this.mediaPlayer, false);
            }
            return;
        }

        if(this.isSimple) {
            if(nextSection == null) {
                if(this.playing) {
                    this.stop();
                    this.handleCompletion(this.mediaPlayer, false);
                } else if(!this.preparing) {
                    // Prefetches the upcoming section when it starts within 500 ms. For example,
                    // at 4600 with the next start at 5000, the gap is 400, so a player is prepared
                    // for 5000.
                    int startPosition = this.track.getNextSectionStart(newPosition);
                    AudioTrackSection nextStartSection = this.track.getSectionAt(startPosition);
                    if((startPosition - newPosition) < 500 && nextStartSection != this.currentSection) {
                        this.releasePlayer(false);
                        this.prepareSection(startPosition);
                    }
                }
            } else if(this.currentSection != nextSection && !this.preparing) {
                this.currentSection = null;
                this.releasePlayer(false);
                this.prepareSection(newPosition);
            } else if(this.prepared && !this.playing) {
                this.start();
            }
        }

        if(nextSection != null) {
            // Output volume is section gain times the player volume, for example 0.5 × 0.8 = 0.4,
            // and it is reapplied only after a change above 0.05.
            float nextSectionVolume = nextSection.gainAt((int) newPosition);
            if(Math.abs(this.sectionVolume - nextSectionVolume) > 0.05f || Math.abs(this.appliedVolume - this.volume) > 0.05f) {
                this.sectionVolume = nextSectionVolume;
                this.appliedVolume = this.volume;
                this.setVolume(this.sectionVolume * this.volume, this.sectionVolume * this.volume);
            }
        }
    }

    /**
     * Does nothing while silent or with no player; the values are not stored for a later player.
     */
    public void setVolume(float left, float right) {
        if(!this.silent && this.mediaPlayer != null) {
            this.mediaPlayer.setVolume(left, right);
        }
    }
}
