package com.ixrevik.qthnow;

import com.snatik.polygon.Polygon;

/**
 * An area code (RDA) with one polygon of its outline, loaded from a downloaded region map.
 */
public class RdaObject {
  private String rda;
  private Polygon polygon;

  public String getRda() {
    return rda;
  }

  public void setRda(String rda) {
    this.rda = rda;
  }

  public Polygon getPolygon() {
    return polygon;
  }

  public void setPolygon(Polygon polygon) {
    this.polygon = polygon;
  }
}
