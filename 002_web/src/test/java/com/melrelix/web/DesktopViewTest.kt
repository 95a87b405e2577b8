/*
 * Drives the desktop view end to end under Karibu's MockVaadin, against a ServerStub seeded from
 * stubs/data.json and started on a free port. The stub's port is published as MELRELIX_SERVER_PORT
 * before the routes are set up. Most tests log in through the LoginForm, then act through the
 * tree's NameData provider and the MenuBar items. They check the tree, panels, notifications and
 * stored data. Each helper ends with MockVaadin.clientRoundtrip so pending UI work has run before
 * the next assertion.
 */
package com.melrelix.web

import com.github.mvysny.kaributesting.v10.*
import com.melrelix.core.Name
import com.melrelix.messaging.message.calendar.Calendar
import com.melrelix.stub.ServerStub
import com.melrelix.web.component.ConfirmDialog
import com.melrelix.web.component.ScreenLock
import com.melrelix.web.component.SplitPanel
import com.melrelix.web.data.NameData
import com.melrelix.web.panel.JobPanel
import com.melrelix.web.panel.PropertiesPanel
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.ComponentUtil
import com.vaadin.flow.component.HasValue
import com.vaadin.flow.component.Html
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.icon.Icon
import com.vaadin.flow.component.login.LoginForm
import com.vaadin.flow.component.menubar.MenuBar
import com.vaadin.flow.component.popover.Popover
import com.vaadin.flow.component.textfield.PasswordField
import com.vaadin.flow.component.textfield.TextArea
import com.vaadin.flow.component.treegrid.TreeGrid
import com.vaadin.flow.data.renderer.ComponentRenderer
import java.nio.file.Files
import java.nio.file.Path
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class DesktopViewTest {
    @BeforeEach
    fun setUp() {
        // Port 0 lets the socket bind any free port, so runs don't clash over a fixed one; the
        // data path is relative to the web module's working directory.
        val server = ServerStub(JSONObject(Files.readString(Path.of("../stubs/data.json"))), 0)
        // run blocks in an accept loop until the socket closes, so it needs its own thread to let
        // the test go on.
        Thread(server).start()
        // getPort reads the port actually bound, not the 0 that was requested.
        System.setProperty("MELRELIX_SERVER_PORT", "${server.port}")
        MockVaadin.setup(Routes().autoDiscoverViews("com.melrelix.web"))
    }

    @AfterEach
    fun tearDown() = MockVaadin.tearDown()

    /**
     * The user name doubles as the password; the stub accepts the login only when it equals the
     * seeded user's password.
     */
    private fun login(user: String) {
        _get<LoginForm>()._login(user, user)
        MockVaadin.clientRoundtrip()
    }

    private val tree get() = _get<TreeGrid<Name>>()
    private val data get() = tree.dataProvider as NameData
    private val menu get() = _get<MenuBar>().items

    @Suppress("UNCHECKED_CAST")
    private fun label(path: String) = (tree.columns[0].renderer as ComponentRenderer<Component, Name>).createComponent(Name.parse(path))

    /**
     * Selects through the data provider rather than a click; deleteAfterConfirm passes PROPERTY to
     * act on the property set of /ops/web.
     */
    private fun select(path: String, type: NameData.Type? = null) {
        data.select(Name.parse(path), type)
        MockVaadin.clientRoundtrip()
    }

    /**
     * Clicks a top-level menu item by index; with a null confirm no dialog is answered, true
     * presses OK and false presses Cancel, each followed by a round trip.
     */
    private fun click(item: Int, confirm: Boolean? = null) {
        _get<MenuBar>()._click(menu[item])
        MockVaadin.clientRoundtrip()
        confirm?.let { _get<ConfirmDialog>()._get<Button> { text = if (it) "OK" else "Cancel" }._click() }
        MockVaadin.clientRoundtrip()
    }

    @Test
    fun loginShowsTheTree() {
        // The stub answers a wrong password with a failure, which must leave the form in its error
        // state.
        _get<LoginForm>()._login("alice", "wrong")
        assertTrue(_get<LoginForm>().isError)
        login("alice")
        assertEquals(6, data.treeState.getIndex(Name.parse("/ops/web/ping")))
        assertEquals(7, tree._size())
        assertTrue(label("/ops/web/ping")._get<Icon>().classNames.containsAll(listOf("bc-state-active", "fa-spin")))
        assertTrue(label("/ops/reports/daily")._get<Icon>().hasClassName("bc-state-failure"))
        val acl = label("/ops/web")._find<Icon>().last()
        val html = ComponentUtil.getData(acl, Popover::class.java).children.findFirst().get() as Html
        assertEquals("admin - Read Write Delete<br><b>operator</b> - Read Write", html.innerHtml)
        assertEquals(Name.parse("/ops/web"), data.selected.name)
        assertTrue(menu[0].isEnabled)
    }

    @Test
    fun clickShowsItsPanel() {
        login("admin")
        label("/ops/web/ping")._fireDomEvent("click")
        assertEquals("http://localhost:8080/health", _get<JobPanel>()._get<TextArea> { label = "URL" }.value)
        label("/ops/reports")._get<Icon>()._fireDomEvent("click")
        assertEquals("VARIABLE host=reports.local\nPARAMETER key=****", _get<PropertiesPanel>()._get<TextArea> { label = "Properties" }.value)
        select("/ops/web/login")
        assertTrue(tree.isExpanded(Name.parse("/ops/web")) && tree.selectedItems.contains(Name.parse("/ops/web/login")))
    }

    /**
     * Each label may match several components, so the first editable one is taken; the cast
     * assumes that field holds a String.
     */
    private fun save(vararg fields: Pair<String, String>) {
        @Suppress("UNCHECKED_CAST")
        fields.forEach { (label, value) ->
            (_find<Component> { this.label = label }.first { !(it as HasValue<*, *>).isReadOnly } as HasValue<*, String>).value = value
        }
        _get<Button> { text = "Save" }._click()
    }

    @Test
    fun addCreates() {
        login("admin")
        // In the add submenu, item 0 opens the job form with a URL field, item 1 the calendar form
        // and item 2 the properties form.
        _get<MenuBar>()._click(menu[0].subMenu.items[0])
        MockVaadin.clientRoundtrip()
        // An empty name must be rejected with a notification, leaving nothing saved.
        save("Name" to "")
        expectNotifications("Invalid name ''")
        save("Name" to "new", "URL" to "http://localhost/new")
        assertTrue(data.isJob(Name.parse("/ops/new")) && tree.selectedItems.contains(Name.parse("/ops/new")))
        // Saving selects the new item, so /ops is selected again to add the next item under it.
        select("/ops")
        _get<MenuBar>()._click(menu[0].subMenu.items[1])
        MockVaadin.clientRoundtrip()
        save("Name" to "days", "Dates (yyyy-MM-dd, one a line)" to "2027-02-03")
        assertEquals("[2027-02-03]", data.calendars[Name.parse("/ops/days")]?.dates.toString())
        select("/ops")
        _get<MenuBar>()._click(menu[0].subMenu.items[2])
        MockVaadin.clientRoundtrip()
        save("Properties (TYPE name=value, one a line)" to "header Accept=text/plain")
        assertEquals("Accept", data.properties[Name.parse("/ops")]?.single()?.name)
    }

    @Test
    fun duplicateCopies() {
        login("admin")
        // Copying the same job twice yields ping_copy and then ping_copy_2, and the copy is
        // expected in DISABLED mode.
        repeat(2) {
            select("/ops/web/ping")
            click(1)
        }
        assertEquals("DISABLED", data.jobs[Name.parse("/ops/web/ping_copy_2")]?.mode?.name)
        select("/ops/holidays")
        click(1)
        assertEquals(2, (data.calendars[Name.parse("/ops/holidays_copy")] as Calendar).dates.size)
    }

    @Test
    fun deleteAfterConfirm() {
        login("admin")
        select("/ops/holidays")
        // Cancel must keep the calendar; OK deletes it and moves the selection to /ops/reports.
        click(2, false)
        assertTrue(data.isCalendar(Name.parse("/ops/holidays")))
        click(2, true)
        assertFalse(data.isCalendar(Name.parse("/ops/holidays")))
        assertEquals(Name.parse("/ops/reports"), data.selected.name)
        label("/ops/web/ping")._fireDomEvent("click")
        MockVaadin.clientRoundtrip()
        // Deleting the job moves the selection to /ops/web/login and leaves the job panel without
        // its text area.
        click(2, true)
        assertEquals(Name.parse("/ops/web/login"), data.selected.name)
        _get<JobPanel>()._expectNone<TextArea>()
        select("/ops/web", NameData.Type.PROPERTY)
        click(2, true)
        assertFalse(data.hasProperty(Name.parse("/ops/web")))
    }

    @Test
    fun aclsEnableActions() {
        // With alice's ACLs a job may be duplicated but not deleted, and on /ops/holidays neither
        // add nor duplicate is allowed.
        login("alice")
        select("/ops/web/ping")
        assertTrue(menu[1].isEnabled)
        assertFalse(menu[2].isEnabled)
        select("/ops/holidays")
        assertFalse(menu[0].isEnabled || menu[1].isEnabled)
    }

    private fun unlock(password: String) {
        _get<PasswordField>().value = password
        _get<Button> { text = "Unlock" }._click()
        MockVaadin.clientRoundtrip()
    }

    @Test
    fun lockAndUnlock() {
        login("admin")
        _get<Button> { text = "Lock" }._click()
        MockVaadin.clientRoundtrip()
        assertTrue(_get<ScreenLock>().isVisible)
        _get<ScreenLock>()._get<com.vaadin.flow.component.html.Span> { text = "Locked by admin" }
        unlock("wrong")
        expectNotifications("Incorrect password")
        // The lock must survive a page reload.
        UI.getCurrent().page.reload()
        assertTrue(_get<ScreenLock>().isVisible)
        // Counting the failure before the reload, this makes three, which brings up the
        // too-many-failures dialog; Cancel keeps the lock on top at z-index 1000.
        repeat(2) { unlock("wrong") }
        expectNotifications("Incorrect password", "Too many password failures")
        _get<ConfirmDialog>()._get<Button> { text = "Cancel" }._click()
        MockVaadin.clientRoundtrip()
        assertEquals("1000", _get<ScreenLock>().style["z-index"])
        unlock("admin")
        _expectNone<ScreenLock>()
        _get<Button> { text = "Lock" }._click()
        MockVaadin.clientRoundtrip()
        // After a successful unlock the count starts over, so two failures give only two
        // incorrect-password notices.
        repeat(2) { unlock("wrong") }
        expectNotifications("Incorrect password", "Incorrect password")
        _get<Button> { text = "or Log out" }._click()
        MockVaadin.clientRoundtrip()
        _get<ConfirmDialog>()._get<Button> { text = "OK" }._click()
        _get<LoginForm>()
    }

    @Test
    fun splitPanelSharesEqually() {
        // Exercises SplitPanel alone, needing neither server nor login.
        val split = SplitPanel()
        val divs = List(3) { Div() }
        divs.forEach { split.add(it) }
        assertEquals(divs, (0..2).map { split[it] })
        split.setSplitterPosition(10.0)
        // After the 10.0 position is reset, three panels expect 100/3 ≈ 33.33 for the first
        // splitter and 50.0 for the second.
        split.resetSplitters()
        assertEquals(listOf(1.0 / 3 * 100, 50.0), split.panels.map { it.splitterPosition })
    }
}
