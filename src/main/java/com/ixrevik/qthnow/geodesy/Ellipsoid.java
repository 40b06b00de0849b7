package com.ixrevik.qthnow.geodesy;

import java.io.Serializable;

/**
 * Reference ellipsoid of a geodetic datum, given by its semi-major axis and flattening.
 */
public class Ellipsoid implements Serializable
{
    /**
     * The World Geodetic System 1984 ellipsoid: a = 6378137 m, 1/f = 298.257223563.
     */
    public static final Ellipsoid WGS84 = new Ellipsoid(6378137.0, 1.0 / 298.257223563);

    /**
     * Semi-major axis, in metres.
     */
    private final double mSemiMajorAxis;

    /**
     * Semi-minor axis, in metres: a * (1 - f).
     */
    private final double mSemiMinorAxis;

    /**
     * Flattening, (a - b) / a.
     */
    private final double mFlattening;

    /**
     * Constructs an ellipsoid from its semi-major axis and flattening.
     *
     * @param semiMajor Semi-major axis, in metres.
     * @param flattening Flattening.
     */
    private Ellipsoid(double semiMajor, double flattening)
    {
        mSemiMajorAxis = semiMajor;
        mFlattening = flattening;
        mSemiMinorAxis = semiMajor * (1.0 - flattening);
    }

    public double getSemiMajorAxis()
    {
        return mSemiMajorAxis;
    }

    public double getSemiMinorAxis()
    {
        return mSemiMinorAxis;
    }

    public double getFlattening()
    {
        return mFlattening;
    }
}
