/*
 * Keeps a serializable latitude/longitude bounding box that grows to take in each geolocated
 * Location passed to addLocation. It also counts those locations (population) and keeps a visit
 * counter that starts at 1 and rises with recordVisit. getCenter returns the box midpoint, and
 * contains asks whether adding a location would keep the box within 45 on both axes, as measured
 * by Location's distance helpers.
 */
package com.altarel.IMP.suggestedstories;

import com.altarel.IMP.medialibrary.Location;

import java.io.Serializable;

final public class LocationCell implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private int mVisitCount;
	private int mPopulationCount;
	/**
	 * Both corners are null until the first geolocated location arrives; getCenter, contains and
	 * toString need them set.
	 */
	private Location mMax;
	private Location mMin;
	
	public LocationCell()
	{
		setVisitCount(1);
		setPopulationCount(0);
	}
	
	public LocationCell(Location location)
	{
		this();
		addLocation(location);
	}
	
	/**
	 * Location takes longitude first. Example: min (lon 10, lat 40) and max (lon 12, lat 44) give
	 * center (11, 42).
	 */
	public Location getCenter()
	{
		double lon = (getMax().getLongitude() + getMin().getLongitude()) / 2.0f;
		double lat = (getMax().getLatitude() + getMin().getLatitude()) / 2.0f;
		
		return new Location(lon, lat);
	}
	
	public void addLocation(Location location)
	{
		// Null or ungeolocated locations change neither the box nor the population.
		if ((location != null) && (location.hasGeoLocation()))
		{
			Location max = this.getMax();
			Location min = this.getMin();
	
			if ((max == null) || (min == null))
			{
				double lat = location.getLatitude();
				double lon = location.getLongitude();
				// Two new objects are built, so later in-place updates of min and max never alias
				// each other or the caller's location.
				min = new Location(lon, lat);
				max = new Location(lon, lat);
	
				setMin(min);
				setMax(max);
	
			}
			else
			{
				double lat = location.getLatitude();
				double lon = location.getLongitude();
	
	
				double maxLatitude = max.getLatitude();
				double maxLongitude = max.getLongitude();
				maxLongitude = (maxLongitude < lon) ? lon : maxLongitude;
				maxLatitude = (maxLatitude < lat) ? lat : maxLatitude;
	
				double minLatitude = min.getLatitude();
				double minLongitude = min.getLongitude();
	
				minLongitude = (minLongitude > lon) ? lon : minLongitude;
				minLatitude = (minLatitude > lat) ? lat : minLatitude;
	
				min.setCoordinates(minLongitude, minLatitude);
				max.setCoordinates(maxLongitude, maxLatitude);
			}
			this.setPopulationCount(getPopulationCount()+1);
		}
	}
	
	/**
	 * Tests the box enlarged to include the location, not the current box, so a point outside the
	 * box still counts if the enlarged spans stay within 45.
	 */
	public boolean contains(Location location)
	{
		double lon = getMax().getLongitude();
		lon = (lon > location.getLongitude()) ? lon : location.getLongitude();
		double lat = getMax().getLatitude();
		lat = (lat > location.getLatitude()) ? lat : location.getLatitude();

		double minLon = getMin().getLongitude();
		minLon = (minLon < location.getLongitude()) ? minLon : location.getLongitude();
		double minLat = getMin().getLatitude();
		minLat = (minLat < location.getLatitude()) ? minLat : location.getLatitude();
		

		boolean checkLatMax = Location.latitudeDistance(lat, minLat) <= 45.0;
		boolean checkLatMin = Location.longitudeDistance(lon, minLon,lat, minLat) <= 45.0;

		
		return checkLatMax && checkLatMin;
	}


	public void setMax(Location max)
	{
		this.mMax = max;
	}

	public int getPopulationCount()
	{
		return mPopulationCount;
	}

	public int getVisitCount()
	{
		return mVisitCount;
	}

	/**
	 * Returns this so the call can be chained.
	 */
	public LocationCell recordVisit()
	{
		setVisitCount(getVisitCount()+1);
		return this;
	}
	
	@Override
	public String toString()
	{
		return "VisitCount :" + mVisitCount + " PopulationCount :" + mPopulationCount + " Max Lat, Long: " + mMax.getLatitude() + " , " + mMax.getLongitude()
			+ " Min Lat, Long : " + mMin.getLatitude() + " , " + mMin.getLongitude();
	}
	
	public Location getMin()
	{
		return mMin;
	}

	public void setMin(Location min)
	{
		this.mMin = min;
	}

	public void setVisitCount(int visitCount)
	{
		this.mVisitCount = visitCount;
	}
	
	public Location getMax()
	{
		return mMax;
	}

	public void setPopulationCount(int populationCount)
	{
		this.mPopulationCount = populationCount;
	}
}
