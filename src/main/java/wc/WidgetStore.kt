package wc

import rs.core.event.EventQueue

/**
 * The app's home-screen widgets and the locations they show; [widgetsChanged] fires when one is
 * added or removed. The app declares no widget provider, so the store stays empty.
 */
class WidgetStore {
    private val widgets = ArrayList<WidgetInfo>()

    val all: List<WidgetInfo>
        get() = widgets

    val widgetsChanged = EventQueue()
}
