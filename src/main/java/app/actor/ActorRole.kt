package app.actor

/** The people of the village that other actors deal with. */
enum class ActorRole {
    GRANDPA,
    GRANDMA
}
