/*
 * Shows a calendar's name and dates read-only, and builds the form that creates a calendar under a
 * group. Save checks the name and every non-blank date line before sending a single create
 * command. The first bad input shows an error and sends nothing.
 */
package com.melrelix.web.panel

import com.melrelix.core.Name
import com.melrelix.messaging.message.CalendarCommand
import com.melrelix.messaging.message.calendar.Calendar
import com.melrelix.web.component.Icon
import com.melrelix.web.util.HasName
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Notify
import com.vaadin.flow.component.textfield.TextArea
import com.vaadin.flow.component.textfield.TextField
import java.time.LocalDate

class CalendarPanel : AbstractPanel(Intl.format("Calendar"), Icon.CALENDAR, Intl.format("No calendar selected")), HasName {
    override fun show(name: Name) {
        // With no data or no such calendar the panel keeps its empty text, since the value setter
        // cleared it first.
        val calendar = data?.calendars?.get(name) ?: return
        showFields(Intl.format("Name") to name.toString(), Intl.format("Dates") to calendar.dates.joinToString("\n"))
    }

    /** A form for a new calendar in the group, one yyyy-MM-dd date a line. */
    override fun createName(group: Name) {
        val name = TextField(Intl.format("Name"))
        val dates = TextArea(Intl.format("Dates (yyyy-MM-dd, one a line)"))
        showForm(name, dates) {
            // childName reports a bad name itself, so Save just stops.
            val calendar = Calendar().setName(childName(group, name.value) ?: return@showForm)
            for (line in dates.value.lines().filter { it.isNotBlank() }) {
                calendar.dates += try {
                    LocalDate.parse(line.trim())
                } catch (e: Exception) {
                    // Lines are trimmed before parsing, and any parse failure aborts the whole
                    // save.
                    return@showForm Notify.error(Intl.format("Invalid date '%1\$s'", line))
                }
            }
            create(CalendarCommand(calendar, CalendarCommand.Action.CREATE), calendar.name)
        }
    }
}
