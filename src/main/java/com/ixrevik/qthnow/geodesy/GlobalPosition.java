package com.ixrevik.qthnow.geodesy;

/**
 * Defines an elliptical coordinate for a point on the globe.  These coordinates
 * include <code>latitude</code>, <code>longitude</code>, and
 * <code>elevation</code>.
 */
public class GlobalPosition extends GlobalCoordinates {

    /**
     * The elevation, in meters, relative to the ellipsoid surface.  A
     * positive elevation indicates a point above the earth's surface.
     */
    private double mElevation;


    /**
     * Constructs elliptical coordinates with the specified position.
     *
     * @param latitude  Latitude, in degrees.
     * @param longitude Longitude, in degrees.
     * @param elevation Elevation, in meters, relative to the ellipsoid surface.
     */
    public GlobalPosition(double latitude, double longitude, double elevation)
    {
        // Only latitude and longitude are normalized; elevation is stored as given.
        super(latitude, longitude);
        mElevation = elevation;
    }

    /**
     * Constructs elliptical coordinates with the specified position.
     *
     * @param coord     This position's latitude and longitude.
     * @param elevation Elevation, in meters, relative to the ellipsoid surface.  A
     *                  positive elevation indicates a point above the earth's surface.
     */
    public GlobalPosition(GlobalCoordinates coord, double elevation)
    {
        // coord is already canonical, so normalizing it again leaves it unchanged.
        this(coord.getLatitude(), coord.getLongitude(), elevation);
    }

    /**
     * Get the elevation component of this position.
     *
     * @return Elevation, in meters, relative to the ellipsoid surface.  A
     * positive elevation indicates a point above the earth's surface.
     */
    public double getElevation()
    {
        return mElevation;
    }

    /**
     * Sets the elevation component of this position.
     *
     * @param elevation New elevation, in meters, relative to the ellipsoid surface.
     */
    public void setElevation(double elevation)
    {
        mElevation = elevation;
    }

    /**
     * Compares this position with another one, first by coordinates, then by elevation.
     *
     * @param b the <code>GlobalPosition</code> to compare.
     * @return -1, 0, 1 as <code>GlobalPosition</code> is
     * less-than, equal-to, or greater-than the argument.
     */
    public int compareTo(GlobalPosition b) {
        // This overload takes a GlobalPosition; comparisons made through
        // Comparable<GlobalCoordinates> use the coordinate-only version and ignore elevation.
        int result = super.compareTo(b);
        if (result == 0)                                          // coords match
        {
            if (mElevation < b.mElevation) result = -1;            // compare elevation
            else if (mElevation > b.mElevation) result = 1;        // if match result=0
        }
        return result;
    }

    /**
     * Returns a hash code value for this <code>GlobalPosition</code>.
     *
     * @return a hash code value for this <code>GlobalPosition</code>.
     */
    public int hashCode() {
        int hash = super.hashCode();                                        // (lat,lon) hash code
        // Elevation 0 leaves the coordinate hash as is; otherwise the hash is multiplied by the
        // elevation truncated to int, so 0.5 m gives 0 and 2.7 m doubles it.
        if (mElevation != 0.0) hash *= (int) mElevation;                    // add elevation
        return hash;                                                      // done with hash code
    }

    /**
     * Compares this ellipsoidal position with the specified object for equality.
     *
     * @param obj the object to compare with.
     * @return <code>true</code> if the two
     * <code>GlobalPosition</code>s are equal;
     * <code>false</code> otherwise.
     */
    public boolean equals(Object obj) {
        // Requires a GlobalPosition, so a plain GlobalCoordinates never equals a position from
        // this side.
        if (!(obj instanceof GlobalPosition)) return false;          // must be same iface

        GlobalPosition p = (GlobalPosition) obj;
        // Elevation is compared exactly, then latitude and longitude by the superclass.
        return (mElevation == p.mElevation) && super.equals(p);       // && superclass
    }

    /**
     * Formatted output of position.
     */
    public String toString() {

        // Appended straight after the coordinate text, e.g. "51.5N;0.1W;elevation=120.0m".
        return new StringBuffer()
                .append(super.toString())
                .append("elevation=").append(Double.toString(mElevation))
                .append("m")
                .toString();
    }
}
