/*
 * Couples two actors for a scripted scene. start makes each actor tag the other, installs
 * thinkingA and thinkingB as their callbacks, and arranges for either actor finishing to call
 * finish. Subclasses supply the two callbacks and may set a Priority that adjustDepth uses to
 * order the actors by worldZ. finish returns each actor whose callback is still the pair's to a
 * plain ThinkingCommand.
 */
package app.village3

import action.ThinkingCommand
import app.actor.SpineWalkActor as ScriptSpineBase

abstract class ScriptPair(a: ScriptSpineBase, b: ScriptSpineBase, private val startNow: StartMode) {
    private val first = a
    private val second = b
    private var priority = Priority.DEFAULT

    fun setPriority(d: Priority) {
        priority = d
    }

    fun start() {
        // Clearing first drops any earlier tags, so each actor ends up tagged with just its
        // partner.
        first.tags.clear()
        second.tags.clear()

        // tag our walking actors to let them know they are not alone
        first.tags.add(second)
        second.tags.add(first)

        first.setCallback(::thinkingA)
        second.setCallback(::thinkingB)

        first.onFinish.add { finish() }
        second.onFinish.add { finish() }

        val thinkingType = ThinkingCommand::class
        // NONE neither interrupts nor changes either actor's state; only the tags, callbacks and
        // finish hooks take effect.
        when (startNow) {
            StartMode.BOTH -> {
                first.interrupt()
                second.interrupt()

                first.setStateByClass(thinkingType)
                second.setStateByClass(thinkingType)
            }

            StartMode.A -> {
                first.interrupt()
                first.setStateByClass(thinkingType)
            }

            StartMode.B -> {
                second.interrupt()
                second.setStateByClass(thinkingType)
            }

            else -> {}
        }
    }

    fun adjustDepth() {
        val margin = 1 / 100f
        when (priority) {
            Priority.A_FIRST -> {
                val delta = (second.view.worldZ - first.view.worldZ)
                if (delta < margin) {
                    // Example: first at 0.6 and second at 0.5 gives delta -0.1, so both move
                    // around 0.55 to 0.545 and 0.555, swapping their order.
                    val zAvg = (first.view.worldZ + second.view.worldZ) / 2
                    first.view.worldZ = zAvg - margin / 2
                    second.view.worldZ = zAvg + margin / 2
                }
            }
            Priority.B_FIRST -> {
                val delta = (first.view.worldZ - second.view.worldZ)
                if (delta < margin) {
                    val zAvg = (first.view.worldZ + second.view.worldZ) / 2
                    first.view.worldZ = zAvg + margin / 2
                    second.view.worldZ = zAvg - margin / 2
                }
            }
            else -> {
                // don't mess
            }
        }
    }

    fun finish() {
        // The clear succeeds only while the pair's own callback is still set, so an actor taken
        // over by another pair is left alone.
        if (first.clearCallbackIfMatch(::thinkingA)) {
            first.tags.remove(second)
            first.interrupt()
            if (first.isStarted) {
                first.setStateByClass(ThinkingCommand::class)
            }
        }

        if (second.clearCallbackIfMatch(::thinkingB)) {
            second.tags.remove(first)
            second.interrupt()
            if (second.isStarted) {
                second.setStateByClass(ThinkingCommand::class)
            }
        }
    }

    abstract fun thinkingA(actor: ScriptSpineBase)
    abstract fun thinkingB(actor: ScriptSpineBase)

    enum class StartMode {
        BOTH,
        A,
        B,
        NONE;
    }

    enum class Priority {
        DEFAULT,
        A_FIRST,
        B_FIRST;
    }
}
