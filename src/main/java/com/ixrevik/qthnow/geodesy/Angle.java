package com.ixrevik.qthnow.geodesy;

/**
 * Provides utility methods, such as conversion between degrees and radians,
 * for angle measurements.
 */
public class Angle
{
    /**
     * Shared factor for both conversions; for example toRadians(180) returns π and toDegrees(π)
     * returns 180.
     */
    private static final double PiOver180 = Math.PI / 180.0;
    /**
     * Static helpers only; the private constructor blocks instantiation.
     */
    private Angle() {
    }

    /**
     * Converts angle from radians to degrees.
     *
     * @param radians Angle, measured in radians.
     *
     * @return Angle, measured in degrees.
     */
    public static double toDegrees(double radians) {
        return radians / PiOver180;
    }

    /**
     * Converts angle from degrees to radians.
     *
     * @param degrees Angle, measured in degrees.
     *
     * @return angle, measured in radians.
     */
    public static double toRadians(double degrees) {
        return degrees * PiOver180;
    }
}
