/*
 * Cancel and OK both just close the dialog, so a caller learns the choice by reading isConfirmed
 * once the dialog reports it has closed, as the desktop's logout does.
 */
package com.melrelix.web.component

import com.melrelix.web.util.Intl
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.button.ButtonVariant
import com.vaadin.flow.component.dialog.Dialog
import com.vaadin.flow.component.html.Span

/** Asks the message; isConfirmed is true once OK closed it. */
class ConfirmDialog(message: String) : Dialog() {
    var isConfirmed = false
        private set

    init {
        add(Span(message))
        footer.add(Button(Intl.format("Cancel")) { close() })
        footer.add(Button(Intl.format("OK")) {
            isConfirmed = true
            close()
        }.apply { addThemeVariants(ButtonVariant.LUMO_PRIMARY) })
    }
}
