/*
 * Makes the character visible, switches it to walk mode and finishes within start, so it completes
 * without any update calls.
 */
package action;

public final class SetModeWalkAction extends Command {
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
		this.getCharacter().userObject.setVisible(true);
		this.getCharacter().switchToWalk();
		this.finish();
	}

	public SetModeWalkAction() {
		this.description = "setModeWalk";
	}
}
