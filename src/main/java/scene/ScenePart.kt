package scene

/** A part of the scene screen (the HUD and its hosts), built by the screen that shows it. */
abstract class ScenePart
