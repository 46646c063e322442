/*
 * Receives the result of a lookup; item is null when nothing matched.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

public interface LookupCallback
{
    void onLookupResult( MediaDevice sender, MediaItem item );
}
