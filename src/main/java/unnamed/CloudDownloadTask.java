/*
 * Finishes a cloud download whose data is already in the temporary file. It builds a library item,
 * copies playback duration, codecs and the file size onto it, and moves the temporary file into
 * place through the source device before adding the result to the library. If the move throws an
 * IOException, the task is failed and nothing is added.
 */
package unnamed;

import com.altarel.IMP.device.cloud.HttpClientBase;

import android.os.Build;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class CloudDownloadTask extends AbstractDownloadTask 
{	
	public CloudDownloadTask()
	{
		super();
	}
	
	public CloudDownloadTask(MediaDevice target, MediaItem source)
	{
		super(target, source);
	}

	@Override
	protected void onTransferCompleted() 
	{
		AppLog.debug("RP-Transfer", "Transfer completed");

		// create and save a local file item
		File tempFileFile = tempFile.getFile();

		MediaItem localItem = createLibraryItem(null);
		
		// Only MP4 downloads get fixed codec and container values. On devices whose manufacturer
		// string contains the checked word, their edit boxes are also rewritten in place.
		if ( downloadMode == HttpClientBase.RequestType.DOWNLOAD_CLOUD_MP4 )
		{
			localItem.setVideoCodecs(1);
			localItem.setAudioCodecs(1);
			localItem.setContainerFileType(1);

			if (Build.MANUFACTURER.toLowerCase().contains("amazon")) {
				new Mp4EdtsFixer().fixEdtsBoxes(tempFileFile);
			}
		}
		
		localItem.setLocalFileOrigin(8);
		localItem.setShareState(0);
		localItem.setPlaybackDuration(mediaItem.getPlaybackDuration());
		localItem.setLastModificationDate(new Date());
		// This overwrites the video codec value set for MP4 downloads above with the source item's
		// own value.
		localItem.setVideoCodecs(mediaItem.getVideoCodecs());

		// The size is read after any MP4 rewrite, so it matches the file that is actually moved.
		localItem.setFileSize(tempFileFile.length());
		
		try {
			((LocalDevice)sourceInfo).relocateItem(localItem, tempFileFile);
			
		} catch (IOException e) {
			e.printStackTrace();
			fail();
			return;
		}

        addToLibrary(null, null);
	}
}
