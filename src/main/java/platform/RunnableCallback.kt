package platform

/** Called once when what it waits for is ready. */
interface RunnableCallback : geometry.Task2
