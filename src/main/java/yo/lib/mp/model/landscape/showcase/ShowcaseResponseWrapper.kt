package yo.lib.mp.model.landscape.showcase

/** A showcase answer of the landscape server: its text and what it says. */
class ShowcaseResponseWrapper(val json: String, val serverShowcase: ServerShowcaseModel)
