/*
 * Gson maps the JSON key resultText onto the public field, which the getter returns.
 */
package com.ixrevik.qthnow.chat;

import com.google.gson.annotations.SerializedName;

public class ChatMessageResult {
    @SerializedName("resultText")
    public String resultText;

    public ChatMessageResult(String resultText) {
        this.resultText = resultText;
    }

    public String getResultText() {
        return resultText;
    }
}
