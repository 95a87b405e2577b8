package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.job.Job;

/** {@link JobCommand} creates or deletes a job. */
public class JobCommand extends Command {
    /** {@link Action} - what to do. */
    public enum Action { CREATE, DELETE }

    /** {@link JobCommand#JobCommand(Job, Action)}. */
    public JobCommand(Job job, Action action) {
        super("job", action, "job", job.toJSON(true));
    }

    /** {@link JobCommand#JobCommand(Name, Action)}. */
    public JobCommand(Name name, Action action) {
        super("job", action, "name", name.toString());
    }
}
