/*
 * Fills the places service with two places and opens the home-location dialog. It runs a query
 * through the search field's adapter filter and checks that only the matching place is listed.
 * Filter results arrive on the main looper, so the test idles it in a loop until the adapter has
 * results; tearDown stops the places service.
 */
package com.altarel.IMP.ui.viewcontroller.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstandin.LibraryServicesStandIn;

/** Job 8: typing in the home location search lists the places the places service returns. */
@RunWith(RobolectricTestRunner.class)
public class SelectHomeLocationDialogControllerTest {

    @After
    public void tearDown() {
        LibraryServicesStandIn.stop();
    }

    @Test
    public void placeSearchListsTheServicesPlaces() throws Exception {
        LibraryServicesStandIn.start(RuntimeEnvironment.getApplication());
        // Two places are registered, and only the first one's description contains the query text.
        LibraryServicesStandIn.addPlace("p1", "Berlin, Germany", "Berlin", "Berlin", "Germany", 52.52, 13.40);
        LibraryServicesStandIn.addPlace("p2", "Paris, France", "Paris", "Ile-de-France", "France", 48.85, 2.35);
        OpenHome.start();

        new SelectHomeLocationDialogController().showModal(null);
        shadowOf(Looper.getMainLooper()).idle();
        AutoCompleteTextView search = (AutoCompleteTextView) ViewController.getActiveDialog().getContentView()
                .findViewById(R.id.home_location_search_textview);
        // The adapter is read once before filtering, and this same object is polled below, so the
        // results must land in it.
        ListAdapter adapter = search.getAdapter();
        ((android.widget.Filterable) adapter).getFilter().filter("berl");
        // The loop runs at most 100 rounds of 30 ms (about 3 s). Each round idles the main looper
        // so that published filter results reach the adapter.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // getCount can throw NullPointerException before any result exists, so that case
                // is caught and the loop keeps waiting.
                if (adapter.getCount() > 0) break;
            } catch (NullPointerException notYet) {
                // no search has answered yet
            }
        }
        // A count of exactly one shows the query filtered the two places down to the matching one.
        assertEquals(1, adapter.getCount());
        assertEquals("Berlin, Germany", adapter.getItem(0).toString());
    }
}
