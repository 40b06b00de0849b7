/*
 * Holds the parsed reply to a location report. A qth object carries two locator strings and a
 * fields block with a list of titles and a list of values. Callers reach the nested data through
 * getQth, then use the locator getters or getFields.
 */
package com.ixrevik.qthnow.network;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LocationResult {
    @SerializedName("qth")
    private Qth qth;

    public LocationResult(
            Qth qth
    ) {
        this.qth = qth;
    }

    public Qth getQth() {
        return qth;
    }

    public final static class Qth {
        @SerializedName("fields")
        @Expose
        private Fields fields;
        @SerializedName("loc")
        @Expose
        private String loc;
        @SerializedName("loc8")
        @Expose
        private String loc8;

        /**
         * The constructor is private, so only reflection-based code such as Gson's deserializer
         * builds Qth objects. Its parameters take loc8 before loc.
         */
        private Qth(
                Fields fields,
                String loc8,
                String loc
        ) {
            this.fields = fields;
            this.loc = loc;
            this.loc8 = loc8;
        }

        /**
         * Returns an empty string instead of null when the JSON had no loc, so callers can use the
         * result without a null check; getFields and getQth give no such default.
         */
        public String getLoc() {
            return loc != null ? loc : "";
        }

        public String getLoc8() {
            return loc8 != null ? loc8 : "";
        }

        public Fields getFields() {
            return fields;
        }

        public final static class Fields {
            @SerializedName("titles")
            @Expose
            private List<String> titles;
            @SerializedName("values")
            @Expose
            private List<String> values;

            private Fields(List<String> titles, List<String> values) {
                this.titles = titles;
                this.values = values;
            }

            /**
             * The list is handed out as stored, not copied, and is null if the JSON lacked the
             * key.
             */
            public List<String> getTitles() {
                return titles;
            }

            public List<String> getValues() {
                return values;
            }
        }
    }
}
