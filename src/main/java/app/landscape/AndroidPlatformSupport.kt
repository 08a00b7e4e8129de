package app.landscape

/** The platform (Android) services of a window: set on the window at creation. */
class AndroidPlatformSupport
