/*
 * Refreshes featured tracks by running a cloud synchronization on a background thread, then, back
 * on the UI thread, reloading the owning track selector controller. The reload is skipped when
 * that controller has no table view, so only a controller with a table gets refreshed data.
 */
package com.altarel.IMP.activity.gallery;

import android.os.AsyncTask;

import com.altarel.IMP.device.cloud.CloudSync;

class RealTimesFeaturedTracksFilterController$10 extends AsyncTask {
    final FeaturedAudioTrackSelectorViewController outer;

    RealTimesFeaturedTracksFilterController$10(FeaturedAudioTrackSelectorViewController outer) {
        super();
        this.outer = outer;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return refreshTracks((Void[])args);
    }

    @Override
    protected void onPostExecute(Object result) {
        onRefreshDone((Void) result);
    }
    
	protected Void refreshTracks(Void ... args) {
    	CloudSync.synchronize(true, false);
        return null;
    }
    
    protected void onRefreshDone(Void result) {
    	if (outer.mTableView != null) {
    		outer.reloadData();
    	}
    	super.onPostExecute(result);
    }

}
