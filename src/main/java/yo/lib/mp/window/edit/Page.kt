/*
 * Base lifecycle for a wizard page. start sets isRunning and then calls doStart; finish calls
 * doFinish, clears the flag and dispatches onFinish with the error, where null means success.
 * Starting a running page or finishing a stopped one throws.
 */
package yo.lib.mp.window.edit

import rs.core.RsError
import rs.core.event.EventSignal
import rs.core.log
import rs.core.thread.ThreadController

abstract class Page {
	lateinit var host: EditLandscapeController

	var isRunning: Boolean = false
		private set

	val onFinish = EventSignal<RsError?>()

	var isNextButtonRequired = true
	var showTitle = true

	var showUpButton = true

	protected abstract fun doStart()

	protected abstract fun doFinish()

	val glThreadController: ThreadController
		get() = host.win.threadController

	fun cancel() {
		finish()
	}

	fun done() {
		finish(null)
	}

	fun finish(e: RsError? = null) {
		log("AuthorLandscape.Wizard", "finish ${this}")
		if (!isRunning) throw Error("Not running")
		doFinish()
		// The flag is cleared before the dispatch, so onFinish listeners already see isRunning as
		// false.
		isRunning = false
		onFinish.dispatch(e)
	}

	fun start() {
		log("AuthorLandscape.Wizard", "start ${this}")
		if (isRunning) throw Error("Already running")
		isRunning = true

		doStart()
	}

}
