/*
 * Builds a route to a node and finishes at once in start; the offset flag chooses which pair of
 * MoveType values goes to buildRouteToNode.
 */
package action;

import app.actor.SpineWalkActor;

public final class RouteToNodeOffsetAction extends Command {
	private final int node;
	private final boolean offset;

	private final String description;

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public void update3(float dt) {
	}

	@Override
	public void start() {
		// With offset true the pair is MOVE then MOVE_OFFSET; with false both are MOVE_OFFSET. The
		// description names neither the node nor the flag.
		if(this.offset)
			this.getCharacter().buildRouteToNode(this.node, MoveCommand.MoveType.MOVE, MoveCommand.MoveType.MOVE_OFFSET, true);
		else {
			SpineWalkActor character = this.getCharacter();
			int target = this.node;
			MoveCommand.MoveType type = MoveCommand.MoveType.MOVE_OFFSET;
			character.buildRouteToNode(target, type, type, true);
		}

		this.finish();
	}

	public RouteToNodeOffsetAction(int node, boolean offset) {
		this.node = node;
		this.offset = offset;
		this.description = "routeToNodeOffset";
	}
}
