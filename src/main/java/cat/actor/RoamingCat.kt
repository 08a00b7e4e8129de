/*
 * Moves the cat along four routes of nav nodes. Each time onInit runs, it plays a weighted random
 * idle and then either shifts to a neighbouring route with a scripted transition or walks to a
 * random node of the current route. doStart places the cat near the first node of route 0, queues
 * a walk to that route's last node and subscribes to three events, which doFinish unsubscribes.
 * Events can cut in: tree_shake and disappear drive shakingTree, and beware_road backs the cat
 * away from the road and stops it at a nearby spot.
 */
package cat.actor

import actor2.SpineLandscapeActor
import action.Command
import action.DelayAction
import action.MoveCommand
import action.PlayAnimationCommand
import action.RouteToNodeOffsetAction
import action.SetOffsetCommand
import action.StartMoveCommand
import action.StopMoveCommand
import action.ThinkingCommand
import action.ZTransitionCommand
import app.reporting.Crashlytics
import event.EventDispatcher
import random.WeightedChooser
import app.math.Vector2
import rs.core.log
import kotlin.math.abs

class RoamingCat(actor: SpineLandscapeActor, private val startNode: Int): CatActor(actor),
    EventDispatcher.EventListener<Any?> {
    /**
     * Node ids of the four routes; onInit only moves between neighbouring entries, so the order
     * matters and indexes 0 and 3 are the ends.
     */
    private val routes = arrayOf(
        listOf(5, 0, 23, 1),
        listOf(35, 8),
        listOf(36, 9, 34, 2, 3),
        listOf(15, 11)
    )
    /**
     * Always equal to routes[routeIndex]; every transition in onInit updates both together.
     */
    private var currentRoute = routes[0]
    private var routeIndex = 0
    /**
     * Set by a tree_shake event and cleared when grandpaActor's disappear event arrives; while
     * set, idles 8 and 9 queue nothing.
     */
    private var shakingTree = false
    private fun playRandomIdle() {
        // Weights total 13: choices 0, 8 and 9 carry 2 each and the other seven carry 1; choice 0
        // queues nothing.
        val idle = WeightedChooser(
            arrayOf(
                Pair(2.0f, 0),
                Pair(1.0f, 1),
                Pair(1.0f, 2),
                Pair(1.0f, 3),
                Pair(1.0f, 4),
                Pair(1.0f, 5),
                Pair(1.0f, 6),
                Pair(1.0f, 7),
                Pair(2.0f, 8),
                Pair(2.0f, 9)
            )
        ).choose()
        when (idle) {
            0 -> {

            }
            1 -> {
                queueByClass(StopMoveCommand::class)
                queueByClass(PlayAnimationCommand::class, "idle/jumping_butterfly", true)
                queueByClass(StartMoveCommand::class)
            }
            2 -> {
                queueByClass(StopMoveCommand::class)
                queueByClass(PlayAnimationCommand::class, "idle/lies_down", true)
                val first = lazyStateMachine.nextInt(6000)
                queueByClass(DelayAction::class, first + 4000)
                queueByClass(PlayAnimationCommand::class, "idle/rises", true)
                queueByClass(StartMoveCommand::class)
            }
            3 -> {
                queueByClass(StopMoveCommand::class)
                queueByClass(PlayAnimationCommand::class, "idle/rubs", true)
                queueByClass(StartMoveCommand::class)
            }
            // Unlike most idles, 4 and 6 queue no StartMoveCommand afterwards.
            4 -> {
                queueByClass(StopMoveCommand::class)
                queueByClass(PlayAnimationCommand::class, "idle/shakes_off", true)
            }
            5 -> {
                queueByClass(StopMoveCommand::class)
                queueByClass(PlayAnimationCommand::class, "idle/stretching", true)
                queueByClass(StartMoveCommand::class)
            }
            6 -> {
                queueByClass(StopMoveCommand::class)
                queueByClass(PlayAnimationCommand::class, "idle/turn_back_and_back", true)
            }
            7 -> {
                queueByClass(StopMoveCommand::class)
                queueByClass(PlayAnimationCommand::class, "idle/yawns_in_profile", true)
                queueByClass(StartMoveCommand::class)
            }
            8 -> {
                // Tree idles run only on route 1 while no shake is in progress.
                if(!shakingTree && routeIndex == 1 ) {

                    queueByClass(TurnAction::class, 0)
                    queueCommand(ZTransitionCommand("walk/transition/0_to_0_tree", "motion", 8))
                    queueByClass(PoseAction::class, 0)

                    val shakeTime = lazyStateMachine.nextInt(5, 7)
                    // The range 0..shakeTime is inclusive, so this queues one more pose-1 shake
                    // than shakeTime; these are the commands isTreeScript matches.
                    for(i in 0..shakeTime){
                        queueByClass(PoseAction::class, 1 )
                    }
                    queueByClass(PoseAction::class, 2 )
                }
            }
            9 -> {
                // Same guard as idle 8: only on route 1 and not while the tree is being shaken.
                if(!shakingTree && routeIndex == 1) {

                    queueByClass(SetOffsetCommand::class, -132, 0)
                    queueByClass(MoveCommand::class, 8, MoveCommand.MoveType.MOVE_OFFSET_EXACT)
                    queueByClass(TurnAction::class, 1)
                    queueByClass(PoseAction::class, 6)
                    queueByClass(TurnAction::class, 1)
                }
            }
        }
    }

    // Tries random nodes of the current route until one is reachable
    private fun pickRouteNode(){
        // Gives up after 1000 calls in which routeToNode returns 0, records an exception and stops
        // trying.
        var repairCounter = 1000
        while (this.routeToNode(currentRoute.random()) == 0) {
            repairCounter--
            if (repairCounter == 0) {
                Crashlytics.forwarder.recordException( IllegalStateException( "Cat is not able to find route to random node, skipped"))
                break
            }
        }
    }
    /**
     * Matches the repeated shake poses queued by idle 8, so tree_shake can remove them from the
     * queue.
     */
    private fun isTreeScript(command: Command): Boolean {
        return command is PoseAction && command.pose == 1
    }

    override fun pickDirectionAnim(speed: Float, useSpeed: Boolean): String {
        // In walk mode with speed in use, speeds below 20 pick at random between the normal and
        // the lazy walk; every other case defers to the base class.
        if(walkMode == "walk" && useSpeed){
            if(speed < 20f){
                return listOf("walk/0", "walk/0_lazy").random()
            } else{
                return super.pickDirectionAnim(speed, useSpeed)
            }
        } else {
            return super.pickDirectionAnim(speed, useSpeed)
        }
    }

    override fun getCurrentSpeed(): Float {
            // Returns 0 when track 0 has nothing playing.
            val trackEntry = this.spineObject.getState().getCurrent(0)
            val animation = trackEntry?.getAnimationName() ?: return 0f
            var result = this.walkSpeedBase * this.walkSpeed
            // For the lazy walk the speed is base times walkSpeed times 0.45, e.g. 100 × 1 × 0.45
            // = 45; any other animation uses the base class value.
            if (animation == "walk/0_lazy") result *= 0.45f
            else result = super.getCurrentSpeed()
            return result
        }

    override fun doFinish() {

        super.doFinish()
        // Undoes the three subscriptions made in doStart.
        this.eventQueue.unsubscribe(this)
    }

    override fun doStart() {
        // currentRoute is still routes[0] here, so the cat starts at node 5.
        val routes = this.stage2.spineState.subGraph(currentRoute)
        this.character.setWorldX(routes.node(currentRoute[0]).point().toArray()[0])
        this.character.setWorldZ(routes.node(currentRoute[0]).point().toArray()[1])
        val d = Vector2(0f, 0f)


        // Snaps the start position onto the route several times
        for (i in 0..8){
            // Only Z is taken from the nearest route point; the screen X is reset from the
            // container-local position of the global origin on each pass.
            val point = routes.nearestPoint(Vector2(this.character.getWorldX(), this.character.getWorldZ()))
            this.character.setWorldZ(point.toArray()[1])
            this.character.setScreenX(this.container.globalToLocal(d).toArray()[0])
        }
        // Then shifts 50 units further left and faces direction 2.
        character.setWorldX(character.getWorldX() - 50.0f)
        setDirection(2)
        applyDirection()
        // First command walks to the route's last node, node 1 for route 0.
        queueByClass(RouteToNodeOffsetAction::class, currentRoute.last(),true)
        super.doStart()
        this.eventQueue.subscribe("beware_road", this);
        this.eventQueue.subscribe("tree_shake", this)
        this.eventQueue.subscribe("disappear", this)
    }

    override fun onEvent(event: Any?) {
        // Casts every event to EventDispatcher.Event; any other type throws ClassCastException.
        handleRouteEvent(event as EventDispatcher.Event)
    }

    fun handleRouteEvent(event: EventDispatcher.Event){

        if(this.logging){
            log("===" + character.getName() + ".onEvent(" + event.type + ")")
        }

        when(event.type){
            "tree_shake" -> {
                shakingTree = true
                // If queued pose-1 shakes were removed, switches to the thinking state.
                if(removeCmdMatching(::isTreeScript)){
                    setStateByClass(ThinkingCommand::class)
                }

            }
            "disappear" -> {
                // Throws if the event has no target; only grandpaActor's disappearance clears
                // shakingTree.
                val groupOwner = checkNotNull(event.target)
                if(groupOwner.character == this.stage2.grandpaActor){
                    shakingTree = false
                }
            }
            "beware_road" -> {
                val navMap = this.navGraph.subGraph(this.stage2.chickenSpots)
                val pointInMap = navMap.nearestPoint(worldPos2D)
                // Signed Z distance from the nearest chicken spot point; the cat reacts only when
                // it is within 20.
                val relPosZ = worldPos2D.toArray()[1] - pointInMap.toArray()[1]
                val backOffsetDir = if (relPosZ < 0f) -20 else 20
                if (abs(relPosZ) > abs(backOffsetDir)) return
                // Example: relPosZ = -5 gives backOffsetDir -20 and target Z = Z + (-20 + 5) = Z -
                // 15, which is 20 below the point, on the cat's own side. A relPosZ of exactly 0
                // uses +20.
                this.setTargetZ(this.character.getWorldZ() + (backOffsetDir - relPosZ))
                this.setZFadeTime(2f)
                // Looks for a spot within 250 in direction2; a negative result returns with the Z
                // fade already set and the command queue untouched.
                val stopNode = this.stage2.findNearestSpot(
                    worldPos2D,
                    direction2,
                    250f
                )
                if (stopNode < 0) return
                // Replaces everything queued: restart moving, walk to the spot keeping the same Z
                // offset, stop, then think.
                this.clearCommands()
                queueCommand(StartMoveCommand(true))
                queueByClass(SetOffsetCommand::class, 0, backOffsetDir)
                queueByClass(MoveCommand::class, stopNode, MoveCommand.MoveType.MOVE_OFFSET)
                queueCommand(StopMoveCommand())
                setStateByClass(ThinkingCommand::class)
            }
        }
    }

    override fun onInit() {
        // The idle is queued before the route move chosen below.
        playRandomIdle()
        val pick = WeightedChooser(
            arrayOf(
                Pair(1.0f, 0),
                Pair(1.0f, 1),
                Pair(1.0f, 2)
            )
        ).choose()
        // Equal weights: 0 moves one route up, 1 moves one route down and 2 roams the current
        // route; moves past either end fall back to pickRouteNode.
        when(pick){
            0 -> {
                when(routeIndex){
                    0 -> {
                        // Route 0 to 1: leaves from node 5 with a 10-unit offset.
                        queueByClass(SetOffsetCommand::class, 10f , 0.0f)
                        queueByClass(MoveCommand::class, 5, MoveCommand.MoveType.MOVE_OFFSET_EXACT)
                        queueByClass(TurnAction::class, 0)
                        queueCommand(ZTransitionCommand("walk/transition/0_to_0_tree", "motion", 8))
                        currentRoute = routes[++routeIndex]
                    }
                    1 -> {
                        queueByClass(TurnAction::class, 1)
                        queueCommand(ZTransitionCommand("walk/transition/0_tree_to_0_bench", "motion", 34))
                        currentRoute = routes[++routeIndex]
                    }
                    2 -> {
                        // From the bench the cat leaves by node 9 or node 3, chosen by
                        // lazyStateMachine.nextBoolean(), turning to match.
                        if(lazyStateMachine.nextBoolean()){
                            queueByClass(MoveCommand::class, 9, MoveCommand.MoveType.MOVE)
                            queueByClass(TurnAction::class, 0)
                        } else{
                            queueByClass(MoveCommand::class, 3, MoveCommand.MoveType.MOVE)
                            queueByClass(TurnAction::class, 1)
                        }
                        queueCommand(ZTransitionCommand("walk/transition/0_bench_to_0_backyard", "motion", 11, true))
                        currentRoute = routes[++routeIndex]
                    }
                    3 -> {
                        pickRouteNode()
                    }
                }
            }
            1 -> {
                when(routeIndex){
                    0 -> {
                        pickRouteNode()
                    }
                    1 -> {
                        queueByClass(TurnAction::class, 1)
                        queueCommand(ZTransitionCommand("walk/transition/0_tree_to_0", "motion", 23))
                        currentRoute = routes[--routeIndex]
                    }
                    2 -> {
                        // Route 2 back to 1: leaves from node 9 with a 90-unit offset.
                        queueByClass(SetOffsetCommand::class, 90f , 0.0f)
                        queueByClass(MoveCommand::class, 9, MoveCommand.MoveType.MOVE_OFFSET_EXACT)
                        queueByClass(TurnAction::class, 0)
                        queueCommand(ZTransitionCommand("walk/transition/0_bench_to_0_tree", "motion", 8))
                        currentRoute = routes[--routeIndex]
                    }
                    3 -> {
                        // From the backyard the cat leaves by node 15 or node 11, turning to
                        // match.
                        if(lazyStateMachine.nextBoolean()){
                            queueByClass(MoveCommand::class, 15, MoveCommand.MoveType.MOVE)
                            queueByClass(TurnAction::class, 0)
                        } else{
                            queueByClass(MoveCommand::class, 11, MoveCommand.MoveType.MOVE)
                            queueByClass(TurnAction::class, 1)
                        }
                        queueCommand(ZTransitionCommand("walk/transition/0_backyard_to_0_bench", "motion", 9, true))
                        currentRoute = routes[--routeIndex]
                    }
                }
             }
            2 -> {
                pickRouteNode()
            }
        }

    }
}
