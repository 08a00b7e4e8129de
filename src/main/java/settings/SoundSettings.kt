package settings

/** How the sounds of one sound context play; a station keeps its own, default, settings. */
class SoundSettings
