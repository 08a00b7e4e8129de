package rs.lib.mp.ui

import layout.HorizontalLayout
import layout.Margins

/** A row of widgets kept inside the given margins. */
open class Sprite(margins: Margins) : LayoutContainer(HorizontalLayout().apply {
    setPadding(margins.left, margins.top, margins.right, margins.bottom)
})
