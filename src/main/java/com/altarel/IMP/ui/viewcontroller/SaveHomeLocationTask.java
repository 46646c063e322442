/*
 * Saves a chosen home location candidate, then records it locally and closes the chooser. The save
 * call on the owning controller runs on a background thread. Afterwards, on the UI thread, a
 * Location built from the candidate's name, coordinates and address parts goes into the shared
 * cloud location store, groups are refreshed, and the controller is dismissed.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.os.AsyncTask;

import com.altarel.IMP.device.cloud.CloudLocationStore;
import com.altarel.IMP.medialibrary.Location;
import com.altarel.IMP.ui.viewcontroller.grouping.GroupingController;

class SaveHomeLocationTask extends AsyncTask {
    final HomeLocationSelectViewController outer;
    final LocationCandidate location;

    SaveHomeLocationTask(HomeLocationSelectViewController outer, LocationCandidate location) {
        super();
        this.outer = outer;
        this.location = location;
    }

    @Override
    public Object doInBackground(Object[] args) {
        return saveInBackground((Void[]) args);
    }

    @Override
    public void onPostExecute(Object result) {
        onLocationSaved((Void) result);
    }


	public Void saveInBackground(Void ... args) {
        HomeLocationSelectViewController.saveHomeLocation(outer, this.location);
    	return null;
    }
    
	public void onLocationSaved(Void result) {
		
		Location addedLocation = new Location(this.location.getName(), this.location.getCoordinates());
		addedLocation.setStreet(location.getStreet());
		addedLocation.setLocationCity(location.getCity());
		addedLocation.setLocationRegion(this.location.getRegion());
		addedLocation.setLocationCountry(this.location.getCountry());
	    final CloudLocationStore locationStore = CloudLocationStore.getInstance();
      
    	locationStore.addLocation(addedLocation);

        // Called after the store insert, and dismissal comes last, once both are done.
        GroupingController.getInstance().refreshGroups();
		
		outer.dismiss();
	}

}
