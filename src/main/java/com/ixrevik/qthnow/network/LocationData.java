/*
 * Carries the request body for a location report: a token, a callsign, a free-text comment and a
 * coordinate array, each serialized under the JSON key named in its annotation.
 */
package com.ixrevik.qthnow.network;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LocationData {
    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("callsign")
    @Expose
    private String callsign;
    @SerializedName("location")
    @Expose
    private Double[] location;
    @SerializedName("comment")
    @Expose
    private String comment;

    /**
     * The parameters put comment before location, which is not the field order.
     */
    public LocationData(String token,
                        String callsign,
                        String comment,
                        Double[] location
    ) {
        this.token = token;
        this.callsign = callsign;
        this.location = location;
        this.comment = comment;
    }
}
