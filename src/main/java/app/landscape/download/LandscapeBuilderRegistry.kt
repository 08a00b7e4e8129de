/*
 * Maps landscape ids to builder functions; registering an id again replaces its builder, and
 * getBuilder gives null for an id never registered.
 */
package app.landscape.download

import java.util.LinkedHashMap
import rs.core.event.EventSignal

class LandscapeBuilderRegistry() {
  companion object {

    private val photoType: String = "photo"
  }

  private val changes = EventSignal<Unit?>()

  private val builders: MutableMap<String, Function0<Landscape>> = LinkedHashMap()

  fun getBuilder(id: String): Function0<Landscape>? {
    return builders.get(id)
  }

  fun registerBuilder(
    id: String,
    builder: Function0<Landscape>
  ) {
    builders.put(id, builder)
  }
}
