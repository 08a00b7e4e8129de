package j8

/** The app's timer (timer.RsTimer) under the name the badges use. */
typealias RsTimer = timer.RsTimer
