/*
 * Runs a curation pass of at most 100 items in the background and returns whether the runner
 * completed. The job service subclasses it to turn that result into a jobFinished call.
 */
package com.altarel.IMP.curation;

import android.app.job.JobParameters;
import android.os.AsyncTask;

import com.altarel.IMP.curation.engine.CurationRunner;
import com.altarel.IMP.curation.strategy.CurationStrategy;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaQueryResult;

import java.util.ArrayList;

public class CurateItemsAsyncTask extends AsyncTask<JobParameters, Void, Boolean> {

    @Override
    protected Boolean doInBackground(JobParameters... params) {
        // Without a DeviceManager instance no pass runs, and the false result makes the job
        // service ask for a reschedule.
        if (DeviceManager.getInstance() == null) {
            return false;
        }

        // Fixed cap of 100, the same as a charging pass in BackgroundCurationService; the job that
        // uses this task requires charging.
        MediaQueryResult<MediaItem> items = CurationItemSource.queryItemsForCuration(100);
        ArrayList<MediaItem> itemList = new ArrayList<>(items.size());
        for (MediaItem item : items) {
            itemList.add(item);
        }

        CurationStrategy strategy = new CurationStrategy();
        CurationRunner runner = new CurationRunner(strategy, null);
        runner.curate(itemList, true);
        return runner.isCompleted();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }
}
