package adcore

/** The reward that a rewarded ad grants, as a network reports it. */
interface RewardItem2
