package com.altarel.IMP.medialibrary;

import java.io.Serializable;

/**
 * This class represents a geographic location.
 * 
 * Latitude: The angle between a point's position above or below a planet's equatorial plane.
 * The Equator has a latitude of 0.
 * 
 * Longitude: The angle between a point's position east or west of a planet's prime meridian.
 * 
 * Both values are kept in degrees.
 */
public class Location implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized Location objects readable after the class is
     * recompiled.
     */
    private static final long serialVersionUID = 1L;
    private String mLocationName;
    private String mLocationCity;
    private String mLocationRegion;
    private String mLocationCountry;
    private double mLongitude;
    private double mLatitude;
    private boolean mHasGeoLocation;

    /**
     * Creates a location from the geo data of a media item. If the item is a container,
     * the first of its items is used.
     * @param inItem
     * the media item to take the location data from
     */
    public Location(MediaItem inItem)
    {  
        // A container is cast to EditableMediaItem and its first child is used, so a container
        // must hold at least one item.
        MediaItem item = inItem.isContainer() ? (MediaItem) ((EditableMediaItem)inItem).getItems().get(0) : inItem;
        // Without geo data no field is set: the names stay null, the coordinates stay 0,0, and
        // toString reports the location by name only.
        mHasGeoLocation = item.hasGeoLocation();
        if (mHasGeoLocation)
        {
            setLocationName(item.getLocationLabel());
            setLocationCity(item.getLocationCity());
            setLocationRegion(item.getLocationRegion());
            setLongitude(item.getLongitude());
            setLocationCountry(item.getLocationCountry());
            setLatitude(item.getLatitude());
        }
    }
    
    /**
     * Calculates the approximate distance to the target location in miles,
     * using a flat map projection.
     * @param aTargetLoc
     * the target Location
     * @return
     * the distance between the two Locations in miles
     */
    public double distanceTo(Location aTargetLoc)
    {
        // This uses the stored coordinates even when hasGeoLocation() is false. In that case the
        // point is treated as 0,0.
        double latDiff = latitudeDistance(mLatitude, aTargetLoc.getLatitude());
        double lonDiff = longitudeDistance(mLongitude, aTargetLoc.getLongitude(), mLatitude, aTargetLoc.getLatitude());
        // Pythagoras on the two legs: legs of 3 and 4 miles give 5 miles.
        return Math.sqrt(latDiff*latDiff+lonDiff*lonDiff);
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }
    
    public void setLocationName(String locationName) {
        mLocationName = locationName;
    }

    public String getLocationName() {
        return mLocationName;
    }

    public String getLocationRegion() {
        return mLocationRegion;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public boolean hasGeoLocation() {
        return mHasGeoLocation;
    }

    @Override
    public String toString() {
        String retVal = null;
        
        if (hasGeoLocation())
        {
            StringBuilder strBuilder = new StringBuilder();
            if (mLocationName != null)
            {
                strBuilder.append("Location name: ");
                strBuilder.append(mLocationName);
            };
            if (mLocationCity != null)
            {
                strBuilder.append(" Location city: ");
                strBuilder.append(mLocationCity);
            };
            if (mLocationRegion != null)
            {
                strBuilder.append(" Location region: ");
                strBuilder.append(mLocationRegion);
            };
            if (mLocationCountry != null)
            {
                strBuilder.append(" Location country: ");
                strBuilder.append(mLocationCountry);
            };
            // Coordinates are always written. When the name is null, the text starts with a space
            // before the first label that is present.
            strBuilder.append(" Lat/Long: ");
            strBuilder.append(mLatitude);
            strBuilder.append(",");
            strBuilder.append(mLongitude);

            retVal = strBuilder.toString();
        }
        else
        {
            // A location without geo data can still carry a name set through setLocationName.
            retVal = getLocationName();
            retVal = (retVal != null) ? "Edited location name: "  + retVal:"Has no Geo location";
        }
        return retVal;
    }

    public String getLocationCity() {
        return mLocationCity;
    }

    public String getLocationCountry() {
        return mLocationCountry;
    }

    public void setLocationRegion(String inRegion) {
        mLocationRegion = inRegion;
    }

    public void setLocationCountry(String inCountry) {
        mLocationCountry = inCountry;
    }
    /**
     * this calculates the flat map projection on the
     * longitude. 69.171 miles is the approximate length of one degree of longitude on the equator.
     * @param aInitalLong
     * initial long
     * @param aTargetLong
     * target long
     * @param aInitalLat
     * initial lat
     * @param aTargetLat 
     * target lat
     * @return
     * the dist between both locations on the longitude
     */
    public static double longitudeDistance(double aInitalLong , double aTargetLong , double aInitalLat , double aTargetLat)
    {
        // approximate miles per longitude degree at the equator
        final double LONG_MILES = 69.171;
        
        // A degree of longitude shrinks with the cosine of latitude, taken at the midpoint of the
        // two latitudes. At 60 degrees, cos is 0.5, so one degree is about 34.59 miles.
        double averageLat = (aInitalLat+aTargetLat)/2;
        double retVal = (aInitalLong-aTargetLong)*LONG_MILES*Math.cos(Math.toRadians(averageLat));
                
        // The absolute value makes the result independent of which point comes first.
        return retVal < 0 ? -retVal : retVal;
    }
    /**
     * this calculates the flat map projection on the
     * latitude
     * @param aInitalLat
     * initial lat
     * @param aTargetLat
     * target lat
     * @return
     * the dist between both latitudes
     */
    public static double latitudeDistance(double aInitalLat , double aTargetLat)
    {
        final double LAT_MILES = 68.686; // approximate miles per latitude degree
        // Latitude degrees are treated as equal in length everywhere. A 2 degree difference gives
        // 137.372 miles.
        double retVal = (aInitalLat-aTargetLat)*LAT_MILES;
        return retVal < 0 ? -retVal : retVal;
    }
    /**
     * check if another point is within the specified radius
     * @param aTargetLong
     * the longitude of the target
     * @param aTargetlat
     * the lat of the target
     * @param aRadiusInMiles
     *  the radius in miles
     * @return
     * are the points within the radius
     */
    public boolean isNear(double aTargetLong , double aTargetlat , double aRadiusInMiles)
    {           
        boolean retVal = false;
        
        // The latitude leg is checked first, so the longitude leg is only computed when the
        // latitude alone is within the radius.
        double latDist = latitudeDistance(aTargetlat, mLatitude);
        
        if (latDist <= aRadiusInMiles)
        {
            double longDist = longitudeDistance(aTargetLong, mLongitude, aTargetlat, mLatitude);
            // Both legs must fit inside the radius before the squared sum is compared. This avoids
            // a square root: with a radius of 5 and legs of 3 and 4, 9+16 = 25 <= 25, so the
            // points are near.
            if (longDist <= aRadiusInMiles)
            {
                longDist = longDist*longDist;
                double latDistSquare = latDist*latDist;
                double radiusSquare = aRadiusInMiles*aRadiusInMiles;
                
                retVal = (longDist+latDistSquare <= radiusSquare);
            }
        }
        else
        {
            retVal = (latDist == 0 && (aTargetLong-mLongitude== 0));
        }
        
        return retVal;
    }

    public double getLatitude() {
        return mLatitude;
    }
    public void setLatitude(double inLatitude) {
        mLatitude = inLatitude;
    }

    public void setCoordinates(double longitude, double latitude)
    {
        // Setting coordinates always marks the location as geo-located, including 0,0.
        mHasGeoLocation = true;
        setLongitude(longitude);
        setLatitude(latitude);
    }

    public void setLocationCity(String mCity) {
        this.mLocationCity = mCity;
    }
    /**
     * Check if this location is within "aRange" miles from aTargetLocation
     * @param aTargetLocation
     * @param aRange
     * @return
     * boolean indicating if it is within range or not
     * if either have no geo location then the return value is false
     */
    public boolean isWithinRadius(Location aTargetLocation , double aRange)
    {
        // A null target, or a missing geo location on either side, yields false before any
        // distance is computed.
        boolean retVal = (aTargetLocation != null && aTargetLocation.hasGeoLocation() && hasGeoLocation());
        
        if (retVal)
        {
            retVal = this.isNear(aTargetLocation.getLongitude(), aTargetLocation.getLatitude(), aRange);
        }
     
        return retVal;
    }

    /**
     * Creates a location with the given coordinates.
     * @param longetude
     * the longitude in degrees
     * @param latitde 
     * the latitude in degrees
     */
    public Location(double longetude , double latitde)
    {
        // Only the coordinates are set here. Name, city, region and country stay null.
        setCoordinates(longetude, latitde);
    }

    /**
     * A named place at coordinates {longitude, latitude}.
     */
    public Location(String locationName, double[] coordinates)
    {
        this(coordinates[0], coordinates[1]);
        setLocationName(locationName);
    }

    private String mLocationStreet;

    public void setStreet(String street) {
        mLocationStreet = street;
    }

    /** True when the location has coordinates. */
    public boolean isValid() {
        return mHasGeoLocation;
    }
}
