/*
 * Does nothing at start and finishes on the first update in which the stage's door controller
 * reports ready, polling once per frame.
 */
package action;

public final class WaitDoorAction extends Command {
	private final String description;

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public void update3(float dt) {
		if (this.getCharacter().getStage2().getDoorController().isReady()) {
			this.finish();
		}

	}

	@Override
	public void start() {
	}

	public WaitDoorAction() {
		this.description = "waitDoor";
	}
}
