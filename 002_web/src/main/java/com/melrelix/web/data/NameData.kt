/*
 * Holds one session's view of the server. A single list call fills maps of jobs, calendars,
 * property sets, ACLs and statuses, and the tree of names is built from them. The class also
 * tracks the current selection and its listeners. Panels run commands through executeCommand, so a
 * success rebuilds everything, and then call select, which notifies the listeners in the order
 * they were added. Rights come from the ACL map by walking up the group chain.
 */
package com.melrelix.web.data

import com.melrelix.core.Name
import com.melrelix.core.Property
import com.melrelix.core.PropertyDefaults
import com.melrelix.core.job.Job
import com.melrelix.messaging.CommandConnection
import com.melrelix.messaging.message.ACL
import com.melrelix.messaging.message.Command
import com.melrelix.messaging.message.JobStatus
import com.melrelix.messaging.message.calendar.Calendar
import com.vaadin.flow.data.provider.hierarchy.TreeData
import com.vaadin.flow.data.provider.hierarchy.TreeDataProvider
import org.json.JSONObject

/**
 * The names of the server's jobs, calendars and property sets, and their groups, as a tree; it
 * loads the server's list again after each successful command.
 */
class NameData(val connection: CommandConnection) : TreeDataProvider<Name>(TreeData()) {
    enum class Type(val label: String) {
        GROUP("group"), JOB("job"), CALENDAR("calendar"), PROPERTY("properties"), ACL("ACL")
    }

    data class Selected(val name: Name?, val type: Type?, val isFromExplorer: Boolean) {
        val isComplete get() = name != null && type != null
    }

    fun interface SelectListener {
        fun nameSelected(selected: Selected)
    }

    /** The rows the tree shows: `/` and the children of each expanded name. */
    inner class TreeState {
        /**
         * Kept only here; expand and collapse leave the tree data alone and change only what
         * getIndex counts.
         */
        private val expanded = mutableSetOf<Name>()

        fun expand(name: Name) = expanded.add(name)

        fun collapse(name: Name) = expanded.remove(name)

        /**
         * Gives the row as if the tree were drawn. For example, with / and /ops expanded and /ops
         * holding a then b, the rows are /, /ops, /ops/a, /ops/b, so /ops/b is 3. A name under a
         * collapsed group gives null.
         */
        fun getIndex(name: Name): Int? = rows(Name.ROOT).indexOf(name).takeIf { it >= 0 }

        private fun rows(name: Name): List<Name> = listOf(name) +
            if (name in expanded) treeData.getChildren(name).flatMap { rows(it) } else listOf()
    }

    val jobs = mutableMapOf<Name, Job>()
    val calendars = mutableMapOf<Name, Calendar>()
    val properties = mutableMapOf<Name, List<Property>>()
    val acls = mutableMapOf<Name, List<ACL>>()
    private val statuses = mutableMapOf<Name, JobStatus>()
    val treeState = TreeState()
    var selected = Selected(null, null, false)
        private set
    private val listeners = mutableListOf<SelectListener>()

    init {
        // Loads at construction, so creating a NameData makes a list call and throws whatever that
        // call throws.
        load()
    }

    private fun load() {
        val list = connection.list()
        jobs.clear()
        // Each item is keyed by its parsed name; a later entry with the same name replaces an
        // earlier one.
        list.getJSONArray("jobs").forEach { Job.parseFromJSON(it as JSONObject).let { job -> jobs[job.name] = job } }
        calendars.clear()
        list.getJSONArray("calendars").forEach { Calendar().fromJSON(it as JSONObject).let { c -> calendars[c.name] = c } }
        properties.clear()
        // Each value must be a JSON array here, since the cast to Iterable fails otherwise.
        readMap(list, "properties") { properties[it.first] = (it.second as Iterable<*>).map { p -> Property.fromJSON(p as JSONObject) } }
        acls.clear()
        readMap(list, "acls") { acls[it.first] = (it.second as Iterable<*>).map { a -> ACL(a as JSONObject) } }
        statuses.clear()
        readMap(list, "statuses") { statuses[it.first] = JobStatus(it.second as JSONObject) }
        // Sorted, so parents precede children and siblings follow Name order.
        val names = sortedSetOf<Name>()
        (jobs.keys + calendars.keys + properties.keys + connection.user.home).forEach {
            var name: Name? = it
            // add returns false for a name already present, which ends the climb early, because
            // that name's groups were added when it was first seen.
            while (name != null && names.add(name)) name = name.group
        }
        treeData.clear()
        // A group's path is a prefix of its members' paths, so it is added before them.
        names.forEach { treeData.addItem(it.group, it) }
        refreshAll()
    }

    /**
     * Calls put once per key, with the key parsed as a Name and paired with the raw JSON value.
     */
    private fun readMap(list: JSONObject, key: String, put: (Pair<Name, Any>) -> Unit) =
        list.getJSONObject(key).let { map -> map.keySet().forEach { put(Name.parse(it) to map.get(it)) } }

    fun <T : Command> executeCommand(cmd: T): T {
        connection.execute(cmd)
        // Only a success reloads. A failure keeps the old data, and the caller reads the message
        // from the returned command's result.
        if (cmd.result.wasSuccess()) load()
        return cmd
    }

    fun select(name: Name, type: Type? = null, fromExplorer: Boolean = false) {
        // With no type given, it is derived by getType, which gives null for a name not in the
        // tree.
        selected = Selected(name, type ?: getType(name), fromExplorer)
        listeners.forEach { it.nameSelected(selected) }
    }

    fun addSelectListener(listener: SelectListener) {
        listeners += listener
    }

    /**
     * A job or calendar name is also a tree node, so those two are tested before group.
     */
    fun getType(name: Name) = when {
        isJob(name) -> Type.JOB
        isCalendar(name) -> Type.CALENDAR
        isGroup(name) -> Type.GROUP
        else -> null
    }

    fun isJob(name: Name) = name in jobs

    fun isCalendar(name: Name) = name in calendars

    /**
     * A name that holds only a property set or ACL counts as a group too.
     */
    fun isGroup(name: Name) = treeData.contains(name) && !isJob(name) && !isCalendar(name)

    fun hasProperty(name: Name) = name in properties

    fun hasACL(name: Name) = name in acls

    fun getStatus(name: Name) = statuses[name]

    fun canWrite(name: Name) = permits(name, ACL.Permission.WRITE)

    fun canDelete(name: Name) = permits(name, ACL.Permission.DELETE)

    /** The nearest ACLs at or above the name decide; with none, all is permitted. */
    private fun permits(name: Name, permission: ACL.Permission): Boolean {
        var n: Name? = name
        while (n != null) {
            // The first level that has an ACL list decides, and higher levels are never consulted.
            // If no entry matches, including when the list is empty, the answer is false.
            acls[n]?.let { list -> return list.any { connection.user.hasRole(it.userRole) && it.permits(permission) } }
            n = n.group
        }
        return true
    }

    /**
     * Checks only whether the name is already in the tree, not the user's rights.
     */
    fun canCreate(name: Name) = !treeData.contains(name)

    /** The next name in its group, else the previous, else the group. */
    fun getSibling(name: Name): Name {
        val group = name.group ?: return Name.ROOT
        val siblings = treeData.getChildren(group)
        // index is -1 for a name that is not a child, so getOrNull(0) yields the first sibling.
        // With siblings a, b, c, the call gives b for a and b for c.
        val index = siblings.indexOf(name)
        return siblings.getOrNull(index + 1) ?: siblings.getOrNull(index - 1) ?: group
    }

    /**
     * Built fresh on each call from the whole property map, so it reflects the last load.
     */
    fun getDefaults(group: Name) = PropertyDefaults(group, properties)
}
