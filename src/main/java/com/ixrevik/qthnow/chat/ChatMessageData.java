/*
 * Request body for a chat message. Gson writes the five fields under the JSON keys token, from,
 * name, text and station. Values are set only through the constructor and are never read back by
 * this class.
 */
package com.ixrevik.qthnow.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChatMessageData {
    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("from")
    @Expose
    private String from;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("text")
    @Expose
    private String text;
    @SerializedName("station")
    @Expose
    private String station;

    public ChatMessageData(String token, String from, String name, String text, String station) {
        this.token = token;
        this.from = from;
        this.name = name;
        this.text = text;
        this.station = station;
    }
}
