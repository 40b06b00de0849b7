/*
 * Request body for the login call, holding the credentials that are written under the JSON keys
 * login and password.
 */
package com.ixrevik.qthnow.network;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginData {
    @SerializedName("login")
    @Expose
    private String login;
    @SerializedName("password")
    @Expose
    private String password;

    public LoginData(String login, String password) {
        this.login = login;
        this.password = password;
    }
}
