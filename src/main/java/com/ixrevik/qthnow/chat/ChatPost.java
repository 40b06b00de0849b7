package com.ixrevik.qthnow.chat;

import com.google.gson.annotations.SerializedName;

/**
 * One post as the chat feeds (talks.json and a station's chat.json) send it; Gson fills each field
 * from the key in its SerializedName.
 */
public class ChatPost {
    @SerializedName("name")
    private String name;
    @SerializedName("user")
    private String user;
    @SerializedName("date")
    private String date;
    @SerializedName("time")
    private String time;
    @SerializedName("text")
    private String text;
    @SerializedName("admin")
    private Boolean admin;

    public String getName() {
        return name;
    }

    public String getUser() {
        return user;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getText() {
        return text;
    }

    public Boolean getAdmin() {
        return admin;
    }
}
