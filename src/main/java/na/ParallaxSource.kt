package na

import app.math.Vector2
import rs.core.event.EventSignal

/** Where the parallax offset of the landscape comes from; onChange tells that the offset moved. */
interface ParallaxSource {
    val offset: Vector2
    val onChange: EventSignal<Any?>
}
