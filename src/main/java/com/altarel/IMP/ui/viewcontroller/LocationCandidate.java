package com.altarel.IMP.ui.viewcontroller;

/**
 * A place the user may pick as home location: its name, coordinates and address parts.
 */
public class LocationCandidate {
    private final String name;
    private final double longitude;
    private final double latitude;
    private final String street;
    private final String city;
    private final String region;
    private final String country;

    public LocationCandidate(String name, double longitude, double latitude, String street, String city,
            String region, String country) {
        this.name = name;
        this.longitude = longitude;
        this.latitude = latitude;
        this.street = street;
        this.city = city;
        this.region = region;
        this.country = country;
    }

    public String getName() {
        return name;
    }

    /** Longitude first, then latitude, as Location takes them. */
    public double[] getCoordinates() {
        return new double[] { longitude, latitude };
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getRegion() {
        return region;
    }

    public String getCountry() {
        return country;
    }
}
