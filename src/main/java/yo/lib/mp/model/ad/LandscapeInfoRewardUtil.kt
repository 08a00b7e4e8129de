/*
 * Marks a landscape's trial as rewarded after a rewarded video and stores it through apply(): the
 * extended case sets a three-day counter with a zero timestamp, and the other case sets a one-day
 * counter with a timestamp set back by nearly a day.
 */
package yo.lib.mp.model.ad

import geometry.DebugFlags
import geometry.Platform
import yo.lib.mp.model.landscape.LandscapeInfo

object LandscapeInfoRewardUtil {
    fun updateTrialModeAfterRewardedVideo(landscapeInfo: LandscapeInfo, isExtended: Boolean) {
        landscapeInfo.isRewardedTrial = true
        if (isExtended) {
            landscapeInfo.trialDaysCounter = 3
            landscapeInfo.trialTimestamp = 0
        } else {
            landscapeInfo.trialDaysCounter = 1
            // timestamp 23 h 55 min in the past
            landscapeInfo.trialTimestamp = Platform.currentTimeMillis() - 86100000L

            if (DebugFlags.isDebugMode) {
                // timestamp 23 h 59 min in the past
                landscapeInfo.trialTimestamp = Platform.currentTimeMillis() - 86340000L
            }
        }
        landscapeInfo.apply()
    }
}
