/*
 * Download source with two modes. Without a session it downloads to a .tmp file in the download
 * directory and resumes from that file's current length with a Range header; createTargetFile
 * picks the final name. With a session buffer attached, it streams into memory through
 * MemoryDownloadTask.
 */
package unnamed;

import com.altarel.IMP.device.cloud.HttpClientBase;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.File;

public class FileDownloadTransfer extends AbstractDownloadTask {
    public FileDownloadTransfer() {
        super();
    }

    public FileDownloadTransfer(MediaDevice sourceInfo, MediaItem item) {
        super(sourceInfo, item);
    }

    @Override
    protected URL createTargetFile(URL sourceUrl, long fileSize) {
        String extension = sourceUrl.getQueryParam("mediaextension");
        File targetDir = getDownloadDir();
        String outputName = PathUtils.withExtension(mediaItem.getFileName(), extension);

        outputName = trimName(outputName, 5);

        File targetFile = new File(targetDir, outputName);
        finalFile = URL.fromFile(targetFile);

        if (targetFile.exists()) {
            String ext = PathUtils.getExtension(outputName);
            outputName = PathUtils.getBaseName(outputName);
            outputName = trimName(outputName, ext.length() + 10);

            outputName += "_" + fileSize;
            if (ext.length() > 0) {
                outputName += '.';
                outputName += ext;
            }
            targetFile = new File(targetDir, outputName);
        }
        return URL.fromFile(targetFile);
    }

    @Override
    protected void startHttpRequest() {
        // Registers itself as listener and parent's transfer item in both modes, then enqueues and
        // sets substate 3.
        if (!hasSession()) {
            downloadMode = HttpClientBase.RequestType.DOWNLOAD_CLOUD_MP4;
            artist = createTargetFile(title, mediaItem.getFileSize());

            File targetDir = getDownloadDir();
            String targetPath = trimName(mediaItem.getAssetUrl().getBaseName() + ".tmp", 5);

            tempFile = URL.fromFile(new File(targetDir, targetPath));
            task = new FileDownloadTask(title, tempFile);

            File targetFile = tempFile.toFile();
            // An existing temp file of 4096 bytes gives start offset 4096 and "Range:
            // bytes=4096-".
            if (targetFile.exists()) {
                long foundSize = targetFile.length();

                task.setStartOffset(foundSize);
                task.setStartBytes(foundSize);
                task.putHeader("Range", "bytes=" + foundSize + "-");
            }
        } else {
            task = new MemoryDownloadTask(title, getSession());
        }

        task.setListener(this);
        task.setTransferItem(parent);
        task.enqueue();
        substate = 3;
    }
}
