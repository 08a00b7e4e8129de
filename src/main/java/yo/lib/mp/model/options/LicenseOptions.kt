package yo.lib.mp.model.options

import yo.core.options.OptionGroup

/** The "license" options group of the model. */
object LicenseOptions : OptionGroup("license")
