package com.ixrevik.qthnow.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body for posting to the public talks; unlike ChatMessageData it carries no token and no
 * station.
 */
public class ChatMessageDataTalks {
    @SerializedName("from")
    @Expose
    private String from;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("text")
    @Expose
    private String text;

    public ChatMessageDataTalks(String from, String name, String text) {
        this.from = from;
        this.name = name;
        this.text = text;
    }
}
