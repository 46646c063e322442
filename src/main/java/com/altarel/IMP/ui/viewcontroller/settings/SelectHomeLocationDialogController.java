/*
 * Runs a dialog for choosing a home location by searching a places web service. As the user types,
 * the adapter's Filter queries the autocomplete endpoint on a worker thread and publishes the
 * predictions as PlaceResult rows. Picking a row cancels any earlier details request, clears the
 * selection and disables the positive button. It then starts an AsyncTask that fetches the place's
 * address components and coordinates. On success the task builds selectedLocation and enables the
 * positive button. The buttons dismiss the dialog with 0 or 1, and the caller then reads
 * getSelectedLocation. placesServiceUrl provides the base URL for both requests.
 */
package com.altarel.IMP.ui.viewcontroller.settings;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;

import com.altarel.IMP.medialibrary.Location;
import com.altarel.IMP.transfermanager.transfer.UrlBuilder;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SelectHomeLocationDialogController extends ViewController implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener {

    /**
     * Holds one autocomplete prediction (its description and place id), which fetchPlaceDetails
     * later fills with address parts and coordinates. toString returns the description, and the
     * ArrayAdapter uses that as the row text.
     */
    private static final class PlaceResult {
        private String region;
        private String city;
        private String country;

        private double latitude;
        private double longitude;
        private String subLocality;

        private String description;
        private String placeId;

        protected PlaceResult(String desc, String placeid) {
            description = desc;
            placeId = placeid;
        }

        protected void setCity(String in) {
            // Keeps the first value that IMPUtil.isNotEmpty accepts and ignores later calls. For
            // components listed as [sublocality "Brooklyn", locality "New York"], city ends up as
            // "Brooklyn".
            if (!IMPUtil.isNotEmpty(city)) {
                city = in;
            }
        }

        protected void setRegion(String in) {
            region = in;
        }

        protected void setCountry(String in) {
            country = in;
        }

        protected void setLatitude(double in) {
            latitude = in;
        }

        protected void setLongitude(double in) {
            longitude = in;
        }

        protected double getLatitude() {
            return latitude;
        }

        protected double getLongitude() {
            return longitude;
        }

        protected String getCity() {
            return city;
        }

        protected String getRegion() {
            return region;
        }

        protected String getCountry() {
            return country;
        }

        protected String getSubLocality() {
            return subLocality;
        }

        protected String getPlaceId() {
            return placeId;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    private static final class PlaceAutocompleteAdapter extends ArrayAdapter<PlaceResult> implements Filterable {

        /**
         * Reassigned from publishResults on each query. getCount and getItem read whatever list
         * was assigned last.
         */
        private ArrayList<PlaceResult> results;

        public PlaceAutocompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        /**
         * Reads the list last assigned by publishResults, not the ArrayAdapter's own storage, so
         * add() on this adapter would not change what is shown.
         */
        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public PlaceResult getItem(int position) {
            return results.get(position);
        }

        @Override
        public Filter getFilter() {

            // Filter runs performFiltering on a worker thread, so the blocking network call in
            // searchPlaces stays off the UI thread. publishResults then runs on the UI thread.
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // A null constraint yields empty FilterResults (values null, count 0).
                    // publishResults then keeps the previous list and invalidates the data set.
                    if (constraint != null) {
                        // Retrieve the autocomplete results.
                        ArrayList<PlaceResult> found = searchPlaces(constraint.toString());
                        // Assign the data to the FilterResults
                        filterResults.values = found;
                        filterResults.count = found.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if (results != null && results.values != null) {
                        @SuppressWarnings("unchecked")
                        ArrayList<PlaceResult> found = (ArrayList<PlaceResult>) results.values;
                        PlaceAutocompleteAdapter.this.results = found;
                    }
                    // A non-empty result refreshes the dropdown. A zero count, including an empty
                    // prediction list, calls notifyDataSetInvalidated instead.
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    }
                    else {
                        notifyDataSetInvalidated();
                    }
                }};
            return filter;
        }


        /**
         * Blocking call. On a connection or read failure it returns an empty list. On a JSON error
         * it returns the predictions parsed before the error: if the third prediction lacks
         * "place_id", the first two are returned.
         */
        private ArrayList<PlaceResult> searchPlaces(String sstr) {

            ArrayList<PlaceResult> resultList = new ArrayList<>();

            HttpURLConnection conn = null;
            StringBuilder jsonResults = new StringBuilder();
            try {

                // Builds <placesServiceUrl>/autocomplete/json with types, key and the URL-encoded
                // user input as parameters.
                UrlBuilder builder = new UrlBuilder(placesServiceUrl());
                builder.appendPath("/autocomplete");
                builder.appendPath("/json");
                builder.addParameter("types", "(regions)");
                builder.addParameter("key", "YOUR_GOOGLE_PLACES_API_KEY");
                builder.addParameter("input", URLEncoder.encode(sstr, "utf8"));
                Logger.debug("RP-Application", "places url:" + builder.toString());
                URL url = new URL(builder.toString());
                conn = (HttpURLConnection) url.openConnection();
                InputStreamReader in = new InputStreamReader(conn.getInputStream());

                // Load the results into a StringBuilder
                int read;
                char[] buff = new char[1024];
                while ((read = in.read(buff)) != -1) {
                    jsonResults.append(buff, 0, read);
                }
            } catch (Exception error) {
                Logger.debugException("RP-Application", "places error:", error);
                return resultList;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            Logger.debug("RP-Application", "places results = " + jsonResults.toString());
            try {
                // Create a JSON object hierarchy from the results
                JSONObject jsonObj = new JSONObject(jsonResults.toString());
                JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

                // Extract the Place descriptions from the results
                for (int i = 0; i < predsJsonArray.length(); i++) {
                    JSONObject obj = predsJsonArray.getJSONObject(i);
                    resultList.add(new PlaceResult(obj.getString("description"), obj.getString("place_id")));
                }
            } catch (JSONException e) { }

            return resultList;
        }
    }

    /**
     * The places service: the "places.server" setting, else the cloud server, so that searches go
     * to this machine.
     */
    static String placesServiceUrl() {
        // AppSettings.getString takes the cloud server URL as its default. A "places.server" value
        // of S therefore gives S/maps/api/place.
        return com.altarel.IMP.configuration.AppSettings.getString("places.server",
                com.altarel.IMP.device.cloud.CloudEnvironment.getInstance().getServerUrl()) + "/maps/api/place";
    }

    private AutoCompleteTextView searchView;
    private Button positiveButton;
    private Location selectedLocation;
    /**
     * At most one details fetch is referenced at a time. It is cancelled when a new item is picked
     * and when the controller is destroyed.
     */
    private AsyncTask<Void,Void,Void> detailsTask;

    private void cancelDetailsTask() {
        if (detailsTask != null) {
            // Once cancel has been called, AsyncTask runs onCancelled instead of onPostExecute. A
            // stale fetch therefore never sets selectedLocation or enables the button.
            detailsTask.cancel(true);
            detailsTask = null;
        }
    }

    public Location getSelectedLocation() {
        return selectedLocation;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The positive button is enabled only after a details fetch succeeds, so dismiss(1) is
        // reached only when a location was built for the latest pick.
        if (id == R.id.negative) {
            dismiss(0);
        }
        else if (id == R.id.positive) {
            dismiss(1);
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.home_location_select_dialog, container, false);
        view.findViewById(R.id.negative).setOnClickListener(this);
        positiveButton = (Button) view.findViewById(R.id.positive);
        positiveButton.setOnClickListener(this);
        // Stays disabled until loadPlaceDetails succeeds for the chosen prediction.
        positiveButton.setEnabled(false);
        searchView = (AutoCompleteTextView) view.findViewById(R.id.home_location_search_textview);
        searchView.setAdapter(new PlaceAutocompleteAdapter(getActivity(), R.layout.home_location_select_item));
        searchView.setOnItemClickListener(this);
        searchView.setOnFocusChangeListener(this);

        return view;
    }

    @Override
    public int getModalTheme() {
        return R.style.Theme_RPC_Light_Dialog_Alert;
    }

    @Override
    public void onDestroy() {
        // Cancelling before super.onDestroy keeps an in-flight details task from posting results
        // into a destroyed controller.
        cancelDetailsTask();
        super.onDestroy();
    }


    @Override
    public void onDestroyView() {

        positiveButton = null;
        searchView = null;

        super.onDestroyView();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && (v == searchView)) {
            showVirtualKeyboard(searchView, 0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int i, long l) {
        // Retrieve the PlaceResult item that was clicked
        PlaceResult item = (PlaceResult) parent.getItemAtPosition(i);
        // The order matters: the old task is cancelled and the old selection cleared before the
        // new fetch starts, so the button and selectedLocation only ever reflect the latest pick.
        cancelDetailsTask();
        selectedLocation = null;
        positiveButton.setEnabled(false);
        loadPlaceDetails(item);
    }

    /**
     * Runs on the details task's background thread and fills placeResult in place. It requests
     * <placesServiceUrl>/details/json with the place id and key. Network errors surface as
     * IOException, and a missing key in the response surfaces as JSONException.
     */
    private void fetchPlaceDetails(PlaceResult placeResult) throws IOException, JSONException {

        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            UrlBuilder builder = new UrlBuilder(placesServiceUrl());
            builder.appendPath("/details");
            builder.appendPath("/json");
            builder.addParameter("placeid", placeResult.getPlaceId());
            builder.addParameter("key", "YOUR_GOOGLE_PLACES_API_KEY");
            Logger.debug("RP-Application", "details url:" + builder.toString());
            URL url = new URL(builder.toString());
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        Logger.debug("RP-Application", "details results = " + jsonResults.toString());

        JSONObject jsonObj = new JSONObject(jsonResults.toString());
        // Expects result.address_components and result.geometry.location with lat and lng. Any of
        // them missing throws, and the task is then marked failed.
        JSONObject result = jsonObj.getJSONObject("result");
        JSONArray addressComponts = result.getJSONArray("address_components");
        parseAddressComponents(addressComponts, placeResult);
        JSONObject geometry = result.getJSONObject("geometry");
        JSONObject location = geometry.getJSONObject("location");
        placeResult.setLatitude(location.getDouble("lat"));
        placeResult.setLongitude(location.getDouble("lng"));

    }

    private void loadPlaceDetails(final PlaceResult place) {

        // The task object is stored first, so cancelDetailsTask can reach it from the next
        // selection or from onDestroy.
        detailsTask = new AsyncTask<Void, Void, Void>() {
            private boolean failed;

            @Override
            public Void doInBackground(Void...voids) {
                // Failures are recorded, and onPostExecute then leaves the location unset and the
                // positive button disabled.
                try {
                    fetchPlaceDetails(place);
                }
                catch (Exception ex) {
                    failed = true;
                }
                return null;
            }

            @Override
            public void onPostExecute(Void v) {
                if (failed) {
                    return;
                }
                // The Location constructor takes longitude first, then latitude.
                selectedLocation = new Location(place.getLongitude(), place.getLatitude());
                selectedLocation.setLocationName(place.getSubLocality());
                selectedLocation.setLocationCity(place.getCity());
                selectedLocation.setLocationRegion(place.getRegion());
                selectedLocation.setLocationCountry(place.getCountry());

                positiveButton.setEnabled(true);
            }

            // A cancelled task leaves the selection and the button as onItemClick set them: null
            // and disabled.
            @Override
            public void onCancelled(Void v) {
            }
        }.execute();

    }

    private void parseAddressComponents(JSONArray results, PlaceResult info) throws JSONException
    {
        // Each component can list several types, and each type is checked. For "California" with
        // types ["administrative_area_level_1","political"], region becomes "California".
        // Unrecognised types are ignored. Region and country take the last match, while city keeps
        // the first.
        for (int i = 0, resultsCount = results.length(); i < resultsCount; ++i) {

            JSONObject component = results.getJSONObject(i);
            String longName = component.getString("long_name");
            JSONArray types = component.getJSONArray("types");
            int typesCount = types.length();
            for (int typeIn = 0; typeIn < typesCount; typeIn++) {
                String type = types.getString(typeIn);
                if (type.equals("sublocality")) {
                    info.setCity(longName);
                }
                else if (type.equals("locality")) {
                    info.setCity(longName);
                }
                else if (type.equals("administrative_area_level_1")) {
                    info.setRegion(longName);
                }
                else if (type.equals("country")) {
                    info.setCountry(longName);
                }
            }
        }
    }
}
