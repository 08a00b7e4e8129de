package app.tutorial

import app.header.Header
import app.hud.LandscapeHud

/** The HUD's header with the location button. */
fun LandscapeHud.getHeader(): Header = checkNotNull(header) { "the HUD has no header" } as Header
