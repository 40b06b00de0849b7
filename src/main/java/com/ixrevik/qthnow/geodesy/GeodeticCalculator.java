package com.ixrevik.qthnow.geodesy;

/**
 * Solves the direct geodesic problem on a reference ellipsoid with Vincenty's iteration: from a
 * start point, an azimuth and a distance to the end point and the azimuth there.
 */
public class GeodeticCalculator
{
    /**
     * The iteration stops once the arc length changes by less than this, in radians.
     */
    private static final double TOLERANCE = 1e-12;

    /**
     * Calculates the destination reached from a start point along a geodesic.
     *
     * @param ellipsoid Reference ellipsoid.
     * @param start Start point.
     * @param startBearing Azimuth at the start, in degrees clockwise from north.
     * @param distance Distance along the geodesic, in metres.
     * @param endBearing Receives in its first element the azimuth at the destination, in degrees
     *                   from 0 up to 360, the direction of travel there.
     *
     * @return The destination.
     */
    public GlobalCoordinates calculateEndingGlobalCoordinates(Ellipsoid ellipsoid, GlobalCoordinates start, double startBearing, double distance, double[] endBearing)
    {
        double a = ellipsoid.getSemiMajorAxis();
        double b = ellipsoid.getSemiMinorAxis();
        double f = ellipsoid.getFlattening();

        double phi1 = Angle.toRadians(start.getLatitude());
        double alpha1 = Angle.toRadians(startBearing);
        double sinAlpha1 = Math.sin(alpha1);
        double cosAlpha1 = Math.cos(alpha1);

        // reduced latitude of the start point
        double tanU1 = (1.0 - f) * Math.tan(phi1);
        double cosU1 = 1.0 / Math.sqrt(1.0 + tanU1 * tanU1);
        double sinU1 = tanU1 * cosU1;

        // angular distance on the sphere from the equator to the start point
        double sigma1 = Math.atan2(tanU1, cosAlpha1);
        // azimuth of the geodesic at the equator
        double sinAlpha = cosU1 * sinAlpha1;
        double cosSqAlpha = 1.0 - sinAlpha * sinAlpha;
        double uSq = cosSqAlpha * (a * a - b * b) / (b * b);
        double bigA = 1.0 + uSq / 16384.0 * (4096.0 + uSq * (-768.0 + uSq * (320.0 - 175.0 * uSq)));
        double bigB = uSq / 1024.0 * (256.0 + uSq * (-128.0 + uSq * (74.0 - 47.0 * uSq)));

        double sigma = distance / (b * bigA);
        double sigmaPrev;
        double sinSigma;
        double cosSigma;
        double cos2SigmaM;
        do
        {
            cos2SigmaM = Math.cos(2.0 * sigma1 + sigma);
            sinSigma = Math.sin(sigma);
            cosSigma = Math.cos(sigma);
            double deltaSigma = bigB * sinSigma * (cos2SigmaM + bigB / 4.0 * (cosSigma * (-1.0 + 2.0 * cos2SigmaM * cos2SigmaM)
                    - bigB / 6.0 * cos2SigmaM * (-3.0 + 4.0 * sinSigma * sinSigma) * (-3.0 + 4.0 * cos2SigmaM * cos2SigmaM)));
            sigmaPrev = sigma;
            sigma = distance / (b * bigA) + deltaSigma;
        }
        while (Math.abs(sigma - sigmaPrev) > TOLERANCE);

        cos2SigmaM = Math.cos(2.0 * sigma1 + sigma);
        sinSigma = Math.sin(sigma);
        cosSigma = Math.cos(sigma);

        double x = sinU1 * sinSigma - cosU1 * cosSigma * cosAlpha1;
        double phi2 = Math.atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosAlpha1, (1.0 - f) * Math.sqrt(sinAlpha * sinAlpha + x * x));
        double lambda = Math.atan2(sinSigma * sinAlpha1, cosU1 * cosSigma - sinU1 * sinSigma * cosAlpha1);
        double c = f / 16.0 * cosSqAlpha * (4.0 + f * (4.0 - 3.0 * cosSqAlpha));
        double bigL = lambda - (1.0 - c) * f * sinAlpha
                * (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1.0 + 2.0 * cos2SigmaM * cos2SigmaM)));

        double alpha2 = Angle.toDegrees(Math.atan2(sinAlpha, -x));
        if (alpha2 < 0) alpha2 += 360.0;
        endBearing[0] = alpha2;

        // GlobalCoordinates brings the longitude back into -180..180
        return new GlobalCoordinates(Angle.toDegrees(phi2), start.getLongitude() + Angle.toDegrees(bigL));
    }
}
