package com.melrelix.messaging.message;

import org.json.JSONObject;

/** {@link Result} the server's answer to a command. */
public class Result {
    private final boolean success;
    private final String message;

    /** {@link Result#Result(JSONObject)} reads an answer. */
    public Result(JSONObject answer) {
        success = answer.getBoolean("success");
        message = answer.optString("message");
    }

    /** @return true if the command succeeded. */
    public boolean wasSuccess() {
        return success;
    }

    /** @return the server's message on failure. */
    public String getMessage() {
        return message;
    }
}
