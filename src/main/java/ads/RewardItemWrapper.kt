/*
 * Holds the given f_2 reward behind the RewardItem2 type and adds no members of its own.
 */
package ads

import adcore.RewardItem2
import l2.f_2

class RewardItemWrapper(private val native: f_2): RewardItem2 {
}
