/*
 * Tracks a longitude/latitude bounding box over the valid locations added to it, counting them as
 * its population, with a separate visit count that starts at 1. isNearby tests whether a location
 * would keep the box within 45.0 in each direction, includeLocation grows the box, and
 * incrementVisitCount records another visit. Min and max stay null until a valid location is
 * included.
 */
package com.altarel.IMP.ui.viewcontroller.grouping;

import com.altarel.IMP.medialibrary.Location;

import java.io.Serializable;

public class LocationCell implements Serializable {

	private static final long serialVersionUID = 1L;

	private int mVisitCount;
	private int mPopulationCount;
	private Location mMax;
	private Location mMin;

	public LocationCell() {
		setVisitCount(1);
		setPopulationCount(0);
	}
	
	public LocationCell(Location location) {
		this();
		includeLocation(location);
	}

	void includeLocation(Location location) {
		// Null and invalid locations leave both the box and the population count untouched.
		if (location == null || !location.isValid())
			return;
		
		Location max = getMax();
		Location min = getMin();
		
		if (max == null || min == null) {
			// Min and max get separate new objects, so later setCoordinates calls on one corner
			// never move the other or the caller's location.
			setMin(new Location(location.getLongitude(), location.getLatitude()));
			setMax(new Location(location.getLongitude(), location.getLatitude()));
		}
		else {
			double locLat = location.getLatitude();
			double locLong = location.getLongitude();
			double maxLat = max.getLatitude();
			double maxLong = max.getLongitude();
			double minLat = min.getLatitude();
			double minLong = min.getLongitude();
			// Each bound widens on its own: with box longitudes 10..20 and a location at 25, max
			// becomes 25 and min stays 10.
			maxLong = (maxLong < locLong) ? locLong : maxLong;
			maxLat = (maxLat < locLat) ? locLat : maxLat;
			minLong = (minLong > locLong) ? locLong : minLong;
			minLat = (minLat > locLat) ? locLat : minLat;
			min.setCoordinates(minLong, minLat);
			max.setCoordinates(maxLong, maxLat);
		}
		setPopulationCount(getPopulationCount() + 1);
	}

	boolean isNearby(Location location) {
        // Builds the box that would result from adding the location, without changing this cell.
        double maxLong = (getMax().getLongitude() > location.getLongitude()) ? getMax().getLongitude() : location.getLongitude();
        double maxLat = (getMax().getLatitude() > location.getLatitude()) ? getMax().getLatitude() : location.getLatitude();
        double minLong = (getMin().getLongitude() < location.getLongitude()) ? getMin().getLongitude() : location.getLongitude();
        double minLat = (getMin().getLatitude() < location.getLatitude()) ? getMin().getLatitude() : location.getLatitude();

        // Both spans, as measured by Location's helpers, must be at most 45.0; the longitude
        // helper also takes the latitudes of the combined box.
        return ((Location.latitudeDistance(maxLat, minLat) <= 45.0) && (Location.longitudeDistance(maxLong, minLong, maxLat, minLat) <= 45.0));
    }

    LocationCell incrementVisitCount() {
		setVisitCount(getVisitCount() + 1);
		return this;
	}

	public Location getCenter() {
		// Midpoint of the box: min (10, 40) and max (20, 50) as longitude, latitude give a center
		// of (15, 45).
		double x = (getMax().getLongitude() + getMin().getLongitude()) / 2.0;
		double y = (getMax().getLatitude() + getMin().getLatitude()) / 2.0;
		return new Location(x, y);
	}

	public int getVisitCount() {
		return mVisitCount;
	}

	public void setVisitCount(int mVisitCount) {
		this.mVisitCount = mVisitCount;
	}

	public int getPopulationCount() {
		return mPopulationCount;
	}

	public void setPopulationCount(int mPopulationCount) {
		this.mPopulationCount = mPopulationCount;
	}

	public Location getMax() {
		return mMax;
	}

	public void setMax(Location mMax) {
		this.mMax = mMax;
	}

	public Location getMin() {
		return mMin;
	}

	public void setMin(Location mMin) {
		this.mMin = mMin;
	}

	@Override
	public String toString() {
		String result = "VisitCount :" + mVisitCount + " PopulationCount :"
				+ mPopulationCount + " Max Lat, Long: " + mMax.getLatitude() + " , "
				+ mMax.getLongitude() + " Min Lat, Long : " + mMin.getLatitude() + " , "
				+ mMin.getLongitude();
		return result;
	}
	
}
