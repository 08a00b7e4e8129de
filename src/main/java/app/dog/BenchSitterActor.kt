/*
 * Runs a dog that patrols around the bench at location 34, queuing one leg of actions per init.
 * Facing direction 1, it may first walk to a seat beside a qualifying NPC and run an
 * InteractionActor with it. Otherwise it takes random steps with idle animations until an offset
 * bound is crossed: direction 2 then settles onto the bench and direction 1 ends. With the
 * "music_play" state set, it walks straight to the bench and listens instead.
 */
package app.dog

import action.DisableTurnsAction
import action.EndAction
import action.PlayAnimationCommand
import action.StopMoveCommand
import app.village.ActorOffsetProvider
import random.WeightedChooser
import app.math.Vector2
import actor2.SpineLandscapeActor
import geometry.AlignMath
import app.actor.ActorRole

class BenchSitterActor(actor: SpineLandscapeActor) : DogActor(actor) {
    init {
        setDisappearOnFinish(false)
    }

    /**
     * Holds NPCs whose interaction script has finished. The callback in sitNpcOnBench fills it and
     * onStart clears it, so findAvailableNpc skips these NPCs and patrolLeft halves its seating
     * chance once any is present.
     */
    private val seatedNpcs = mutableListOf<ActorRole>()

    private fun walkToBench() {
        // The target offset from bench x is -180 for direction 2 and 100 otherwise, and the dog
        // walks only if it has not passed that point. For example, with bench x 1000 and direction
        // 2, world x 700 is below 820, so it walks; at 900 it does not.
        val offset = if (view.getDirection() == 2) -180f else 100f
        if (view.getDirection() == 2 && view.getWorldX() < getBenchPoint().getValues().get(0) + offset
            || view.getDirection() == 1 && view.getWorldX() > getBenchPoint().getValues().get(0) + offset
        ) {
            addAction(AllowHeadCommand(false))
            walkToOffset(34, offset, 50f)
        }
        addAnimation("idle/seat_start", true)
        addScript(MusicListenerActor(getSpineActor()))
    }

    private fun getBenchPoint(): Vector2 {
        return getLocations().getById(34).getPosition()
    }

    private fun getBenchOffset(): Float {
        return view.getWorldX() - getBenchPoint().getValues().get(0)
    }

    override fun onStart() {
        setDirection(view.getDirection())
        seatedNpcs.clear()
        super.onStart()
    }

    override fun  onInit() {

        if (getEventBus().hasState("music_play")) {
            walkToBench()
            return
        }

        // Directions other than 1 and 2 queue nothing on this init.
        when (view.getDirection()) {
            1 -> {
                patrolLeft()
            }

            2 -> {
                patrolRight()
            }
        }
    }

    private fun startIdleSeat() {
        addAction(AllowHeadCommand(false))
        addAction(DisableTurnsAction(true))
        walkToOffset(34, 100f, 50f)
        addAction(TurnCommand(0))
        addAction(DisableTurnsAction(false))
        addAction(StopMoveCommand())
    }

    private fun patrolRight() {
        val offset: Int = randomStep()
        // The dog keeps stepping while the new offset stays under 50 from bench x; a step that
        // would reach 50 or more seats it at offset 100 instead.
        if (getBenchOffset() + offset < 50f) {
            moveBy(offset)
            return
        }
        startIdleSeat()
    }

    private fun randomStep(): Int {
        // The magnitude is 50 to 249 because the upper bound is exclusive, and the sign comes from
        // AlignMath.directionOf for the current direction.
        return getRandom().nextInt(50, 250) * AlignMath.directionOf(view.getDirection())
    }

    private fun moveBy(offset: Int) {
        addAction(AllowHeadCommand(false))
        walkToOffset(34, getBenchOffset() + offset, 50f)
        chooseIdleAction()
    }

    private fun patrolLeft() {
        val npc = findAvailableNpc()
        if (npc != null) {
            // nextFloat is always below 1.0, so with no one seated a found NPC is always joined;
            // after that the chance is 50%.
            val f = if (seatedNpcs.isEmpty()) 1.0f else 0.5f
            if (getRandom().nextFloat() < f) {
                sitNpcOnBench(npc)
                return
            }
        }

        val offset: Int = randomStep()
        // Once a step would go to -200 or below from bench x, the patrol ends with EndAction.
        if (getBenchOffset() + offset > -200f) {
            moveBy(offset)
            return
        }
        addAction(EndAction())
    }

    private fun sitNpcOnBench(npc: ActorRole) {
        // Seats are reached only while facing direction 1, the same precondition as
        // findAvailableNpc.
        if (view.getDirection() != 1) {
            throw IllegalStateException("Check failed.")
        }
        var x = getSeatOffset(npc)

        moveToOffset(34, x, 50f)
        addAction(StopMoveCommand())
        addAnimation("idle/lie_down", false)
        // The delay is 0, 1000, 2000, 3000 or 4000.
        val delay = getRandom().nextInt(0, 5) * 1000L
        addDelay(delay)

        addScriptAction(InteractionActor(getSpineActor(), npc)) {
            seatedNpcs.add(npc)
        }
    }

    private fun chooseIdleAction() {
        // In 20% of calls, shakes_off (weight 1) or peeing (weight 0.5) plays with no rest.
        // Otherwise the weights 1, 1, 2 and 8 out of 12 favour lie_down, HowlCommand gets 1 or 2,
        // and a delay of 2000 to 10000 precedes getting_up.
        val silent = getRandom().nextFloat() < 0.2f
        val command = if (silent) {
            val candidates = arrayOf(
                1f to PlayAnimationCommand("idle/shakes_off", true),
                0.5f to PlayAnimationCommand("idle/peeing", true)
            )
            WeightedChooser(candidates).pick()
        } else {
            val candidates = arrayOf(
                1f to ScratchCommand(),
                1f to HowlCommand(getRandom().nextInt(1, 3)),
                2f to PlayAnimationCommand("idle/seat_start"),
                8f to PlayAnimationCommand("idle/lie_down")
            )
            WeightedChooser(candidates).pick()
        }
        addAction(command)
        if (!silent) {
            val delay = (getRandom().nextDouble(2.0, 10.0) * 1000L).toLong()
            addDelay(delay)
            addAnimation("idle/getting_up")
        }
    }

    private fun getSeatOffset(npc: ActorRole): Float {
        // The seat offset from bench x is the NPC's entry in ActorOffsetProvider.offsets plus 18.
        return ActorOffsetProvider.offsets.getValue(npc) + 18
    }

    private fun getSeatX(npc: ActorRole): Float {
        return getBenchPoint().getValues().get(0) + getSeatOffset(npc)
    }

    private fun findAvailableNpc(): ActorRole? {
        if (view.getDirection() != 1) {
            throw IllegalStateException("Check failed.")
        }
        val candidates = mutableListOf<Pair<Float, ActorRole>>()

        // An NPC qualifies only when its bench state is set, the dog is still beyond its seat x
        // and it is not already in seatedNpcs; each qualifying NPC gets weight 1.
        if (getEventBus().hasState("grandpa_bench") && view.getWorldX() > getSeatX(
                ActorRole.GRANDPA
            ) && !seatedNpcs.contains(ActorRole.GRANDPA)
        ) {
            candidates.add(1f to ActorRole.GRANDPA)
        }

        if (getEventBus().hasState("grandma_bench") && view.getWorldX() > getSeatX(
                ActorRole.GRANDMA
            ) && !seatedNpcs.contains(ActorRole.GRANDMA)
        ) {
            candidates.add(1f to ActorRole.GRANDMA)
        }

        return WeightedChooser(
            candidates.toTypedArray()
        ).pickOrNull()
    }

    companion object
}
