package gh

/** Gives the landscape editor the photos of the device. */
interface PhotoProvider
