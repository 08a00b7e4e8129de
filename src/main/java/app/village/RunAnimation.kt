package app.village

import rs.lib.mp.spine.SpineTrackEntry

/** Plays the door animation at the time scale, replacing what the door plays. */
fun DoorController.runAnimation(animName: String, timeScale: Float): SpineTrackEntry? = playAnimation(animName, timeScale)
