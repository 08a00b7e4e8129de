package rs.lib.mp.ui

import rs.lib.mp.pixi.DisplayObject

/** An item holding one control; [doAdded] sets it up each time the item reaches a stage. */
open class ControlItem(val control: DisplayObject) : ContentContainer(control) {
    protected open fun doAdded() {
    }

    override fun doStageAdded() {
        super.doStageAdded()
        doAdded()
    }
}
