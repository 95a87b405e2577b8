package com.melrelix.core.job;

import com.melrelix.core.Name;
import com.melrelix.core.PropertyDefaults;

/** {@link AgentJob} a job that an agent runs on a host. */
public abstract class AgentJob extends Job {
    /** {@link AgentJob#AgentJob()}. */
    protected AgentJob() {
        super();
    }

    /** {@link AgentJob#AgentJob(Job)} copy constructor. */
    protected AgentJob(Job job) {
        super(job);
    }

    /** {@link AgentJob#AgentJob(Name)}. */
    protected AgentJob(Name name) {
        super(name);
    }

    /** {@link AgentJob#AgentJob(Name, PropertyDefaults)}. */
    protected AgentJob(Name name, PropertyDefaults defaults) {
        super(name, defaults);
    }

    /** @return the host the agent runs on. */
    public abstract String getHostName();
}
