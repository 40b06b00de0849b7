package com.ixrevik.qthnow.network;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the elevation service: {"results": [{"latitude", "longitude", "elevation"}]}.
 */
public class ElevationResult {
    @SerializedName("results")
    private List<DataObject> results;

    public List<DataObject> getResults() {
        return results;
    }

    /**
     * One looked-up point. The elevation is read as text, so it goes onto the panel as the
     * service wrote it.
     */
    public final static class DataObject {
        @SerializedName("elevation")
        private String elevation;

        public String getElevation() {
            return elevation;
        }
    }
}
