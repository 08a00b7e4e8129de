/*
 * Plays the cat's milk-drinking sequence facing the way the actor already faces. doStart shows the
 * character and sets the three milk attachments on the skeleton, and onInit queues the start
 * animation, the three loops in order, the end animation and then an EndAction.
 */
package cat.actor

import actor2.SpineLandscapeActor
import action.EndAction

class DrinkMilkScript(actor: SpineLandscapeActor): CatActor(actor) {
    private val drinkPrefix = "idle/new/drink_"
    private val startAnim = drinkPrefix + "start"
    private val endAnim = drinkPrefix + "end"
    private val loopAnims = arrayOf(drinkPrefix + "loop1", drinkPrefix + "loop2", drinkPrefix + "loop3")
    init {
        setDirection(actor.getDirection())
        syncDirection(false)
        setDisappearOnFinish(false)
    }
    
    override fun doStart() {
        character.setVisible(true)
        this.spineActor.skeleton().setAttachment("milk1", "milk1")
        this.spineActor.skeleton().setAttachment("milk2", "milk2")
        this.spineActor.skeleton().setAttachment("milk3", "milk3")
    }
    
    override fun onInit() {
        addPlayAnimation(startAnim)
        addPlayAnimation(loopAnims[0])
        addPlayAnimation(loopAnims[1])
        addPlayAnimation(loopAnims[2])
        addPlayAnimation(endAnim)
        // Queued after the end animation to close the sequence.
        queueCommand(EndAction())
    }
}
