package com.altarel.IMP.activity.gallery;

import android.os.AsyncTask;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.SortDescriptor;

import java.util.List;

class RealTimesLocalTracksFilterController$2 extends AsyncTask {
    final RealTimesLocalTracksFilterController outer;

    RealTimesLocalTracksFilterController$2(RealTimesLocalTracksFilterController outer) {
        super();
        this.outer = outer;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return queryLocalTracks((Void[])args);
    }

    @Override
    protected void onPostExecute(Object result) {
        updateTracks((List<MediaItem>) result);
    }
    
	protected List<MediaItem> queryLocalTracks(Void ... args) {
    	MediaQuery query = new MediaQuery(0);
    	// Both predicates must hold. Results are ordered by title.
    	MediaPropertyPredicate typePredicate = new MediaPropertyPredicate(1, MediaItem.PROPERTY_MEDIA_TYPE, 8);
    	MediaPropertyPredicate locationPredicate = new MediaPropertyPredicate(247, MediaItem.PROPERTY_LOCATION, 8);
    	SortDescriptor sort_c = new SortDescriptor(MediaItem.PROPERTY_TITLE, true);
    	query.addPredicate(typePredicate);
        query.addPredicate(locationPredicate);
        query.addSortDescriptor(sort_c);
        return MediaLibrary.getInstance().executeQuery(query);
    }

	protected void updateTracks(List<MediaItem> query) {
    	// The list is filled in place, so holders of outer.tracks see the new contents. A null
    	// query result would make addAll throw after the list was already cleared.
    	outer.tracks.clear();
    	outer.tracks.addAll(query);
    	outer.updateTrackList();
    }

}
