package ua

/**
 * What a platform service attaches to an activity (sign-in and the like). No platform service is
 * rebuilt here, so it carries nothing.
 */
interface ActivityDelegate
