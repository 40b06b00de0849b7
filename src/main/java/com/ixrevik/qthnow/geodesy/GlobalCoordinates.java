package com.ixrevik.qthnow.geodesy;

import java.io.Serializable;

/**
 * Defines coordinates for a point on the globe.
 */
public class GlobalCoordinates implements Comparable<GlobalCoordinates>, Serializable
{

    /**
     * The latitude, in degrees.  Positive latitudes are north of the equator;
     * negative latitudes are south of the equator.
     */
    private double mLatitude;

    /**
     * The longitude, in degrees.  Longitudes are measured positive east and negative west
     * of a prime meridian, which is typically the Greenwich meridian.
     */
    private double mLongitude;

    /**
     * Enforces latitude/longitude constraints.
     */
    private void canonicalize()
    {
        // shift latitude into the -180..180 range
        mLatitude = (mLatitude + 180) % 360;
        // Java's % keeps the dividend's sign, so a negative input leaves a negative remainder that
        // must be lifted into 0..360.
        if (mLatitude<0) mLatitude+=360;                            // ensure +ve
        mLatitude -= 180;

        // if beyond a pole, fold latitude back and move to the opposite meridian
        if (mLatitude>90)
        {
            // Example: latitude 100 with longitude 10 becomes latitude 80 with longitude 190,
            // which the longitude step below turns into -170.
            mLatitude=180-mLatitude;
            mLongitude+=180;
        }
        else if (mLatitude<-90)
        {
            mLatitude=-180-mLatitude;
            mLongitude+=180;
        }

        // then shift longitude into the -180..180 range
        mLongitude = (mLongitude + 180) % 360;
        // Using <= turns a remainder of exactly 0 into 360, so the range is (-180, 180]: an input
        // of -180 comes out as 180.
        if (mLongitude<=0) mLongitude+=360;                         // ensure +ve

        mLongitude -= 180;
    }

    /**
     * Constructs coordinates with the specified latitude and longitude, both measured in degrees.
     *
     * @param latitude The latitude, in degrees. Positive latitudes are north of the equator and negative are south of it.
     * @param longitude The longitude, in degrees. Positive longitudes are east of the meridian and negative is west of it.
     */
    public GlobalCoordinates(double latitude, double longitude)
    {
        mLatitude=latitude;
        mLongitude=longitude;
        // Normalization runs on every write, so getters always return canonical values.
        canonicalize();
    }

   /**
     * Gets latitude, in degrees.  The returned angle is between -90 and 90 degrees.
     * Positive latitudes are north of the equator; negative latitudes are south of the equator.
     *
     * @return Angle between -90 and 90 degrees.
     */
    public double getLatitude()
    {
        return mLatitude;
    }

    /**
     * Sets latitude, in degrees.
     *
     * @param latitude latitude, in degrees.
     */
    public void setLatitude(double latitude)
    {
        // A latitude past a pole also shifts the stored longitude by 180.
        mLatitude=latitude;
        canonicalize();
    }

    /**
     * Gets longitude, in degrees.  The returned angle is between +/- 180 degrees.
     * Longitudes are measured positive east and negative west of a prime meridian,
     * which is typically the Greenwich meridian.
     *
     * @return Angle between -180 and 180 degrees.
     */
    public double getLongitude()
    {
        return mLongitude;
    }

    /**
     * Sets longitude, in degrees.
     *
     * @param longitude longitude, in degrees.
     */
    public void setLongitude(double longitude)
    {
        mLongitude=longitude;
        canonicalize();
    }

  /**
   * Orders by longitude first, then latitude; returns 0 only when both are exactly equal.
   */
  public int compareTo(GlobalCoordinates o)
    {
        int result = 0;
        if (mLongitude < o.mLongitude) result = -1;
        else if (mLongitude > o.mLongitude) result = 1;
        else
        {
            if (mLatitude < o.mLatitude) result = -1;
            else if (mLatitude > o.mLatitude) result = 1;
            else
            {
                result = 0;
            }
        }
        return result;
    }

    public int hashCode()
    {
        final int result = 1000033;
        final double scale = 1E6;
        final double offset = 1021.0;
        // Latitude times longitude, scaled by 1e6 and truncated to int, then multiplied with int
        // overflow wrapping. Points with the same product share a hash; every point on the equator
        // or prime meridian hashes to 1021 * 1000033.
        return (int) (mLongitude * mLatitude * scale + offset) * result;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof GlobalCoordinates)) return false;      // not same interface

        // we are the same if lon and lat match
        GlobalCoordinates o=(GlobalCoordinates) obj;
        // Exact double comparison; values that differ only by rounding are not equal.
        if (mLongitude == o.mLongitude && mLatitude == o.mLatitude) return true;      // same

        return false;
    }

    /**
     * String representation of these coordinates, shown as latitude and
     * longitude in decimal degrees with hemisphere letters.
     *
     * @return String representation of these coordinates.
     */
    public String toString()
    {
        // Example: latitude 51.5, longitude -0.1 gives "51.5N;0.1W;" with a trailing semicolon.
        return new StringBuffer()
                .append(Math.abs(mLatitude)).append(mLatitude >= 0 ? 'N' : 'S')
                .append(';')
                .append(Math.abs(mLongitude)).append((mLongitude >= 0 ? 'E' : 'W'))
                .append(';')
                .toString();
    }
}
