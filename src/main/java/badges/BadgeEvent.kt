/*
 * Carries the badge whose visibility may have changed to its listeners.
 */
package badges

import rs.core.event.Event

class BadgeEvent(
    val badge: Badge,
): Event("badge")
