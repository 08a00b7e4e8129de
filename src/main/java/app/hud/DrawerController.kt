package app.hud

import widget.UiContainer

/**
 * The tablet HUD's drawer: a box at the screen's side whose group slides between the open and the
 * closed position (beyond the screen's edge). It holds the landscape's actions.
 */
class DrawerController(hud: LandscapeHud) {
    private val group = UiContainer()
    private val box = UiContainer()
    private var openX = 0
    private var closedX = 0
    private var open = true

    init {
        group.addChild(hud.getActionsPanel())
        box.addChild(group)
    }

    fun getGroup(): UiContainer = group

    fun getBox(): UiContainer = box

    fun setOpenX(value: Int) {
        openX = value
    }

    fun setClosedX(value: Int) {
        closedX = value
    }

    fun isOpen(): Boolean = open

    fun setOpen(value: Boolean) {
        open = value
        applyPosition()
    }

    fun applyPosition() {
        box.setX((if (open) openX else closedX).toFloat())
    }

    fun dispose() {
        box.dispose()
    }
}
