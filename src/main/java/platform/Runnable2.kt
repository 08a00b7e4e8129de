package platform

/** Work handed to a thread controller. */
interface Runnable2 : geometry.Task2
