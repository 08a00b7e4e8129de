package app.timebar

import widget.UiContainer

/** The HUD's time line, at the bottom of the HUD: a swipe along it moves the landscape's moment. */
class TimeBar : UiContainer()
