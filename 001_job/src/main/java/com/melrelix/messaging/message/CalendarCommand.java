package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.messaging.message.calendar.Calendar;

/** {@link CalendarCommand} creates or deletes a calendar. */
public class CalendarCommand extends Command {
    /** {@link Action} - what to do. */
    public enum Action { CREATE, DELETE }

    /** {@link CalendarCommand#CalendarCommand(Calendar, Action)}. */
    public CalendarCommand(Calendar calendar, Action action) {
        super("calendar", action, "calendar", calendar.toJSON());
    }

    /** {@link CalendarCommand#CalendarCommand(Name, Action)}. */
    public CalendarCommand(Name name, Action action) {
        super("calendar", action, "name", name.toString());
    }
}
