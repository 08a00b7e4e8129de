/*
 * Asks the character to build a route to the stored node index, passing MOVE for both move types,
 * and finishes right away in start; update does nothing.
 */
package action;

public final class RouteToNodeAction extends Command {
	private final int node;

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
		MoveCommand.MoveType type = MoveCommand.MoveType.MOVE;
		this.getCharacter().buildRouteToNode(this.node, type, type, true);
		this.finish();
	}

	public RouteToNodeAction(int node) {
		this.node = node;
		this.description = "routeToNode " + node;
	}
}
