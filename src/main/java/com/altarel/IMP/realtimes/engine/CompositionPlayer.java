/*
 * Plays a composition in real time, or records narration over it. Two video media players, one
 * main audio control and up to two pass-through audio players are kept on one clock taken from
 * frame presentation times. prepareAsync builds the audio side, the texture source and the
 * composition thread, then hands the rest to a background thread. processFrame runs once per
 * frame: it derives playback time from syncStartTime, starts the clock and the sync thread once
 * the decoders agree, and renders or drops left and right frames by jitter. Seeks and release run
 * on their own threads, and seekLock guards the count of outstanding seek completions.
 */
package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.os.PowerManager;

import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.IMP.realtimes.gles.TextureSource;
import com.altarel.util.Logger;

/**
 * Also receives viewport changes from the visual surface and passes the new size on to the
 * controls listener.
 */
public class CompositionPlayer extends CompositionEngine implements EglVisualSurface.ViewportListener {
  private PowerManager.WakeLock wakeLock;
  /**
   * True when the caller passed in a wake lock that was already held; release then gives
   * releaseResources a null lock instead of that one.
   */
  private boolean wakeLockHeld;

  // synchronization
  private final Object seekLock = new Object();
  /**
   * -1 means the clock has not started. Otherwise it is the frame time that maps to playback
   * position zero, in the same units as processFrame's currentTime. Resetting it to -1 also ends
   * the sync loop.
   */
  protected volatile long syncStartTime = -1;
  /**
   * Number of seek completions still expected; performSeek sets it and onSeekComplete counts it
   * down under seekLock.
   */
  private volatile int pendingSeeks;
  /**
   * Written when a seek finishes on the UI thread.
   */
  private volatile long lastSeekTime;

  private MediaProducerWrapper mediaProducer;
  private Thread syncThread;

/**
   * Creates a new realtimes loop instance.
   */
  public CompositionPlayer(EglWindowSurface surface, Composition composition, Activity activity) {
    super(surface, composition, activity);

    visualOnly = false;

    // This wrapper is the producer handed to the error and seek-complete listeners.
    mediaProducer = new MediaProducerWrapper(this);

    // The thread is only created here; processFrame starts it once both decoders are ready, and
    // release interrupts it.
    syncThread =  (new Thread("SyncThread") {
      // Last position pushed, so an unchanged playback time is not sent to the players again.
      private long lastSyncPosition = -1;

      // sync runnable
      @Override
      public void run() {
        try {
          // The thread runs while a sync base exists and until it is interrupted. Setting
          // syncStartTime back to -1 also ends the loop.
          while (syncStartTime >= 0) {
            // Pushes the clock to the video players, the main audio control and any pass-through
            // players only while running and only when the millisecond position has moved.
            if (playbackTimeMs != lastSyncPosition && running) {
              leftMediaPlayer.setCurrentTime(playbackTimeUs, false);
              rightMediaPlayer.setCurrentTime(playbackTimeUs, false);

              playbackControl.updatePosition(playbackTimeMs);

              if (leftAudioPlayer != null) {
                leftAudioPlayer.updatePosition(playbackTimeMs);
              }

              if (rightAudioPlayer != null) {
                rightAudioPlayer.updatePosition(playbackTimeMs);
              }

              lastSyncPosition = playbackTimeMs;
            }

            try {
              // Polls every 5 ms. An interrupt from release breaks the loop.
              Thread.sleep(5);
            } catch (InterruptedException ignore) {
              break;
            }
          }
        } catch (Throwable t) {
          Logger.exception("RP-RT-Engine", "Error occured in player sync thread: ", t);
          t.printStackTrace();

          if (errorListener != null) {
            // Sync failures reach the error listener as -2004 with the current position.
            errorListener.onError(mediaProducer, -2004, (int) playbackTimeMs);
          }
        }
      }
    });
  }

  @Override
  protected void stopPlayback() {
    super.stopPlayback();
  }

  public void notifyProgressListener() {
    if (progressListener != null) {
      sendProgress(progressListener);
    }
  }

  public void save() {
    // Only works when prepareAsync built an AudioRecorder, which happens when the audio track type
    // is RecordingNarration.
    if (!(playbackControl instanceof AudioRecorder)) { throw new RuntimeException("Invoking save() while player is not in recording mode"); }

    ((AudioRecorder)playbackControl).save();
  }

  // Listeners
  @Override
  public void onSeekComplete(MediaProducerWrapper mediaProducerWrapper) {
    synchronized(seekLock) {
      if (!seekInProgress) {
        // The count is still decremented below, even when no seek is in progress.
        Logger.warn("RP-RT-Engine", "RTPlayer Ignoring seek complete from producer " + mediaProducerWrapper.getProducerName() + " as seek is not in progress");
      }

      pendingSeeks--;
      Logger.debug("RP-RT-Engine", "RTPlayer Received seek complete from producer " + mediaProducerWrapper.getProducerName() + " seeks waiting to complete: " + pendingSeeks);

      // Zero or below means every producer has answered. The seek then finishes on the UI thread,
      // and seekInProgress stays set until that runnable runs, so seekTo keeps refusing new seeks
      // until then.
      if (pendingSeeks <= 0) {
        Logger.info("RP-RT-Engine", "RTPlayer Seeking complete");
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            synchronized (seekLock) {
              try {
                  if (controlsListener != null) controlsListener.onPlaybackProgressUpdate(playbackTimeMs, durationMs);

                  if (seekCompleteListener != null) seekCompleteListener.onSeekComplete(mediaProducer);
                  lastSeekTime = System.currentTimeMillis();
                  seekInProgress = false;
                  // Reset to zero so that extra completions, which can drive the count negative,
                  // do not carry over into the next seek.
                  pendingSeeks = 0;
              } catch (Throwable t) {
                Logger.exception("RP-RT-Engine", "Error occured completing sync ", t);

                if (errorListener != null) {
                  errorListener.onError(mediaProducer, -2005, (int)playbackTimeMs);
                }
              }
            }
          }
        });
      }
    }
  }

  @Override
  public void pause() {
    // The wake lock is released before the engine pauses; start acquires it again.
    releaseWakeLock(wakeLock);

    super.pause();
  }

  @Override
  public void release() {
    // Set right away rather than on the worker thread, so a prepareAsync that follows waits for
    // this release.
    releasePending = true;
    (new Thread("PlayerReleaseThread") {
      @Override
      public void run() {
        try {
          // Interrupting ends the sync loop at its next sleep.
          syncThread.interrupt();
          syncThread = null;

          if (running || paused) {
            stopPlayback();
          }

          // A lock that was already held when it was handed in is not passed on, so
          // releaseResources gets null instead.
          if (wakeLockHeld) {
            releaseResources((PowerManager.WakeLock) null);
          } else {
            releaseResources(wakeLock);
          }

          if (playbackControl != null) {
            playbackControl.release();
          }

          if (leftAudioPlayer != null) {
            leftAudioPlayer.release();
          }

          if (rightAudioPlayer != null) {
            rightAudioPlayer.release();
          }

          if (controlsListener != null) {
            controlsListener.onPlaybackStopped(false);
          }
        } catch (Throwable t) {
          Logger.exception("RP-RT-Engine", "Error occured in RTPlayer release: ", t);
          t.printStackTrace();

          if (errorListener != null) {
            errorListener.onError(mediaProducer, -2003, (int) playbackTimeMs);
          }
        } finally {
          // Runs even when a step above throws, so finishRelease is always reached.
          CompositionPlayer.this.finishRelease();
        }
      }
    }).start();
  }

  @Override
  public void seekTo(final int position) {
    synchronized(seekLock) {
      // Overlapping seeks are refused. A seek counts as busy until the UI-thread completion clears
      // both the flag and the count.
      if (seekInProgress || pendingSeeks > 0) {
        Logger.warn("RP-RT-Engine", "RTPlayer Trying to seek while seek still in progress!");
        return;
      }

      // The flag is set under the lock before the worker starts, so a second call made at once is
      // refused.
      seekInProgress = true;
    }

    (new Thread("VideoPlayerSeek") {
      @Override
      public void run() {
        try {
          // The seek runs off the caller's thread because performSeek sleeps and calls into every
          // player.
          performSeek(position);
        } catch (Throwable t) {
          Logger.exception("RP-RT-Engine", "Error occured during sync: ", t);
          t.printStackTrace();

          if (errorListener != null) {
            errorListener.onError(mediaProducer, -2004, (int)playbackTimeMs);
          }
        }
      }
    }).start();
  }

  @Override
  public void start() {
    acquireWakeLock(wakeLock);

    super.start();
  }

  @Override
  public void stop() {
    stopPlayback();
  }

  // Seek implementation
  private void performSeek(long position) {
    Logger.info("RP-RT-Engine", "RTPlayer Seeking to " + position);

    // drop pending frames of the sections
    boolean dropLeft = false, dropRight = false;

    // Frames already decoded for the old position are dropped, so they are not shown after the
    // jump.
    if (leftDropPending && leftSection.hasPendingFrame()) {
      dropLeft = true;
    }

    if (rightDropPending && rightSection.hasPendingFrame()) {
      dropRight = true;
    }

    if (dropLeft || dropRight) {
      Logger.debug("RP-RT-Engine", "RTPlayer Dropping frames sections: Left=" + leftSection + " Right=" + rightSection);

      compositor.dropFrames(playbackTimeUs / 1000, dropLeft, dropRight, leftSection, rightSection);
    }

    // Clears the frame bookkeeping and moves the clock to the target. pausedAt is set to the
    // target so that, on resume, processFrame rebases syncStartTime from there.
    rightDropPending = false;
    leftDropPending = false;
    leftPendingTime = -1;
    leftFrameTime = -1;
    playbackTimeMs = position;
    playbackTimeUs = position * 1000;
    pausedAt = playbackTimeUs;

    if (isPlaying()) {
      pause();
    }

    // processFrame can still write playback time while the pause takes effect, so after this 160
    // ms wait the target is written again.
    try { Thread.sleep(160); } catch (InterruptedException ignored) {};

    playbackTimeMs = position;
    playbackTimeUs = position * 1000;
    // With -1, the next frame more than 50 ms into playback sends a progress report.
    lastReportedMs = -1;

    // Tells the visual surface to skip a frame at the target position.
    visualSurface.skipFrame((int)position);

    if (!visualOnly) {
      // Three completions are expected: the main audio control and the two media players. Each
      // pass-through player adds one, so with both present the count is 5. The count is set before
      // any seek is issued, so an early completion counts down from the right total.
      pendingSeeks = 3;
      if (leftAudioPlayer != null) pendingSeeks++;
      if (rightAudioPlayer != null) pendingSeeks++;

      playbackControl.seekTo((int) position);

      if (leftAudioPlayer != null) {
        leftAudioPlayer.seekTo((int) position);
      }

      if (rightAudioPlayer != null) {
        rightAudioPlayer.seekTo((int) position);
      }
    } else {
      // Visual only: just the two media players will answer.
      pendingSeeks = 2;
    }

    leftMediaPlayer.seekTo((int) position);
    rightMediaPlayer.seekTo((int) position);

  }

  // Prepares the players and the composition thread
  public void prepareAsync(PowerManager.WakeLock wakeLock) {
    try {
      Logger.debug("RP-RT-Engine", "RTPlayer Async preparation started...");
      initialize();

      // if previous encoder is still releasing, need to wait until release is complete
      long start = System.currentTimeMillis();
      // Polls every 50 ms while a previous release is still running. After 5000 ms it reports
      // -2001 and gives up without preparing.
      while (releasePending) {
        Logger.warn("RP-RT-Engine", "RTPlayer Delaying async preparation until previous release completes...");

        try {
          Thread.sleep(50);
          if (Math.abs(System.currentTimeMillis() - start) > 5000) {
            Logger.error("RP-RT-Engine", "Error while preparing encoder: previous release wait timeout");

            if (errorListener != null) {
              errorListener.onError(mediaProducer, -2001, -1);
            }

            return;
          }
        } catch (InterruptedException ignore) {}
      }

      // A supplied wake lock is kept, and whether it was already held is recorded. Otherwise the
      // player creates its own lock and treats it as not held.
      if (wakeLock != null) {
        this.wakeLock = wakeLock;
        wakeLockHeld = wakeLock.isHeld();
      } else {
        this.wakeLock = createWakeLock();
        wakeLockHeld = false;
      }

      // prepare playback/recording player
      if (audioTrack.getType() != AudioTrack.AudioTrackType.RecordingNarration) {
        playbackControl = new AudioPlayer(audioTrack, activity, AudioPlayer.AudioPlayerType.StoryMusicPlayer, 1.0f);

        // A pass-through player is built only when its track exists and has at least one clip.
        // Left uses the primary track and right the secondary.
        if (passThroughTrack != null && passThroughTrack.getClips().size() > 0) {
          leftAudioPlayer = new AudioPlayer(passThroughTrack, activity, AudioPlayer.AudioPlayerType.StoryPassThroughPlayer, 1.0f);

          leftAudioPlayer.setPreparedListener(CompositionPlayer.this);
          leftAudioPlayer.setCompletionListener(CompositionPlayer.this);
          leftAudioPlayer.setSeekCompleteListener(CompositionPlayer.this);
          leftAudioPlayer.setErrorListener(CompositionPlayer.this);

          leftAudioPlayer.prepare();
        }

        if (secondaryPassThroughTrack != null && secondaryPassThroughTrack.getClips().size() > 0) {
          rightAudioPlayer = new AudioPlayer(secondaryPassThroughTrack, activity, AudioPlayer.AudioPlayerType.StoryPassThroughPlayer, 1.0f);

          rightAudioPlayer.setPreparedListener(CompositionPlayer.this);
          rightAudioPlayer.setCompletionListener(CompositionPlayer.this);
          rightAudioPlayer.setSeekCompleteListener(CompositionPlayer.this);
          rightAudioPlayer.setErrorListener(CompositionPlayer.this);

          rightAudioPlayer.prepare();
        }
      } else {
        playbackControl = new AudioRecorder(audioTrack);
      }

      // Listeners are registered before prepare() is called.
      playbackControl.setPreparedListener(this);
      playbackControl.setCompletionListener(this);
      playbackControl.setSeekCompleteListener(this);
      playbackControl.setErrorListener(this);

      playbackControl.prepare();

      composition.setEnabled(false);

      // create media surface
      textureSource = new TextureSource(glContext, RealTimesTransition.BLEND);
      textureSource.initialize();

      // The composition thread is sized to the window surface. waitUntilReady blocks until the
      // thread can supply its visual surface, which is read on the next line.
      compositionThread = new CompositionThread(composition,
              this,
              surface.getWidth(),
              surface.getHeight(),
              useGpuSync,
              renderSettings);
      compositionThread.setName("Composition Thread");
      compositionThread.start();
      compositionThread.waitUntilReady();
      visualSurface = compositionThread.getVisualSurface();

      visualSurface.setTextureSource(textureSource);

    } catch (Throwable t) {
      Logger.error("RP-RT-Engine", "Error while preparing RTPlayer " + t.getMessage());
      t.printStackTrace();

      if (errorListener != null) {
        errorListener.onError(mediaProducer, -2001, -1);
      }

      return;
    }

    // everything else needs to be initialized on a separate background thread
    (new Thread("CompositionPlayer prepare") {
      @Override
      public void run() {
        try {
          prepareInBackground();
        } catch (Throwable t) {
          Logger.exception("RP-RT-Engine", "Error occured in RTPlayer preparation: ", t);
          t.printStackTrace();

          if (errorListener != null) {
            errorListener.onError(mediaProducer, -2001, (int)playbackTimeMs);
          }
        }
      }
    }).start();
  }

  public void processFrame(long framePresentationTime) {
    try {
      // Example: a frame time of 2,000,000,000 gives currentTime 2,000,000, in the units the rest
      // of this method treats as microseconds.
      long currentTime = framePresentationTime / 1000;

      // The first frame seen while paused records where playback stopped; the -1 check makes this
      // happen once per pause. The paused callback is suppressed during a seek.
      if (paused && pausedAt == -1 && !holdPosition) {
        pausedAt = playbackTimeUs;

        Logger.info("RP-RT-Engine", "RTPlayer Pausing at " + (pausedAt / 1000));

        if (controlsListener != null && !seekInProgress) {
          controlsListener.onPlaybackPaused();
        }
      }

      if (!running) return;

      if (!paused && pausedAt != -1) {
        Logger.info("RP-RT-Engine", "RTPlayer Resuming at " + (pausedAt / 1000));

        if (controlsListener != null && !stepFrame) {
          controlsListener.onPlaybackStarted(true);
        }

        // Rebases the clock so playback continues from pausedAt. Example: pausedAt 5,000,000 and
        // currentTime 9,000,000 give syncStartTime 4,000,000, so playbackTimeUs comes out at
        // 5,000,000.
        syncStartTime = currentTime - pausedAt;
        pausedAt = -1;

        // drop pending frames of the sections
        boolean dropLeft = false, dropRight = false;

        if (leftDropPending && leftSection != null && leftSection.hasPendingFrame()) {
          dropLeft = true;
        }

        if (rightDropPending && rightSection != null && rightSection.hasPendingFrame()) {
          dropRight = true;
        }

        if (dropLeft || dropRight) {
          // Frames left over from before the pause are discarded before timing resumes.
          compositor.dropFrames(playbackTimeUs / 1000, dropLeft, dropRight, leftSection, rightSection);
        }
      }

      if (compositor == null) return;

      // should we start?
      if (syncStartTime == -1) {
        boolean leftDecoded = leftMediaPlayer.isPrepared(),
                rightDecoded = rightMediaPlayer.isPrepared();

        if (readyCheckEnabled && leftDecoded == leftDropPending && rightDecoded == rightDropPending) {
          Logger.info("RP-RT-Engine", "RTPlayer Both decoders ready at: " + currentTime);

          syncStartTime = currentTime;

          if (controlsListener != null) {
            controlsListener.onPlaybackStarted(false);
          }

          // Starts the sync thread that pushes the clock to the players.
          syncThread.start();
        }
      }

      // playing?
      if (syncStartTime >= 0) {
        // setup timing
        playbackTimeUs = currentTime - syncStartTime;
        playbackTimeMs = playbackTimeUs / 1000;

        // Progress is reported only after at least 50 ms of movement, and the controls listener's
        // progress update only after 500 ms.
        if (!paused && Math.abs(playbackTimeMs - lastReportedMs) > 50) {
          lastReportedMs = playbackTimeMs;

          if (controlsListener != null) {
            if (Math.abs(playbackTimeMs - lastProgressMs) > 500) {
              lastProgressMs = playbackTimeMs;
              controlsListener.onPlaybackProgressUpdate(playbackTimeMs, durationMs);
            }

            if (playbackControl instanceof AudioRecorder) {
              controlsListener.onRecordingProgressUpdate(((AudioRecorder)playbackControl).getProgress());
            }
          }
        }

        // playback completed
        if (playbackTimeMs > durationMs) {
          if (progressListener != null) {
            sendProgress(progressListener);
          }

          if (completionListener != null) {
            completionListener.onCompletion(new MediaProducerWrapper(this));
          }

          if (controlsListener != null) {
            controlsListener.onPlaybackProgressUpdate(durationMs, durationMs);
            controlsListener.onPlaybackStopped(true);
          }

          if (running) {
            stop();
          }

          return;
        }

        // do we send a frame downstream?
        boolean leftFire = false;
        boolean leftDrop = false;
        synchronized (timingLock) {
          long jitterLeft = leftFrameTime - playbackTimeUs;

          // A left frame is considered only once it is due: its time is at or before the clock, or
          // within 33,000 of it. Example: with the clock at 1,000,000, a frame at 1,020,000 fires,
          // and one at 1,040,000 waits. A frame at 950,000 is due, but its jitter of -50,000 is
          // over 34,000, so it is dropped and counted unless stepping.
          if (leftDropPending && (leftFrameTime <= playbackTimeUs  || (Math.abs(jitterLeft) <= 33000))) {
            leftDropPending = false;
            if (!stepFrame && (Math.abs(jitterLeft) > 34000 || !leftFrameFresh)) {
              Logger.warn("RP-RT-Engine", "Jitter too high on LEFT! IntoPlay=" + playbackTimeMs + " Value=" + jitterLeft + " Media=" + leftSection.getMedia() + " FrameFresh=" + leftFrameFresh);

              jitterCount++;
              leftDrop = true;
            } else {
              leftFire = true;
            }
          }
        }

        boolean rightFire = false;
        boolean rightDrop = false;
        synchronized (timingLock) {
          long jitterRight = rightFrameTime - playbackTimeUs;

          // Same test as the left side. The frame fires only when stepping, or when its jitter is
          // within 34,000 and the frame is fresh.
          if (rightDropPending && (rightFrameTime <= playbackTimeUs || (Math.abs(jitterRight) <= 33000))) {
            rightDropPending = false;

            if (stepFrame || (Math.abs(jitterRight) <= 34000 && rightFrameFresh)) {
              rightFire = true;
            } else {
              Logger.warn("RP-RT-Engine", "Jitter too high on RIGHT! IntoPlay=" + playbackTimeMs + " Value=" + jitterRight + " Media=" + rightSection.getMedia() + " FrameFresh=" + rightFrameFresh);

              jitterCount++;
              rightDrop = true;
            }
          }
        }

        // any skipped frames?
        if (leftDrop || rightDrop) {
          // drop the skipped frames of the sections
          if (leftDrop && leftFrameFresh || rightDrop && rightFrameFresh) {
            compositor.dropFrames(playbackTimeUs / 1000, (leftDrop && leftFrameFresh), (rightDrop && rightFrameFresh), leftSection, rightSection);
          }

          if (leftDrop) compositor.requestFrame(leftMediaPlayer, playbackTimeUs + 16000);
          if (rightDrop) compositor.requestFrame(rightMediaPlayer, playbackTimeUs + 16000);
        }

        // playing at full speed
        if (leftFire || rightFire) {
          // Renders the sides that fired, then requests each side's next frame 16,000 past the
          // current clock.
          compositor.renderFrames(playbackTimeUs / 1000, leftFire, rightFire, leftSection, rightSection);

          // When stepping one frame, the clock jumps to the pending step time before the next
          // frames are requested.
          if (stepFrame && pendingStepTimeUs != -1) {
            playbackTimeUs = pendingStepTimeUs;
            playbackTimeMs = playbackTimeUs / 1000;
            pendingStepTimeUs = -1;
          }

          if (leftFire) compositor.requestFrame(leftMediaPlayer, playbackTimeUs + 16000);
          if (rightFire) compositor.requestFrame(rightMediaPlayer, playbackTimeUs + 16000);

          // A single-frame step pauses straight after rendering.
          if (stepFrame) {
            stepFrame = false;
            Logger.debug("RP-RT-Engine", "Pausing due to one frame playback at " + playbackTimeUs + " left=" + leftFrameTime + " right=" + rightFrameTime);

            pause();
          }
        }
      }
    } catch (Throwable t) {
      // Errors are only logged, so the next frame is processed as usual.
      Logger.error("RP-RealTimes", "Exception in CompositionPlayer loop: " + t.getMessage());
    }
  }

  // Filters & transitions API
  public void setFilter(RealTimesFilter filter) {
    Logger.info("RP-RT-Engine", "RTPlayer Setting new filter: " + filter);

    compositor.setFilter(filter);

    // While paused no new frames arrive, so the compositor is refreshed to show the new filter.
    if (paused) {
      compositor.refresh(false);
    }
  }

  public void setTransition(RealTimesTransition transition) {
    Logger.info("RP-RT-Engine", "RTPlayer Setting new transition: " + transition);

    compositor.setTransition(transition);

    // As with filters, a refresh makes the change visible while paused.
    if (paused) {
      compositor.refresh(false);
    }
  }

  @Override
  public void onViewportChanged(EglVisualSurface.Viewport viewport) {
    if (controlsListener != null) {
      controlsListener.onPlaybackSizeUpdate(viewport.viewportWidth, viewport.viewportHeight);
    }
  }
}
