package c7

/** The coroutine scope that the platform hands to coroutine tasks. */
typealias i0_2 = kotlinx.coroutines.CoroutineScope
