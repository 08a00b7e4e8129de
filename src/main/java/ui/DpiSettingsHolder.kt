package ui

/** The holder of the UI's texture atlas and dpi settings. */
typealias DpiSettingsHolder = dpi.UiAtlasHolder
