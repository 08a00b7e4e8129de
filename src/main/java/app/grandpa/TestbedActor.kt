/*
 * Sets up a grandpa test scene with the skeleton shown. onStarted places the body at nav node 23
 * and queues an offset of (-50, 0) and a MOVE_OFFSET move with node 29. onInit queues nothing, and
 * the variant is always 2.
 */
package app.grandpa

import action.MoveCommand
import action.SetOffsetCommand
import actor2.SpineLandscapeActor
import mood.Mood

class TestbedActor(controller: GameController, actor: SpineLandscapeActor, mood: Mood, i1: Int)
    : UmbrellaActor("grandpa_testbed", controller, actor, 1)
{
    companion object

    private var layer = 1
    override fun getRandomVariant(): Int { return 2 }

    override fun onStarted()
    {
        queueByClass(GrandpaSkelState::class)
        val sp = getNavGraph().getNode(23).getPosition()
        body.worldX = sp.toArray()[0]
        body.worldZ = sp.toArray()[1]
        queueByClass(SetOffsetCommand::class, -50, 0)
        queueByClass(MoveCommand::class, 29, MoveCommand.MoveType.MOVE_OFFSET)
        super.onStarted()
    }

    override fun onInit()
    {
    }

    init
    {
        setShowSkeleton(true)
    }

}
