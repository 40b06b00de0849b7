/*
 * Mutable holder for one row of the chat list: the author's name and callsign, the date and time,
 * the post text and an admin flag, each read and written through its own getter and setter pair,
 * with no checks on the values.
 */
package com.ixrevik.qthnow.chat;

/**
 * One item of the chat list, as ChatAdapter shows it.
 */
public class ChatPostToView {
    private String name;
    private String user;
    private String date;
    private String time;
    private String text;
    /**
     * Boxed Boolean, so it stays null until setAdmin is called; unboxing a null into a primitive
     * boolean throws a NullPointerException.
     */
    private Boolean admin;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Boolean getAdmin() {
        return admin;
    }

    public void setAdmin(Boolean admin) {
        this.admin = admin;
    }
}
