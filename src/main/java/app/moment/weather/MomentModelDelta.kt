package app.moment.weather

/** What changed of the moment that a [LocationModel] shows: [all] when the moment as a whole did. */
class MomentModelDelta(val all: Boolean)
