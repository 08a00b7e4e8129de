package input

import rs.lib.mp.pixi.KeyEvent

/** A key of the Android view handed to the stage, with the time (nanoseconds) it arrived. */
class KeyInputEvent(event: android.view.KeyEvent, val time: Long) : KeyEvent(event.action, event.keyCode)
