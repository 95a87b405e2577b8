/*
 * Full-size overlay that blocks the desktop until the user re-enters a password or logs out.
 * show() stores a State in the Vaadin session and reveals the overlay. The unlock button and the
 * Enter key both lead to unlock(), which authenticates through the state's connection and counts
 * failures. It calls logout() when the connection is closed or the attempts run out. logout()
 * hands off to the DesktopView and lowers the overlay, while rearm() raises it again and
 * re-enables the logout button.
 */
package com.melrelix.web.component

import com.melrelix.core.Configs
import com.melrelix.core.Program
import com.melrelix.messaging.CommandConnection
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Notify
import com.melrelix.web.util.Tooltip
import com.melrelix.web.view.DesktopView
import com.vaadin.flow.component.Key
import com.vaadin.flow.component.Shortcuts
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.button.ButtonVariant
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Image
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.orderedlayout.HorizontalLayout
import com.vaadin.flow.component.textfield.PasswordField
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.value.ValueChangeMode
import com.vaadin.flow.server.Command

/**
 * The lock's state is kept in the session, so a rebuilt view reopens the lock with the same
 * message, connection and remaining attempts.
 */
class ScreenLock(private val desktopView: DesktopView) : Div() {
    private val dialog: Div = Div()

    private val logo: Image

    private val messageSection: Div = Div()
    private val messageText: Span

    private val inputSection: Div = Div()
    private val passwordField: PasswordField

    private val actionsSection: HorizontalLayout = HorizontalLayout()
    private val unlockButton: Button
    private val logoutButton: Button

    /**
     * Binds the password field to an Item, and its only rule is that the field is required.
     */
    private val binder: Binder<Item>

    data class State(
        var connection: CommandConnection?,
        var message: String?,
        /**
         * Failed passwords allowed before a forced logout. Read from config on each show().
         */
        var unlockAttempts: Int = Configs.get<Number>(Configs.CONFIG_CONNECTION_UNLOCK_ATTEMPTS).toInt()
    )

    init {
        addClassName("bc-screen-lock")
        style["z-index"] = "1000"
        setSizeFull()

        dialog.addClassName("bc-dialog")
        add(dialog)

        logo = Image("images/logo-splash.svg", Intl.format("MelreLix logo"))
        Tooltip.set(logo, Program.getVersion().toString())
        dialog.add(logo)

        messageSection.addClassName("bc-message")
        dialog.add(messageSection)
        messageText = Span()
        messageSection.add(messageText)

        inputSection.addClassName("bc-inputs")
        dialog.add(inputSection)
        passwordField = PasswordField(Intl.format("Password"))
        passwordField.setWidthFull()
        passwordField.isRevealButtonVisible = false
        passwordField.valueChangeMode = ValueChangeMode.EAGER
        // Any typing closes open notifications through Notify.closeAll, so an earlier error
        // message goes away once the user starts retyping.
        passwordField.addInputListener { Notify.closeAll() }
        passwordField.clear()
        inputSection.add(passwordField)

        actionsSection.addClassName("bc-actions")
        dialog.add(actionsSection)
        unlockButton = Button(Intl.format("Unlock"))
        unlockButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY)
        // Disabled on click to stop repeated submits; the binder status listener below can enable
        // it again.
        unlockButton.isDisableOnClick = true
        unlockButton.addClickListener { unlock() }
        actionsSection.add(unlockButton)
        logoutButton = Button(Intl.format("or Log out"))
        logoutButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY)
        logoutButton.isDisableOnClick = true
        logoutButton.addClickListener { logout() }
        actionsSection.add(logoutButton)

        binder = Binder(Item::class.java)
        binder.forField(passwordField).asRequired().bind("password")
        // Keeps the unlock button enabled only while the required password field passes
        // validation, so an empty field leaves it disabled.
        binder.addStatusChangeListener { unlockButton.isEnabled = binder.isValid }
        binder.readBean(Item())

        val state = this.state
        // Visibility follows the session: the overlay shows only when a State is stored.
        if (state != null) {
            messageText.text = state.message
        }
        isVisible = state != null

        // Enter in the password field clicks the unlock button on the client, so it goes through
        // the same disable-on-click step and click listener as a mouse click. Enter is ignored
        // while the field is invalid.
        Shortcuts.addShortcutListener(this, Command {
            if (binder.isValid) {
                UI.getCurrent().access { unlockButton.clickInClient() }
            }
        }, Key.ENTER).listenOn(passwordField)
    }

    /**
     * Reverses what logout() does to the overlay: it restores z-index 1000 and re-enables the
     * logout button that disable-on-click turned off.
     */
    fun rearm() {
        UI.getCurrent().access {
            style["z-index"] = "1000"
            logoutButton.isEnabled = true
        }
    }

    private val state: State?
        get() = UI.getCurrent().session.getAttribute(State::class.java)

    /**
     * The write runs inside UI.access and is skipped while the component is detached, so show() on
     * a detached lock stores no state.
     */
    private fun setState(state: State?) {
        if (isAttached) {
            ui.get().let { ui ->
                ui.access { ui.session.setAttribute(State::class.java, state) }
            }
        }
    }

    fun show(connection: CommandConnection?, message: String?) {
        // An already visible lock keeps its existing state, so its message and remaining attempts
        // are not reset.
        if (isVisible) {
            return
        }

        val state = State(connection, message)
        setState(state)

        if (isAttached) {
            ui.get().let { ui ->
                ui.access {
                    messageText.text = state.message
                    binder.readBean(Item())
                    isVisible = true
                    // Pushes the change so the browser updates without waiting for a client
                    // request.
                    ui.push()
                }
            }
        }
    }

    private fun logout() {
        UI.getCurrent().access {
            // Drops the overlay from z-index 1000 to 190 before logging out; rearm() raises it
            // back.
            style["z-index"] = "190"
            desktopView.logout(true)
        }
    }

    private fun unlock() {
        state?.let {
            // A closed connection cannot authenticate, so it forces a logout and does not use up
            // an attempt.
            if (it.connection?.isConnected == true) {
                if (it.connection?.authenticate(passwordField.value) == true) {
                    // Clearing the session state means a rebuilt view will not reopen the lock.
                    setState(null)
                    isVisible = false
                    return
                } else {
                    // With a limit of 3, the third wrong password brings the count to 0 and logs
                    // out; the first two only show an error.
                    it.unlockAttempts--
                    if (it.unlockAttempts <= 0) {
                        Notify.error(Intl.format("Too many password failures"))
                        logout()
                    } else {
                        Notify.error(Intl.format("Incorrect password"))
                    }
                }
            } else {
                Notify.error(Intl.format("Connection closed"))
                logout()
            }
        } ?: run {
            Thread.dumpStack()
            Notify.error(Intl.format("Unknown state"))
            logout()
        }
        // Reached on every outcome except success. It clears the field and puts focus back in it
        // for another try.
        binder.readBean(Item())
        passwordField.focus()
    }

    data class Item(var password: String = "")
}
