package qe

import yo.lib.mp.model.ad.RewardedVideoOwner

/** The owner of the app's rewarded video ad unit. */
class RewardedOwner(id: String) : RewardedVideoOwner(id)
