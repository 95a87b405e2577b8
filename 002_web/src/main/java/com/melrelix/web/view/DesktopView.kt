/*
 * Builds the whole page from what the session holds; build runs on creation, after login and after
 * logout, and clears the layout each time. The connection lives in the session under its class, so
 * a page reload reuses it. Splitter positions are saved in the session too and reapplied on the
 * next build. Each build creates one NameData that the four panels share, and the explorer gets
 * references to the other panels and to this view.
 */
package com.melrelix.web.view

import com.melrelix.messaging.CommandConnection
import com.melrelix.web.component.ConfirmDialog
import com.melrelix.web.component.ScreenLock
import com.melrelix.web.component.SplitPanel
import com.melrelix.web.data.NameData
import com.melrelix.web.panel.CalendarPanel
import com.melrelix.web.panel.ExplorerPanel
import com.melrelix.web.panel.JobPanel
import com.melrelix.web.panel.PropertiesPanel
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Notify
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.dependency.StyleSheet
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.login.LoginForm
import com.vaadin.flow.component.orderedlayout.FlexComponent
import com.vaadin.flow.component.orderedlayout.HorizontalLayout
import com.vaadin.flow.component.orderedlayout.VerticalLayout
import com.vaadin.flow.router.Route
import com.vaadin.flow.server.VaadinSession
import java.io.IOException

/** The desktop: a login form without a connection in the session, else the four panels under a screen lock. */
@Route("")
@StyleSheet("context://styles.css")
class DesktopView : VerticalLayout() {
    /**
     * This is set only by a build that has a connection. Calling logout(true) before such a build
     * throws UninitializedPropertyAccessException when Cancel tries to rearm the lock.
     */
    private lateinit var screenLock: ScreenLock
    private var panels = listOf<Component>()
    /**
     * Read on each use, so it is the session of the current request.
     */
    private val session get() = VaadinSession.getCurrent()

    /** The splitter positions kept in the session. */
    private class Splitters(val positions: List<Double>)

    init {
        setSizeFull()
        isPadding = false
        build()
    }

    private fun build() {
        removeAll()
        // With no connection in the session, build shows the login form and stops.
        val connection = session.getAttribute(CommandConnection::class.java) ?: return showLogin()
        val explorer = ExplorerPanel()
        val jobPanel = JobPanel()
        val calendarPanel = CalendarPanel()
        val propertiesPanel = PropertiesPanel()
        explorer.desktopView = this
        explorer.jobPanel = jobPanel
        explorer.calendarPanel = calendarPanel
        explorer.propertiesPanel = propertiesPanel
        panels = listOf(explorer, jobPanel, calendarPanel, propertiesPanel)
        val data = NameData(connection)
        // Because all four panels share one NameData, a successful command from any panel reloads
        // the data they all read.
        listOf(jobPanel, calendarPanel, propertiesPanel, explorer).forEach { it.data = data }

        val split = SplitPanel()
        panels.forEach { split.add(it) }
        // Positions are reapplied by index, so they assume the same panel order as when they were
        // saved.
        session.getAttribute(Splitters::class.java)?.positions?.forEachIndexed { i, p -> split.panels[i].setSplitterPosition(p) }
        // Each splitter change stores a fresh snapshot of every panel's position.
        split.listeners.add { session.setAttribute(Splitters::class.java, Splitters(split.panels.map { it.splitterPosition })) }

        screenLock = ScreenLock(this)
        val user = connection.user
        // The lock message names the logged-in user.
        val lock = Button(Intl.format("Lock")) { screenLock.show(connection, Intl.format("Locked by %1\$s", user.name)) }
        add(HorizontalLayout(Span(user.name), lock).apply {
            addClassName("bc-top-bar")
            defaultVerticalComponentAlignment = FlexComponent.Alignment.CENTER
        }, split, screenLock)
        setFlexGrow(1.0, split)
    }

    private fun showLogin() {
        val login = LoginForm().apply { isForgotPasswordButtonVisible = false }
        login.addLoginListener { e ->
            val connection = try {
                CommandConnection(e.username).connect()
            } catch (ex: IOException) {
                login.isEnabled = true
                return@addLoginListener Notify.error(Intl.format("Cannot reach the server: %1\$s", ex.message))
            }
            // On success the connection is stored in the session and build shows the desktop. On
            // refusal the connection is closed, so no unauthenticated connection stays open.
            if (connection.authenticate(e.password)) {
                session.setAttribute(CommandConnection::class.java, connection)
                build()
            } else {
                connection.close()
                login.isError = true
                login.isEnabled = true
            }
        }
        add(login)
        setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, login)
    }

    /** Marks the panel as selected and unmarks the others. */
    fun selectPanel(panel: Component) = panels.forEach { it.element.classList.set("bc-selected", it == panel) }

    /** Closes the connection and shows the login form; with confirm, asks first and rearms the lock on Cancel. */
    fun logout(confirm: Boolean) {
        if (confirm) {
            val dialog = ConfirmDialog(Intl.format("Log out?"))
            // Acts only when the dialog closes. OK recurses with confirm false to do the logout;
            // Cancel or any other close rearms the screen lock.
            dialog.addOpenedChangeListener { if (!it.isOpened) if (dialog.isConfirmed) logout(false) else screenLock.rearm() }
            return dialog.open()
        }
        // The connection and the lock state are both removed, so build finds no connection and
        // shows the login form.
        session.getAttribute(CommandConnection::class.java)?.close()
        session.setAttribute(CommandConnection::class.java, null)
        session.setAttribute(ScreenLock.State::class.java, null)
        build()
    }
}
