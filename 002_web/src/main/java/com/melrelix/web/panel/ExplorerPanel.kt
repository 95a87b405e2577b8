/*
 * Shows a Vaadin tree of names from a NameData provider, with a footer menu to add, duplicate and
 * delete the selected item. Selection flows both ways. Clicks in the tree call data.select with
 * fromExplorer set to true. NameData calls back into nameSelected, which expands, selects and
 * scrolls the tree for selections made elsewhere, and then always refreshes the menu buttons.
 * Expand and collapse events are copied into data.treeState. The add buttons need jobPanel,
 * calendarPanel, propertiesPanel and desktopView to be assigned from outside first; without them a
 * click only shows a notification.
 */
package com.melrelix.web.panel

import com.melrelix.core.Name
import com.melrelix.core.job.Job
import com.melrelix.messaging.message.CalendarCommand
import com.melrelix.messaging.message.JobCommand
import com.melrelix.messaging.message.PropertyCommand
import com.melrelix.messaging.message.calendar.Calendar
import com.melrelix.messaging.proto.ProtoJob
import com.melrelix.web.component.ConfirmDialog
import com.melrelix.web.component.Icon
import com.melrelix.web.data.NameData
import com.melrelix.web.data.NameData.SelectListener
import com.melrelix.web.data.NameData.Selected
import com.melrelix.web.data.NameData.Type
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.HasName
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Notify
import com.melrelix.web.util.Tooltip
import com.melrelix.web.view.DesktopView
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.Text
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.contextmenu.HasMenuItems
import com.vaadin.flow.component.contextmenu.MenuItem
import com.vaadin.flow.component.grid.GridVariant
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.menubar.MenuBar
import com.vaadin.flow.component.menubar.MenuBarVariant
import com.vaadin.flow.component.treegrid.TreeGrid

/**
 * The superclass gets a title, an icon and a message for the empty state. SelectListener lets
 * NameData push selection changes into nameSelected.
 */
class ExplorerPanel : AbstractPanel(
    "Jobs/Calendars",
    Icon.HOME,
    Intl.format("Nothing to see here")
), SelectListener {
    private val tree = TreeGrid<Name>().apply {
        setSizeFull()
        addThemeVariants(GridVariant.LUMO_COMPACT, GridVariant.LUMO_NO_ROW_BORDERS)
        // Each row is drawn by getLabel, so icons, status classes and click handlers come from the
        // data at the time the row is rendered.
        addComponentHierarchyColumn { name -> getLabel(name) }

        // Every expand or collapse made in the tree is mirrored into treeState. Events that arrive
        // while data is null are dropped.
        addCollapseListener { e ->
            e.items.forEach { name ->
                data?.treeState?.collapse(name)
            }
        }
        addExpandListener { e ->
            e.items.forEach { name ->
                data?.treeState?.expand(name)
            }
        }
        addSelectionListener { e ->
            if (e.isFromClient) {
                e.firstSelectedItem.ifPresent { selectedName ->
                    data?.select(selectedName, fromExplorer = true)
                }
            }
        }

        // drag and drop
        DragDrop.createTreeSource(this, Name::class.java)
    }

    /**
     * Property initializers and init blocks run in the order they are written, so this block must
     * stay below the tree declaration or tree would still be null here.
     */
    init {
        addLayer(tree)
    }

    /**
     * This is declared before the buttons because their initializers add items to it.
     */
    private val actionsMenu = MenuBar().apply {
        addThemeVariants(MenuBarVariant.LUMO_ICON)
        addFooterItem(this)
    }

    /**
     * The empty label and description mean createMenuItem sets no tooltip or aria-label.
     * updateActionButtons sets the tooltip once something is selected.
     */
    private val addButton = createMenuItem(actionsMenu, Icon.ITEM_CREATE, "", "").apply {
        isEnabled = false
    }
    private val addMenu = addButton.subMenu
    var desktopView: DesktopView? = null
    var jobPanel: JobPanel? = null
    /**
     * The panel field is read when the button is clicked, not when it is built, so it may be
     * assigned after construction.
     */
    private val addJobButton = createMenuItem(addMenu, Icon.JOB, Intl.format("Job"), Intl.format("Add job"))
        .apply {
            addClickListener {
                jobPanel?.let {
                    createName(it)
                } ?: run {
                    Notify.internal("Job panel is unset")
                }
            }
        }
    var calendarPanel: CalendarPanel? = null
    private val addCalendarButton =
        createMenuItem(addMenu, Icon.CALENDAR, Intl.format("Calendar"), Intl.format("Add calendar"))
            .apply {
                addClickListener {
                    calendarPanel?.let {
                        createName(it)
                    } ?: run {
                        Notify.internal("Calendar panel is unset")
                    }
                }
            }
    var propertiesPanel: PropertiesPanel? = null
    private val addPropertiesButton =
        createMenuItem(addMenu, Icon.PROPERTIES, Intl.format("Properties"), Intl.format("Add properties"))
            .apply {
                addClickListener {
                    propertiesPanel?.let {
                        createName(it)
                    } ?: run {
                        Notify.internal("Properties panel is unset")
                    }
                }
            }

    private val duplicateButton = createMenuItem(actionsMenu, Icon.ITEM_COPY, "", Intl.format("Duplicate"))
        .apply {
            isEnabled = false
            addClickListener {
                // Duplicating needs a complete selection. The copy is placed in the same group as
                // the original.
                data?.let { data ->
                    val selected = data.selected
                    if (selected.isComplete) {
                        val name = selected.name
                        val type = selected.type
                        // The suffix is tried until canCreate accepts it: first name_copy, then
                        // name_copy_2, then name_copy_3, and so on. This is because count starts
                        // at 1 and is pre-incremented.
                        var newName = Name.parse(Intl.format("%1\$s_copy", name))
                        var count = 1
                        while (!data.canCreate(newName)) {
                            newName = Name.parse(Intl.format("%1\$s_copy_%2\$d", name, ++count))
                        }
                        // A job copy is rebuilt from its proto with the new name and is forced to
                        // DISABLED mode. A calendar copy only gets the new name. Any other type,
                        // or a name missing from jobs or calendars, gives null and nothing is
                        // sent.
                        val cmd = when (type) {
                            Type.JOB -> {
                                data.jobs[name]?.toProto()?.let {
                                    JobCommand(
                                        Job.parseFromProto(it.setName(newName.toProto()).setMode(ProtoJob.Job.Mode.DISABLED).build().toByteArray()),
                                        JobCommand.Action.CREATE
                                    )
                                }
                            }

                            Type.CALENDAR -> {
                                data.calendars[name]?.toProto()?.let {
                                    CalendarCommand(
                                        Calendar().fromProto(it.setName(newName.toProto()).build().toByteArray()),
                                        CalendarCommand.Action.CREATE
                                    )
                                }
                            }

                            else -> null
                        }
                        // The copy is selected only when the command returns a result that reports
                        // success. A null result does nothing.
                        cmd?.let {
                            data.executeCommand(it).result?.let { res ->
                                if (res.wasSuccess()) {
                                    data.select(newName)
                                }
                            }
                        }
                    }
                }
            }
        }
    private val deleteButton = createMenuItem(actionsMenu, Icon.TRASH, "", Intl.format("Delete"))
        .apply {
            isEnabled = false
            addClickListener {
                data?.let { data ->
                    val selected = data.selected
                    if (selected.isComplete) {
                        val name = selected.name
                        val type = selected.type
                        // Groups and ACLs have no delete command here, so cmd is null for them and
                        // no dialog opens.
                        val cmd = when (type) {
                            Type.JOB -> JobCommand(name, JobCommand.Action.DELETE)
                            Type.CALENDAR -> CalendarCommand(
                                name,
                                CalendarCommand.Action.DELETE
                            )

                            Type.PROPERTY -> PropertyCommand(
                                name,
                                PropertyCommand.Action.DELETE
                            )

                            else -> null
                        }
                        cmd?.let {
                            UI.getCurrent().access {
                                val dialog = ConfirmDialog(
                                    message = Intl.format("Delete %1\$s %2\$s", type?.label, name)
                                )
                                // The command runs only when the dialog closes after being
                                // confirmed. Closing it any other way discards the deletion.
                                dialog.addOpenedChangeListener { evt ->
                                    if (!evt.isOpened && dialog.isConfirmed) {
                                        // The sibling is looked up before the delete runs, while
                                        // the name is still present in data. Selection moves to it
                                        // after a successful delete.
                                        val sibling = data.getSibling(name ?: Name.ROOT)
                                        data.executeCommand(it).result?.let { res ->
                                            if (res.wasSuccess()) {
                                                // Clears the editor panel that matches the deleted
                                                // type so it no longer shows the removed item.
                                                when (type) {
                                                    Type.JOB -> {
                                                        jobPanel?.clear()
                                                    }

                                                    Type.CALENDAR -> {
                                                        calendarPanel?.clear()
                                                    }

                                                    Type.PROPERTY -> {
                                                        propertiesPanel?.clear()
                                                    }

                                                    else -> {}
                                                }
                                                data.select(sibling)
                                            }
                                        }
                                    }
                                }
                                dialog.open()
                            }
                        }
                    }
                }
            }

        }

    /**
     * The order here matters. The provider is set first, then ROOT is expanded. After that, the
     * user's home group is expanded with all its ancestors and selected as a GROUP. The listener
     * is registered last. Inside the setter, data reads back the value just stored in super.data.
     */
    override var data: NameData?
        get() = super.data
        set(value) {
            super.data = value
            tree.dataProvider = value
            tree.expand(Name.ROOT)
            value?.connection?.user?.home?.let {
                expand(it)
                data?.select(it, Type.GROUP, true)
            }
            data?.addSelectListener(this)
        }

    /**
     * Recurses up through the parent groups before expanding the group itself. For a/b/c, it
     * expands a, then a/b, then a/b/c. The recursion stops at a name whose group is null.
     */
    private fun expand(group: Name) {
        group.group?.let { expand(it) }

        tree.expand(group)
    }

    private fun getLabel(name: Name): Div {
        val label = Div().apply {
            addClassName("bc-tree-item")
            // A click on the label selects the row from the server side, so the tree's selection
            // listener ignores it. It then points the job or calendar panel at the name and
            // announces the selection. stopPropagation keeps the browser click from reaching the
            // grid row as well.
            element.addEventListener("click") {
                tree.select(name)
                data?.let { data ->
                    val type = data.getType(name)
                    if (type == Type.JOB) {
                        jobPanel?.value = name
                    } else if (type == Type.CALENDAR) {
                        calendarPanel?.value = name
                    }
                    data.select(name, fromExplorer = true)
                }
            }
                .addEventData("event.stopPropagation()")
        }
        data?.let { data ->
            if (data.isJob(name)) {
                label.add(Icon.JOB.asComponent().apply {
                    // A running job gets a spinning active icon. Otherwise the class comes from
                    // the lowercased result, so a result whose string is X gives bc-state-x. With
                    // no status, the icon is left plain.
                    data.getStatus(name)?.let { status ->
                        if (status.isActive) {
                            element.classList.add("bc-state-active")
                            element.classList.add("fa-spin")
                        } else {
                            element.classList.add("bc-state-${status.result.toString().lowercase()}")
                        }
                    }
                })
            } else if (data.isCalendar(name)) {
                label.add(Icon.CALENDAR.asComponent())
            }
        }

        label.add(Span(name.name))
        data?.let { data ->
            if (data.hasProperty(name)) {
                label.add(Icon.PROPERTIES.asComponent().apply {
                    // Clicking the properties icon selects the same name but with type PROPERTY,
                    // so the properties editor is chosen instead of the job or calendar.
                    element.addEventListener("click") {
                        tree.select(name)
                        propertiesPanel?.value = name
                        data.select(name, Type.PROPERTY, true)
                    }
                        .addEventData("event.stopPropagation()")
                })
            }
            if (data.hasACL(name)) {
                // Clicking the ACL icon selects the name with type ACL. updateActionButtons then
                // disables delete for that selection.
                label.add(Icon.ACLS.asComponent().apply {
                    Tooltip.set(this, getACLTooltip(name))
                    element.addEventListener("click") {
                        tree.select(name)
                        data.select(name, Type.ACL, true)
                    }
                        .addEventData("event.stopPropagation()")
                })
            }
            // A rebuilt label for the current selection re-announces it, with its type. fromExplorer
            // keeps this panel from re-selecting and scrolling.
            if (name == data.selected.name) {
                data.select(name, data.selected.type, fromExplorer = true)
            }
        }
        return label
    }

    /**
     * Builds one line per role. Roles the current user holds are shown in bold. Lines are sorted
     * by role name and joined with HTML breaks. If a role appears more than once, the last ACL
     * wins. With no user or no ACLs the result is an empty string.
     */
    private fun getACLTooltip(name: Name): String {
        val map = mutableMapOf<String, String>()
        val user = data?.connection?.user
        user?.let {
            data?.acls?.get(name)?.forEach { acl ->
                if (it.hasRole(acl.userRole)) {
                    map[acl.userRole] =
                        "<b>${acl.userRole}</b> - ${acl.permissionLabels.joinToString(" ")}"
                } else {
                    map[acl.userRole] = "${acl.userRole} - ${acl.permissionLabels.joinToString(" ")}"
                }
            }
        }
        return map.toSortedMap().values.joinToString("<br>")
    }

    /**
     * The new item goes into the selected name if it is a group. Otherwise it goes into that
     * name's parent, or ROOT if there is none. For example, with job a/b selected, the group is a.
     * Nothing happens when no name is selected.
     */
    private fun <T> createName(panel: T) where T : Component, T : HasName {
        UI.getCurrent().access {
            data?.let { data ->
                data.selected.let { selected ->
                    selected.name?.let { name ->
                        val group = if (data.isGroup(name)) name else name.group ?: Name.ROOT
                        panel.createName(group)
                        desktopView?.let {
                            UI.getCurrent().access {
                                it.selectPanel(panel)
                            }
                        }
                    }

                }

            }
        }
    }

    /**
     * The selection is read first and then applied inside UI.access. Add depends on write
     * permission for the target group. Duplicate also needs the type to be JOB or CALENDAR. Delete
     * needs canDelete, and is refused for GROUP and ACL.
     */
    private fun updateActionButtons() {
        val selectedName = data?.selected?.name
        val selectedType = data?.selected?.type
        UI.getCurrent().access {
            if (selectedName != null && selectedType != null) {
                data?.let { data ->
                    val isGroup = data.isGroup(selectedName)
                    val group = if (isGroup) selectedName else selectedName.group ?: Name.ROOT
                    val canWrite = data.canWrite(group)
                    val canDelete = data.canDelete(selectedName)
                    addButton.isEnabled = canWrite
                    // Properties can only be added to a group that is not itself selected as a
                    // properties entry.
                    if (isGroup && selectedType != Type.PROPERTY) {
                        Tooltip.set(addButton, Intl.format("Add calendar/job/properties to %1\$s", group))
                        addPropertiesButton.isEnabled = true
                    } else {
                        Tooltip.set(addButton, Intl.format("Add calendar/job to %1\$s", group))
                        addPropertiesButton.isEnabled = false
                    }
                    duplicateButton.isEnabled = canWrite && (selectedType == Type.CALENDAR || selectedType == Type.JOB)
                    Tooltip.set(
                        duplicateButton,
                        Intl.format("Duplicate %1\$s %2\$s", selectedType.name.lowercase(), selectedName)
                    )
                    deleteButton.isEnabled =
                        canDelete && selectedType != Type.GROUP && selectedType != Type.ACL
                    // The delete tooltip is only refreshed when deletion is allowed. Otherwise it
                    // keeps its previous text.
                    if (canDelete) {
                        if (selectedType != Type.PROPERTY) {
                            Tooltip.set(
                                deleteButton,
                                Intl.format("Delete %1\$s %2\$s", selectedType.name.lowercase(), selectedName)
                            )
                        } else {
                            Tooltip.set(deleteButton, Intl.format("Delete %1\$s properties", selectedName))
                        }
                    }
                }
            } else {
                // addPropertiesButton is not reset here. It sits in addButton's submenu, and that
                // button is disabled.
                addButton.isEnabled = false
                duplicateButton.isEnabled = false
                deleteButton.isEnabled = false
            }
        }
    }

    /**
     * Builds an icon with an optional text label. The tooltip is set only for items that show an
     * icon alone. The aria-label is set whenever a description is given.
     */
    private fun createMenuItem(
        menu: HasMenuItems,
        icon: Icon,
        label: String,
        description: String
    ): MenuItem {
        val item = Div().apply {
            add(icon.asComponent())
            if (label.isNotBlank()) {
                add(Text(label))
            }
        }
        return menu.addItem(item, null).apply {
            if (description.isNotBlank()) {
                if (label.isBlank()) {
                    Tooltip.set(this, description)
                }
                element.setAttribute("aria-label", description)
            }
        }
    }

    override fun nameSelected(selected: Selected) {
        // Selections that came from this panel are already shown in the tree, so only selections
        // made elsewhere are mirrored here. The parent chain is expanded before selecting, so the
        // row is visible.
        if (!selected.isFromExplorer) {
            selected.name?.let { name ->
                if (!tree.selectedItems.contains(name)) {
                    name.group?.let { expand(it) }
                    tree.select(name)
                }
                // Index 0 skips scrolling. Otherwise the target is clamped at 0, so index 2
                // scrolls to 0 and index 10 scrolls to 7.
                data?.treeState?.getIndex(name)?.let { index ->
                    if (index > 0) {
                        // Optical adjustment.
                        // Scroll 3 rows above the selected element.
                        tree.scrollToIndex((index - 3).coerceAtLeast(0))
                    }
                }

            }
        }
        // The buttons are refreshed for every selection, whatever its source.
        updateActionButtons()
    }
}
