package rs.lib.mp.gl.actor

import rs.core.event.Event

/** Something that happened to an actor (for instance that it was disposed). */
class ActorEvent(type: String?, val actor: Actor) : Event(type)
