package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.configuration.AppSettings;

/**
 * Picks the user's home location. The chosen candidate is saved as the home location (settings
 * "home.location.*") off the main thread; then it joins the cloud location store, the groups are
 * rebuilt and the controller closes (SaveHomeLocationTask).
 */
public class HomeLocationSelectViewController extends ViewController {

    public void selectLocation(LocationCandidate candidate) {
        new SaveHomeLocationTask(this, candidate).execute((Object[]) new Void[0]);
    }

    static void saveHomeLocation(HomeLocationSelectViewController controller, LocationCandidate candidate) {
        controller.saveHomeLocation(candidate);
    }

    private void saveHomeLocation(LocationCandidate candidate) {
        double[] coordinates = candidate.getCoordinates();
        AppSettings.putString("home.location.name", candidate.getName());
        AppSettings.putString("home.location.longitude", Double.toString(coordinates[0]));
        AppSettings.putString("home.location.latitude", Double.toString(coordinates[1]));
        AppSettings.putString("home.location.street", candidate.getStreet());
        AppSettings.putString("home.location.city", candidate.getCity());
        AppSettings.putString("home.location.region", candidate.getRegion());
        AppSettings.putString("home.location.country", candidate.getCountry());
    }
}
