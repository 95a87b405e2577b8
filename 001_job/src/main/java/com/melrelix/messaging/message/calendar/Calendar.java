package com.melrelix.messaging.message.calendar;

import com.melrelix.core.Name;
import com.melrelix.messaging.proto.ProtoCalendar;
import com.google.protobuf.InvalidProtocolBufferException;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** {@link Calendar} a named set of dates ({@code yyyy-MM-dd}). */
public class Calendar {
    private Name name = Name.ROOT;
    private final List<LocalDate> dates = new ArrayList<>();

    /** @return the {@link Name}. */
    public Name getName() {
        return name;
    }

    /** Sets the {@link Name}. */
    public Calendar setName(Name name) {
        this.name = name;
        return this;
    }

    /** @return the dates. */
    public List<LocalDate> getDates() {
        return dates;
    }

    /** @return the calendar as a proto builder. */
    public ProtoCalendar.Calendar.Builder toProto() {
        ProtoCalendar.Calendar.Builder builder = ProtoCalendar.Calendar.newBuilder().setName(name.toProto());
        dates.forEach(date -> builder.addDates(date.toString()));
        return builder;
    }

    /** Reads the calendar from proto data. */
    public Calendar fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoCalendar.Calendar proto = ProtoCalendar.Calendar.parseFrom(data);
        name = Name.parse(proto.getName());
        dates.clear();
        proto.getDatesList().forEach(date -> dates.add(LocalDate.parse(date)));
        return this;
    }

    /** @return the calendar as JSON {@code {"name", "dates"}}. */
    public JSONObject toJSON() {
        JSONArray array = new JSONArray();
        dates.forEach(date -> array.put(date.toString()));
        return new JSONObject().put("name", name.toString()).put("dates", array);
    }

    /** Reads the calendar from JSON. */
    public Calendar fromJSON(JSONObject json) {
        name = Name.parse(json.getString("name"));
        dates.clear();
        json.optJSONArray("dates", new JSONArray()).forEach(date -> dates.add(LocalDate.parse(date.toString())));
        return this;
    }
}
