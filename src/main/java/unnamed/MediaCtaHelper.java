/*
 * Maps a media library entry to a call-to-action state, then maps that state to an icon bitmap and
 * a label from the app's resources. getCtaState decides the state, and getCtaIcon and getCtaLabel
 * take that integer. Both of those return null for state 0 and for any value outside 1 to 4.
 * getCtaState here produces only 0 to 3, while the other two methods also render state 4.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

public final class MediaCtaHelper {
    // CTA states: 0 none, 1 resume, 2 play, 3 share, 4 upload
    public static int getCtaState(MediaLibraryItem mli) {
        // Entries that are not MediaItem instances keep state 0, so they get no icon and no label.
        int result = 0;

        if (mli instanceof MediaItem)
        {
            MediaItem item = (MediaItem) mli;
            
            // When bit 0x4000 of the media type is set and the item manager reports the item as
            // removable, the share state wins before the playback position is looked at.
            if (((item.getMediaType() & 0x4000) != 0) && MediaItemManager.getInstance().isRemovable(item))
            {
                result = 3;
            }
            else if (item.getLastPlayedPosition() > 0.5)
            {
                // A last-played position strictly above 0.5 chooses resume; for example 0.7 gives
                // 1, while 0.5 or 0 falls through to play (2).
                result = 1;
            }
            else
            {
                result = 2;
            }
        }

        return result;
    }

    public static Bitmap getCtaIcon(int ctaState, boolean selected)
    {
        Resources resources = App.getInstance().getResources();

        int resId = 0;

        switch (ctaState)
        {
        case 1:
            resId = selected ? R.drawable.icon_hero_resume_progress_highlight : R.drawable.icon_hero_resume_progress_normal;
            break;
        case 2:
            resId = selected ? R.drawable.icon_hero_play_highlight : R.drawable.icon_hero_play_normal;
            break;
        case 3:
            resId = selected ? R.drawable.icon_hero_share_highlight : R.drawable.icon_hero_share_normal;
            break;
        case 4:
            resId = selected ? R.drawable.icon_hero_upload_highlight : R.drawable.icon_hero_upload_normal;
            break;
        }
        
        // The resource is decoded into a new bitmap on every call; when no state matched, resId is
        // still 0 and null is returned without decoding.
        Bitmap result = (resId != 0) ? BitmapFactory.decodeResource(resources, resId) : null;
        
        return result;
    }
    
    public static String getCtaLabel(int ctaState)
    {
        Resources resources = App.getInstance().getResources();
        
        // Stays null for state 0 or any unlisted state.
        String result = null;
        
        switch (ctaState)
        {
        case 1:
            result = resources.getString(R.string.cta_resume);
            break;
        case 2:
            result = resources.getString(R.string.cta_play);
            break;
        case 3:
            result = resources.getString(R.string.cta_share);
            break;
        case 4:
            result = resources.getString(R.string.cta_upload);
            break;
        }
        
        return result;
    }
}
