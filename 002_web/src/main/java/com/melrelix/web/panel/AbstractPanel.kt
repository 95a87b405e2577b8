package com.melrelix.web.panel

import com.melrelix.core.Name
import com.melrelix.messaging.message.Command
import com.melrelix.web.component.Icon
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Notify
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.button.ButtonVariant
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.H4
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.orderedlayout.HorizontalLayout
import com.vaadin.flow.component.orderedlayout.VerticalLayout
import com.vaadin.flow.component.textfield.TextArea

/** A panel: a header with icon and title, a body of layers and a footer; emptyText shows while it has no layer. */
abstract class AbstractPanel(title: String, icon: Icon, emptyText: String) : VerticalLayout() {
    private val empty = Span(emptyText)
    private val body = Div(empty).apply { addClassName("bc-panel-body") }
    private val footer = HorizontalLayout()

    open var data: NameData? = null

    /** The name shown; setting it shows that item, read-only. */
    var value: Name? = null
        set(name) {
            field = name
            clear()
            name?.let { show(it) }
        }

    init {
        addClassName("bc-panel")
        setSizeFull()
        isSpacing = false
        add(HorizontalLayout(icon.asComponent(), H4(title)).apply { addClassName("bc-panel-header") }, body, footer)
        setFlexGrow(1.0, body)
    }

    fun addLayer(layer: Component) {
        empty.isVisible = false
        body.add(layer)
    }

    fun addFooterItem(item: Component) = footer.add(item)

    fun clear() {
        body.removeAll()
        body.add(empty)
        empty.isVisible = true
    }

    protected open fun show(name: Name) {}

    /** Shows the fields read-only. */
    protected fun showFields(vararg fields: Pair<String, String?>) = addLayer(FormLayout().apply {
        fields.forEach { (label, text) -> add(TextArea(label, text.orEmpty(), "").apply { isReadOnly = true }) }
    })

    /** Shows a form of the fields with a Save button that calls save. */
    protected fun showForm(vararg fields: Component, save: () -> Unit) {
        clear()
        addLayer(FormLayout(*fields, Button(Intl.format("Save")) { save() }.apply {
            addThemeVariants(ButtonVariant.LUMO_PRIMARY)
        }))
    }

    /** @return the name of the child of the group, or null after an error for an empty or invalid name. */
    protected fun childName(group: Name, text: String): Name? {
        if (text.matches(Regex("[\\w.-]+"))) return Name.parse("$group/$text")
        Notify.error(Intl.format("Invalid name '%1\$s'", text))
        return null
    }

    /** Sends the command; on success selects and shows the name, else shows the server's message. */
    protected fun create(command: Command, name: Name, type: NameData.Type? = null) {
        val result = data?.executeCommand(command)?.result ?: return
        if (result.wasSuccess()) {
            value = name
            data?.select(name, type)
        } else {
            Notify.error(result.message)
        }
    }
}
