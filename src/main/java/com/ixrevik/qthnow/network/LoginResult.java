/*
 * Holds the parsed login reply: a token and a settings block nested as settings, then station,
 * then callsign. Callers reach the callsign through getSettings().getStation().getCallsign(), and
 * any step may be null if the JSON omitted it.
 */
package com.ixrevik.qthnow.network;

import com.google.gson.annotations.SerializedName;

public class LoginResult {
    /**
     * These fields are public as well as reachable through getters, so other code may read or
     * overwrite them directly.
     */
    @SerializedName("token")
    public String token;
    @SerializedName("settings")
    public Settings settings;

    public LoginResult(
            String token,
            Settings settings
    ) {
        this.token = token;
        this.settings = settings;
    }

    public String getToken() {
        return token;
    }

    public Settings getSettings() {
        return settings;
    }

    public final static class Settings {
        @SerializedName("station")
        private Station station;
        private Settings(Station station) {
            this.station = station;
        }

        public Station getStation() {
            return station;
        }

        public final static class Station {
            @SerializedName("callsign")
            private String callsign;

            private Station(String callsign) {
                this.callsign = callsign;
            }

            public String getCallsign() {
                return callsign;
            }
        }
    }
}
