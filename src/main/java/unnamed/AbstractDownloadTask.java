/*
 * Downloads one media item to local storage as a chain of asynchronous steps driven by callbacks
 * on this object. enqueue asks targetInfo for metadata. onComplete resolves the asset URL, picks
 * the target and ".tmp" paths and calls startHttpRequest, which sets substate 3. When that
 * transfer reports back with enough bytes, enqueueNext fetches artwork info, onInfo starts a
 * second transfer with substate 2, and its finish runs onTransferCompleted, which registers the
 * file in the library. The task field holds whichever transfer is running; cancel and fail also
 * delete the temp and artwork files.
 */
package unnamed;

import com.altarel.IMP.device.cloud.HttpClientBase;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.PropertyKey;
import android.os.Build;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.util.HashMap;

public abstract class AbstractDownloadTask extends TransferTask implements MetadataCallback, InfoCallback {
    public AbstractDownloadTask() {
        init();
    }

    public AbstractDownloadTask(MediaDevice sourceInfo, MediaItem mediaItem) {
        super(sourceInfo, mediaItem);
        init();
    }

    /**
     * Substate 1 marks the metadata stage, which continueTransfer maps to a full restart; parent
     * is handed to every child transfer through setTransferItem.
     */
    private void init() {
        sourceKind = 1;
        setFlags(2);
        parent = this;
        substate = 1;
    }

    /**
     * Cancels any running child transfer, then deletes the partial ".tmp" download and the artwork
     * file in genre if either path was set. cancel, cancelWithReason, fail and failWithReason all
     * run it before the base method.
     */
    private void cleanupOnCancel() {
        if (task != null) {
            task.cancel();
        }

        if (tempFile != null) {
            AppLog.debug("RP-Transfer", "cancel cleanup; deleting " + tempFile.getFileName());
            File contentFile = tempFile.toFile();
            if (contentFile != null) {
                if (contentFile.exists()) {
                    contentFile.delete();
                } else {
                    AppLog.debug("RP-Transfer", "Content file " + contentFile.getName() + " does not exist");
                }
            }
        }

        if (genre != null) {
            File contentFile = genre.toFile();
            if (contentFile != null) {
                contentFile.delete();
            }
        }
    }

    /**
     * Removing the ".tmp" means the next startHttpRequest finds no file and starts from byte 0
     * instead of resuming.
     */
    private void deletePartialDownload() {
        AppLog.debug("RP-Transfer", "deleting partial download: " + tempFile.getFileName());

        if (tempFile != null) {
            File contentFile = tempFile.toFile();
            if (contentFile.exists()) {
                contentFile.delete();
            }
        }
    }

    /**
     * Bit 4 of targetFlags selects the update-required message, otherwise a format error is shown;
     * either listener cancels this task once the dialog is hidden.
     */
    private void showDownloadError() {
        if ((targetFlags & 4) != 0) {
            AlertDialogFragment.show(R.string.transfermanager_errortitle_update_required, R.string.transfermanager_error_update_required, R.string.dialog_button_ok, new UpdateRequiredListener(this));
        } else {
            AlertDialogFragment.show(R.string.transfermanager_errortitle_download, R.string.transfermanager_error_format, R.string.dialog_button_ok, new FormatErrorListener(this));
        }
    }

    /**
     * From startTransfer this passes true, so any earlier ".tmp" is discarded. From continueTransfer it
     * passes false, so the partial file is kept for resuming.
     */
    private void restart(boolean deletePartial) {
        super.startTransfer();
        enqueue(deletePartial);
    }

    /**
     * Builds the local artwork path under RealPlayer/Images/ in the media directory, named from
     * the trimmed target base name, the target's extension and the artwork extension (jpg when the
     * artwork URL has none). Returns null in session mode, where startLocalTransfer keeps artwork
     * in memory.
     */
    protected URL createThumbnailFile() {
        if (hasSession()) {
            return null;
        }

        String artExtension = album.getExtension();
        if (artExtension == null || artExtension.isEmpty()) {
            artExtension = "jpg";
        }

        String missingArtBaseName = artist.getBaseName();
        String missingArtExtension = artist.getExtension();
        // artist is the target file URL set in onComplete, so this must run after it.
        String missingArtBaseNameTrimmed = trimName(missingArtBaseName, missingArtExtension.length());
        String missingArtTrimmedNameExtension = String.format("%s_%s.%s", missingArtBaseNameTrimmed, missingArtExtension, artExtension);
        String missingArtPath = String.format("RealPlayer/Images/%s", missingArtTrimmedNameExtension);

        File mediaDirectory = StorageLocator.getInstance().getMediaDirectory();
        File missingArtDirectory = new File(mediaDirectory, String.format("RealPlayer/Images/"));
        if (!missingArtDirectory.exists()) {
            missingArtDirectory.mkdirs();
        }

        return URL.fromFile(new File(mediaDirectory, missingArtPath));
    }

    /**
     * True once at least 80% of the expected bytes have arrived: 800 of 1000 gives 0.8 and passes,
     * 799 does not. A zero total always fails.
     */
    protected boolean isDownloadComplete() {
        float bytesTransferred = getBytesTransferred();
        float totalBytes = getTotalBytes();
        return totalBytes > 0.0F && bytesTransferred / totalBytes >= 0.8F;
    }

    protected URL prepareTargetFile(URL mediaUrl) {
        long fileSize = mediaItem.getFileSize();
        return createTargetFile(mediaUrl, fileSize);
    }

    /**
     * finalFile always records the first candidate name, even when a clash makes the returned file
     * differ; it later supplies the library title and getSummary.
     */
    protected URL createTargetFile(URL mediaUrl, long fileSize) {
        String extension = mediaUrl.getExtension();
        File downloadDir = getDownloadDir();

        String safeFileName = trimName(PathUtils.withExtension(mediaItem.getFileName(), extension), 5);
        File targetFile = new File(downloadDir, safeFileName);
        finalFile = URL.fromFile(targetFile);

        // On a clash the base is trimmed further and "_" plus fileSize goes before the extension,
        // so size 4096 gives base_4096 followed by the extension.
        if (targetFile.exists()) {
            extension = PathUtils.getExtension(safeFileName);
            String baseName = trimName(PathUtils.withExtension(safeFileName, null), 10 + extension.length()) + "_" + fileSize + extension;
            targetFile = new File(downloadDir, baseName);
        }

        return URL.fromFile(targetFile);
    }

    /**
     * Session-only variant of startHttpRequest that resumes from a given offset; without a session
     * nothing starts and substate is unchanged.
     */
    protected void startStreaming(long resumeOffset) {
        if (hasSession()) {
            task = new MemoryDownloadTask(title, getSession(), resumeOffset);
            task.setListener(this);
            task.setTransferItem(parent);
            task.enqueue();
            substate = 3;
        }
    }

    /**
     * Called by the child transfer. With a callback only progress is forwarded; otherwise, unless
     * finished or paused, substate 2 finalises the download and substate 3 moves on to artwork
     * when isDownloadComplete holds, else fails.
     */
    @Override
    public void onTransferStarted(final BaseTransfer transfer) {
        if (callback != null) {
            callback.notifyProgress(this, substate);
        } else if (!isFinished() && !isPaused()) {
            switch (substate) {
                case 2:
                    onTransferCompleted();
                    break;
                case 3:
                    if (isDownloadComplete()) {
                        enqueueNext();
                    } else {
                        fail();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With no callback and the task still active, an artwork transfer (substate 2) ending without
     * an exception still completes the item, a missing file fails the task and a socket drop
     * requeues at once.
     */
    @Override
    public void onTransferError(BaseTransfer transfer, final Exception exception) {
        if (callback != null) {
            callback.notifyFailure(this, exception, transfer);
        } else if (!isFinished()) {
            if (!isPaused()) {
                if (substate == 2 && exception == null) {
                    onTransferCompleted();
                } else {
                    if (exception != null) {
                        if (exception instanceof FileNotFoundException) {
                            fail();
                            return;
                        } else if (exception instanceof SocketException) {
                            requeueImmediately();
                            return;
                        }
                    }

                    // Error code 412 shows a dialog whose dismissal cancels the task; 416 drops
                    // the partial file first so the retry sends no Range header; other codes just
                    // requeue.
                    int errorCode = transfer.getErrorCode();
                    if (errorCode == 412) {
                        showDownloadError();
                    } else {
                        if (errorCode == 416) {
                            deletePartialDownload();
                        }
                        requeueImmediately();
                    }
                }
            }
        }
    }

    @Override
    public void onInfo(MediaDevice sourceInfo, URL album, Exception exception) {
        if (exception == null) {
            if (album != null) {
                this.album = album;
                genre = createThumbnailFile();
                startLocalTransfer();
            } else {
                AppLog.error("RP-Transfer", "image not downloaded");
                onTransferCompleted();
            }
        } else {
            fail();
        }
    }

    @Override
    public void onComplete(MediaDevice sourceInfo, HashMap<PropertyKey, Object> metadata, boolean isAvailable, Exception exception) {
        if (exception == null) {
            if (metadata != null && metadata.containsKey(MediaItem.assetUrlKey)) {
                this.title = (URL)metadata.get(MediaItem.assetUrlKey);
            } else {
                this.title = mediaItem.getAssetUrl();
            }

            downloadMode = MediaDevice.getDownloadType(sourceInfo.getType());
            artist = prepareTargetFile(title);

            // The temp name is the target's base name plus ".tmp", so a restart resolving the same
            // target finds it again and resumes.
            File dest = getDownloadDir();
            String tempName = artist.getBaseName() + ".tmp";
            tempFile = URL.fromFile(new File(dest, tempName));

            // True only when reached through startTransfer; resumes pass false and keep the
            // partial bytes.
            if (deletePartialOnStart) {
                deletePartialDownload();
            }

            if (!hasSession()) {
                AppLog.warning("RP-Transfer", "Downloading from " + title.getSpec() + " (" + sourceInfo.getName() + ")");
            }

            startHttpRequest();
        } else {
            if (exception instanceof RetryAfterException) {
                AlertDialogFragment.show(R.string.videoplayer_title_optimising_video, App.getInstance().getApplicationContext().getResources().getString(R.string.videoplayer_error_optimising_video), R.string.dialog_button_ok, new OptimizeErrorListener(this));
            } else {
                AppLog.warning("RP-Transfer", "Error resolving download URL (" + mediaItem.getAssetUrl() + ") : ", exception);
                fail();
            }
        }
    }

    @Override
    public void cancelWithReason(int reason) {
        cleanupOnCancel();
        super.cancelWithReason(reason);
    }

    /**
     * Only updates progressFraction. Substate 2 reports 1.0, substates 6 and 10 leave it alone,
     * and otherwise the ratio is capped at 0.99, so 1.2 is stored as 0.99. A zero byte count gives
     * 0 instead of dividing by zero.
     */
    @Override
    public void onTransferCompleted(BaseTransfer transfer) {
        float progress;

        switch (substate) {
            case 2:
                progressFraction = 1.0F;
                notifyProgress();
                break;
            case 6:
            case 10:
                break;
            default:
                long total = transfer.getBytesTransferred();
                progress = (total > 0L) ? ((float)bytesTransferred / (float)total) : 0.0F;
                progress = Math.min(progress, 0.99F);
                progressFraction = progress;
        }

    }

    /**
     * Entry point of the chain: records whether the partial file must go, then requests metadata,
     * answered in onComplete; enqueueNext is likewise answered in onInfo.
     */
    protected void enqueue(boolean deletePartial) {
        deletePartialOnStart = deletePartial;
        targetInfo.fetchMetadata(mediaItem, 3, this);
    }

    protected void enqueueNext() {
        targetInfo.fetchInfo(mediaItem.getArtworkUrl(), -1, -1, 0, this);
    }

    @Override
    public void failWithReason(int reason) {
        cleanupOnCancel();
        super.failWithReason(reason);
    }

    protected void resumeDownload() {
        enqueue(false);
    }

    @Override
    public String getStatusDetail() {
        return null;
    }

    /**
     * Turns the finished ".tmp" into a library item, moves it into the local device and adds it to
     * the library; any failure here calls fail, which deletes the temp and artwork files.
     */
    protected void onTransferCompleted() {
        AppLog.debug("RP-Transfer", "Transfer completed");
        File download = tempFile.toFile();
        MediaItem item = createLibraryItem(null);
        if (downloadMode == HttpClientBase.RequestType.DOWNLOAD_CLOUD_MP4) {
            item.setContainerType(1);
            item.setVideoCodec(1);
            item.setAudioCodec(1);
        }

        // Some Amazon devices cannot play MP4 files that contain an "edts" box
        if (item.getFileType() == 1 && Build.MANUFACTURER.toLowerCase().contains("amazon")) {
            new Mp4EdtsFixer().fixEdtsBoxes(download);
        }

        item.setLocation(8);
        item.setState(0);
        item.setArtworkUrl(genre);
        item.setFileSize(download.length());
        if (mediaItem.getAssetSource() != null) {
            item.setAssetSource(mediaItem.getAssetSource());
        }

        // GPID fallback order: the new item's own, the source item's, then one derived from file
        // name and size; with none the download fails.
        if (item.getGpid() == null) {
            String gpid = mediaItem.getGpid();
            if (gpid == null) {
                gpid = GpidHelper.createGpidFromParts(mediaItem.getFileName(), mediaItem.getFileSize());
            }
            if (gpid != null) {
                item.setGpid(gpid);
            } else {
                AppLog.error("RP-Transfer", "Creating of GPID failed on transfer completed.");
                fail();
                return;
            }
        }

        // Title comes from finalFile, the first candidate name, even if a clash changed the actual
        // file name.
        item.setTitle(finalFile.getBaseName());
        item.setFileSize(download.length());
        // sourceInfo must be a LocalDevice here, or the cast throws ClassCastException before the
        // try can catch anything.
        try {
            ((LocalDevice)sourceInfo).relocateItem(item, download);
        } catch (IOException e) {
            AppLog.warning("RP-Transfer", "Adding of media item failed on transfer conpleted", e);
            fail();
            return;
        }
        addToLibrary(null, null);
    }

    /**
     * Fetches artwork into memory in session mode or into genre otherwise; with no album or no
     * genre path nothing starts and substate stays as it was.
     */
    protected void startLocalTransfer() {
        if (album != null) {
            if (hasSession()) {
                task = new MemoryDownloadTask(album, getSession());
            } else {
                if (genre == null) {
                    return;
                }
                task = new FileDownloadTask(album, genre);
            }

            task.setListener(this);
            task.setTransferItem(parent);
            task.enqueue();
            substate = 2;
        }
    }

    @Override
    public void startTransfer() {
        restart(true);
    }

    /**
     * Resumes from where the chain stopped: substate 1 redoes metadata keeping the partial file, 2
     * re-requests artwork info, 3 reissues the HTTP request, which resumes from the temp file's
     * size.
     */
    @Override
    public void continueTransfer() {
        super.continueTransfer();
        switch (substate) {
            case 1:
                restart(false);
                break;
            case 2:
                enqueueNext();
                break;
            case 3:
                // downloadMode is recomputed from targetFlags because onComplete, which normally
                // sets it, is skipped on this path.
                downloadMode = MediaDevice.getDownloadType(targetFlags);
                startHttpRequest();
                break;
            default:
                AppLog.verbose("RP-Transfer", "unhandled download restart substate " + substate);
                break;
        }
    }

    @Override
    public void requeueImmediately() {
        if (task != null) {
            task.cancel();
        }
        super.requeue(false);
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public void pause() {
        super.pause();
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Only substate 3 is resumed here, by re-requesting metadata with the partial file kept; other
     * substates are just logged.
     */
    @Override
    public void continueOrWait() {
        super.continueOrWait();

        switch (substate) {
            case 3:
                enqueue(false);
                break;
            default:
                AppLog.verbose("RP-Transfer", "unhandled download resume substate " + substate);
                break;
        }
    }

    @Override
    public void stop() {
        if (task != null) {
            task.cancel();
        }

        super.stop();
    }

    /**
     * Bytes still missing (getSizeBytes minus the child's bytes) divided by the long-term rate,
     * rounded up: 1000 bytes at rate 300 gives (1000 + 299) / 300 = 4. With no task or a zero rate
     * it returns 86400.
     */
    @Override
    public int getKind() {
        long timeRemaining = 0L;
        int speed = 0;
        if (task != null) {
            timeRemaining = getSizeBytes() - task.getBytesTransferred();
            speed = Math.round(speedMonitor.getLongTermRate());
        }
        return speed > 0 ? (int)((timeRemaining + speed - 1) / speed) : 86400;
    }

    @Override
    public void cancel() {
        cleanupOnCancel();
        super.cancel();
    }

    @Override
    public void fail() {
        cleanupOnCancel();
        super.fail();
    }

    @Override
    public String toString() {
        return title != null ? "Download from " + title.toString() : super.toString();
    }

    /**
     * Hint is the temp path and getSummary the final path; both are empty strings until onComplete
     * sets them.
     */
    @Override
    public String getHint() {
        return tempFile != null ? tempFile.toString() : "";
    }

    @Override
    public String getSummary() {
        return finalFile != null ? finalFile.toString() : "";
    }

    /**
     * With a session the download goes to memory; otherwise into tempFile, and an existing temp
     * file of N bytes makes it resume: start offset and byte count become N and a Range header
     * asks for the rest, so 5000 bytes gives "bytes=5000-".
     */
    protected void startHttpRequest() {
        if (hasSession()) {
            task = new MemoryDownloadTask(title, getSession());
        } else {
            task = new FileDownloadTask(title, tempFile);
            File download = tempFile.toFile();
            if (download.exists()) {
                long size = download.length();
                task.setStartOffset(size);
                task.setBytes(size);
                task.putHeader("Range", "bytes=" + Long.toString(size) + "-");
                speedMonitor.setLastSample(size);
            }
        }

        task.setListener(this);
        task.setTransferItem(parent);
        task.enqueue();
        substate = 3;
    }

    protected File getDownloadDir() {
        if (sourceInfo instanceof LocalDevice) {
            LocalDevice localDevice = (LocalDevice)sourceInfo;
            return localDevice.findStorageDir(true);
        }
        return null;
    }

    /**
     * Child transfer currently running; replaced by each start method and cancelled on pause,
     * stop, requeue, cancel and fail.
     */
    protected DownloadTask task;
    protected URL tempFile;
    protected URL finalFile;
    private boolean deletePartialOnStart = false;
}
