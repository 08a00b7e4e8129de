package yo.core.options

/** The top of the options tree: its children are written as the top-level keys of options.json. */
object RootOptionGroup : OptionGroup("root")
