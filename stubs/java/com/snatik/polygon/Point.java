/*
 * Stand-in for the point class of the com.snatik.polygon library, which no registry serves: written
 * from the app's calls, a plain pair of coordinates.
 */
package com.snatik.polygon;

public class Point {
    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
