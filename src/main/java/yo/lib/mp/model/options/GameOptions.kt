package yo.lib.mp.model.options

import yo.core.options.OptionGroup

/** The "game" options group of the model. */
object GameOptions : OptionGroup("game")
