/*
 * Holds the parsed reply to sendSpot: a sent flag, a secondsLeft number and a reply string.
 */
package com.ixrevik.qthnow.network;

import com.google.gson.annotations.SerializedName;

public class SpotResult {
    @SerializedName("sent")
    private Boolean sent;
    @SerializedName("secondsLeft")
    private Double secondsLeft;
    @SerializedName("reply")
    private String reply;

    public SpotResult(
            Boolean sent,
            Double secondsLeft,
            String reply
    ) {
        this.sent = sent;
        this.secondsLeft = secondsLeft;
        this.reply = reply;
    }

    /**
     * The types are boxed, so each getter returns null when its key is missing, and unboxing
     * getSent or getSecondsLeft directly can throw a NullPointerException.
     */
    public Boolean getSent() {
        return sent;
    }

    public Double getSecondsLeft() {
        return secondsLeft;
    }

    public String getReply() {
        return reply;
    }
}
