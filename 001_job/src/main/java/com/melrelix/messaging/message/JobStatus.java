package com.melrelix.messaging.message;

import org.json.JSONObject;

/** {@link JobStatus} whether a job runs, and how its last run ended. */
public class JobStatus {
    /** {@link Result} - how a run ended. */
    public enum Result { SUCCESS, FAILURE }

    private final boolean active;
    private final Result result;

    /** {@link JobStatus#JobStatus(JSONObject)} reads {@code {"active", "result"}}. */
    public JobStatus(JSONObject json) {
        active = json.optBoolean("active");
        result = json.optEnum(Result.class, "result");
    }

    /** @return true while running. */
    public boolean isActive() {
        return active;
    }

    /** @return the last run's {@link Result}, null if none. */
    public Result getResult() {
        return result;
    }
}
