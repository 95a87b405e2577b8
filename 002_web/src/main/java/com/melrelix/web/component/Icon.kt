/*
 * Maps the app's item kinds and actions to Vaadin icons, so panels ask for a fresh icon component
 * by role.
 */
package com.melrelix.web.component

import com.vaadin.flow.component.icon.VaadinIcon

enum class Icon(private val icon: VaadinIcon) {
    HOME(VaadinIcon.HOME),
    JOB(VaadinIcon.COG),
    CALENDAR(VaadinIcon.CALENDAR),
    PROPERTIES(VaadinIcon.LIST),
    ACLS(VaadinIcon.LOCK),
    ITEM_CREATE(VaadinIcon.PLUS),
    ITEM_COPY(VaadinIcon.COPY),
    TRASH(VaadinIcon.TRASH);

    fun asComponent() = icon.create()
}
