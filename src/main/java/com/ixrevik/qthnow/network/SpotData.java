/*
 * Request body for the sendSpot call, serialized as four strings under the keys userCS, cs, freq
 * and info, so the frequency travels as text, not as a number.
 */
package com.ixrevik.qthnow.network;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SpotData {
    @SerializedName("userCS")
    @Expose
    private String userCS;
    @SerializedName("cs")
    @Expose
    private String cs;
    @SerializedName("freq")
    @Expose
    private String freq;
    @SerializedName("info")
    @Expose
    private String info;

    public SpotData(String userCS, String cs, String freq, String info) {
        this.userCS = userCS;
        this.cs = cs;
        this.freq = freq;
        this.info = info;
    }
}
