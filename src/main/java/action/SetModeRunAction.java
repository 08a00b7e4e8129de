/*
 * Makes the character visible, switches it to run mode and finishes within start, so it completes
 * without any update calls.
 */
package action;

public final class SetModeRunAction extends Command {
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
		this.getCharacter().switchToRun();
		this.finish();
	}

	public SetModeRunAction() {
		this.description = "setModeRun";
	}
}
