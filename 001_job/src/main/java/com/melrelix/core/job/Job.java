package com.melrelix.core.job;

import com.melrelix.core.Diff;
import com.melrelix.core.EnumMap;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** {@link Job} the base of all jobs: a name, a mode, properties and actions. */
public abstract class Job {
    /** {@link Mode} - whether the job may run. */
    public enum Mode {
        /** {@link Mode#ENABLED} */
        ENABLED,
        /** {@link Mode#DISABLED} */
        DISABLED;

        private static final EnumMap<Mode, ProtoJob.Job.Mode> modeMap = new EnumMap<>(Mode.class, ProtoJob.Job.Mode.class);
    }

    /** {@link Action} - what may be done to a job. */
    public enum Action {
        /** {@link Action#START} */
        START,
        /** {@link Action#KILL} */
        KILL
    }

    /** {@link Type} - the kinds of job. */
    public enum Type {
        /** {@link URLJob} */
        URL(URLJob::new);

        private final Supplier<Job> factory;

        Type(Supplier<Job> factory) {
            this.factory = factory;
        }
    }

    private Name name = Name.ROOT;
    private Mode mode = Mode.ENABLED;
    private final List<Property> properties = new ArrayList<>();
    private final Set<Action> actions = EnumSet.noneOf(Action.class);

    /** {@link Job#Job()} creates an empty job. */
    protected Job() {}

    /** {@link Job#Job(Job)} copies name, mode and properties. */
    protected Job(Job job) {
        name = job.name;
        mode = job.mode;
        properties.addAll(job.properties);
    }

    /** {@link Job#Job(Name)} creates a named job. */
    protected Job(Name name) {
        this.name = name;
    }

    /** {@link Job#Job(Name, PropertyDefaults)} creates a named job in a group with defaults. */
    protected Job(Name name, PropertyDefaults defaults) {
        this(name);
    }

    /** @return the {@link Type}. */
    public abstract Type getType();

    /** @return the {@link Name}. */
    public Name getName() {
        return name;
    }

    /** @return the {@link Mode}. */
    public Mode getMode() {
        return mode;
    }

    /** @return the properties. */
    public List<Property> getProperties() {
        return properties;
    }

    /** @return the properties of that type. */
    public List<Property> getProperties(Property.Type type) {
        List<Property> list = new ArrayList<>();
        for (Property property : properties) {
            if (property.getType() == type) list.add(property);
        }
        return list;
    }

    /** Replaces the property of the same name and type, else adds it. */
    public Job setProperty(Property property) {
        for (int i = 0; i < properties.size(); i++) {
            Property p = properties.get(i);
            if (p.getType() == property.getType() && p.getName().equals(property.getName())) {
                properties.set(i, property);
                return this;
            }
        }
        properties.add(property);
        return this;
    }

    /** Adds an {@link Action} the job supports. */
    protected void addAction(Action action) {
        actions.add(action);
    }

    /** @return the type of new properties. */
    public Property.Type getDefaultPropertyType() {
        return Property.Type.VARIABLE;
    }

    /** @return the supported property types. */
    public List<Property.Type> getPropertyTypes() {
        return List.of(Property.Type.VARIABLE);
    }

    /** @return true if the job only echoes. */
    public boolean isEchoJob() {
        return false;
    }

    /** @return why the job cannot be enabled, null if it can. */
    public String canEnableReason() {
        return null;
    }

    /** @return the proto message type. */
    public int getMessageType() {
        return getClass().getName().hashCode();
    }

    /** Expands the property values. */
    protected Job expand(VariableFormatter formatter) {
        properties.replaceAll(p -> new Property(p.getName(), formatter.expand(p.getValue()), p.getType(), p.isSecret()));
        return this;
    }

    /** Expands the job with its own VARIABLE properties. */
    public Job expand() {
        Map<String, String> variables = new HashMap<>();
        getProperties(Property.Type.VARIABLE).forEach(p -> variables.put(p.getName(), p.getValue()));
        return expand(new VariableFormatter(variables));
    }

    /** @return the diff(s) with another job, empty if there are none. */
    public JSONObject diff(Job that, boolean showSecrets) {
        JSONObject diffs = new JSONObject();
        JSONObject json = toJSON(showSecrets);
        JSONObject other = that.toJSON(showSecrets);
        for (String key : new String[] {"name", "type", "mode", "properties"}) {
            JSONArray diff = Diff.diff(json.get(key), other.get(key));
            if (diff.length() > 0) diffs.put(key, diff);
        }
        return diffs;
    }

    /** @return the job as JSON. */
    public JSONObject toJSON(boolean showSecrets) {
        JSONArray array = new JSONArray();
        properties.forEach(p -> array.put(p.toJSON(showSecrets)));
        return new JSONObject().put("name", name.toString()).put("type", getType().name()).put("mode", mode.name())
                .put("properties", array);
    }

    /** Reads the job from JSON. */
    public Job fromJSON(JSONObject json) {
        name = Name.parse(json.getString("name"));
        mode = Mode.valueOf(json.optString("mode", Mode.ENABLED.name()));
        properties.clear();
        JSONArray array = json.optJSONArray("properties", new JSONArray());
        for (int i = 0; i < array.length(); i++) {
            properties.add(Property.fromJSON(array.getJSONObject(i)));
        }
        return this;
    }

    /** @return the job as a proto builder. */
    public ProtoJob.Job.Builder toProto() {
        return toProto(false);
    }

    /** @return the job as a proto builder, without properties in summary mode. */
    public ProtoJob.Job.Builder toProto(boolean summary) {
        ProtoJob.Job.Builder builder = ProtoJob.Job.newBuilder().setName(name.toProto())
                .setMessageType(getMessageType()).setMode(Mode.modeMap.getB(mode));
        if (!summary) {
            for (Property p : properties) {
                builder.addProperties(ProtoJob.Property.newBuilder().setName(p.getName()).setValue(p.getValue())
                        .setType(p.getType().name()).setSecret(p.isSecret()));
            }
        }
        return builder;
    }

    /** Reads the job from proto data. */
    public Job fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoJob.Job proto = ProtoJob.Job.parseFrom(data);
        name = Name.parse(proto.getName());
        mode = Mode.modeMap.getA(proto.getMode());
        properties.clear();
        for (ProtoJob.Property p : proto.getPropertiesList()) {
            properties.add(new Property(p.getName(), p.getValue(), Property.Type.valueOf(p.getType()), p.getSecret()));
        }
        return this;
    }

    /** @return the job of the proto data, of its own subclass. */
    public static Job parseFromProto(byte[] data) throws InvalidProtocolBufferException {
        int messageType = ProtoJob.Job.parseFrom(data).getMessageType();
        for (Type type : Type.values()) {
            Job job = type.factory.get();
            if (job.getMessageType() == messageType) return job.fromProto(data);
        }
        throw new InvalidProtocolBufferException("Unknown job message type " + messageType);
    }

    /** @return the job of the JSON, of its own subclass. */
    public static Job parseFromJSON(JSONObject json) {
        return Type.valueOf(json.getString("type")).factory.get().fromJSON(json);
    }
}
