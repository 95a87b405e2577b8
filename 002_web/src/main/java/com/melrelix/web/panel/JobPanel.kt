/*
 * Shows a URL job's fields read-only, and builds the form that creates a URL job in a group. On
 * Save the job starts from the group's template defaults. Only the fields the user filled in
 * override them: a blank URL, no method or empty content keep the template values. A bad name or
 * URL stops the save before any command is sent.
 */
package com.melrelix.web.panel

import com.melrelix.core.Name
import com.melrelix.core.job.URLJob
import com.melrelix.messaging.message.JobCommand
import com.melrelix.web.component.Icon
import com.melrelix.web.util.HasName
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Notify
import com.vaadin.flow.component.select.Select
import com.vaadin.flow.component.textfield.TextArea
import com.vaadin.flow.component.textfield.TextField
import java.net.URL

class JobPanel : AbstractPanel(Intl.format("Job"), Icon.JOB, Intl.format("No job selected")), HasName {
    override fun show(name: Name) {
        // A job of any other class is not shown, and the panel keeps its empty text.
        val job = data?.jobs?.get(name) as? URLJob ?: return
        showFields(
            Intl.format("Name") to name.toString(),
            Intl.format("URL") to job.url?.toString(),
            Intl.format("Method") to job.method.label,
            Intl.format("Content") to job.content.joinToString("\n")
        )
    }

    /** A form for a new URL job in the group; what is left empty comes from the group's templates. */
    override fun createName(group: Name) {
        val name = TextField(Intl.format("Name"))
        val url = TextField(Intl.format("URL"))
        val method = Select<URLJob.Method>().apply {
            label = Intl.format("Method")
            setItems(*URLJob.Method.values())
            setItemLabelGenerator { it.label }
        }
        val content = TextArea(Intl.format("Content"))
        showForm(name, url, method, content) {
            val jobName = childName(group, name.value) ?: return@showForm
            // As the URL job test shows, the nearer group's templates take precedence, and those
            // it lacks come from higher groups.
            val job = URLJob(jobName, data?.getDefaults(group))
            if (url.value.isNotBlank()) {
                job.setURL(
                    try {
                        URL(url.value)
                    } catch (e: Exception) {
                        // A malformed URL aborts the save and quotes the text back to the user.
                        return@showForm Notify.error(Intl.format("Invalid URL '%1\$s'", url.value))
                    }
                )
            }
            // A method left unselected keeps the template's method, or GET when the template has
            // none or an invalid one.
            method.value?.let { job.setMethod(it) }
            // The check is isNotEmpty, not isNotBlank, so content of only spaces is still set.
            if (content.value.isNotEmpty()) job.setContent(content.value)
            create(JobCommand(job, JobCommand.Action.CREATE), jobName)
        }
    }
}
