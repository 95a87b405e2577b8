/*
 * Gathers the small UI helpers that the panels and the desktop view rely on. The objects hold no
 * state of their own; Tooltip keeps its popover on the component itself. StateChangeListener is a
 * plain list of callbacks, each called with one fixed source.
 */
package com.melrelix.web.util

import com.melrelix.core.Name
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.ComponentUtil
import com.vaadin.flow.component.Html
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.notification.Notification
import com.vaadin.flow.component.notification.NotificationVariant
import com.vaadin.flow.component.popover.Popover
import com.vaadin.flow.component.popover.PopoverPosition
import com.vaadin.flow.component.treegrid.TreeGrid

object Intl {
    /**
     * The pattern goes to String.format unchanged, so a literal % in a message must be written as
     * %%.
     */
    fun format(pattern: String, vararg args: Any?): String = String.format(pattern, *args)
}

object Notify {
    fun error(text: String) = show(text, NotificationVariant.LUMO_ERROR)

    /** A fault of the program rather than of the user's input. */
    fun internal(text: String) = show(Intl.format("Internal error: %1\$s", text), NotificationVariant.LUMO_CONTRAST)

    /**
     * Closes only notifications that are direct children of the current UI, and does nothing when
     * there is no current UI.
     */
    fun closeAll() = UI.getCurrent()?.children?.forEach { (it as? Notification)?.close() }

    /**
     * Every notification stays for 5000 ms at top centre.
     */
    private fun show(text: String, variant: NotificationVariant) =
        Notification.show(text, 5000, Notification.Position.TOP_CENTER).addThemeVariants(variant)
}

/** A hover popover whose text may hold HTML; a second call on a component replaces the first. */
object Tooltip {
    fun set(component: Component, text: String) {
        // The previous popover is detached from the component first, so two popovers never open on
        // one component.
        ComponentUtil.getData(component, Popover::class.java)?.target = null
        // Html needs a single root element, hence the wrapping div; the text is inserted as
        // markup.
        val popover = Popover(Html("<div>$text</div>")).apply {
            target = component
            position = PopoverPosition.END
            isOpenOnHover = true
            isOpenOnClick = false
            isOpenOnFocus = false
        }
        ComponentUtil.setData(component, Popover::class.java, popover)
    }
}

object DragDrop {
    /** Makes the tree's rows draggable, carrying the name's path as text. */
    fun <T> createTreeSource(tree: TreeGrid<T>, @Suppress("UNUSED_PARAMETER") type: Class<T>) {
        tree.isRowsDraggable = true
        tree.setDragDataGenerator("text") { it.toString() }
    }
}

interface HasName {
    fun createName(group: Name)
}

class StateChangeListener(private val source: Any) {
    private val listeners = mutableListOf<(Any) -> Unit>()

    fun add(listener: (Any) -> Unit) {
        listeners += listener
    }

    /**
     * Calls the listeners in the order they were added, each with the source given at
     * construction.
     */
    fun stateChanged() = listeners.forEach { it(source) }
}
