/*
 * Uploads a video through a smaller transcoded temporary copy and sends chunks of that copy while
 * the transcode task is still writing it. startTransfer calls startTranscode, which closes the
 * static transcodeAllowed gate and starts a TranscodeUploadListener. startFileUpload and sendChunk
 * then wait in waitForTranscodeData until the file has grown past the next chunk. While the
 * transcode runs, fileLength is an estimate and chunks are rounded down to multiples of 4; once it
 * finishes, finalizeTranscodedFile sets the real length and correctChecksum may pass muxer bytes
 * to hashCalculator. stateLock, fileLock and muxerLock guard the shared state, and a first
 * TranscodeException retries once while later ones set fallbackToNormal to upload the original.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class TranscodingUpload extends CloudUploadTransfer {
  /**
   * transferMode equal to this ordinal means no saved transcode state, so getTranscodeState,
   * getPreviousTranscodeState and continueTransfer do not map it.
   */
  public static final int UNKNOWN_STATE = TranscodeState.STATE_UKNOWN.ordinal();
  /**
   * Maps a board name to a bitmask that sanitizeFileName tests against the active network type; a
   * match there makes shouldTranscode return false.
   */
  private static final HashMap<String, Integer> SUPPORTED_BOARDS;
  /**
   * Static gate shared by every instance: startTranscode clears it, and canStart returns false for
   * all instances until setTranscodeAllowed(true) runs, as stopTranscode and startTranscode's
   * failure path do.
   */
  private static boolean transcodeAllowed;
  /**
   * TempFileFilter matches the same prefix, so deleteTemporaryFiles removes every file named by
   * getTranscodeFile.
   */
  static String tempFilePrefix = "transtempvid";
  
  static {
	SUPPORTED_BOARDS = new HashMap<String, Integer>();
    SUPPORTED_BOARDS.put("smdk4x12", Integer.valueOf(1));
    transcodeAllowed = true;
  }
  
  /**
   * Set by startTranscode and cleared by stopTranscode; while null, getTranscodeState reads the
   * saved transferMode instead.
   */
  private TranscodeTask transcodeTask;
  private File transcodedFile = null;
  private Object fileLock = new Object();
  /**
   * Locates the mdat patterns in the transcoded file; deleteTranscodeFile resets it to null, and
   * so does a failed final-offset search.
   */
  private MdatLocator muxer = null;
  private Object muxerLock = new Object();
  /**
   * -1 means no override; stopTranscode sets 5, which makes isFinished true until
   * deleteTranscodeFile restores -1.
   */
  private int forcedState = -1;
  private TranscodeState transcodeState = TranscodeState.STATE_UKNOWN;
  private Object stateLock = new Object();
  /**
   * Once true, startTransfer skips transcoding, buildInitBody passes false and buildCommitBody
   * sends no muxer.
   */
  boolean fallbackToNormal = false;
  /**
   * Set on the first TranscodeException and never cleared in this class, so only one transcode
   * retry happens.
   */
  private boolean retried = false;
  private MuxerFactory profile;
  
  public TranscodingUpload(MediaItem item) {
    super(item);
    initUploadDefaults();
  }
  
  public TranscodingUpload(MediaDevice owner, MediaItem image, MuxerFactory profile) {
    super(owner, image);
    this.profile = profile;
    initUploadDefaults();
  }
  
  public TranscodingUpload(MediaDevice owner, MediaItem image, MuxerFactory profile, MediaItem original) {
    super(owner, image, original);
    this.profile = profile;
    initUploadDefaults();
  }
  
  /**
   * The preference persists, so deviceCanTranscode and isTranscodeSupported stay false once a
   * muxer check has failed.
   */
  static void disableTranscodeSupport() {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit();
    editor.putBoolean("pref_device_can_transcode", false);
    editor.apply();
  }

  private static boolean deviceCanTranscode() {
    // Requires API 18 (JELLY_BEAN_MR2) and a preference that defaults to true until
    // disableTranscodeSupport clears it.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getBoolean("pref_device_can_transcode", true);
  }
  
  /**
   * True when name matches a key, ignoring case, and that key's mask shares a bit with the active
   * network type. With no active network the type is -1, whose bits are all set, so a matching
   * board returns true. For example, board "smdk4x12" with mask 1 on network type 0 gives 1 & 0 =
   * 0, so the result is false.
   */
  private static boolean sanitizeFileName(String name) {
    App app = App.getInstance();
    Context appContext = app.getApplicationContext();
    NetworkInfo ni = NetworkUtils.getActiveNetworkInfo2(appContext);
    int networkType = ni != null ? ni.getType() : -1;

    for (Map.Entry<String, Integer> entry : SUPPORTED_BOARDS.entrySet()) {
      String key = entry.getKey();
      int value = entry.getValue().intValue();
      if ((key.equalsIgnoreCase(name)) && ((value & networkType) != 0)) {
        return true;
      }
    }
    return false;
  }
  
  private static boolean hasEnoughStorage(MediaItem image) {
    File dir = getTranscodeDir();
    StatFs stat = new StatFs(dir.getPath());
    // The block count is widened to long before multiplying, so large volumes do not overflow int.
    long bytesAvailable = (long) stat.getAvailableBlocks() * stat.getBlockSize();
    // Free space must exceed twice the source size: a 500 MB source needs more than 1000 MB
    // available.
    boolean result = (float)bytesAvailable > (float)image.getFileSize() * 2.0F;
    if (!result) {
      Logger2.info("RP-Transfer", "Not enough space to do transcoding ");
    }
    return result;
  }
  
  /**
   * With a positive duration, the estimate sums duration times bitrate divided by 8 and 5120 times
   * duration. Otherwise it scales the source size by the profile bitrate relative to HD1080P.
   * Example: duration 10 and bitrate 8000000 give 10000000 + 51200 = 10051200.
   */
  public static long estimateFileSize(MediaItem image, MuxerFactory profile) {
    double duration = image.getPlaybackDuration();
    long fileSize;
    if (duration > 0.0D) {
      long audioBits = (long)(5120.0 * duration);
      long videoBits = (long)(duration * (double)profile.getBitrate() / 8.0D);
      fileSize = videoBits + audioBits;
    } else {
      // Multiplying before the integer division keeps the ratio: a 100000000-byte source with half
      // the HD1080P bitrate estimates 50000000.
      fileSize = (image.getFileSize() * profile.getBitrate()) / MuxerFactory.HD1080P.getBitrate();
    }
    Logger2.debug("RP-Transfer", "Estimated file size = " + fileSize);
    return fileSize;
  }
  
  public static boolean isTranscodingEnabled() {
	  return AppSettings.get("pref_transcoding_enabled", true);
  }
  
  public static int getStoredProfile() {
	  return AppSettings.get("pref_transcoding_profile", MuxerFactory.ENHANCED.ordinal());
  }
  
  /**
   * Writes status under the same key that getStoredProfile reads. The next getDefaultProfile then
   * resolves to MuxerFactory.values()[status].
   */
  public static void scheduleCancel(int status) {
    AppSettings.set("pref_transcoding_profile", status);
  }
  
  /**
   * A null profile falls back to the stored default; only NOCOMPRESS turns compression off.
   */
  private static boolean isCompressionRequested(MuxerFactory image) {
    if (image==null) {
      image = getDefaultProfile();
    }

    return image != MuxerFactory.NOCOMPRESS;
  }
  
  /**
   * Requires a compressing profile, bit 0x8 in the file location, and a board not matched by
   * sanitizeFileName. The estimate uses the profile passed in, or the default one for null.
   */
  public static boolean shouldTranscode(MediaItem image, MuxerFactory profile) {
    boolean result = false;
    if (isCompressionRequested(profile) && ((image.getLocalFileLocation() & 0x8) != 0) && !sanitizeFileName(Build.BOARD)) {
      try {
        long estimatedSize = estimateFileSize(image, profile != null ? profile : getDefaultProfile());
        // The estimate must be at least 4096 bytes and under half the source. A 100 MB source
        // passes with a 40 MB estimate (100 > 80) but fails with 60 MB.
        result = (estimatedSize >= 4096L) && (hasEnoughStorage(image)) && (image.getFileSize() > 2L * estimatedSize);
      } catch (Exception e) {
        // Any exception from estimation or from StatFs in hasEnoughStorage yields false instead of
        // propagating.
        result = false;
      }
    }
    return result;
  }
  
  private static synchronized boolean isTranscodeAllowed() {
    return transcodeAllowed;
  }
  
  static synchronized void setTranscodeAllowed(boolean val) {
    transcodeAllowed = val;
  }
  
  /**
   * The app-specific Movies directory on external storage, shared by the output file, the storage
   * check and the cleanup.
   */
  private static File getTranscodeDir() {
    return App.getInstance().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
  }
  
  /**
   * Both the transcoding setting and the device preference must allow it, and each defaults to
   * true.
   */
  public static boolean isTranscodeSupported() {
    boolean supported = isTranscodingEnabled();
    if (supported) {
      supported = deviceCanTranscode();
    }
    if ((supported) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)) {
      supported = false;
    }
    
    return supported;
  }
  
  /**
   * Builds the output name once and caches it; later calls return the same File until
   * deleteTranscodeFile clears it. Example: uploadId 42 with extension mp4 gives
   * transtempvid_42.mp4.
   */
  private synchronized File getTranscodeFile() {
    synchronized (fileLock) {
      if (transcodedFile == null) {
        String ext = "." + mediaItem.getAssetUrl().getExtension();
        String filePrefix = tempFilePrefix;
        StringBuilder name = new StringBuilder();
        name.append(filePrefix);
        name.append('_');
        name.append(uploadId);
        name.append(ext);
        File transcodeDir = getTranscodeDir();
        transcodedFile = new File(transcodeDir, name.toString());
      }
    }
    
    return transcodedFile;
  }
  
  /**
   * Unlike getTranscodeFile, this never creates a name, so it returns null before startTranscode
   * and after a deletion.
   */
  final File getTranscodedFile() {
    synchronized (fileLock) {
      return transcodedFile;
    }
  }
  
  /**
   * continueTransfer uses this to point back at a finished output whose path is held in label.
   */
  private void setTranscodeFile(String name) {
    synchronized (fileLock) {
      transcodedFile = new File(name);
    }
  }
  
  void setTranscodeState(TranscodeState newState) {
    synchronized (stateLock) {
      transcodeState = newState;
    }
  }
  
  /**
   * With a task held, returns the value last stored by setTranscodeState. Without one, a saved
   * transferMode counts only if it maps to FINISHED or FINISHED_NO_TRANSCODING_NEEDED. Any other
   * saved state reads as UKNOWN, so isTranscodeReady is false and the base upload path is taken.
   */
  private TranscodeState getTranscodeState() {
    TranscodeState state = TranscodeState.STATE_UKNOWN;
    if (transcodeTask != null) {
      synchronized (stateLock) {
        state = transcodeState;
      }
    } else if (transferMode != UNKNOWN_STATE){
      // in case if task was removed, determine state from the saved "state"
      TranscodeState mappedState = getPreviousTranscodeState();
      if ((mappedState == TranscodeState.STATE_FINISHED) || (mappedState == TranscodeState.STATE_FINISHED_NO_TRANSCODING_NEEDED)) {
        state = mappedState;
      }
    }
    return state;
  }
  
  /**
   * transferMode holds a TranscodeState ordinal, the same kind of value getDefaultMode returns.
   * UNKNOWN_STATE, or an ordinal with no matching constant, yields FAILED.
   */
  private TranscodeState getPreviousTranscodeState() {
    TranscodeState mappedState = TranscodeState.STATE_FAILED;
    if (transferMode != UNKNOWN_STATE) {
      for (TranscodeState tmp : TranscodeState.values()) {
        if (tmp.ordinal() == transferMode) {
          mappedState = tmp;
          break;
        }
      }
    }
    Logger2.debug("RP-Transfer", "getting previous transcoding state: " + mappedState);
    return mappedState;
  }
  
  /**
   * TRANSCODING already counts as ready because chunks are read while the file is still being
   * written.
   */
  private boolean isTranscodeReady() {
    TranscodeState state = getTranscodeState();
    return (state == TranscodeState.STATE_TRANSCODING) || (state == TranscodeState.STATE_FINISHED);
  }
  
  private boolean isTranscodeFinished() {
    TranscodeState state = getTranscodeState();
    return state == TranscodeState.STATE_FINISHED;
  }
  
  /**
   * Unlike getTranscodeState, this ignores saved state and is false whenever no task is held.
   */
  public boolean isTranscodingActive() {
    boolean active = false;
    if (transcodeTask != null) {
      synchronized (stateLock) {
        active = transcodeState == TranscodeState.STATE_TRANSCODING;
      }
    }
    return active;
  }
  
  private void cancelTranscode() {
    stopTranscode(0);
  }
  
  /**
   * With taskDead true, any cached file is deleted. With false, a finished output is kept. Muxer
   * and forcedState are reset either way, so isFinished defers to the base class again.
   */
  void deleteTranscodeFile(boolean taskDead) {
    synchronized (fileLock) {
      if ((transcodedFile != null) && ((!taskDead ? !isTranscodeFinished() : taskDead))) {
        Logger2.debug("RP-Transfer", "Deleting transcode file " + transcodedFile.getAbsolutePath());
        transcodedFile.delete();
        transcodedFile = null;
      }
    }
    synchronized (muxerLock) {
      muxer = null;
    }
    forcedState = -1;
  }
  
  /**
   * A cached muxer without a final pattern must locate its final offset here; -1 turns transcoding
   * off permanently and returns null. A muxer first opened on this call is returned without that
   * check.
   */
  private synchronized MdatLocator getOrOpenMuxer() {
    boolean needCheckSize = false;
    if (muxer != null) {
      needCheckSize = muxer.getFinalPattern() == null;
    } else {
      File f = getTranscodedFile();
      if (f.exists()) {
        muxer = new MdatLocator(f);
      }
    }
    if ((needCheckSize) && (muxer.findFinalOffset() == -1L)) {
      Logger2.error("RP-Transfer", "This device muxer does not supports transcoding, we are turning it off permanetly");
      disableTranscodeSupport();
      muxer = null;
    }
    return muxer;
  }
  
  /**
   * Opens the output only when no muxer is cached and keeps it only if the initial offset is
   * found. Otherwise muxer stays null and sendChunk calls this again on its next positive chunk.
   * The initial pattern and its mdat offset go to hashCalculator.readChunk.
   */
  private void restoreMuxerChecksum() {
    synchronized (muxerLock) {
      if (muxer == null) {
        File f = getTranscodedFile();
        if (f.exists()) {
          MdatLocator tmpMuxer = new MdatLocator(f);
          if (tmpMuxer.findInitialOffset() != -1L) {
            muxer = tmpMuxer;
            byte[] patternToChange = muxer.getInitialPattern();
            long patternFileOffset = tmpMuxer.getMdatOffset();
            if (hashCalculator != null) {
              hashCalculator.readChunk(patternToChange, patternToChange.length, patternFileOffset);
              Logger2.debug("RP-Transfer", "Corrected the intial check sum!");
            }
          }
        }
      }
    }
  }
  
  /**
   * needCorrect is read before any muxer is opened, so the final pattern reaches hashCalculator
   * only when the cached muxer already had an initial pattern, as one kept by restoreMuxerChecksum
   * does. A muxer first opened here is only located. A missing final offset turns transcoding off
   * through the preference and drops the muxer.
   */
  private MdatLocator correctChecksum() {
    boolean needCorrect = false;
    synchronized (muxerLock) {
      needCorrect = muxer != null ? muxer.getInitialPattern() != null : false;

      if (muxer == null) {
        File f = getTranscodedFile();
        if (f.exists()) {
          muxer = new MdatLocator(f);
        }
      }
      if (muxer.findFinalOffset() == -1L) {
        Logger2.error("RP-Transfer", "This device muxer does not supports transcoding, we are turning it off permanetly");
        disableTranscodeSupport();
        muxer = null;
      } else if (needCorrect) {
        long patternFileOffset = muxer.getMdatOffset();
        byte[] patternToChange = muxer.getFinalPattern();
        int length = patternToChange.length;
        if (hashCalculator != null) {
          hashCalculator.readChunkAt(patternToChange, length, patternFileOffset);
          Logger2.debug("RP-Transfer", "Corrected the final check sum!");
        }
      } else {
        Logger2.debug("RP-Transfer", "Located the bytes to change, but not correcting the final checksum!");
      }
    }
    return muxer;
  }
  
  /**
   * Removes every prefixed file in the directory, including those of other uploads. File.delete
   * reports failure by returning false, so the catch only sees thrown exceptions.
   */
  public static void deleteTemporaryFiles() {
    File systemDirectory = getTranscodeDir();
    File[] tmpFiles = systemDirectory.listFiles(new TempFileFilter());
    int count = tmpFiles.length;
    for (int index = 0; index < count; index++) {
      File file = tmpFiles[index];
      try {
        Logger2.debug("RP-Transfer", "Deleting temporary file " + file.getAbsolutePath());
        file.delete();
      } catch (Exception e) {
        Logger2.warning("RP-Transfer", " Failed to delete a temporary file" + file.toString(), e);
      }
    }
  }
  
  /**
   * Once the transcode has finished, all data is on disk, so this turns false and
   * waitForTranscodeData stops waiting even if the transfer itself is not finished.
   */
  public boolean isDataPending() {
    boolean pending = !isFinished();
    
    if (isTranscodeFinished()) {
      pending = false;
    }
    
    return pending;
  }
  
  /**
   * Polls every 200 ms until the file holds enough bytes past the offset, or the transcode
   * finishes. It times out after 30 polls with no growth, about 6 seconds. It also throws when the
   * state leaves TRANSCODING and FINISHED, or on interrupt. startFileUpload and sendChunk catch
   * these and report a TranscodeException, except for the states startFileUpload treats as already
   * handled.
   */
  private synchronized void waitForTranscodeData() throws Exception {
    if (!isTranscodeFinished()) {
      boolean hasData = false;
      int maxWaitCycles = 30;
      int cycles = 0;
      long lastFileSize = 0L;
      while ((cycles < maxWaitCycles) && (!hasData)) {
        if (!isTranscodeReady()) {
          Logger2.error("RP-Transfer", "waitForTranscodeData: transcode is not due to call transcodeAvailable()...");
          throw new Exception(" Error state in the waitForTranscodeData");
        }
        if (!isDataPending()) {
          hasData = true;
          Logger2.debug("RP-Transfer", "waitForTranscodeData: Succesfully waited for transcode to complete or to be cancled calling sendChunk");
        } else {
          boolean needWait = false;
          // The lookahead past uploadOffset is at least 2097152 bytes, even when getChunkSize
          // returns less.
          long MIN_WAIT = 2097152L;
          long waitChunk = getChunkSize();
          if (waitChunk < MIN_WAIT) {
            waitChunk = MIN_WAIT;
          }
          // Example: uploadOffset 4000000 with a 1000000-byte chunk gives 2097152 + 4000000 =
          // 6097152. A 6000000-byte file waits; a 7000000-byte file does not.
          long chunkReach = waitChunk + uploadOffset;
          long currentFileSize = 0L;
          try {
            // A missing file or missing name leaves currentFileSize at 0, which forces a wait.
            currentFileSize = getTranscodedFile().length();
          } catch (Exception e) {
            Logger2.debug("RP-Transfer", "waitForTranscodeData: transcoded file was not created yet");
          }
          if ((currentFileSize <= 0L) || (chunkReach <= 0L)) {
            needWait = true;
            Logger2.verbose("RP-Transfer", "waitForTranscodeData: defaulting to wait in case we have no file size: " + currentFileSize);
          } else if (chunkReach >= currentFileSize) {
            needWait = true;
            Logger2.verbose("RP-Transfer", "waitForTranscodeData: chunk reach is more than the current file size: " + currentFileSize);
          }
          // Growth since the previous sleep restarts the 30-poll budget, so a transcode that keeps
          // growing does not time out.
          if (currentFileSize > lastFileSize) {
            cycles = 0;
            Logger2.verbose("RP-Transfer", "waitForTranscodeData: resetting wait counter more data transcoded..");
          }
          if (!needWait) {
            // While transcoding, fileLength is the estimate, and near the end the lookahead plus
            // the current size can pass it. Example: estimate 9000000 with file 7000000 gives
            // 2097152 + 7000000 > 9000000, so the loop keeps waiting until the transcode finishes.
            if ((currentFileSize > 0L) && (chunkReach > 0L) && (fileLength > 0L) && (waitChunk + currentFileSize > fileLength)) {
              Logger2.verbose("RP-Transfer", "waitForTranscodeData: towards the end out estimates were not quite right " + "m_uploadSize - currentFileSize = " + (fileLength - currentFileSize));
              needWait = true;
            }
          }
          if (needWait) {
            try {
              // enterWaiting(2) runs before every sleep, while leaveWaiting runs once, after the
              // loop or on interrupt.
              enterWaiting(2);
              Thread.sleep(200L);
              cycles++;
              lastFileSize = currentFileSize;
            } catch (InterruptedException e) {
              Logger2.debug("RP-Transfer", "waitForTranscodeData: Aborting wait due to iterrupt exception");
              // An interrupt ends the wait with an error. The interrupt flag is kept and
              // leaveWaiting still runs.
              Thread.currentThread().interrupt();
              leaveWaiting();
              throw new Exception(" waitForTranscodeData: interrupted");
            }
          } else {
            hasData = true;
            Logger2.debug("RP-Transfer", "waitForTranscodeData:  we have data , so no longer needed to wait, " + "currentFileSize = " + currentFileSize + " chunkReach = " + chunkReach);
          }
        }
      }
      if (cycles >= 30) {
        Logger2.error("RP-Transfer", "waitForTranscodeData: Timeout for the wait for the data for the SendChunk.");
        throw new Exception(" waitForLastChunk: timed out");
      }
      leaveWaiting();
    }
  }
  
  /**
   * Reuses a finished output that still exists; otherwise it starts a new task. update chooses how
   * reuse resumes: true finalizes the length and checksum and continues the base transfer, while
   * false starts the upload only from substate 0 or 1.
   */
  private synchronized void startTranscode(boolean update) {
    boolean start = true;
    if ((isTranscodeFinished()) && (getTranscodedFile().exists())) {
      start = false;
    }
    if (start) {
      // Closed before the task starts, so canStart refuses every instance until the gate is set
      // again.
      setTranscodeAllowed(false);
      setState(1);
      try {
        Logger2.debug("RP-Transfer", "transcode: Starting new transcode.. ");
        String resource = mediaItem.getAssetUrl().getPath();
        
        File file = new File(resource);
        // loadImage supplies the profile, and the source path comes from the media item's asset
        // URL.
        transcodeTask = new TranscodeUploadListener(this, file, getTranscodeFile(), loadImage(), App.getInstance());
        
        transcodeTask.start();
      } catch (Exception e) {
        Logger2.warning("RP-Transfer", "Transcoding failed, retrying", e);
        // A failed start goes through onTransferError, which requeues for a retry or a fallback,
        // and the gate is reopened so canStart can pass.
        onTransferError(pollTask, new TranscodeException(TranscodeState.STATE_FAILED));
        setTranscodeAllowed(true);
      }
    } else {
      Logger2.debug("RP-Transfer", "transcode: Not starting new transcode since we already have one available. ");
      if (update) {
        Logger2.debug("RP-Transfer", "transcode:  restoring our internal variables");
        finalizeTranscodedFile();
        if (!start) {
          Logger2.debug("RP-Transfer", "transcode:  calling restart on super");
          super.continueTransfer();
        }
      } else if ((substate == 1) || (substate == 0)) {
        Logger2.debug("RP-Transfer", "transcode: Calling the start upload. ");
        startUpload();
      }
    }
  }
  
  /**
   * forcedState 5 makes isFinished true from here. The deleteTranscodeFile calls reset it, but the
   * branch that cancels an active task leaves it set and neither deletes nor reopens the gate.
   * state 1 deletes the output unconditionally; any other value, such as cancelTranscode's 0,
   * keeps a finished output.
   */
  private void stopTranscode(int state) {
    forcedState = 5;
    synchronized (this) {
      if (transcodeTask == null) {
        Logger2.debug("RP-Transfer", "Not calling mTranscodingTask.cancel() transcode since we have no transcoding task");
        deleteTranscodeFile(true);
        setTranscodeAllowed(true);
      } else {
        TranscodeState tmpState = transcodeTask.getTranscodeState();
        if ((tmpState == TranscodeState.STATE_TRANSCODING) || (tmpState == TranscodeState.STATE_IDLE)) {
          Logger2.debug("RP-Transfer", " Canceling transcode since it is active");
          transcodeTask.cancel();
        } else {
          Logger2.debug("RP-Transfer", "Not calling mTranscodingTask.cancel() transcode since it is NOT active");
          if (state == 1) {
            deleteTranscodeFile(true);
          } else {
            deleteTranscodeFile(false);
          }
          setTranscodeAllowed(true);
        }
        transcodeTask = null;
      }
    }
  }
  
  /**
   * Calls super.requeue directly, so the restored value passed in survives instead of being forced
   * to true by this class's requeue.
   */
  void applyFlags(boolean update, boolean restored) {
    this.restored = restored;
    super.requeue(update);
  }
  
  /**
   * The real length replaces the estimate before the checksum is corrected; exceptions are only
   * logged.
   */
  final void finalizeTranscodedFile() {
    try {
      fileLength = getTranscodedFile().length();
      setCheckpointLength(fileLength);
      Logger2.verbose("RP-Transfer", "Setting the final transcoded file size to " + fileLength);
      correctChecksum();
    } catch (Exception e) {
      Logger2.error("RP-Transfer", "Failed to set the final file length");
    }
  }
  
  /**
   * Goes to super.startTransfer, skipping this class's startTransfer, which would start a
   * transcode again.
   */
  synchronized final void startUpload() {
    Logger2.debug("RP-Transfer", "startUpload calling super.start().. ");
    super.startTransfer();
  }
  
  @Override
  protected void openUploadFile() {
    // When ready, reads the transcoded file instead of the source and takes its current length. If
    // opening fails, failWithReason(8) runs and the base class still opens its own file below.
    boolean success = false;
    if (isTranscodeReady()) {
      File file = getTranscodedFile();
      if (file != null) {
        closeUploadFile();
        try {
          fileAccess = new RandomAccessFile(file, "r");
          success = true;
        } catch (FileNotFoundException e) {
          failWithReason(8);
          Logger2.error("RP-Transfer", "prepareUploadFile failed reverting to base");
        }
        if (success) {
          fileLength = file.length();
          setCheckpointLength(fileLength);
          Logger2.debug("RP-Transfer", "Updated the file size on the prepareUploadFile");
        }
      }
    }
    if (!success) {
      Logger2.debug("RP-Transfer", "Calling base prepareUploadFile");
      super.openUploadFile();
    }
  }
  
  @Override
  protected synchronized void startFileUpload() {
    File newFile = null;
    // Not ready means the base class uploads the original; otherwise the first chunk's data is
    // awaited before the transcoded file is opened.
    if (isTranscodeReady()) {
      boolean fileError = false;
      try {
        waitForTranscodeData();
        newFile = getTranscodedFile();
        closeUploadFile();
        fileAccess = new RandomAccessFile(newFile, "r");
        Logger2.debug("RP-Transfer", "CloudUploadTranscodeTransfer.uploadContent using the  m_input: " + newFile.getAbsolutePath());
      } catch (Exception e) {
        Logger2.warning("RP-Transfer", "Could not access the transcoded file", e);
        fileError = true;
      }
      if (fileError) {
        Logger2.error("RP-Transfer", "Could not access the transcoded file, failing the upload.");
        TranscodeState state = getTranscodeState();
        // These states are left to other handling, so no second error is raised.
        if ((state == TranscodeState.STATE_CANCELED) || (state == TranscodeState.STATE_ERROR_NOT_ENOUGH_RESOURCES) || (state == TranscodeState.STATE_FINISHED_NO_TRANSCODING_NEEDED)) {
          Logger2.info("RP-Transfer", "The state " + state + " is already handled in the event handler, hence we should not handle it again");
        } else {
          onTransferError(null, new TranscodeException(TranscodeState.STATE_FAILED));
        }
      } else {
        if (!isTranscodeFinished()) {
          // While transcoding the real size is unknown, so the total comes from estimateFileSize
          // until a finished file's actual length is used.
          long estimatedSize = estimateFileSize(mediaItem, loadImage());
          fileLength = estimatedSize;
          setCheckpointLength(fileLength);
        } else {
          fileLength = newFile.length();
          setCheckpointLength(fileLength);
        }
        // sizeBytes starts at uploadOffset, and the seek resumes a partly sent upload from there.
        sizeBytes = uploadOffset;
        if (uploadOffset != 0L) {
          try {
            fileAccess.seek(uploadOffset);
          } catch (IOException e) {
            Logger2.error("RP-Transfer", " Could not determine the the file size");
            onTransferError(null, new TranscodeException(TranscodeState.STATE_FAILED));
            return;
          }
        }
        speedMonitor.setLastSample(uploadOffset);
        Logger2.debug("RP-Transfer", "Starting upload of " + mediaItem.getAssetUrl().getPath());
        Logger2.debug("RP-Transfer", "total size =  " + fileLength);
        if ((hashCalculator != null) && (0L != hashCalculator.getPosition())) {
          Logger2.info("RP-Transfer", "transfer upload content is initially :" + hashCalculator.getPosition());
        }
        
        Logger2.info("RP-Transfer", "----sending first chunk-----");
        sendNextChunk();
      }
    } else {
      Logger2.debug("RP-Transfer", " CloudUploadTranscodeTransfer.uploadContent resorting to base function ");
      super.startFileUpload();
    }
  }
  
  @Override
  protected void handleIdResponse() {
    // taskDead is true, so the output is deleted even after a finished transcode.
    deleteTranscodeFile(true);
    super.handleIdResponse();
  }
  
  @Override
  protected String buildInitBody() {
    // True unless the transfer has fallen back to the original file.
    return buildCreateBody(!fallbackToNormal);
  }
  
  @Override
  protected void initUploadDefaults() {
    super.initUploadDefaults();
    // Set after the base defaults; startTranscode's reuse path only starts the upload from
    // substate 0 or 1.
    substate = 0;
  }
  
  @Override
  protected String buildCommitBody() {
    MdatLocator tmpMuxer = null;
    boolean needFinalSize = false;
    // The muxer and final size are sent only for a finished transcode, and getOrOpenMuxer may
    // still return null when the final offset is missing.
    if ((isTranscodeFinished()) && (!fallbackToNormal)) {
      tmpMuxer = getOrOpenMuxer();
      needFinalSize = true;
    }
    return super.buildUploadBody(tmpMuxer, needFinalSize);
  }
  
  @Override
  protected synchronized int getChunkSize() {
    // Aligns chunks to chunkSize boundaries and clips them at fileLength. Example: chunkSize
    // 1048576 with uploadOffset 1500000 gives over 451424 and toRead 597152. While still
    // transcoding, the size is rounded down to a multiple of 4, so 1003 remaining bytes become
    // 1000.
    updateChunkSize();
    int over = (int)(uploadOffset % chunkSize);
    int toRead = (int)Math.min(chunkSize - over, fileLength - uploadOffset);
    if ((isTranscodeFinished()) || (fallbackToNormal)) {
      Logger2.debug("RP-Transfer", "Transcode finished, chunk size = " + toRead);
    } else if (toRead != 0) {
      toRead = toRead / 4 * 4;
      
      Logger2.debug("RP-Transfer", "Rounding chunk size to " + toRead);
    }
    
    return toRead;
  }
  
  @Override
  public void onTransferError(BaseTransfer task, Exception e) {
    // The first TranscodeException requeues to transcode again; every later one sets
    // fallbackToNormal and requeues to send the original. Other exceptions go to the base class.
    if ((e instanceof TranscodeException)) {
      if (!retried) {
        Logger2.error("RP-Transfer", "transcoding error; retrying transcode");
        this.retried = true;
        requeue(true);
      } else {
        Logger2.info("RP-Transfer", "reverting to normal upload");
        fallbackToNormal = true;
        requeue(true);
      }
    } else {
      super.onTransferError(task, e);
    }
  }
  
  public void setProfile(MuxerFactory profile) {
    this.profile = profile;
  }
  
  @Override
  public void requeue(boolean jumpToTop) {
    // Every requeue through this class marks the transfer restored; applyFlags is the path that
    // can keep false.
    this.restored = true;
    super.requeue(jumpToTop);
  }
  
  @Override
  public boolean canStart() {
    // Also requires the static gate, so no instance starts while another transcode holds it
    // closed.
    return (super.canStart()) && (isTranscodeAllowed());
  }
  
  @Override
  public void cancelWithReason(int timeout) {
    // Cancels the transcode before the base class changes state, as stop, cancel, fail,
    // failWithReason and continueOrWait also do.
    cancelTranscode();
    super.cancelWithReason(timeout);
  }
  
  @Override
  public void failWithReason(int reason) {
    cancelTranscode();
    super.failWithReason(reason);
  }
  
  @Override
  protected synchronized int sendChunk(int maxSize) {
    // Extra work runs only while transcoding is ready but not finished: it waits for data, sets
    // chunkSize from getChunkSize or maxSize, and tries to restore the muxer checksum. A failed
    // wait reports a TranscodeException and returns -1 without sending. Every other path calls
    // super.sendChunk(maxSize).
    int result = -1;
    
    boolean tmpFinished = isTranscodeFinished();
    if ((isTranscodeReady()) && (!tmpFinished)) {
      Logger2.debug("RP-Transfer", "sendChunk, the state is :" + getTranscodeState());
      chunkSize = -1;
      if (!isFinished()) {
        try {
          waitForTranscodeData();
        } catch (Exception e) {
          onTransferError(pollTask, new TranscodeException(TranscodeState.STATE_FAILED));
          return result;
        }
        if (maxSize == -1) {
          chunkSize = getChunkSize();
        } else {
          chunkSize = maxSize;
        }
        if (chunkSize > 0)
          if (muxer == null) {
            restoreMuxerChecksum();
          }
      }
    }
    result = super.sendChunk(maxSize);
    return result;
  }
  
  @Override
  public String getDescription() {
    // Empty until the transcode has finished; then the cached output path is used, or label when
    // no file is cached.
    String description = "";
    if (isTranscodeFinished()) {
      synchronized (fileLock) {
        if (transcodedFile != null) {
          description = transcodedFile.getAbsolutePath();
        } else if (label != null) {
          description = label;
        }
      }
    }
    return description;
  }
  
  @Override
  public int getDefaultMode() {
    // getPreviousTranscodeState maps the same kind of ordinal back from transferMode, so
    // FINISHED's ordinal restores FINISHED.
    TranscodeState state = getTranscodeState();
    Logger2.debug("RP-Transfer", "getTranscodeStateInt for restoring the state: " + state);
    return state.ordinal();
  }
  
  @Override
  public int getCompressionType() {
    return loadImage().ordinal();
  }
  
  public MuxerFactory loadImage() {
    // Caches the stored default on first use, so later setting changes do not reach this transfer
    // unless setProfile is called.
    if (profile == null) {
      profile = getDefaultProfile();
    }
    return profile;
  }
  
  public static MuxerFactory getDefaultProfile() {
    int profileCode = getStoredProfile();
    // A stored ordinal outside MuxerFactory.values() throws. The constant is shared, so the resize option
    // set next applies to every holder of that profile.
    MuxerFactory profile = MuxerFactory.values()[profileCode];
    int resizeOption = initDefaults();
    profile.setResizeMode(ResizeMode.values()[resizeOption]);
    return profile;
  }
  
  public static int initDefaults() {
    // getDefaultProfile indexes ResizeMode.values() with this stored ordinal.
    return AppSettings.get("pref_transcoding_resize", ResizeMode.FROM_PROFILE.ordinal());
  }
  
  @Override
  public void startTransfer() {
    Logger2.debug("RP-Transfer", "starting transcoding ");
    // Fallback goes straight to the base upload; otherwise state 1 is set and a new or reused
    // transcode drives the upload.
    if (fallbackToNormal) {
      super.startTransfer();
    } else {
      setState(1);
      startTranscode(false);
    }
  }
  
  public void fallBackToNormalUpload() {
    // Only an active transcode is abandoned; otherwise nothing changes.
    if (isTranscodingActive()) {
      fallbackToNormal = true;
      requeue(true);
    }
  }
  
  @Override
  public void continueTransfer() {
    // A saved finished transcode resumes from the path in label through startTranscode(true),
    // while an unfinished saved state passes false and starts a new transcode. With UNKNOWN_STATE
    // and no task held, true is passed but the state reads as UKNOWN, so a new transcode starts
    // too.
    Logger2.debug("RP-Transfer", "RE-starting transcoding ");
    boolean state = true;
    if (transferMode != UNKNOWN_STATE) {
      if (isTranscodeFinished()) {
        Logger2.debug("RP-Transfer", " CloudUploadTranscodeTransfer setting previous upload file ");
        setTranscodeFile(label);
      } else {
        state = false;
        Logger2.error("RP-Transfer", " The transcode needs to be restarted...! ");
      }
    } else {
      Logger2.warning("RP-Transfer", "CloudUploadTranscodeTransfer initializing with the UNDEFINED_TRANSCODING_STATE, should not really happen");
    }
    startTranscode(state);
  }
  
  @Override
  public void continueOrWait() {
    cancelTranscode();
    super.continueOrWait();
  }
  
  @Override
  public void pause() {
    // Unlike stop, pause leaves the transcode running.
    Logger2.error("RP-Transfer", "CloudUploadTranscodeTransfer needs to ovewrite pause ");
    super.pause();
  }
  
  @Override
  public void stop() {
    Logger2.debug("RP-Transfer", "stopping transcode");
    cancelTranscode();
    super.stop();
  }
  
  @Override
  public void cancel() {
    cancelTranscode();
    super.cancel();
  }
  
  @Override
  public void fail() {
    cancelTranscode();
    super.fail();
  }
  
  @Override
  public boolean isFinished() {
    // A forcedState set by stopTranscode overrides the base result.
    boolean superFinished = false;
    if (forcedState != -1) {
      superFinished = forcedState == 5;
    } else {
      superFinished = super.isFinished();
    }
    return superFinished;
  }
  
  @Override
  public boolean supportsResume() {
    return true;
  }
  
  @Override
  public int getPrimaryFlags() {
	// While transcoding or finished with a task held, this reports the task's output width, and
	// getSecondaryFlags its height; otherwise the base values apply.
	synchronized (fileLock) {
	  TranscodeState state = transcodeState;
      if (((state == TranscodeState.STATE_TRANSCODING) || (state == TranscodeState.STATE_FINISHED)) && (transcodeTask != null)) {
        return transcodeTask.getOutputWidth();
      }
	}
    return super.getPrimaryFlags();
  }
  
  @Override
  public int getSecondaryFlags() {
	synchronized (fileLock) {
      TranscodeState state = transcodeState;
      if (((state == TranscodeState.STATE_TRANSCODING) || (state == TranscodeState.STATE_FINISHED)) && (transcodeTask != null)) {
        return transcodeTask.getOutputHeight();
      }
	}
    return super.getSecondaryFlags();
  }
}
