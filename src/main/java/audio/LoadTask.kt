package audio

import rs.core.task.Task2

/** Loads one sound; it finishes once the sound can play, or with an error. */
abstract class LoadTask : Task2()
