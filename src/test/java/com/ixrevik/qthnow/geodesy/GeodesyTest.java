/*
 * Checks the geodesy package: GeodeticCalculator's direct problem on WGS84 against a surveyed
 * geodesic, how GlobalCoordinates folds latitude past a pole and longitude into the range (-180,
 * 180], and the ordering, equality and text of GlobalCoordinates and GlobalPosition.
 */
package com.ixrevik.qthnow.geodesy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeodesyTest {
  /**
   * The sign of the degrees applies to the whole angle: dms(-37, 57, 3.72030) = -(37 + 0.95 +
   * 0.0010334) = -37.9510334.
   */
  private static double dms(double degrees, double minutes, double seconds) {
    return Math.signum(degrees) * (Math.abs(degrees) + minutes / 60 + seconds / 3600);
  }

  @Test
  public void endPointOfTheFlindersPeakToBuninyongGeodesic() {
    // Vincenty's direct problem, Flinders Peak to Buninyong: 306°52′05.37″ over 54 972.271 m
    GlobalCoordinates start = new GlobalCoordinates(dms(-37, 57, 3.72030), dms(144, 25, 29.52440));
    // One-element array that receives the bearing at the end point.
    double[] endBearing = new double[1];
    GlobalCoordinates end = new GeodeticCalculator().calculateEndingGlobalCoordinates(
        Ellipsoid.WGS84, start, dms(306, 52, 5.37), 54972.271, endBearing);
    // 1e-8 degrees is about a millimetre
    assertEquals(dms(-37, 39, 10.15610), end.getLatitude(), 1e-8);
    assertEquals(dms(143, 55, 35.38390), end.getLongitude(), 1e-8);
    // the reverse azimuth 127°10′25.07″ turned into the direction of travel
    assertEquals(dms(307, 10, 25.07), endBearing[0], 1e-5);
  }

  @Test
  public void coordinatesAreCanonicalPastAPoleAndTheDateLine() {
    // Latitude 100 lies 10° past the north pole, so it becomes 80 and the longitude turns 180°,
    // from 10 to -170; -95 and -20 likewise give -85 and 160.
    GlobalCoordinates pastNorthPole = new GlobalCoordinates(100, 10);
    assertEquals(80, pastNorthPole.getLatitude(), 1e-12);
    assertEquals(-170, pastNorthPole.getLongitude(), 1e-12);
    GlobalCoordinates pastSouthPole = new GlobalCoordinates(-95, -20);
    assertEquals(-85, pastSouthPole.getLatitude(), 1e-12);
    assertEquals(160, pastSouthPole.getLongitude(), 1e-12);
    assertEquals(-170, new GlobalCoordinates(0, 190).getLongitude(), 1e-12);
    // -180 becomes 180, so the longitude range is closed at 180 and open at -180.
    assertEquals(180, new GlobalCoordinates(0, -180).getLongitude(), 1e-12);
    assertEquals(-10, new GlobalCoordinates(350, 0).getLatitude(), 1e-12);
  }

  @Test
  public void orderingEqualityAndText() {
    GlobalCoordinates west = new GlobalCoordinates(51.5, -0.5);
    // Longitude is compared first, -0.5 < 0; with equal longitudes latitude decides, 51.5 > 51.4.
    assertTrue(west.compareTo(new GlobalCoordinates(10, 0)) < 0);
    assertTrue(west.compareTo(new GlobalCoordinates(51.4, -0.5)) > 0);
    // Longitude 359.5 folds to -0.5, so the two coordinates are equal.
    assertEquals(west, new GlobalCoordinates(51.5, 359.5));
    assertEquals("51.5N;0.5W;", west.toString());

    GlobalPosition low = new GlobalPosition(west, 10);
    assertTrue(low.compareTo(new GlobalPosition(west, 20)) < 0);
    assertFalse(low.equals(west));
    assertFalse(low.equals(new GlobalPosition(west, 20)));
    assertEquals(new GlobalPosition(51.5, -0.5, 10), low);
    assertEquals("51.5N;0.5W;elevation=10.0m", low.toString());
  }
}
