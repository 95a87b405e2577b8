package com.melrelix.messaging.message;

import org.json.JSONObject;

/** {@link Command} a request to the server, and its {@link Result} once executed. */
public abstract class Command {
    /** The request JSON. */
    protected final JSONObject json;
    private Result result;

    /** {@link Command#Command(String, Enum, String, Object)} a request on the named item. */
    protected Command(String request, Enum<?> action, String key, Object value) {
        json = new JSONObject().put("request", request).put("action", action.name()).put(key, value);
    }

    /** @return the request JSON. */
    public JSONObject toJSON() {
        return json;
    }

    /** @return the {@link Result}, null until executed. */
    public Result getResult() {
        return result;
    }

    /** Sets the {@link Result}. */
    public void setResult(Result result) {
        this.result = result;
    }
}
