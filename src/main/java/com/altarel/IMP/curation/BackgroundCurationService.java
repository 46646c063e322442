/*
 * Runs one curation pass per start intent on the IntentService worker thread, with MediaLibrary
 * held open from onCreate to onDestroy. Before querying, it reads the charging state from the
 * sticky battery broadcast, and that state sets how many items are fetched and passed to a
 * CurationRunner.
 */
package com.altarel.IMP.curation;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.altarel.IMP.curation.engine.CurationRunner;
import com.altarel.IMP.curation.strategy.CurationStrategy;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQueryResult;

import java.util.ArrayList;

public class BackgroundCurationService extends IntentService {

    public BackgroundCurationService() {
        super("BackgroundCurationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MediaLibrary.initialize(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MediaLibrary.releaseInstance();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast only returns
        // its last intent; nothing stays registered.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        // while on battery, the battery level limits how many items are curated
        int maxItems = isCharging ? 100 : batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 1);
        // Charging or full gives 100. Otherwise the level extra is used as is, so at level 37 the
        // query asks for 37 items, and a missing extra gives 1.
        MediaQueryResult<MediaItem> items = CurationItemSource.queryItemsForCuration(maxItems);
        // Copies the query result into a list presized to the cap.
        ArrayList<MediaItem> itemList = new ArrayList<>(maxItems);
        for (MediaItem item : items) {
            itemList.add(item);
        }

        CurationStrategy strategy = new CurationStrategy();
        CurationRunner runner = new CurationRunner(strategy, null);
        runner.curate(itemList, true);
        // Releases the wake lock the alarm receiver took for the handoff below SDK 26.
        BackgroundCurationAlarmReceiver.completeWakefulIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY means that if the process is killed, the service is not restarted to
        // redeliver the intent.
        return START_NOT_STICKY;
    }
}
