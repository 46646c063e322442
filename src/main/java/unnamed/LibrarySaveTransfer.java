/*
 * On completion, turns the downloaded temp file into a new library item: it fills the item's
 * fields, hands the item and file to the local device's relocateItem, then adds it to the library.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class LibrarySaveTransfer extends AbstractDownloadTask
{
    public LibrarySaveTransfer() {
        super();
    }

    public LibrarySaveTransfer(MediaDevice mediaDevice, MediaItem mediaItem) {
        super(mediaDevice, mediaItem);
    }

    /**
     * Called when the transfer has completed; stores the downloaded file as a new library item.
     */
    @Override
    protected void onTransferCompleted()
    {
        AppLog.debug("RP-Transfer", "Transfer completed");

        // The file size is read from tempFile before relocateItem receives the file.
        File sourceFile = tempFile.toFile();
        MediaItem newItem = createLibraryItem(null);
        newItem.setLocalFileOrigin(128);
        newItem.setShareState(0);
        newItem.setArtworkUrl(genre);
        newItem.setLastModificationDate(new Date());
        newItem.setFileName(finalFile.getBaseName());
        newItem.setFileSize(sourceFile.length());

        try {
            ((LocalDevice) sourceInfo).relocateItem(newItem, sourceFile);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.fail();
            return;
        }

        addToLibrary((MediaItem) null, (MediaItemGroup) null);
    }
}
