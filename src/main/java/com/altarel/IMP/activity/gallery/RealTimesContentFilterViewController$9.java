package com.altarel.IMP.activity.gallery;

import android.os.AsyncTask;

import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.realtimes.Theme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class RealTimesContentFilterViewController$9 extends AsyncTask {
    Segment lastSegment;
    final RealTimesContentFilterViewController outer;
    final Collection segments;
    List<SceneSelection> selections;

    RealTimesContentFilterViewController$9(RealTimesContentFilterViewController outer, Collection segments) {
        super();
        this.outer = outer;
        this.segments = segments;
        selections = new ArrayList<>(segments.size());
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return buildSelections((Void[]) args);
    }

    @Override
    protected void onPostExecute(Object result) {
        applySelections((Void) result);
    }

	
	/**
	 * Every segment is added as selected. It goes into both the controller's shared list and this
	 * batch's own list.
	 */
	protected Void buildSelections(Void ... args) {

    	boolean needsSorting = outer.needsSorting();

    	// Keep track of the earliest segment of this batch
    	for (Segment segment : (Collection<Segment>) RealTimesContentFilterViewController.access$10700(outer, segments)) {
    		SceneSelection selection = new SceneSelection(segment, true);
    		outer.sceneSelections.add(selection);
    		selections.add(selection);
    		// Holds the segment with the smallest start time. On ties the first one seen is kept,
    		// and it stays null if no segments are iterated.
    		if (lastSegment == null) {
    			lastSegment = segment;
    		} else if (segment.getStartTime() < lastSegment.getStartTime()) {
    			lastSegment = segment;
    		}
    	}
    	
    	// re-sort the selections if needed
    	if (needsSorting) {
    		// Sorts the whole shared list, not just this batch.
    		Collections.sort(outer.sceneSelections, Theme.SELECTION_ORDER);
    	}
    	
    	return null;
    }
    
    protected void applySelections(Void result) {
    	RealTimesContentFilterViewController.access$10400(outer, selections);
    	
    	// Refresh once for the whole batch
    	outer.bulkUpdating = true;
    	outer.updateSelection();
    	outer.updateViews();
    	outer.refreshList();
    	outer.bulkUpdating = false;
    	RealTimesContentFilterViewController.access$10800(outer, lastSegment);
    	// Reports the size of the input collection. This can differ from selections.size() if
    	// access$10700 returns a different collection.
    	RealTimesContentFilterViewController.access$9300(outer, segments.size());

    }

}
