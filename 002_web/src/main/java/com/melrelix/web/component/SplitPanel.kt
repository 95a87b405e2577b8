/*
 * Places any number of components side by side by nesting SplitLayouts, with the nested
 * SplitPanels kept in panels after this one. add() fills the last panel, and when it is full, a
 * new nested panel takes over its secondary slot. Splitter positions are kept in a server-side
 * field. Each drag end recomputes that field from measured widths and notifies listeners.
 */
package com.melrelix.web.component

import com.melrelix.web.util.StateChangeListener
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.ComponentEventListener
import com.vaadin.flow.component.splitlayout.SplitLayout
import com.vaadin.flow.component.splitlayout.SplitLayout.SplitterDragendEvent

class SplitPanel : SplitLayout(), ComponentEventListener<SplitterDragendEvent> {
    var panels = mutableListOf(this)
    var components = mutableListOf<Component>()

    private var position = 50.0

    val listeners = StateChangeListener(this)

    init {
        setSizeFull()
        addSplitterDragendListener(this)
    }

    override fun getSplitterPosition(): Double = position

    override fun setSplitterPosition(position: Double) {
        this.position = position.coerceIn(0.0, 100.0)
        super.setSplitterPosition(this.position)
    }

    fun add(component: Component) {
        component.element.style["overflow"] = "hidden"
        components += component

        val panel = panels.last()
        if (panel.primaryComponent == null) {
            panel.addToPrimary(component)
        } else if (panel.secondaryComponent == null) {
            panel.addToSecondary(component)
        } else {
            val newPanel = SplitPanel()
            newPanel.setSizeFull()
            newPanel.addSplitterDragendListener(this)
            panels += newPanel
            // The old secondary component moves into the new panel's primary slot, which keeps the
            // order: with A|B full, adding C gives A|(B|C).
            newPanel.addToPrimary(panel.secondaryComponent)
            panel.addToSecondary(newPanel)
            newPanel.addToSecondary(component)
            resetSplitters()
        }
    }

    /**
     * An index below panels.size returns that panel's primary component; any larger index returns
     * the last panel's secondary component.
     */
    operator fun get(index: Int): Component = if (index < panels.size) {
        panels[index].primaryComponent
    } else {
        panels.last().secondaryComponent
    }

    fun resetSplitters() {
        for (i in panels.indices) {
            // Panel i gets 100/(n+1-i) percent of its width. With 2 panels, the outer splitter
            // goes to 33.3% and the inner one to 50%, giving three equal columns.
            val position = (1.0 / (panels.size + 1 - i.toDouble())) * 100.0
            panels[i].setSplitterPosition(position)
        }
        listeners.stateChanged()
    }

    override fun onComponentEvent(event: SplitterDragendEvent?) {
        element.executeJs(
            "return \$0.clientWidth + ' ' + \$1.clientWidth;",
            primaryComponent.element, secondaryComponent.element
        ).then {
            it.asString().split(" ").let {
                // Widths of 300 and 600 give 300/900*100 = 33.3%.
                setSplitterPosition(it[0].toDouble() / (it[0].toDouble() + it[1].toDouble()) * 100.0)
                listeners.stateChanged()
            }
        }
    }
}
