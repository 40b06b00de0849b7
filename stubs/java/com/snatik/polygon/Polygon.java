/*
 * Stand-in for the polygon class of the com.snatik.polygon library, which no registry serves:
 * written from the app's calls. The builder collects rings (the first is the outline, each ring
 * after a close() is a hole) and the containment test is handed on to JTS.
 */
package com.snatik.polygon;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.prep.PreparedGeometry;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;

import java.util.ArrayList;
import java.util.List;

public class Polygon {
    private static final GeometryFactory FACTORY = new GeometryFactory();

    private final PreparedGeometry geometry;

    private Polygon(PreparedGeometry geometry) {
        this.geometry = geometry;
    }

    /** True when the point lies inside the outline and outside every hole. */
    public boolean contains(Point point) {
        return geometry.contains(FACTORY.createPoint(new Coordinate(point.x, point.y)));
    }

    public static class Builder {
        private final List<LinearRing> rings = new ArrayList<>();
        private List<Coordinate> ring = new ArrayList<>();

        public Builder addVertex(Point point) {
            ring.add(new Coordinate(point.x, point.y));
            return this;
        }

        /** Ends the current ring; the vertices added next form a hole. */
        public Builder close() {
            if (!ring.isEmpty()) {
                if (!ring.get(0).equals2D(ring.get(ring.size() - 1))) {
                    ring.add(new Coordinate(ring.get(0)));
                }
                rings.add(FACTORY.createLinearRing(ring.toArray(new Coordinate[0])));
                ring = new ArrayList<>();
            }
            return this;
        }

        /** Ends the current ring and makes the polygon. */
        public Polygon build() {
            close();
            LinearRing[] holes = rings.subList(1, rings.size()).toArray(new LinearRing[0]);
            return new Polygon(PreparedGeometryFactory.prepare(FACTORY.createPolygon(rings.get(0), holes)));
        }
    }
}
