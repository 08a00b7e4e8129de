/*
 * Lets a dog ask, through the event bus, to interact with a given human. Each init dispatches
 * "interaction_request", and a reply with mode 1 during that dispatch installs a HumanPair
 * steering with the replying actor. Without a steering, it queues an idle wait of 10000 to 19000,
 * and after 30 elapsed seconds it finishes. Replies are received only between onAdded and
 * onRemoved.
 */
package app.dog

import action.DelayAction
import event.EventDispatcher
import app.village3.HumanPair
import actor2.SpineLandscapeActor
import app.actor.ActorRole
import app.actor.SpineWalkActor

class InteractionActor(actor: SpineLandscapeActor, private val human: ActorRole) : DogActor(actor) {
    // code from "interaction_response"; 1 pairs this dog with the responding actor
    private var responseMode = 0
    private var targetActor: SpineWalkActor? = null

    init {
        setDisappearOnFinish(false)
    }

    override fun onEvent(event: EventDispatcher.Event) {
        getLandscapeView().getContext().getThreadController().checkThread()
        super.onEvent(event)
        if (event.name == "interaction_response") {
            responseMode = event.value
            targetActor = event.sender
        }
    }

    override fun onAdded() {
        super.onAdded()
        val si = getEventBus()
        si.subscribe("interaction_response", this)
    }

    override fun onRemoved() {
        super.onRemoved()
        getEventBus().unsubscribe("interaction_response", this)
    }

    override fun onReset() {
        scheduleIdleWait()
    }

    override fun onStart() {
        setDirection(view.getDirection())
        view.setVisible(true)
        super.onStart()
    }

    fun getHuman(): ActorRole {
        return human
    }

    override fun onInit() {
        if (getElapsedSeconds() >= 30) {
            finish()
            return
        }
        val allowInteraction = requestInteraction()
        if (allowInteraction) return

        scheduleIdleWait()
    }

    private fun requestInteraction(): Boolean {
        // The mode is reset before dispatch so an earlier reply is not reused; only a reply
        // delivered inside the dispatch call is seen by the check below.
        responseMode = 0
        val ev = EventDispatcher.Event("interaction_request", this, getActorId())
        getEventBus().dispatch(ev)
        if (responseMode == 1) {
            val a = targetActor ?: throw IllegalStateException("Required value was null.")
            setSteering(HumanPair(this, a, human))
        }

        return getSteering() != null
    }

    private fun scheduleIdleWait() {
        // nextInt excludes 20, so t is 10000 to 19000.
        val t = (getRandom().nextInt(10, 20) * 1000L).toInt()
        addAction(DelayAction(t))
    }
}
