/*
 * Lists a group's property set read-only with secret values masked, and builds the form that
 * creates that set. Each non-blank line must read TYPE name=value. One bad line, or a form with no
 * lines, stops the save before any command goes out.
 */
package com.melrelix.web.panel

import com.melrelix.core.Name
import com.melrelix.core.Property
import com.melrelix.messaging.message.PropertyCommand
import com.melrelix.web.component.Icon
import com.melrelix.web.data.NameData
import com.melrelix.web.util.HasName
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Notify
import com.vaadin.flow.component.textfield.TextArea

class PropertiesPanel :
    AbstractPanel(Intl.format("Properties"), Icon.PROPERTIES, Intl.format("No properties selected")), HasName {
    override fun show(name: Name) {
        val properties = data?.properties?.get(name) ?: return
        showFields(Intl.format("Name") to name.toString(), Intl.format("Properties") to properties.joinToString("\n") {
            "${it.type} ${it.name}=${if (it.isSecret) "****" else it.value}"
        })
    }

    /** A form for the group's own property set, one `TYPE name=value` a line. */
    override fun createName(group: Name) {
        val lines = TextArea(Intl.format("Properties (TYPE name=value, one a line)"))
        showForm(lines) {
            val properties = lines.value.lines().filter { it.isNotBlank() }.map { line ->
                val match = Regex("(\\w+)\\s+([^=\\s]+)=(.*)").matchEntire(line.trim())
                // Uppercasing makes the type case-insensitive. A line that does not match leaves
                // match null, so no type is found and the error path returns, which means match!!
                // is reached only after a match.
                val type = Property.Type.values().find { it.name == match?.groupValues?.get(1)?.uppercase() }
                    ?: return@showForm Notify.error(Intl.format("Invalid property '%1\$s'", line))
                Property(match!!.groupValues[2], match.groupValues[3], type, false)
            }
            if (properties.isEmpty()) return@showForm Notify.error(Intl.format("No properties"))
            create(PropertyCommand(group, properties, PropertyCommand.Action.CREATE), group, NameData.Type.PROPERTY)
        }
    }
}
