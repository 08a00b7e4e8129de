/*
 * Runs at most one BaseRunner game in the view's landscape HUD. startGame stores the game, hides
 * the nano monitor, makes the landscape host untouchable and shows the HUD; a later post then sets
 * dismissed and dispatches stateSignal. The game's event undoes those HUD changes and attaches
 * disposeCallback, which clears the HUD, disposes the game and drops it. A post after that event
 * clears dismissed and signals again.
 */
package app.window

import app.runner.BaseRunner
import display.CopyrightBar
import geometry.Platform
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.core.severe

class GameController(val view: CopyrightBar) {
    @JvmField
    var stateSignal = EventSignal<Any?>()
    var game: BaseRunner? = null
        private set
    var dismissed = false

    /**
     * Must be called on the Platform thread. Returns false while the renderer is stopped;
     * otherwise it queues updateGameState and returns the current dismissed flag.
     */
    fun scheduleGameCheck(): Boolean {
        Platform.getThreadController().assertThread()
        if (!view.renderer.isRunning) return false
        view.scheduler.postLater { this@GameController.updateGameState() }
        return dismissed
    }

    private val gameEventListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val hud = view.landscapeHud
            hud.nanoMonitor.isVisible = true
            hud.landscapeHost.isTouchable = true
            checkNotNull(game).attachCallback(disposeCallback)
            Platform.getThreadController().postLater {
                dismissed = false
                stateSignal.dispatch(null)
            }
        }
    }
    private val disposeCallback: () -> Unit = {
        view.landscapeHud.clearGame()
        val c = checkNotNull(game)
        c.dispose()
        game = null
    }

    /**
     * Stops a game that is no longer visible; does nothing once the view is disposed.
     */
    private fun updateGameState() {
        if (view.isDisposed) return
        val c = game
        if (c != null && !c.visible) c.stop()
    }

    /** Ready when no game runs and none is still dismissed. */
    fun isReady(): Boolean = game == null && !dismissed

    fun startGame(game: BaseRunner) {
        view.scheduler.assertThread()
        // Refuses a second game, and also a start while dismissed is still set, logging instead of
        // throwing.
        if (this.game != null || dismissed) {
            severe("Game is not null")
            return
        }
        this.game = game
        val hud = view.landscapeHud
        hud.nanoMonitor.isVisible = false
        hud.landscapeHost.isTouchable = false
        hud.setGame(game)
        game.events.listen(gameEventListener)
        game.start()
        view.landscapeHud.show()
        Platform.getThreadController().postLater {
            this@GameController.dismissed = true
            this@GameController.stateSignal.dispatch(null)
        }
    }

    /** A game runs (or was just dismissed): the view can't go back to live. */
    val isBlocked: Boolean
        get() = !isReady()
}
