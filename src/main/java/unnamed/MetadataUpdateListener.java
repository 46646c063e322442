/*
 * Copies the title and the first image URL from the current media metadata into CastPlayer's title
 * and imageUri whenever the receiver reports new metadata. The player, media info and metadata are
 * each checked for null, and the update stops at the first one that is missing. With no images,
 * imageUri keeps its earlier value, while title is always overwritten with whatever the metadata
 * returns.
 */
package unnamed;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.images.WebImage;

import java.util.List;

class MetadataUpdateListener implements RemoteMediaPlayer.OnMetadataUpdatedListener
{
	final CastPlayer owner;
	
    MetadataUpdateListener(CastPlayer owner)
    {
        this.owner = owner;
    }

	@Override
	public void onMetadataUpdated()
	{
		AppLog.verbose("RP-ChromeCast", "MediaControlChannel.onMetadataUpdated");

		if (owner.mediaPlayer != null)
		{
			MediaInfo mediaInfo = owner.mediaPlayer.getMediaInfo();
            if (mediaInfo != null)
            {
				MediaMetadata mMetadata = mediaInfo.getMetadata();
				if (mMetadata != null)
				{
					owner.title = mMetadata.getString(MediaMetadata.KEY_TITLE);
					List<WebImage> images = mMetadata.getImages();
                    if (images != null && !images.isEmpty()) {
                        WebImage webImage = images.get(0);
                        owner.imageUri = webImage.getUrl();
					}
                }
			}
		}
	}
}
