package com.altarel.IMP.device.cloud;

import com.altarel.IMP.medialibrary.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * The places the user named for the account (the home location among them), kept for this run.
 */
public final class CloudLocationStore {
    private static CloudLocationStore instance;

    private final List<Location> locations = new ArrayList<Location>();

    private CloudLocationStore() {
    }

    public static synchronized CloudLocationStore getInstance() {
        if (instance == null) {
            instance = new CloudLocationStore();
        }
        return instance;
    }

    public synchronized void addLocation(Location location) {
        locations.add(location);
    }
}
