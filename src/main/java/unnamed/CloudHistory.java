/*
 * Keeps a per-user history reset time. resetHistory stores the server's current time under a
 * username-based preference key, then saves a template item with play count 0 and a last-played
 * date at epoch zero. getResetDate reads the stored time back, and returns 0 when no reset has
 * been made.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.Date;

public class CloudHistory
{
    public static long getResetDate() {
        return AppUtils.getLongPreference(resetDateKey(), 0L);
    }

    public static void resetHistory(CompletionCallback2 callback) {
        long resetDate = CloudClient.getServerDate().getTime();
        // The time is stored before the asynchronous save starts, so getResetDate returns the new
        // value even while the save is pending.
        AppUtils.setLongPreference(resetDateKey(), resetDate);
        MediaLibrary library = MediaLibrary.getInstance();
        MediaItem item = new MediaItem();
        item.setProperty(Integer.valueOf(0), MediaItem.playCountKey);
        item.setProperty((Object) new Date(0L), MediaItem.lastPlayedDateKey);
        library.saveEntityAsync(new LibraryQuery(0), item, callback);
        CustomActionItems.refreshCustomActions();
    }

    private static String resetDateKey() {
        return "pref_cloud_history_reset_date_" + AppUtils.getStringPreference("username", "default");
    }
}
